package fi.selbenix.editions

import android.graphics.Bitmap
import fi.selbenix.common.interfaces.Cancelable

/**
 * Loads an edition's cover, from the cache or its URL. The callback runs on the main thread with
 * null when there is none; a canceled load answers nothing.
 */
public interface EditionCoverBitmapProvider {
    public fun coverBitmap(edition: Edition, callback: (Bitmap?) -> Unit): Cancelable
}

public interface EditionCoverProvider : EditionCoverBitmapProvider

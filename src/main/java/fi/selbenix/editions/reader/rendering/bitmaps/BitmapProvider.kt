package fi.selbenix.editions.reader.rendering.bitmaps

import android.graphics.Bitmap
import fi.selbenix.editions.reader.model.Size

/**
 * Supplies a page's bitmap and the size it takes in a view of viewSize.
 */
interface BitmapProvider {
    fun getBitmap(): Bitmap?

    fun getScaledSize(bitmap: Bitmap, viewSize: Size): Size
}

/*
 * Base class for callbacks about an item's download and load lifecycle, keyed by identifier and
 * container directory, which may be null. Every method has an empty body, so a subclass overrides
 * only the events it needs, as SlotAdManager does with onLoaded and onLoadFailed.
 */
package fi.selbenix.ads.interfaces;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

public abstract class PersistentListener {

    public void onDownloadProgress(@NonNull String identifier, @Nullable File containerDirectory, long bytesDownloaded, long bytesTotal) {
    }

    public void onDownloadStarted(@NonNull String identifier, @Nullable File containerDirectory) {
    }

    public void onLoadFailed(@NonNull String identifier, @Nullable File container) {
    }

    public void onLoadStarted(@NonNull String identifier, @Nullable File container) {
    }

    public void onLoaded(@NonNull String identifier, @Nullable File container) {
    }

    public void onLocalCopyStarted(@NonNull String identifier, @Nullable File containerDirectory) {
    }
}

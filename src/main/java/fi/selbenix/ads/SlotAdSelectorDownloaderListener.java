/*
 * Receives a downloaded ad selector script with its ETag, if any.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

interface SlotAdSelectorDownloaderListener {
    void onAdSelectorDownloaded(@NonNull String json, @Nullable String etag);
}

/*
 * Fetches the ad selector. setEtag supplies an ETag for the request, and setListener names the
 * listener that receives results.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

interface ISlotAdSelectorDownloader {
    void download();

    void setEtag(@Nullable String etag);

    void setListener(@NonNull SlotAdSelectorDownloaderListener listener);
}

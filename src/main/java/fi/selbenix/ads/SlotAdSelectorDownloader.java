/*
 * Fetches the slot ad selector JSON through a shared download queue, one request at a time, and
 * hands each full response to a single listener. The last known ETag is sent as If-None-Match, so
 * a response with a status other than 200 or 206, such as an unchanged-selector reply, is ignored.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

class SlotAdSelectorDownloader extends URLDownload.Listener implements ISlotAdSelectorDownloader {
    private boolean mIsDownloading = false;

    private String mEtag;

    private final IUrlDownloadQueue mDownloadQueue;

    @Nullable
    private SlotAdSelectorDownloaderListener mListener;

    private final URLDownload mAdSelectorDownload;

    public SlotAdSelectorDownloader(@NonNull IUrlDownloadQueue downloadQueue, @NonNull URLDownload adSelectorDownload) {
        mDownloadQueue = downloadQueue;
        mAdSelectorDownload = adSelectorDownload;
        // Resume is turned off, so each request fetches the whole selector.
        mAdSelectorDownload.setCanTryResume(false);
        mAdSelectorDownload.setListener(this);

        mAdSelectorDownload.setRequestHeader("Richie-SDK-Version", RichieConstants.SDK_VERSION);
    }

    @Override
    public void download() {
        // Calls made while a request is queued or running are dropped.
        if (mIsDownloading) {
            return;
        }

        if (mEtag != null) {
            mAdSelectorDownload.setRequestHeader("If-None-Match", mEtag);
        }

        mDownloadQueue.queueDownload(mAdSelectorDownload);
        mIsDownloading = true;
    }

    @Override
    public void onCompletion(@NonNull URLDownload download, boolean isSuccess, @Nullable Exception exception) {
        // A completion that arrives before setListener has been called is treated as a programming
        // error.
        if (mListener == null) {
            throw new IllegalStateException("Listener has not been set");
        }

        // The flag is cleared for failures too, so the next download call can retry.
        mIsDownloading = false;

        boolean is200 = download.getHttpStatusCode() == 200;
        boolean is206 = download.getHttpStatusCode() == 206;

        if (isSuccess && (is200 || is206)) {
            String json = download.getResponseAsUTF8String();
            if (json != null) {
                String etag = download.getEtag();
                mListener.onAdSelectorDownloaded(json, etag);
                // The ETag is stored after the listener runs, and a null ETag clears the stored
                // value.
                setEtag(etag);
            }
        }
    }

    @Override
    public void setEtag(String etag) {
        this.mEtag = etag;
    }

    @Override
    public void setListener(@NonNull SlotAdSelectorDownloaderListener listener) {
        mListener = listener;
    }
}

/*
 * Makes one HTTP request for an ad page through the shared download queue and answers the callback
 * with a JSON string holding the status and body. A request that cannot be built is answered at
 * once. Otherwise the answer comes when the queued download completes.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes an HTTP request for an ad page: payload {"url", "method"?: "GET"|"POST", "body"?}. The
 * result is a JSON object literal {"status", "body"}, where status 0 means no answer came.
 */
class MraidNativeRequest {

    interface Callback {
        void onResult(@NonNull String result);
    }

    private final IUrlDownloadQueue mDownloadQueue;

    MraidNativeRequest(@NonNull IUrlDownloadQueue downloadQueue) {
        mDownloadQueue = downloadQueue;
    }

    void handleNativeRequest(@NonNull JSONObject payload, @NonNull Callback callback) {
        final URLDownload download;
        try {
            download = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(new URL(payload.getString("url")));
        } catch (Exception e) {
            Log.error(e);
            callback.onResult(result(0, null));
            return;
        }
        // Any method other than POST, including a missing one, leaves the download's default
        // method. The comparison ignores case. A POST without a "body" uploads an empty body.
        if ("POST".equalsIgnoreCase(payload.optString("method"))) {
            download.setRequestMethod(URLDownload.RequestMethod.POST);
            download.setBytesToUpload(payload.optString("body").getBytes(StandardCharsets.UTF_8));
        }
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(@NonNull URLDownload download, boolean success, @Nullable Exception exception) {
                // A failed transfer reports status 0 but still passes any response text the
                // download holds. A successful one passes the real status, for example 404 along
                // with its error body.
                callback.onResult(result(success ? download.getHttpStatusCode() : 0, download.getResponseAsUTF8String()));
            }
        });
        mDownloadQueue.queueDownload(download);
    }

    @NonNull
    private static String result(int status, @Nullable String body) {
        try {
            // JSONObject.NULL keeps "body" in the output as null, where a Java null would leave
            // the key out.
            return new JSONObject().put("status", status).put("body", body != null ? body : JSONObject.NULL).toString();
        } catch (JSONException e) {
            // The fallback keeps the same shape, so callers can always parse a status and a body.
            return "{\"status\":0,\"body\":null}";
        }
    }
}

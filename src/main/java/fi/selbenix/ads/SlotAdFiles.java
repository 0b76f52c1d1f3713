/*
 * Keeps three text files in one directory: the selector script, its ETag and the selector's state.
 * All disk access runs as tasks on the given executor. Loads read each file only if it exists, so
 * a missing file reaches the callback as null. Saves return at once without a result, so whether a
 * save lands before a later load depends on the executor.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.utils.LegacyAsyncTask;

import java.io.File;
import java.util.concurrent.Executor;

/**
 * Keeps the ad selector script, its ETag and the selector's state in a directory. Files are read
 * and written on the executor; the load callbacks run on the main thread.
 */
class SlotAdFiles {

    interface AdSelectorCallback {
        void onAdSelectorLoaded(@Nullable String json, @Nullable String etag);
    }

    interface StateCallback {
        void onStateLoaded(@Nullable String json);
    }

    private final File mAdSelectorFile;
    private final File mEtagFile;
    private final File mStateFile;
    private final Executor mExecutor;

    SlotAdFiles(@NonNull File directory, @NonNull Executor executor) {
        mAdSelectorFile = new File(directory, "adselector.js");
        mEtagFile = new File(directory, "adselector.etag");
        mStateFile = new File(directory, "state.json");
        mExecutor = executor;
    }

    @Nullable
    private static String read(File file) {
        // Checks that the file exists first, so an absent file gives null without calling the
        // loader.
        return file.exists() ? Helpers.loadStringFromDisk(file) : null;
    }

    void loadAdSelector(@NonNull AdSelectorCallback callback) {
        // Reads the script and the ETag in one background task and hands both to the callback
        // together: index 0 is the script and index 1 the ETag. Either may be null when its file
        // is absent.
        LegacyAsyncTask.asyncTask(
                () -> new String[] { read(mAdSelectorFile), read(mEtagFile) },
                files -> {
                    callback.onAdSelectorLoaded(files[0], files[1]);
                    return null;
                },
                mExecutor);
    }

    void loadState(@NonNull StateCallback callback) {
        LegacyAsyncTask.asyncTask(
                () -> read(mStateFile),
                json -> {
                    callback.onStateLoaded(json);
                    return null;
                },
                mExecutor);
    }

    void saveState(@NonNull String state) {
        mExecutor.execute(() -> Helpers.saveStringToDisk(mStateFile, state));
    }

    void saveAdSelector(@NonNull String json, @Nullable String etag) {
        mExecutor.execute(() -> {
            Helpers.saveStringToDisk(mAdSelectorFile, json);
            // Without an ETag the old ETag file is removed, so a later load never pairs the new
            // script with an earlier script's ETag.
            if (etag != null) {
                Helpers.saveStringToDisk(mEtagFile, etag);
            } else {
                mEtagFile.delete();
            }
        });
    }
}

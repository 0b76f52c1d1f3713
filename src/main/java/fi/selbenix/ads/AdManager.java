/*
 * Tracks ad packages per container directory, both in memory and on disk, and moves each ad
 * through the states NEW, DOWNLOADING, COPYING and EXISTS, or DELETED. Each step is reported to
 * the persistent listeners. The constructor rebuilds the inventory from the disk mapper's saved
 * containers and queues the mraid.js download. loadAd queues a package download whose completion
 * runs onPackageDownloaded, which unpacks on the file executor and records the finished ad with
 * the disk mapper. Slot ads go to a SlotAdManager that setUsesSlotAds creates, and its callbacks
 * are passed on to every slot listener.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.ads.interfaces.AdManagerListening;
import fi.selbenix.ads.interfaces.PersistentListener;
import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.KeyValueStore;
import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.utils.LegacyAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's ad library: keeps ad packages on disk, picks slot ads through the ad selector and
 * sends the ads' analytics events.
 * <p>
 * The ads server is the string resource richie_ads_url: the ad selector of app appId is
 * {@code <url><appId>/adselector.js}, its analytics events are posted to
 * {@code <url><appId>/analytics}, and the MRAID script is {@code <url>mraid.js}. An ad package is
 * a zip file that unpacks into {@code <container>/<identifier>/}. Ad events reach the persistent
 * listeners on the main thread.
 */
public final class AdManager extends AdManagerInternal implements AdLoading, AdManagerListening, IAnalyticsLogger {

    /**
     * The slot ad manager's callbacks reach each registered SlotListener in the order the
     * listeners were added.
     */
    public interface SlotListener {
        void onAllAdsComplete();

        void onAdSelectorInjected();
    }

    /**
     * Pairs an ad with its load state. The state is changed in place and the entry is not
     * replaced, so callbacks that still hold an entry can see through it that the ad was deleted.
     */
    private static final class AdEntry {
        final Ad ad;
        Ad.State state;

        AdEntry(Ad ad, Ad.State state) {
            this.ad = ad;
            this.state = state;
        }
    }

    /**
     * Set only by create; a second call to create replaces the instance that getInstance returns.
     */
    private static AdManager sInstance;

    private final File mBaseDirectory;
    private final File mMraidFile;
    private final URL mAppUrl;
    private final AppdataNetworking mNetworking;
    /**
     * Stored as globalparameters.json in the ads directory. The MRAID event processor and the slot
     * ad manager share it.
     */
    private final KeyValueStore mGlobalParameters;
    private final RichieMraidEventProcessor mEventProcessor;
    private final AdDiskMapper mAdDiskMapper = new AdDiskMapper();
    /**
     * Container path to ad identifier to ad.
     */
    private final Map<String, Map<String, AdEntry>> mAds = new HashMap<>();
    /**
     * Copy-on-write lists let a listener add or remove itself while a notification loop is
     * iterating, without a ConcurrentModificationException.
     */
    private final List<PersistentListener> mPersistentListeners = new CopyOnWriteArrayList<>();
    private final List<SlotListener> mSlotListeners = new CopyOnWriteArrayList<>();

    /**
     * Null until setUsesSlotAds. Every slot method checks it and falls back to doing nothing,
     * false or null.
     */
    @Nullable
    private SlotAdManager mSlotAdManager;

    private AdManager(@NonNull Context context, @NonNull String appId, @NonNull StorageOption storageOption, @NonNull AppdataNetworking networking) {
        // External storage is used only when it is requested and sdCardFilesDir returns a
        // directory. Otherwise everything lives under <filesDir>/richieads.
        File storageRoot = storageOption == StorageOption.EXTERNAL ? StorageOption.sdCardFilesDir(context) : null;
        mBaseDirectory = new File(storageRoot != null ? storageRoot : context.getFilesDir(), "richieads");
        mMraidFile = new File(mBaseDirectory, "mraid.js");
        mNetworking = networking;
        mGlobalParameters = new KeyValueStore(new File(mBaseDirectory, "globalparameters.json"), getExecutor());
        mEventProcessor = new RichieMraidEventProcessor(this, mGlobalParameters, new MraidNativeRequest(networking));

        String serverUrl = context.getString(fi.selbenix.maggio.library.standalone.R.string.richie_ads_url);
        // The resource is concatenated as it stands, so it must end in a slash. With url U and
        // appId a1, mAppUrl is U + "a1/".
        mAppUrl = url(serverUrl + appId + "/");

        // Each saved container path maps to properties of identifier to remote URL. Every ad whose
        // URL parses is taken to be on disk already (EXISTS), and one with a malformed URL is left
        // out.
        for (Map.Entry<String, Properties> container : mAdDiskMapper.loadContainers(mBaseDirectory).entrySet()) {
            File containerDirectory = new File(container.getKey());
            for (String identifier : container.getValue().stringPropertyNames()) {
                URL remoteURL = url(container.getValue().getProperty(identifier));
                if (remoteURL != null) {
                    ads(containerDirectory).put(identifier, new AdEntry(new Ad(identifier, remoteURL, containerDirectory), Ad.State.EXISTS));
                }
            }
        }

        URL mraidUrl = url(serverUrl + "mraid.js");
        if (mraidUrl != null) {
            URLDownload mraidDownload = networking.getUrlDownloadFactory().downloadToFile(mraidUrl, mMraidFile);
            // Resume is turned off, so mraid.js is fetched whole rather than continued from a
            // partial file.
            mraidDownload.setCanTryResume(false);
            networking.queueDownload(mraidDownload);
        }
    }

    /**
     * Creates the ad manager of app appId and makes it the instance getInstance returns.
     */
    @NonNull
    public static synchronized AdManager create(@NonNull Context context, @NonNull String appId, @NonNull StorageOption storageOption, @NonNull AppdataNetworking networking) {
        sInstance = new AdManager(context, appId, storageOption, networking);
        return sInstance;
    }

    public static synchronized AdManager getInstance() {
        return sInstance;
    }

    @Nullable
    public static Bitmap getPlaceholderImage(@NonNull String identifier, @NonNull File containerDirectory, boolean isPortrait) {
        return PlaceholderImages.getPlaceholderImage(identifier, containerDirectory, isPortrait);
    }

    @NonNull
    public static Rect getRectForDrawingPlaceholderImage(@NonNull Bitmap placeholderImage, @NonNull Rect targetRect) {
        return PlaceholderImages.getRectForDrawingPlaceholderImage(placeholderImage, targetRect);
    }

    @Nullable
    private static URL url(String string) {
        try {
            return new URL(string);
        } catch (MalformedURLException e) {
            Log.error(e);
            return null;
        }
    }

    @NonNull
    private Map<String, AdEntry> ads(@NonNull File containerDirectory) {
        Map<String, AdEntry> ads = mAds.get(containerDirectory.getPath());
        if (ads == null) {
            ads = new HashMap<>();
            mAds.put(containerDirectory.getPath(), ads);
        }
        return ads;
    }

    @Nullable
    private synchronized AdEntry entry(@NonNull String identifier, @NonNull File containerDirectory) {
        return ads(containerDirectory).get(identifier);
    }

    //region analytics

    /**
     * Posts {"path", "name", "payload"} to the app's analytics URL.
     */
    @Override
    public void addAnalyticsEvent(@NonNull String path, @NonNull JSONArray namePath, @Nullable JSONObject payload) {
        try {
            // With org.json, putting a null payload leaves the "payload" key out of the event.
            JSONObject event = new JSONObject().put("path", path).put("name", namePath).put("payload", payload);
            // The URL resolves against mAppUrl, and the trailing slash of mAppUrl makes the result
            // <url><appId>/analytics. On a JSON or URL error the event is only logged and dropped.
            URLDownload download = mNetworking.getUrlDownloadFactory().downloadToMemory(new URL(mAppUrl, "analytics"));
            download.setRequestMethod(URLDownload.RequestMethod.POST);
            download.setContentType("application/json");
            download.setBytesToUpload(event.toString().getBytes(StandardCharsets.UTF_8));
            mNetworking.queueDownload(download);
        } catch (JSONException | MalformedURLException e) {
            Log.error(e);
        }
    }

    @Override
    public void addErrorAnalyticsEvent(JSONArray whatHappened, JSONObject additionalPayload) {
        // Error events use the path "error", with whatHappened as the name parts.
        addAnalyticsEvent("error", whatHappened, additionalPayload);
    }

    //endregion

    //region common services and state

    @NonNull
    @Override
    public Executor getExecutor() {
        // The disk work of the manager, the global parameters and the slot ad files all share the
        // pool's file-system executor.
        return ExecutorPool.INSTANCE.getFsExecutor();
    }

    /**
     * The networking the manager was created with, which Editions reuses.
     */
    @NonNull
    public AppdataNetworking getAppdataNetworking() {
        return mNetworking;
    }

    /**
     * The mraid.js downloaded from the ads server; it may not exist yet.
     */
    @NonNull
    public File getMraidFile() {
        return mMraidFile;
    }

    /**
     * This device's ad user token: a random id made on first use and kept in the ads directory.
     * It reads and writes a file, so call it off the main thread.
     */
    @NonNull
    public synchronized String getUserToken() {
        // The method is synchronized so that two first callers cannot each create and save a
        // different token.
        File tokenFile = new File(mBaseDirectory, "usertoken");
        String token = tokenFile.exists() ? Helpers.loadStringFromDisk(tokenFile) : null;
        // Content that is empty or whitespace counts as missing and is replaced. The token is
        // trimmed on return, so a trailing newline in the file does not change it.
        if (token == null || token.trim().isEmpty()) {
            token = java.util.UUID.randomUUID().toString();
            Helpers.saveStringToDisk(tokenFile, token);
        }
        return token.trim();
    }

    @Override
    public void addPersistentListener(PersistentListener listener) {
        mPersistentListeners.add(listener);
    }

    @Override
    public void removePersistentListener(PersistentListener listener) {
        mPersistentListeners.remove(listener);
    }

    @Override
    public RichieMraidEventProcessor getEventProcessor() {
        return mEventProcessor;
    }

    //endregion

    //region slot ads

    /**
     * Starts the slot ads: loads the stored ad selector, downloads the current one and the ads it
     * lists into the slot ad container. Later calls do nothing.
     */
    public void setUsesSlotAds() {
        if (mSlotAdManager != null) {
            return;
        }
        // The selector URL is built by string concatenation, giving <url><appId>/adselector.js.
        URLDownload selectorDownload = mNetworking.getUrlDownloadFactory().downloadToMemory(url(mAppUrl + "adselector.js"));
        // Selector files go under adselector and slot ad packages under slotads. The manager
        // passes itself in two of the roles.
        mSlotAdManager = new SlotAdManager(
                new SlotAdFiles(new File(mBaseDirectory, "adselector"), getExecutor()),
                new SlotAdSelectorDownloader(mNetworking, selectorDownload),
                new File(mBaseDirectory, "slotads"),
                this,
                this,
                mGlobalParameters,
                new SlotAdManager.Listener() {
                    @Override
                    public void onAllAdsComplete() {
                        for (SlotListener listener : mSlotListeners) {
                            listener.onAllAdsComplete();
                        }
                    }

                    @Override
                    public void onAdSelectorInjected() {
                        for (SlotListener listener : mSlotListeners) {
                            listener.onAdSelectorInjected();
                        }
                    }
                });
    }

    /**
     * The ad the selector picks for the slot, or null when it picks none or slot ads are not used.
     */
    @Nullable
    public SlotAdFlight nextFlightForSlot(@NonNull String slotName) {
        return mSlotAdManager != null ? mSlotAdManager.nextFlightForSlot(slotName) : null;
    }

    @Override
    public void addSlotListener(@NonNull SlotListener slotListener) {
        mSlotListeners.add(slotListener);
    }

    @Override
    public void removeSlotListener(@NonNull SlotListener slotListener) {
        mSlotListeners.remove(slotListener);
    }

    /**
     * The selector hears of each appearance of the view, or that it was disposed unseen.
     */
    @Override
    public void registerAdViewWithSlotAd(AdView adView, @Nullable SlotAdFlight slotAd) {
        // A local copy lets the lambdas below capture a non-null slot manager.
        final SlotAdManager slotAdManager = mSlotAdManager;
        if (slotAd == null || slotAdManager == null) {
            return;
        }
        // The flight is marked as used before the appear and not-appear callbacks are attached.
        slotAd.setUsedInAdView();
        adView.addViewDidAppearCallback(() -> slotAdManager.onAdDidDisplay(slotAd.getAd(), slotAd.getSlotName()));
        adView.addViewDidNotAppearCallback(() -> slotAdManager.onAdDidNotDisplay(slotAd.getAd(), slotAd.getSlotName()));
    }

    @Override
    public void invalidateSlotAdFlight(SlotAdFlight slotAd) {
        if (mSlotAdManager != null) {
            // Reports the flight as not displayed, for a flight that will never be shown in a
            // view.
            mSlotAdManager.onAdDidNotDisplay(slotAd.getAd(), slotAd.getSlotName());
        }
    }

    @Override
    public boolean isDownloadingSlotAds() {
        return mSlotAdManager != null && mSlotAdManager.isDownloadingAds();
    }

    //endregion

    //region ad inventory

    @Nullable
    @Override
    public Ad getAd(@NonNull String identifier, @NonNull File container) {
        AdEntry entry = entry(identifier, container);
        // Only an ad in state EXISTS is returned. An ad still loading gives null, like one that is
        // unknown.
        return entry != null && entry.state == Ad.State.EXISTS ? entry.ad : null;
    }

    @Override
    public synchronized List<String> getAdIdentifiers(File containerDirectory) {
        // A copy, so the caller can iterate without the lock. It includes ads that are still
        // loading.
        return new ArrayList<>(ads(containerDirectory).keySet());
    }

    @Override
    public boolean hasLoadedAd(String identifier, File containerDirectory) {
        return getAd(identifier, containerDirectory) != null;
    }

    @Override
    public boolean isLoadingAd(String identifier, File containerDirectory) {
        AdEntry entry = entry(identifier, containerDirectory);
        // Loading means any state before EXISTS. A failed load removes its entry, so that ad stops
        // counting as loading.
        return entry != null && (entry.state == Ad.State.NEW || entry.state == Ad.State.DOWNLOADING || entry.state == Ad.State.COPYING);
    }

    @Override
    public synchronized void deleteAd(String identifier, File containerDirectory) {
        // Removing the entry and marking it DELETED lets download or unpack callbacks that still
        // hold it fail instead of publishing the ad.
        AdEntry entry = ads(containerDirectory).remove(identifier);
        if (entry != null) {
            entry.state = Ad.State.DELETED;
        }
        mAdDiskMapper.remove(identifier, containerDirectory);
        File directory = new File(containerDirectory, identifier);
        // The files are deleted on the executor, so the directory can still exist for a moment
        // after this returns.
        getExecutor().execute(() -> Helpers.deleteDirectory(directory));
    }

    @Override
    public synchronized void deleteContainer(File container) {
        // Marks every entry of the container as DELETED, for the same reason as deleteAd.
        Map<String, AdEntry> ads = mAds.remove(container.getPath());
        if (ads != null) {
            for (AdEntry entry : ads.values()) {
                entry.state = Ad.State.DELETED;
            }
        }
        mAdDiskMapper.remove(container);
        getExecutor().execute(() -> Helpers.deleteDirectory(container));
    }

    /**
     * Downloads the package to the container's temp directory, then unpacks it into the ad's
     * directory. Does nothing while the ad is loading.
     */
    @Override
    public void loadAd(String identifier, URL remoteURL, long byteSize, File containerDirectory) {
        // An ad that already EXISTS is not skipped. Loading it again puts a new NEW entry in its
        // place.
        if (isLoadingAd(identifier, containerDirectory)) {
            return;
        }
        final Ad ad = new Ad(identifier, remoteURL, containerDirectory, byteSize);
        // onPackageDownloaded and onLoadFailed work on this exact entry object, not on whatever
        // the map holds later.
        final AdEntry entry = new AdEntry(ad, Ad.State.NEW);
        synchronized (this) {
            ads(containerDirectory).put(identifier, entry);
        }
        for (PersistentListener listener : mPersistentListeners) {
            listener.onLoadStarted(identifier, containerDirectory);
        }

        // The zip is saved in the ad's temp directory as <identifier>.zip.
        final File packageFile = new File(ad.getTempDir(), identifier + ".zip");
        URLDownload download = mNetworking.getUrlDownloadFactory().downloadToFile(remoteURL, packageFile);
        download.setCanTryResume(false);
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(@NonNull URLDownload download, boolean success, @Nullable Exception exception) {
                // Success needs both a finished transfer and status 200, so a 304 or a 404 counts
                // as a failure.
                onPackageDownloaded(entry, packageFile, success && download.getHttpStatusCode() == 200);
            }
        });
        // The state becomes DOWNLOADING before the download is queued, so a completion can never
        // see the state NEW.
        entry.state = Ad.State.DOWNLOADING;
        for (PersistentListener listener : mPersistentListeners) {
            listener.onDownloadStarted(identifier, containerDirectory);
        }
        mNetworking.queueDownload(download);
    }

    private void onPackageDownloaded(final AdEntry entry, final File packageFile, boolean success) {
        final Ad ad = entry.ad;
        // A deleted entry is handled as a failure, so a package that arrives after deleteAd is
        // discarded rather than unpacked.
        if (!success || entry.state == Ad.State.DELETED) {
            packageFile.delete();
            onLoadFailed(entry);
            return;
        }
        for (PersistentListener listener : mPersistentListeners) {
            // Progress is reported once, with the file's length against the expected byte size,
            // after the whole file has arrived.
            listener.onDownloadProgress(ad.getIdentifier(), ad.getContainerDir(), packageFile.length(), ad.getByteSize());
        }
        entry.state = Ad.State.COPYING;
        for (PersistentListener listener : mPersistentListeners) {
            listener.onLocalCopyStarted(ad.getIdentifier(), ad.getContainerDir());
        }
        // The unpack runs on the executor, and the second lambda receives its result. Deletion is
        // checked again there, because deleteAd can run while the archive is unzipping.
        LegacyAsyncTask.asyncTask(() -> unpack(ad, packageFile), unpacked -> {
            if (!unpacked || entry.state == Ad.State.DELETED) {
                onLoadFailed(entry);
                return null;
            }
            // Only from here is the ad visible to getAd. The disk mapper records it so the next
            // start restores it.
            entry.state = Ad.State.EXISTS;
            mAdDiskMapper.add(ad);
            for (PersistentListener listener : mPersistentListeners) {
                listener.onLoaded(ad.getIdentifier(), ad.getContainerDir());
            }
            return null;
        }, getExecutor());
    }

    private void onLoadFailed(AdEntry entry) {
        Ad ad = entry.ad;
        synchronized (this) {
            Map<String, AdEntry> ads = ads(ad.getContainerDir());
            // Identity check: the entry is removed only if the map still holds it, so an old
            // failing load does not drop the newer entry of a later loadAd.
            if (ads.get(ad.getIdentifier()) == entry) {
                ads.remove(ad.getIdentifier());
            }
        }
        for (PersistentListener listener : mPersistentListeners) {
            listener.onLoadFailed(ad.getIdentifier(), ad.getContainerDir());
        }
    }

    /**
     * Unzips the package into the temp directory and moves the result to the ad's directory.
     */
    private static boolean unpack(Ad ad, File packageFile) {
        // The archive is unpacked into <tempDir>/<identifier>, after leftovers from an earlier
        // attempt are cleared. The ad's directory is replaced only once the whole archive has been
        // read.
        File unpacked = new File(ad.getTempDir(), ad.getIdentifier());
        Helpers.deleteDirectory(unpacked);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(packageFile))) {
            for (ZipEntry zipEntry = zip.getNextEntry(); zipEntry != null; zipEntry = zip.getNextEntry()) {
                File file = new File(unpacked, zipEntry.getName());
                if (zipEntry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Parents are created for every file, because an archive need not list its
                    // directory entries before the files in them.
                    file.getParentFile().mkdirs();
                    copy(zip, file);
                }
            }
        } catch (IOException e) {
            Log.error("Could not unpack ad " + ad.getIdentifier(), e);
            return false;
        } finally {
            // The zip is removed whether unpacking succeeded or failed.
            packageFile.delete();
        }
        Helpers.deleteDirectory(ad.getDir());
        // The old ad directory is removed first. The outcome of the rename is the result of the
        // unpack.
        return unpacked.renameTo(ad.getDir());
    }

    private static void copy(InputStream in, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the current zip entry, so each call copies exactly one
            // entry.
            for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                out.write(buffer, 0, count);
            }
        }
    }

    /**
     * Copies mraid.js into the ad's directory, where the ad's index.html finds it. False when the
     * script has not been downloaded or the copy fails.
     */
    @Override
    public boolean copyMraid(String identifier, File containerDirectory) {
        if (!mMraidFile.exists()) {
            Log.warn("mraid.js has not been downloaded.");
            return false;
        }
        try {
            // The copy goes to <container>/<identifier>/mraid.js. Any exception turns into false.
            Helpers.copyFile(mMraidFile, new File(new File(containerDirectory, identifier), "mraid.js"));
            return true;
        } catch (Exception e) {
            Log.error(e);
            return false;
        }
    }

    //endregion
}

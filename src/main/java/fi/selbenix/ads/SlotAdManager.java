/*
 * Keeps the current slot ad selector, its saved state and the ad files it points to in step. On
 * construction it replaces a placeholder selector with the copy stored on disk, applies saved
 * state, runs the selector's ad list through SlotAdJsonProcessor and then asks the downloader for
 * a fresh copy. Each downloaded copy is saved, replaces the selector and goes through the same
 * state and ad-list pass. Load events for the slot container enable ads and drain a set of pending
 * downloads. The listener hears when that set empties and after every ad-list pass.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.ads.interfaces.PersistentListener;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.ReadWriteKeyValueStore;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class SlotAdManager implements SlotAdSelectorDownloaderListener {

    /**
     * Callbacks to the owner: onAllAdsComplete fires each time the pending download set goes from
     * non-empty to empty, and onAdSelectorInjected fires after every ad-list pass in loadState.
     */
    public interface Listener {
        void onAllAdsComplete();

        void onAdSelectorInjected();
    }

    private final AdLoading mAdLoading;

    private final AdManagerInternal mAdManagerInternal;

    private final ReadWriteKeyValueStore mGlobalParameters;

    @NonNull
    private final Listener mListener;

    /**
     * Identifiers that processAdList reported for download and that have not yet loaded or failed
     * in this container; being a set, a repeated report counts once.
     */
    private final Set<String> mDownloadingSlotAds = new HashSet<>();

    @NonNull
    private final SlotAdFiles mSlotAdFiles;

    @NonNull
    private final File mSlotAdContainer;

    @NonNull
    private final ISlotAdSelectorDownloader mAdSelectorDownloader;

    /**
     * Starts as a PreInitSlotAdSelector and is replaced only when a selector JSON parses, so it is
     * never null.
     */
    @NonNull
    private ISlotAdSelector mSlotAdSelector;

    /**
     * Set when processAdList reports a download and cleared only when the pending set empties.
     */
    private boolean mIsDownloadingAds;

    public SlotAdManager(@NonNull SlotAdFiles slotAdFiles, @NonNull ISlotAdSelectorDownloader adSelectorDownloader,
                         @NonNull File slotAdContainer, @NonNull AdManagerInternal adManagerInternal,
                         @NonNull AdLoading adLoading, @NonNull ReadWriteKeyValueStore globalParameters,
                         @NonNull Listener listener) {
        mAdManagerInternal = adManagerInternal;
        mAdLoading = adLoading;
        mSlotAdContainer = slotAdContainer;
        mGlobalParameters = globalParameters;
        mListener = listener;
        mSlotAdFiles = slotAdFiles;
        mSlotAdSelector = new PreInitSlotAdSelector();
        mAdSelectorDownloader = adSelectorDownloader;
        // Registered before loadAdSelector can reach refresh, because the downloader's
        // onCompletion throws if no listener has been set.
        mAdSelectorDownloader.setListener(this);

        addPersistentListener(slotAdContainer, mAdManagerInternal);

        loadAdSelector();
    }

    private void addPersistentListener(@NonNull File slotAdContainer, @NonNull AdManagerInternal adManagerInternal) {
        PersistentListener listener = new PersistentListener() {
            @Override
            public void onLoadFailed(@NonNull String identifier, @Nullable File container) {
                // Events from other containers are ignored, and a null container never matches.
                if (slotAdContainer.equals(container)) {
                    updateDownloadingSlotAds(identifier);
                }
            }

            @Override
            public void onLoaded(@NonNull String identifier, @Nullable File container) {
                if (slotAdContainer.equals(container)) {
                    // The ad is enabled before the set is updated, so it is already usable when
                    // onAllAdsComplete fires.
                    mSlotAdSelector.enableAd(identifier);
                    updateDownloadingSlotAds(identifier);
                }
            }
        };
        adManagerInternal.addPersistentListener(listener);
    }

    @Nullable
    private SlotAdFlight createSlotAdFlight(@Nullable Ad ad, @Nullable String slotId) {
        // A flight needs both an ad and a slot; if either is missing there is no flight.
        if (ad != null && slotId != null) {
            return new SlotAdFlight(ad, slotId);
        }
        return null;
    }

    private void loadAdSelector() {
        mSlotAdFiles.loadAdSelector((json, etag) -> {
            if (json != null) {
                try {
                    // If parsing fails, the error is logged and the current selector stays in
                    // place.
                    mSlotAdSelector = new SlotAdSelector(json, mGlobalParameters);
                } catch (Exception e) {
                    Log.error(e);
                }

                // State and the ad list are applied before refresh asks for a newer copy.
                loadState(this::refresh);

                // Gives the stored copy's ETag to the downloader so that its request can carry
                // If-None-Match.
                mAdSelectorDownloader.setEtag(etag);
            } else {
                // With no stored selector, go straight to downloading one.
                refresh();
            }
        });
    }

    private void loadState(@Nullable Runnable runnable) {
        // Saved state is applied only when present; the ad list is processed either way, and then
        // the optional follow-up runs.
        mSlotAdFiles.loadState(json -> {
            if (json != null) {
                mSlotAdSelector.setState(json);
            }

            List<SlotAdInfo> list = mSlotAdSelector.getAdList();
            if (list != null) {
                processAdList(list);
            }

            if (runnable != null) {
                runnable.run();
            }
        });
    }

    @Nullable
    private SlotAdFlight processAdJson(@NonNull String json, @Nullable String slotId) {
        // processAd resolves the selector's ad JSON against the slot container and may return
        // updated selector state, which is saved at once.
        SlotAdJsonProcessor.AdProcessingResult result = SlotAdJsonProcessor.processAd(json, mAdLoading, mSlotAdContainer);

        String state = result.state;
        if (state != null) {
            mSlotAdFiles.saveState(state);
        }

        Ad ad = result.ad;
        if (ad != null) {
            return createSlotAdFlight(ad, slotId);
        }
        return null;
    }

    private void processAdList(List<SlotAdInfo> list) {
        // Each listed ad is either tracked as downloading or enabled at once, depending on what
        // SlotAdJsonProcessor reports; the injected callback then fires even when the list is
        // empty.
        SlotAdJsonProcessor.processAdList(list, mAdManagerInternal, mAdLoading, mSlotAdContainer, new SlotAdJsonProcessor.ProcessAdListCallback() {
            @Override
            public void onDownloadAd(@NonNull String identifier) {
                mDownloadingSlotAds.add(identifier);
                mIsDownloadingAds = true;
            }

            @Override
            public void onEnableAd(@NonNull String identifier) {
                mSlotAdSelector.enableAd(identifier);
            }
        });
        mListener.onAdSelectorInjected();
    }

    private void saveState() {
        String state = mSlotAdSelector.getState();
        if (state != null) {
            mSlotAdFiles.saveState(state);
        }
    }

    private void updateDownloadingSlotAds(@NonNull String identifier) {
        // Identifiers that are not tracked are ignored. Example: with pending {a, b}, a loads and
        // leaves {b}; b then fails and leaves {}, so the flag clears and onAllAdsComplete fires
        // once.
        if (mDownloadingSlotAds.contains(identifier)) {
            mDownloadingSlotAds.remove(identifier);
            if (mDownloadingSlotAds.size() == 0) {
                mIsDownloadingAds = false;
                mListener.onAllAdsComplete();
            }
        }
    }

    public boolean isDownloadingAds() {
        return mIsDownloadingAds;
    }

    @Nullable
    public SlotAdFlight nextFlightForSlot(@NonNull String slotId) {
        // The selector returns the chosen ad's JSON for the slot, or null when it has nothing to
        // show.
        String json = mSlotAdSelector.getAd(slotId);
        if (json != null) {
            return processAdJson(json, slotId);
        }
        return null;
    }

    public void onAdDidDisplay(@NonNull Ad ad, @Nullable String slotId) {
        mSlotAdSelector.adDidDisplay(ad.getIdentifier(), slotId);
        // Only a display saves selector state; onAdDidNotDisplay below updates it without saving.
        saveState();
    }

    public void onAdDidNotDisplay(@NonNull Ad ad, @Nullable String slotId) {
        mSlotAdSelector.adDidNotDisplay(ad.getIdentifier(), slotId);
    }

    @Override
    public void onAdSelectorDownloaded(@NonNull String json, @Nullable String etag) {
        // The raw JSON and ETag are saved before parsing, so they are stored even if parsing
        // fails.
        mSlotAdFiles.saveAdSelector(json, etag);

        ISlotAdSelector slotAdSelector = null;
        try {
            slotAdSelector = new SlotAdSelector(json, mGlobalParameters);
        } catch (Exception e) {
            Log.error(e);
        }

        // The selector is swapped only after a successful parse, and the old one is released
        // before it is replaced.
        if (slotAdSelector != null) {
            mSlotAdSelector.release();
            mSlotAdSelector = slotAdSelector;
        }

        // There is no follow-up runnable here, unlike the startup path, so a finished download
        // does not call refresh and start another.
        loadState(null);
    }

    public void refresh() {
        // The downloader ignores this call while a download is already in flight.
        mAdSelectorDownloader.download();
    }
}

/*
 * Declares the contract, with no implementation, that ad components use to reach a shared manager.
 * The contract covers error analytics and a shared executor, persistent listener registration and
 * an event processor, and binding an AdView to a slot flight that may be null. It also covers
 * inventory operations on ads identified by an identifier together with a container directory.
 * That pairing matches how Ad locates an ad's folder on disk.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.PersistentListener;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
abstract class AdManagerInternal {
    /* Common services */

    public abstract void addErrorAnalyticsEvent(JSONArray whatHappened, JSONObject additionalPayload);

    @NonNull
    public abstract Executor getExecutor();

    /* Common state */

    public abstract void addPersistentListener(PersistentListener listener);
    public abstract void removePersistentListener(PersistentListener listener);
    public abstract RichieMraidEventProcessor getEventProcessor();

    /* Active flight functionality */

    public abstract void registerAdViewWithSlotAd(AdView adView, @Nullable SlotAdFlight slotAd);

    /* Ad inventory management functionality */

    public abstract void deleteAd(String identifier, File containerDirectory);
    public abstract void deleteContainer(File container);
    public abstract List<String> getAdIdentifiers(File containerDirectory);
    public abstract boolean hasLoadedAd(String identifier, File containerDirectory);
    public abstract boolean isDownloadingSlotAds();
    public abstract boolean isLoadingAd(String identifier, File containerDirectory);
    /**
     * Receives the same values that an Ad is built from: identifier, remote URL, byte size and
     * container directory.
     */
    public abstract void loadAd(String identifier, URL remoteURL, long byteSize, File containerDirectory);
    public abstract boolean copyMraid(String identifier, File containerDirectory);
    public abstract void invalidateSlotAdFlight(SlotAdFlight slotAd);
}

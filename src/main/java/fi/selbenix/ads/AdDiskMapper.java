/*
 * Keeps an in-memory index from container directory path to a Properties table that maps each ad
 * identifier to its remote URL string, and persists the whole index as adstates.json under a base
 * directory. loadContainers must run first, because it sets the base directory; until then add and
 * both remove methods throw IllegalStateException. Each change is made to the live map on the
 * caller's thread. A snapshot is then written on a single background thread, so saves run in the
 * order they were queued and the last one determines the file contents.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.LegacyAsyncTask;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
class AdDiskMapper {
    /**
     * Keyed by File.getPath() of the container, so two spellings of the same directory become
     * separate entries.
     */
    private Map<String, Properties> mContainers = new HashMap<>();
    /**
     * Stays null until loadContainers runs, and serves as the loaded check in the mutating
     * methods.
     */
    private File mBaseDirectory;
    /**
     * A single worker means queued saves never overlap, and an older snapshot cannot overwrite a
     * newer one.
     */
    private final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Drops the container and all its ads; a save is queued even when the path was not present.
     */
    public void remove(@NonNull File container) {
        if (mBaseDirectory == null)
            throw new IllegalStateException("Containers have not been loaded");

        mContainers.remove(container.getPath());
        saveAdDataAsync(mContainers, mBaseDirectory, EXECUTOR);
    }

    /**
     * No save is queued for an unknown container, but removing an absent identifier from a known
     * container still queues one.
     */
    public void remove(String identifier, @NonNull File container) {
        if (mBaseDirectory == null)
            throw new IllegalStateException("Containers have not been loaded");

        Properties properties = mContainers.get(container.getPath());
        if (properties != null) {
            properties.remove(identifier);
            saveAdDataAsync(mContainers, mBaseDirectory, EXECUTOR);
        }
    }

    private static File getAdStateFile(File directory) {
        return new File(directory, "adstates.json");
    }

    /**
     * Returns null when Helpers.loadJsonObject yields nothing, so loadContainers can keep the map
     * it already holds.
     */
    private static Map<String, Properties> loadDatabase(File directory) {
        JSONObject object = Helpers.loadJsonObject(getAdStateFile(directory));
        if (object != null) {
            Map<String, Properties> adstates = parseAdData(object);
            Log.debug("Ads loaded.");
            return adstates;
        } else {
            Log.debug("Could not load ad state data.");
        }

        return null;
    }

    @NonNull
    private static Map<String, Properties> parseAdData(JSONObject root) {
        HashMap<String, Properties> containers = new HashMap<>();
        try {
            Iterator<String> topLevelKeys = root.keys();
            while (topLevelKeys.hasNext()) {
                String container = topLevelKeys.next();

                JSONObject adsJSONObject = root.getJSONObject(container);
                Properties adsProperties = new Properties();

                Iterator<String> adsList = adsJSONObject.keys();
                while (adsList.hasNext()) {
                    String ad = adsList.next();
                    adsProperties.setProperty(ad, adsJSONObject.getString(ad));
                }

                containers.put(container, adsProperties);
            }
        } catch (Exception ex) {
            Log.error("Error parsing JSON", ex);
        }

        return containers;
    }

    /**
     * Rewrites the entire file from the snapshot on every save. Errors are logged, not rethrown,
     * so a failed save leaves the in-memory map ahead of the file.
     */
    private static void saveAdData(Map<String, Properties> containers, File baseDirectory) {
        try {
            JSONObject root = new JSONObject();
            for (String container : containers.keySet()) {
                Properties adStates = containers.get(container);
                root.put(container, new JSONObject(adStates));
            }
            String containersJSON = root.toString();
            Helpers.saveStringToDisk(getAdStateFile(baseDirectory), containersJSON);
        } catch (Exception ex) {
            Log.error("Couldn't create JSON.", ex);
        }
    }

    private static void saveAdDataAsync(Map<String, Properties> containers, File baseDirectory, Executor executor) {
        // The Properties are copied too, so later changes on the caller's thread do not reach the
        // background save.
        Map<String, Properties> containerCopy = new HashMap<>();
        for (Map.Entry<String, Properties> container : containers.entrySet()) {
            containerCopy.put(container.getKey(), (Properties) container.getValue().clone());
        }

        // Returns at once; the callers do not wait for the write or learn whether it succeeded.
        LegacyAsyncTask.voidAsyncTask(
            () -> {
                saveAdData(containerCopy, baseDirectory);
                return null;
            },
            executor
        );
    }

    /**
     * The first ad in a container creates its table. Adding an existing identifier replaces its
     * URL; for example, adding abc twice keeps one entry holding the later URL.
     */
    public void add(@NonNull Ad ad) {
        if (mBaseDirectory == null)
            throw new IllegalStateException("Containers have not been loaded");

        String containerPath = ad.getContainerDir().getPath();
        Properties states = mContainers.get(containerPath);
        if (states == null) {
            Properties properties = new Properties();
            properties.setProperty(ad.getIdentifier(), ad.getRemoteURL().toString());
            mContainers.put(containerPath, properties);
        }
        else {
            states.setProperty(ad.getIdentifier(), ad.getRemoteURL().toString());
        }
        saveAdDataAsync(mContainers, mBaseDirectory, EXECUTOR);
    }

    /**
     * Loads ad data from storage. If no data could be read, continues with the
     * containers already held.
     * @param baseDirectory base directory used for ads
     * @return adstates per container
     */
    @NonNull
    public Map<String, Properties> loadContainers(@NonNull File baseDirectory) {
        // The base directory is set even when loading fails, which unlocks add and remove against
        // the existing or empty map.
        mBaseDirectory = baseDirectory;
        Map<String, Properties> adStates = loadDatabase(baseDirectory);
        if (adStates != null)
            mContainers = adStates;

        // Returns the live map itself, not a copy, so later add and remove calls show up in it.
        return mContainers;
    }
}

/*
 * Gives Java callers static entry points into AdManager. Instance functions take the AdManager as
 * their first argument and call the same-named member with the remaining arguments. The
 * placeholder image functions call AdManager's companion directly and need no instance. Ad status,
 * load and delete calls identify an ad by its identifier together with containerDir.
 */
package fi.selbenix.ads

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import fi.selbenix.ads.interfaces.PersistentListener
import fi.selbenix.common.StorageOption
import fi.selbenix.common.interfaces.AppdataNetworking
import java.io.File
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/*
 * InternalAccessor
 *
 * This file defines a collection of "accessor" functions that provide access to internal
 * (package-private) APIs and members.
 *
 * Typically, these functions simply forward accesses to their underlying targets.
 */
object InternalAccessor {
    @JvmStatic
    fun hasLoadedAdInternal(adManager: AdManager, identifier: String, containerDir: File): Boolean {
        return adManager.hasLoadedAd(identifier, containerDir)
    }

    @JvmStatic
    fun isLoadingAdInternal(adManager: AdManager, identifier: String, containerDir: File): Boolean {
        return adManager.isLoadingAd(identifier, containerDir)
    }

    /**
     * This is the only function here that builds an AdManager. Every function below that takes an
     * AdManager needs the instance it returns.
     */
    @JvmStatic
    fun createAdManager(application: Context, appId: String, storageLocation: StorageOption, networking: AppdataNetworking): AdManager {
        return AdManager.create(application, appId, storageLocation, networking)
    }

    @JvmStatic
    fun loadAdInternal(adManager: AdManager, identifier: String, url: URL, byteSize: Long, containerDir: File) {
        // url and byteSize are forwarded unchecked, keyed by the same identifier and containerDir
        // as the status checks above.
        adManager.loadAd(identifier, url, byteSize, containerDir)
    }

    @JvmStatic
    fun getPlaceholderImageInternal(identifier: String, containerDir: File, isPortrait: Boolean): Bitmap? {
        // Returns AdManager's nullable result as is, so callers must handle a missing placeholder.
        return AdManager.getPlaceholderImage(identifier, containerDir, isPortrait)
    }

    @JvmStatic
    fun getRectForDrawingPlaceholderImageInternal(placeholderImage: Bitmap, targetRect: Rect): Rect {
        return AdManager.getRectForDrawingPlaceholderImage(placeholderImage, targetRect)
    }

    @JvmStatic
    fun addAnalyticsEventInternal(adManager: AdManager, path: String, namePath: JSONArray, jsonObject: JSONObject?) {
        // A null jsonObject is forwarded as null.
        adManager.addAnalyticsEvent(path, namePath, jsonObject)
    }

    @JvmStatic
    fun addPersistentListenerInternal(adManager: AdManager, persistentListener: PersistentListener) {
        adManager.addPersistentListener(persistentListener)
    }

    @JvmStatic
    fun deleteAdInternal(adManager: AdManager, identifier: String, containerDir: File) {
        adManager.deleteAd(identifier, containerDir)
    }

    @JvmStatic
    fun deleteContainerInternal(adManager: AdManager, containerDir: File) {
        // Takes no identifier, unlike deleteAdInternal.
        adManager.deleteContainer(containerDir)
    }

    @JvmStatic
    fun removePersistentListenerInternal(adManager: AdManager, persistentListener: PersistentListener) {
        // Counterpart to addPersistentListenerInternal; both forward the listener object without
        // wrapping it.
        adManager.removePersistentListener(persistentListener)
    }

    @JvmStatic
    fun setUsesSlotAdsInternal(adManager: AdManager) {
        adManager.setUsesSlotAds()
    }
}

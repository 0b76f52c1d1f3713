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

internal fun AdManager.hasLoadedAdInternal(identifier: String, containerDir: File): Boolean {
    return hasLoadedAd(identifier, containerDir)
}

internal fun AdManager.isLoadingAdInternal(identifier: String, containerDir: File): Boolean {
    return isLoadingAd(identifier, containerDir)
}

/**
 * This is the only function here that builds an AdManager. Every extension below needs the
 * instance it returns.
 */
internal fun createAdManager(context: Context, applicationIdentifier: String, dataDirLocation: StorageOption, appdataNetworking: AppdataNetworking): AdManager {
    return AdManager.create(context, applicationIdentifier, dataDirLocation, appdataNetworking)
}

internal fun AdManager.loadAdInternal(identifier: String, url: URL, timeout: Long, containerDir: File) {
    loadAd(identifier, url, timeout, containerDir)
}

/**
 * Called on AdManager itself, so no instance is needed; the arguments pass through unchanged.
 */
internal fun getPlaceholderImageInternal(identifier: String, containerDir: File, loadIfNotAvailable: Boolean): Bitmap? {
    return AdManager.getPlaceholderImage(identifier, containerDir, loadIfNotAvailable)
}

/**
 * Like the placeholder lookup, this needs no AdManager instance.
 */
internal fun getRectForDrawingPlaceholderImageInternal(placeholderImage: Bitmap, targetRect: Rect): Rect {
    return AdManager.getRectForDrawingPlaceholderImage(placeholderImage, targetRect)
}

/**
 * A null jsonObject is forwarded as null, not replaced with an empty object.
 */
internal fun AdManager.addAnalyticsEventInternal(path: String, namePath: JSONArray, jsonObject: JSONObject?) {
    addAnalyticsEvent(path, namePath, jsonObject)
}

internal fun AdManager.addPersistentListenerInternal(persistentListener: PersistentListener) {
    addPersistentListener(persistentListener)
}

internal fun AdManager.deleteAdInternal(identifier: String, containerDir: File) {
    deleteAd(identifier, containerDir)
}

/**
 * Takes only the container directory, while deleteAdInternal also needs the ad identifier.
 */
internal fun AdManager.deleteContainerInternal(containerDir: File) {
    deleteContainer(containerDir)
}

internal fun AdManager.removePersistentListenerInternal(persistentListener: PersistentListener) {
    removePersistentListener(persistentListener)
}

internal fun AdManager.setUsesSlotAdsInternal() {
    setUsesSlotAds()
}

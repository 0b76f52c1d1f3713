/*
 * Wraps Android calls whose form differs across SDK levels behind single functions, picking the
 * API 33 (TIRAMISU) or API 30 (R) variant at runtime from Build.VERSION.SDK_INT and using the
 * deprecated form on older devices. The functions keep no state and do not depend on each other,
 * except the size helpers: windowOrDisplaySize tries the current window bounds first and falls
 * back to the real display size. The Bundle and Intent extensions are inline with reified types,
 * so the requested class can be passed to the typed getters added in API 33.
 */
package fi.selbenix.common.utils

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.Display
import android.view.WindowManager

import androidx.core.content.ContextCompat

import fi.selbenix.common.IntSize

import java.io.Serializable

object AndroidVersionUtils {
    /**
     * Fetches the value stored under [key] if it is of type [T].
     */
    @Suppress("DEPRECATION")
    inline fun <reified T> Bundle.getCompat(key: String): T? = get(key) as? T

    /**
     * Name of the [android.content.SharedPreferences] returned by [legacyPreferences].
     */
    fun preferencesName(context: Context): String = "${context.packageName}_preferences"

    /**
     * @return the legacy shared preferences, named by [preferencesName].
     */
    @JvmStatic
    fun legacyPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(preferencesName(context), Context.MODE_PRIVATE)

    /**
     * @return Check whether current android system would allow notifications to be shown by the application
     */
    fun areNotificationsEnabled(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33, posting notifications needs the runtime POST_NOTIFICATIONS permission,
            // so a granted permission counts as enabled. Older levels ask NotificationManager
            // whether the user has blocked the app's notifications.
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).areNotificationsEnabled()
        }

    /**
     * Handler which will post messages to current thread Looper
     */
    fun currentLooperHandler() = Handler(Looper.myLooper()!!)

    /**
     * Handler which will post messages to main thread Looper
     */
    @Suppress("unused")
    @JvmStatic
    fun mainLooperHandler() = Handler(Looper.getMainLooper())

    /**
     * @return whether only cellular connection is available.
     *         false will be returned when there is no Internet available at all or device is connected to Wifi.
     */
    @SuppressLint("MissingPermission")
    fun isOnlyCellularAvailable(connectivityManager: ConnectivityManager): Boolean {
        val activeNetwork = connectivityManager.activeNetworkInfo
        // This is true only for a connected active network of TYPE_MOBILE. A null active network,
        // or a connected Wifi network, gives false.
        return activeNetwork != null && activeNetwork.isConnected && activeNetwork.type == ConnectivityManager.TYPE_MOBILE
    }

    /**
     * @return whether there is any Internet connection available, either cellular or Wifi.
     */
    @SuppressLint("MissingPermission")
    fun isInternetConnectionAvailable(connectivityManager: ConnectivityManager): Boolean {
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        // Unlike the cellular check, a network that is still connecting also counts as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
    }

    /**
     * @param flags flags to be passed to the package manager when fetching information
     * @return application information
     */
    fun applicationInfo(context: Context, flags: Int? = null): ApplicationInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // A null flags value becomes 0. It is widened to Long and wrapped in
            // ApplicationInfoFlags here, while the older overload takes the Int directly.
            context.packageManager.getApplicationInfo(context.applicationInfo.packageName, PackageManager.ApplicationInfoFlags.of(flags?.toLong() ?: 0L))
        } else {
            context.packageManager.getApplicationInfo(context.packageName, flags ?: 0)
        }

    /**
     * @return package information
     */
    fun packageInfo(context: Context): PackageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            context.packageManager.getPackageInfo(context.packageName, 0)
        }

    fun Service.stopForegroundCompat(removeNotification: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // REMOVE takes the notification down. DETACH leaves it shown but no longer tied to the
            // service, which matches true and false of the older boolean call.
            stopForeground(if (removeNotification) Service.STOP_FOREGROUND_REMOVE else Service.STOP_FOREGROUND_DETACH)
        } else {

            @Suppress("DEPRECATION")
            stopForeground(removeNotification)
        }
    }

    /**
     * This returns null when the window service is missing or cannot be cast to WindowManager.
     */
    fun display(context: Context): Display? = (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay

    fun displaySize(context: Context): IntSize {
        val display = display(context)
        val size = Point()
        // With no display the Point stays at 0,0, so the result is IntSize(0, 0). getRealSize
        // reports the full screen, including system decoration areas.
        display?.getRealSize(size)
        return IntSize(size.x, size.y)
    }

    @Suppress("deprecation")
    fun windowSize(context: Context): IntSize? {
        // Below API 30, or when no WindowManager or metrics are available, this falls through to
        // null so callers can fall back to displaySize.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.currentWindowMetrics?.bounds?.let {
                return IntSize(it.width(), it.height())
            }
        }
        return null
    }

    /**
     * For example, on API 29 windowSize returns null, so the real display size is used. On API 30
     * and above the current window bounds win.
     */
    fun windowOrDisplaySize(context: Context) = windowSize(context) ?: displaySize(context)

    /**
     * Fetches an object of the same type in a given [Bundle]
     */
    inline fun <reified T : Serializable> Bundle.serializableCompat(key: String): T? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The class-taking getter checks the type itself. The older path casts with as?, so a
            // value of another type yields null instead of throwing.
            return getSerializable(key, T::class.java)
        } else {
            @Suppress("DEPRECATION")
            return getSerializable(key) as? T
        }
    }

    inline fun <reified T : Serializable> Intent.serializableExtraCompat(key: String): T? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return getSerializableExtra(key, T::class.java)
        } else {
            @Suppress("DEPRECATION")
            return getSerializableExtra(key) as? T
        }
    }

    inline fun <reified T : Parcelable> Bundle.parcelableCompat(key: String): T? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return getParcelable(key, T::class.java)
        } else {
            @Suppress("DEPRECATION")
            return getParcelable(key) as? T
        }
    }

    inline fun <reified T : Parcelable> Bundle.parcelableArrayListCompat(key: String): ArrayList<T>? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Below API 33 the stored list is returned as is, and T is applied only through the
            // generic signature.
            return getParcelableArrayList(key, T::class.java)
        } else {
            @Suppress("DEPRECATION")
            return getParcelableArrayList(key)
        }
    }

    inline fun <reified T : Parcelable> Intent.parcelableExtraCompat(key: String): T? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Same pattern as the other compat getters: typed lookup on API 33 and above,
            // otherwise an as? cast that gives null on a type mismatch.
            return getParcelableExtra(key, T::class.java)
        } else {
            @Suppress("DEPRECATION")
            return getParcelableExtra(key) as? T
        }
    }
}

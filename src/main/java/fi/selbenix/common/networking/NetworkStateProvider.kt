/*
 * Tracks internet connectivity and publishes changes through connectionListener. While monitoring
 * is enabled, a CONNECTIVITY_ACTION receiver passes each broadcast to updateListener.
 * updateListener compares it with the shared isConnected flag, emitting false on every loss but
 * true only on a change from disconnected. The companion check can be called without an instance.
 */
package fi.selbenix.common.networking

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager

import fi.selbenix.common.Log
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class NetworkStateProvider(private val context: Context, private var monitorConnectionState: Boolean = false) {
    var isMonitoringEnabled = false
        set(enabled) {
            // Returning early on an unchanged value keeps register and unregister paired, because
            // unregistering a receiver that is not registered throws.
            if (enabled == field) return
            field = enabled
            if (enabled) {
                Log.debug { "Monitoring internet connection state" }
                context.registerReceiver(connectivityBroadcastReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            } else {
                Log.debug { "Stopping monitoring of internet connection state" }
                context.unregisterReceiver(connectivityBroadcastReceiver)
            }
        }

    private val connectivityBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            intent?.let { updateListener(it) }
        }
    }

    private val connectionListenerSubject = PublishSubject.create<Boolean>()
    val connectionListener: Observable<Boolean>
        get() = connectionListenerSubject

    private var isConnected = isInternetConnectionAvailable()

    /**
     * This must stay after the receiver's declaration, because enabling monitoring here registers
     * connectivityBroadcastReceiver, which would still be null if declared below.
     */
    init {
        isMonitoringEnabled = monitorConnectionState
    }

    @SuppressLint("MissingPermission")
    fun isInternetConnectionAvailable() =
        Companion.isInternetConnectionAvailable(context)

    fun isWifiAvailable(): Boolean {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return wifiManager.isWifiEnabled && wifiManager.connectionInfo.networkId != -1
    }

    private fun updateListener(intent: Intent) {
        // A broadcast without extras counts as connected.
        val noConnectivity = intent.extras?.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY) ?: false
        when {
            noConnectivity -> {
                Log.debug { "Internet connection lost" }
                isConnected = false
                connectionListenerSubject.onNext(false)
            }
            // A connected broadcast while already connected emits nothing, so repeated broadcasts
            // never produce repeated true values.
            !isConnected -> {
                Log.debug { "Regained internet connection" }
                isConnected = true
                connectionListenerSubject.onNext(true)
            }
        }
    }

    companion object {
        /**
         * No active network gives false, but any exception becomes null and then true, so a failed
         * query reports the connection as available.
         */
        @SuppressLint("MissingPermission")
        fun isInternetConnectionAvailable(context: Context): Boolean =
            try {
                (context
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnectedOrConnecting ?: false
            } catch (e: Throwable) {
                Log.warn(e)
                null
            } ?: true
    }
}

package fi.selbenix.common

import android.content.Context

object UserAgent {
    /**
     * The app's package and version before the system's HTTP agent; null when the package can't
     * be read.
     */
    @JvmStatic
    fun getUserAgent(context: Context): String? = try {
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        "${context.packageName}/$version ${System.getProperty("http.agent").orEmpty()}".trim()
    } catch (e: Exception) {
        Log.warn(e)
        null
    }
}

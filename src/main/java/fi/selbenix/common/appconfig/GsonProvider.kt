/*
 * One shared Gson with default settings, built on first use.
 */
package fi.selbenix.common.appconfig

import com.google.gson.Gson

object GsonProvider {
    val defaultGson: Gson by lazy { Gson() }
}

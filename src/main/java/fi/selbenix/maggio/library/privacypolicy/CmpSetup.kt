/*
 * Creates an optional external consent tool by reflection, taking the class name from a string
 * resource. The instance is returned only when its id matches the requested one.
 */
package fi.selbenix.maggio.library.privacypolicy

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.Log
import fi.selbenix.common.playservices.AppSetInfo
import fi.selbenix.common.privacypolicy.ExternalCmp
import fi.selbenix.maggio.library.standalone.R

public fun externalCmp(
    id: String,
    jsonConfig: String,
    context: Context,
    sharedPreferences: SharedPreferences,
    appSetInfo: AppSetInfo,
): ExternalCmp? {
    val cmpClassName = context.resources.getString(R.string.m_external_cmp)
    // A blank resource value means no external class is configured, so no reflection is attempted.
    if (cmpClassName.isBlank()) {
        return null
    }

    try {
        val clazz = Class.forName(cmpClassName)

        // The class needs a public constructor with exactly these four parameter types in this
        // order. Otherwise getConstructor throws and the catch returns null.
        val constructor = clazz.getConstructor(
            String::class.java,
            Context::class.java,
            SharedPreferences::class.java,
            AppSetInfo::class.java,
        )

        val cmp = constructor.newInstance(jsonConfig, context, sharedPreferences, appSetInfo) as ExternalCmp

        // An instance built with a different id is dropped and null is returned.
        if (cmp.id == id) {
            return cmp
        }

        return null
    } catch (exception: Exception) {
        Log.error(exception)
        return null
    }
}

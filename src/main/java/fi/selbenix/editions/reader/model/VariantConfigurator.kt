package fi.selbenix.editions.reader.model

import android.content.Context

/**
 * The edition variants this device can show, best first: a tablet (smallest width 600dp or more)
 * prefers "tablet" and also takes "phone"; a phone takes "phone".
 */
object VariantConfigurator {
    fun buildPrioritizedSupportedVariantsList(context: Context): List<String> =
        if (context.resources.configuration.smallestScreenWidthDp >= 600) listOf("tablet", "phone") else listOf("phone")
}

/*
 * Reports whether the context's current configuration selects the night UI mode.
 */
package fi.selbenix.common.utils

import android.content.Context
import android.content.res.Configuration

fun isDarkModeEnabled(context: Context): Boolean =
    context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

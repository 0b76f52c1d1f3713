package fi.selbenix.editions.internal.util

import android.content.Context
import android.content.Intent
import java.util.UUID

/**
 * Tells the reader, through an app-local broadcast, to close the given editions; an empty set
 * closes any edition.
 */
internal class EditionExternalEventBroadcaster(private val context: Context) {
    fun sendCloseEdition(editionIds: Set<UUID>) {
        val intent = Intent(ACTION_CLOSE_EDITION)
            .setPackage(context.packageName)
            .putExtra(EXTRA_EDITION_IDS, editionIds.map { it.toString() }.toTypedArray())
        context.sendBroadcast(intent)
    }

    companion object {
        const val ACTION_CLOSE_EDITION = "fi.selbenix.editions.CLOSE_EDITION"
        const val EXTRA_EDITION_IDS = "EditionIds"
    }
}

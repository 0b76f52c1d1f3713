package fi.selbenix.editions.reader.editions

import android.content.Context
import java.util.UUID

/**
 * The page index (counted from 0) last read in each edition, kept in the app's preferences.
 */
class ReadingProgressStore(context: Context) {
    private val preferences = context.getSharedPreferences("richie-editions-reading-progress", Context.MODE_PRIVATE)

    fun currentPageIndex(editionId: UUID): Int = preferences.getInt(editionId.toString(), 0)

    fun setCurrentPageIndex(editionId: UUID, pageIndex: Int) {
        preferences.edit().putInt(editionId.toString(), pageIndex).apply()
    }
}

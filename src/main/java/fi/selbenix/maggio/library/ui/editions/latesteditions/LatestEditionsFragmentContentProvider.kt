/*
 * Builds the latest-editions content from the edition catalogue and publishes it on contentFlow.
 * One load starts at construction and another runs on each UPDATED state of the update flow, all
 * in the given scope. Each load replaces the whole content: first the main products' newest
 * editions, then the supplements of the newest main edition's day, then the other supplements'
 * newest editions.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.ui.editions.all
import fi.selbenix.maggio.library.ui.editions.nextPage
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * The latest editions of the config's products, read from the catalogue now and after each feed
 * update: the main products' newest edition each; the supplements of the newest main edition's
 * day; and the newest edition of each other supplement.
 */
internal class LatestEditionsFragmentContentProvider(
    private val config: LatestEditionsFragmentConfig,
    private val editionsStandalone: EditionsStandalone,
    private val scope: CoroutineScope,
) {
    /**
     * Null until the first load ends; contentFlow drops that null, so collectors only ever see
     * loaded content.
     */
    private val content = MutableStateFlow<LatestEditionsContent?>(null)
    val contentFlow: Flow<LatestEditionsContent> = content.filterNotNull()

    init {
        scope.launch { load() }
        editionsStandalone.updateFlow
            .filter { it == EditionsStandalone.UpdateState.UPDATED }
            .onEach { load() }
            .launchIn(scope)
    }

    private suspend fun load() {
        val provider = editionsStandalone.editions.editionProvider
        val main = config.mainProductTags
            .mapNotNull { tag -> provider.editions(listOf(tag), null, null, 1).nextPage().firstOrNull() }
            .sortedByDescending { it.date }
        // main is sorted newest first, so this is the newest main edition's date; with no main
        // editions there is no day and the day list stays empty.
        val day = main.firstOrNull()?.date
        val secondaryDateOnly = if (day != null && config.secondaryProductTags.isNotEmpty()) {
            val (start, end) = dayBounds(day)
            provider.editions(config.secondaryProductTags, start, end, PAGE_SIZE).all(PAGE_SIZE)
        } else {
            emptyList()
        }
        // Drops by id any supplement edition already in the day list, so it shows only once.
        // Example: if supplement A's newest edition falls on the main day, A is already in
        // secondaryDateOnly and only the other supplements remain here.
        val secondary = config.secondaryProductTags
            .mapNotNull { tag -> provider.editions(listOf(tag), null, null, 1).nextPage().firstOrNull() }
            .filter { edition -> secondaryDateOnly.none { it.id == edition.id } }
            .sortedByDescending { it.date }
        content.value = LatestEditionsContent(main, secondaryDateOnly, secondary)
    }

    /**
     * Day bounds in the default time zone: 14:30 gives 00:00:00.000, and moving one day on and one
     * millisecond back gives 23:59:59.999 of the same day.
     */
    private fun dayBounds(date: Date): Pair<Date, Date> {
        val calendar = Calendar.getInstance().apply {
            time = date
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val start = calendar.time
        calendar.add(Calendar.DAY_OF_MONTH, 1)
        calendar.add(Calendar.MILLISECOND, -1)
        return start to calendar.time
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}


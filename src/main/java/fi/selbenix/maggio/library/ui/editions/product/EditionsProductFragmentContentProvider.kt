/*
 * Loads the products' editions from the catalogue into an EditionsProductModel and publishes it on
 * contentFlow. Full loads run at construction and on each UPDATED feed state, and each one emits
 * New. updateWithExpandedSection reloads a single month and emits Updated. Both paths build on the
 * last model, which is kept in model.
 */
package fi.selbenix.maggio.library.ui.editions.product

import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.ui.editions.all
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * The products' editions from the catalogue, now and after each feed update, as a model with
 * month sections titled in primaryLocale. An expanded section is read again from the catalogue.
 */
internal class EditionsProductFragmentContentProvider(
    private val tags: List<String>,
    private val editionsStandalone: EditionsStandalone,
    private val coroutineScope: CoroutineScope,
    primaryLocale: Locale,
) {
    /**
     * Replay 1 gives late collectors the latest update, and DROP_OLDEST lets emit return without
     * suspending.
     */
    private val mutableContentFlow = MutableSharedFlow<EditionsProductModelUpdate>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val contentFlow: Flow<EditionsProductModelUpdate> = mutableContentFlow

    /**
     * Locale.ROOT keeps section keys the same in every locale, so updateWithExpandedSection can
     * parse them back; titles use the stand-alone month name.
     */
    private val keyFormat = SimpleDateFormat("yyyy-MM", Locale.ROOT)
    private val titleFormat = SimpleDateFormat("LLLL yyyy", primaryLocale)
    private var model: EditionsProductModel? = null

    init {
        coroutineScope.launch { load() }
        editionsStandalone.updateFlow
            .filter { it == EditionsStandalone.UpdateState.UPDATED }
            .onEach { load() }
            .launchIn(coroutineScope)
    }

    fun updateWithExpandedSection(section: EditionsProductSection) {
        coroutineScope.launch {
            val current = model ?: return@launch
            // A key for March parses to March 1st at 00:00:00.000; moving one month on and one
            // millisecond back gives the last instant of March.
            val month = keyFormat.parse(section.uuid) ?: return@launch
            val calendar = Calendar.getInstance().apply { time = month }
            val start = calendar.time
            calendar.add(Calendar.MONTH, 1)
            calendar.add(Calendar.MILLISECOND, -1)
            // The newest edition is shown apart from the sections, so it is left out here.
            val editions = editionsStandalone.editions.editionProvider.editions(tags, start, calendar.time, PAGE_SIZE).all()
                .filter { it.id != current.latestEdition.id }
                .sortedByDescending { it.date }
            val updatedSection = section.copy(editions = editions)
            // Nothing is emitted when the reload changed nothing.
            if (updatedSection == section) return@launch
            val updated = current.copy(sections = current.sections.map { if (it.uuid == section.uuid) updatedSection else it })
            model = updated
            mutableContentFlow.emit(EditionsProductModelUpdate.Updated(updated))
        }
    }

    private suspend fun load() {
        val editions = editionsStandalone.editions.editionProvider.editions(tags, null, null, PAGE_SIZE).all()
            .sortedByDescending { it.date }
        val latest = editions.firstOrNull()
        // With no editions, latest is null and so is the model.
        val model = latest?.let { EditionsProductModel(it, sections(editions.drop(1))) }
        this.model = model
        mutableContentFlow.emit(EditionsProductModelUpdate.New(model))
    }

    /**
     * groupBy keeps first-seen order, so with editions sorted newest first, the sections run from
     * the newest month to the oldest.
     */
    private fun sections(editions: List<Edition>): List<EditionsProductSection> =
        editions.groupBy { keyFormat.format(it.date) }
            .map { (key, monthEditions) -> EditionsProductSection(key, titleFormat.format(monthEditions.first().date), monthEditions) }

    private companion object {
        const val PAGE_SIZE = 50
    }
}

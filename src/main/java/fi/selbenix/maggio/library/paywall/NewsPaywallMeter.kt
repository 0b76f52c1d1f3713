/*
 * Keeps the publisher ids read for free in the data store, together with the start of the period
 * they belong to. Every read first compares that stored start with the current period's start and
 * empties the set on a mismatch, so a rollover needs no timer. The timer from
 * [setPeriodChangeListener] only tells the listener when a period ends, then reschedules itself.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.interfaces.Clock
import java.util.Calendar
import java.util.Date

/**
 * Counts the free articles used in the current calendar period. A new period starts with none.
 */
class NewsPaywallMeter(
    val meterConfig: NewsPaywallMeterConfig,
    private val dataStore: SharedPreferencesMeterDataStore,
    private val clock: Clock,
    private val scheduleRunner: (Date, () -> Unit) -> ScheduledRunner,
) {
    private var periodChangeListener: (() -> Unit)? = null
    private var periodEndRunner: ScheduledRunner? = null

    val getAccessText: String?
        get() = meterConfig.getAccessText

    val freeArticlesPerPeriod: Int
        get() = meterConfig.freeArticlesPerPeriod

    val remainingFreeArticlesStateText: String
        get() = meterConfig.remainingFreeArticlesText
            .replace("{{remaining}}", numberOfRemainingFreeArticles().toString())
            .replace("{{total}}", freeArticlesPerPeriod.toString())

    val areAllFreeArticlesUsed: Boolean
        get() = numberOfUsedFreeArticles() >= freeArticlesPerPeriod

    fun numberOfUsedFreeArticles(): Int = currentUsedArticles().size

    /**
     * Clamped at 0, so a config that lowers the allowance below what was already used shows 0 and
     * not a negative count.
     */
    fun numberOfRemainingFreeArticles(): Int = (freeArticlesPerPeriod - numberOfUsedFreeArticles()).coerceAtLeast(0)

    fun hasAccessTo(publisherId: String): Boolean = publisherId in currentUsedArticles()

    fun useFreeArticle(publisherId: String) {
        val used = currentUsedArticles()
        // Reopening an article already counted adds nothing. Once the allowance is used up, no id
        // is added, so [hasAccessTo] stays false for new articles.
        if (publisherId in used || used.size >= freeArticlesPerPeriod) return
        dataStore.usedArticles = used + publisherId
    }

    fun setPeriodChangeListener(listener: () -> Unit) {
        periodChangeListener = listener
        scheduleNextPeriodChange()
    }

    fun debug_resetMeter() {
        dataStore.clear()
    }

    /**
     * Not a pure read: entering a new period rewrites the stored start and clears the set as a
     * side effect.
     */
    private fun currentUsedArticles(): Set<String> {
        val start = periodStart(clock.now()).time
        if (dataStore.periodStart != start) {
            dataStore.periodStart = start
            dataStore.usedArticles = emptySet()
        }
        return dataStore.usedArticles
    }

    private fun scheduleNextPeriodChange() {
        // Cancelling first keeps at most one pending runner when the listener is set again.
        periodEndRunner?.cancel()
        val now = clock.now()
        val end = periodStart(now).let { start ->
            Calendar.getInstance().apply {
                time = start
                add(periodField(), 1)
            }.time
        }
        // Example with period "month" and now 15 March 10:00: the start is 1 March 00:00 and the
        // end 1 April 00:00. When the runner fires, it notifies the listener and schedules the end
        // of April.
        periodEndRunner = scheduleRunner(end) {
            periodChangeListener?.invoke()
            scheduleNextPeriodChange()
        }
    }

    /**
     * Anything other than "day" or "week", including the config's "month" default, counts as a
     * month.
     */
    private fun periodField(): Int = when (meterConfig.period) {
        "day" -> Calendar.DAY_OF_MONTH
        "week" -> Calendar.WEEK_OF_YEAR
        else -> Calendar.MONTH
    }

    private fun periodStart(date: Date): Date = Calendar.getInstance().apply {
        time = date
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        // For "week", DAY_OF_WEEK is set to the default locale's first day of the week, which
        // moves the date back to the start of the current week.
        when (meterConfig.period) {
            "day" -> Unit
            "week" -> set(Calendar.DAY_OF_WEEK, firstDayOfWeek)
            else -> set(Calendar.DAY_OF_MONTH, 1)
        }
    }.time
}

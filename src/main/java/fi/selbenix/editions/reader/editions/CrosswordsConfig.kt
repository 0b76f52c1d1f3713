package fi.selbenix.editions.reader.editions

/**
 * Crosswords of the appconfig: editions_enable_crosswords and
 * crosswords_interactive_reminders_limit.
 */
data class CrosswordsConfig(
    val crosswordsEnabledFromAppconfig: Boolean,
    val crosswordsInteractiveRemindersLimit: Int?,
)

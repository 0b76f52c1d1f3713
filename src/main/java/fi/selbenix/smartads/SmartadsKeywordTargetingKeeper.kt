/*
 * Mutable holder for an optional keyword targeting string.
 */
package fi.selbenix.smartads

data class SmartadsKeywordTargetingKeeper(
    var keywordTargeting: String?,
)

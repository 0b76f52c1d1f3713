/*
 * One reason an edition fails to open, given to presenter completions.
 */
package fi.selbenix.editions

public enum class OpenError {
    EDITION_OPENING_ERROR,
}

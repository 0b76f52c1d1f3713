package fi.selbenix.common.interfaces

import java.util.Date

/**
 * Source of the current time, so code that depends on it can be given a fixed clock.
 */
interface Clock {
    fun now(): Date
}

/*
 * Clock that returns the current system time as a new Date on each call.
 */
package fi.selbenix.common

import fi.selbenix.common.interfaces.Clock
import java.util.Date

/**
 * The system's clock.
 */
class NormalClock : Clock {
    override fun now(): Date = Date()
}

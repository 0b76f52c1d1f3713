/*
 * Checks that DateTypeDeserializer.parse reads zoneless timestamps and bare dates in the default
 * zone, and offset timestamps at their absolute instant.
 */
package fi.selbenix.maggio.library.news

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test

/** Feed dates as the news feeds give them. */
class DateTypeDeserializerTest {
    @Test
    fun isoTimestampsKeepTheirTimeWithOrWithoutAZone() {
        val local = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).apply { timeZone = TimeZone.getDefault() }
        assertEquals(local.parse("2024-05-01 10:30:00"), DateTypeDeserializer.parse("2024-05-01T10:30:00"))
        val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // +0300 is three hours ahead of UTC, so 10:30 there is the instant 07:30 UTC, whatever the
        // default zone.
        assertEquals(utc.parse("2024-05-01 07:30:00"), DateTypeDeserializer.parse("2024-05-01T10:30:00+0300"))
        assertEquals(local.parse("2024-05-01 00:00:00"), DateTypeDeserializer.parse("2024-05-01"))
    }
}

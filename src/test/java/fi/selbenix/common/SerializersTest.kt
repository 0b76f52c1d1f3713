/*
 * Checks the common serializers through kotlinx.serialization: JSON text is decoded into small
 * local data classes or plain values, compared with expected objects, and in one case encoded
 * back. It also checks how remote reporting rules choose whether to accept a message for a target.
 */
package fi.selbenix.common

import fi.selbenix.common.appconfig.RemoteReporting
import fi.selbenix.common.appconfig.shouldAcceptRemoteReportingEvent
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date

class SerializersTest {

    /**
     * Both fields read through LenientIntSerializer; the input gives fraction as 3.7.
     */
    @Serializable
    private data class Counts(
        @Serializable(with = LenientIntSerializer::class) val whole: Int,
        @Serializable(with = LenientIntSerializer::class) val fraction: Int,
    )

    @Serializable
    private data class Stamped(
        @Contextual val id: Guid,
        @Serializable(with = DateSerializer::class) val date: Date,
    )

    @Test
    fun lenientIntReadsWholeAndFractionalNumbers() {
        val counts = Json.decodeFromString(Counts.serializer(), """{"whole": 12, "fraction": 3.7}""")
        /**
         * 3.7 becomes 3: the fraction is dropped, not rounded up to 4.
         */
        assertEquals(Counts(12, 3), counts)
    }

    @Test
    fun anyKeepsTheFullPrecisionOfFractionalNumbers() {
        // Decoded numbers stay Doubles with all their digits, e.g. 60.16985723.
        val decoded = JsonSerialization.default.decodeFromString(AnySerializer, """{"latitude": 60.16985723, "price": 19.99}""")
        assertEquals(mapOf("latitude" to 60.16985723, "price" to 19.99), decoded)
    }

    @Test
    fun guidAndDateRoundTripAndRejectMalformedValues() {
        val json = JsonSerialization.default
        val text = """{"id":"0f8fad5b-d9cb-469f-a165-70867728950e","date":"2024-05-06T07:08:09Z"}"""
        val stamped = json.decodeFromString(Stamped.serializer(), text)
        // The date decodes to its epoch milliseconds, and encoding writes ".000" milliseconds, so
        // the output text differs from the input.
        assertEquals(1714979289000L, stamped.date.time)
        assertEquals(
            """{"id":"0f8fad5b-d9cb-469f-a165-70867728950e","date":"2024-05-06T07:08:09.000Z"}""",
            json.encodeToString(Stamped.serializer(), stamped)
        )
        // A shortened first group of the id, or a non-ISO date, must make decoding throw; only
        // that some exception is thrown is checked.
        assertThrows(Exception::class.java) { json.decodeFromString(Stamped.serializer(), text.replace("0f8fad5b", "0f8f")) }
        assertThrows(Exception::class.java) { json.decodeFromString(Stamped.serializer(), text.replace("2024-05-06T", "May ")) }
    }

    @Test
    fun remoteReportingAcceptsOnlyWhatATargetsMatchersMatch() {
        // Target "sentry" has four matchers and an event is accepted when any one matches; the
        // "other" target is never queried here.
        val configuration = JsonSerialization.default.decodeFromString(
            ListSerializer(RemoteReporting.serializer()),
            """[{"target": "sentry", "matchers": [{"all": false, "message_has_prefix": "Network"},
                {"context_key": "section", "context_value": "news"}, {"context_key": "edition"}, {"unknown": 1}]},
               {"target": "other", "matchers": [{"all": true}]}]"""
        )
        fun accepts(message: String, info: Any? = null) = shouldAcceptRemoteReportingEvent(configuration, "sentry", message, info)

        assertTrue(accepts("Network down"))
        // A context key with a matching value accepts, and a key alone, as for "edition", accepts
        // any value.
        assertTrue(accepts("Failed", mapOf("section" to "news")))
        assertTrue(accepts("Failed", mapOf("edition" to "x")))
        // A wrong value, or the prefix appearing mid-message, is rejected, so the unknown matcher
        // accepts neither message.
        assertFalse(accepts("Failed", mapOf("section" to "sport")))
        assertFalse(accepts("A Network error"))
        // A target missing from the list accepts nothing.
        assertFalse(shouldAcceptRemoteReportingEvent(configuration, "unlisted", "Network down", null))
    }
}

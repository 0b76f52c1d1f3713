package fi.selbenix.common

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class SerializersTest {

    @Serializable
    private data class Counts(
        @Serializable(with = LenientIntSerializer::class) val whole: Int,
        @Serializable(with = LenientIntSerializer::class) val fraction: Int,
    )

    @Test
    fun lenientIntReadsWholeAndFractionalNumbers() {
        val counts = Json.decodeFromString(Counts.serializer(), """{"whole": 12, "fraction": 3.7}""")
        assertEquals(Counts(12, 3), counts)
    }
}

/*
 * Checks that JavaScriptEngine lets scripts call Kotlin objects and that script results come back
 * as plain Kotlin values. A host object can be registered by interface type with set, or as a
 * global with addGlobalObject.
 */
package fi.selbenix.common.javascript

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class JavaScriptEngineTest {

    interface Params {
        fun value(key: String): String
    }

    class Recorder {
        val seen = mutableListOf<String>()

        fun record(text: String) {
            seen.add(text)
        }
    }

    @Test
    fun scriptsReachHostObjectsAndReturnPlainValues() {
        val engine = JavaScriptEngine()
        val recorder = Recorder()
        engine.set("params", Params::class.java, object : Params {
            override fun value(key: String) = "v-$key"
        })
        engine.addGlobalObject("recorder", recorder)
        // selector is defined in one evaluate call and used in later ones, so script globals
        // outlive a single evaluation.
        engine.evaluate("var selector = { pick: function (slot) { recorder.record(slot); return params.value(slot); } }")

        assertEquals("v-top", engine.evaluate("selector.pick('top')"))
        assertEquals("""{"n":2}""", engine.evaluate("JSON.stringify({n: 1 + 1})"))
        // Script numbers come back as Double (1 + 2 gives 3.0) and undefined comes back as null.
        // Objects are returned as text here only because JSON.stringify turns them into a string
        // first.
        assertEquals(3.0, engine.evaluate("1 + 2"))
        assertNull(engine.evaluate("undefined"))
        assertEquals(listOf("top"), recorder.seen)
        // A syntax error surfaces as a thrown exception rather than a null result.
        assertThrows(Exception::class.java) { engine.evaluate("selector.pick(") }
        engine.close()
    }
}

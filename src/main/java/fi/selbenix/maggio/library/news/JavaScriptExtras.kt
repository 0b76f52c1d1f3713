/*
 * Supplies host objects for scripts run in a JavaScriptEngine. They are a console that prints to
 * standard output, string key-value access to SharedStateStorage stored as UTF-8 bytes, and a UUID
 * maker. installExtras registers all three under the globals console, sharedState and UUID, and
 * FeedTransformer calls it before each evaluation. A separate method adds a global that exposes
 * only an activity's class name.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.common.sharedstate.SharedStateStorage
import java.util.UUID

internal object JavaScriptExtras {

    /**
     * uuidGen defaults to random UUIDs. Passing a fixed generator makes UUID.make() return
     * predictable strings.
     */
    fun installExtras(
        engine: JavaScriptEngine,
        prefix: String,
        sharedStateStorage: SharedStateStorage,
        uuidGen: () -> UUID = { UUID.randomUUID() },
    ) {
        val console = makeConsole(prefix)
        engine.addGlobalObject("console", console)

        val sharedStateAccess = makeSharedStateAccess(sharedStateStorage)
        engine.addGlobalObject("sharedState", sharedStateAccess)

        val uuidFactory = makeUUIDFactory(uuidGen)
        engine.addGlobalObject("UUID", uuidFactory)
    }

    /** Adds the `blueConic` global for scripts run in [activity]. */
    fun installBlueConic(engine: JavaScriptEngine, activity: Activity) {
        // The class name is read once, so the exposed object captures only this String.
        val activityName = activity.javaClass.name
        engine.addGlobalObject("blueConic", object : BlueConicAccess {
            override fun activityName(): String = activityName
        })
    }
}

private fun makeConsole(prefix: String): Console {
    return object : Console {
        override fun log(vararg arguments: Any?) {
            // joinToString separates arguments with ", ". With prefix "FeedTransformer.transform",
            // log("a", 1) prints "JS Console (FeedTransformer.transform): a, 1", and an empty
            // prefix drops the parentheses.
            val message = arguments.joinToString()
            println("JS Console${if (prefix.isNotEmpty()) " ($prefix)" else ""}: $message")
        }
    }
}

private fun makeSharedStateAccess(sharedStateStorage: SharedStateStorage) : SharedStateAccess {
    return object : SharedStateAccess {
        override fun setString(key: String, value: String) {
            sharedStateStorage.set(key, value.toByteArray(Charsets.UTF_8))
        }

        override fun getString(key: String): String? {
            // A missing key returns null to the script instead of decoding bytes.
            val valueBytes : ByteArray = sharedStateStorage.get(key) ?: return null
            return String(valueBytes, Charsets.UTF_8)
        }

        override fun removeValue(key: String) {
            sharedStateStorage.remove(key)
        }

        override fun keys(): Array<String> {
            return sharedStateStorage.getKeys()
        }
    }
}

private fun makeUUIDFactory(uuidGen: () -> UUID) : UUIDFactory {
    return object : UUIDFactory {
        override fun make(): String {
            return uuidGen().toString()
        }
    }
}

/*
 * Wraps one JavaScriptEngine. Building it installs the shared extras when a shared state storage
 * is available, and binds an http object whose get calls fetchText. evaluate is synchronized, so
 * scripts on one wrapper run one at a time.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.io.model.AppConfig
import org.chromium.net.CronetEngine
import java.net.HttpURLConnection
import java.net.URL

/**
 * A script engine for the app config's news scripts, with the usual extras and `http.get(url)`,
 * which returns the body of a GET over the app's Cronet engine, or null.
 */
class JavaScriptRuntimeWrapper(
    private val appConfig: AppConfig,
    private val cronetEngine: CronetEngine,
) {
    interface Http {
        fun get(url: String): String?
    }

    private val engine = JavaScriptEngine().also { engine ->
        Provider.async?.sharedStateStorage?.let { JavaScriptExtras.installExtras(engine, "JavaScriptRuntimeWrapper", it) }
        engine.set("http", Http::class.java, object : Http {
            override fun get(url: String): String? = fetchText(url)
        })
    }

    fun fetchText(url: String): String? = try {
        val connection = cronetEngine.openConnection(URL(url)) as HttpURLConnection
        try {
            // Only a 2xx status yields a body, decoded as UTF-8. Other statuses give null, and so
            // does any exception from opening or reading, which is also logged. The finally block
            // disconnects whenever a connection was opened.
            if (connection.responseCode in 200..299) connection.inputStream.use { String(it.readBytes(), Charsets.UTF_8) } else null
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        Log.warn("Script request to $url failed: $e")
        null
    }

    fun <T> set(name: String, type: Class<T>, value: T) = engine.set(name, type, value)

    @Synchronized
    fun evaluate(script: String): Any? = engine.evaluate(script)

    fun close() = engine.close()
}

/*
 * Builds a merge function that runs a JavaScript asset in a fresh engine to combine a base JSON
 * feed with a list of merge strings, and returns the combined text as a Single. Each merge string
 * and the base data are handed to the script as objects whose getString returns them. The script
 * parses the base, puts it first in an array with the merge strings and passes that to the asset's
 * merge function. The engine is closed on every path once evaluation has run.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.common.javascript.JavaScriptEngine
import io.reactivex.Single

/**
 * Wrapper class around a merge function.
 */
data class MergeCallerMerge(
    val merge: (List<String>) -> Single<String>,
) {
    companion object {
        fun javascriptEngine(
            data: String,
            asset: String,
        ): MergeCallerMerge {
            return MergeCallerMerge { mergeUrls ->
                return@MergeCallerMerge if (mergeUrls.any { it.isNotEmpty() }) {
                    val jsEngine = JavaScriptEngine()
                    // Names follow input order (mergeData0, mergeData1, …), so with two inputs the
                    // script sees [parsed feedInput, mergeData0.getString(),
                    // mergeData1.getString()]; merge strings go in raw while only the base is
                    // JSON-parsed.
                    val providerNames = mergeUrls.indices.map { number -> "mergeData$number" }
                    mergeUrls.zip(providerNames).forEach { pair ->
                        val mergeData = pair.first
                        jsEngine.set(pair.second, JSStringProvider::class.java, object : JSStringProvider {
                            override fun getString(): String = mergeData
                        })
                    }

                    jsEngine.set("feedInput", JSStringProvider::class.java, object : JSStringProvider {
                        override fun getString(): String = data
                    })
                    val script = """
                    $asset
                    var inputs = [JSON.parse(feedInput.getString()), ${providerNames.joinToString(", ") { name -> "$name.getString()" }}];
                    mergeOutput = JSON.stringify(merge(inputs));
            """
                    // The `as? String` turns any non-string result into null; an exception becomes
                    // a JSException failure, and the engine is closed here because the finally
                    // below is never reached on this path.
                    val result = try {
                        jsEngine.evaluate(script) as? String
                    } catch (th: Throwable) {
                        jsEngine.close()
                        return@MergeCallerMerge Single.error<String>(MergeCaller.Failure.JSException(th))
                    }
                    try {
                        // A null or empty result is reported as MergeFailure; the finally closes
                        // the engine after the Single is built, since Single.just and Single.error
                        // hold already computed values.
                        if (result != null && result.isNotEmpty()) {
                            Single.just(result)
                        } else {
                            Single.error<String>(MergeCaller.Failure.MergeFailure)
                        }
                    } finally {
                        jsEngine.close()
                    }
                } else {
                    Log.debug("Merge URLs returned empty strings, returning original data")
                    return@MergeCallerMerge Single.just(data)
                }
            }
        }

        /**
         * Lets the engine read a Kotlin string through a getString call from script code.
         */
        interface JSStringProvider {
            fun getString(): String
        }
    }
}

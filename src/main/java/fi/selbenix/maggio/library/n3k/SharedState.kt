/*
 * Exposes the shared state storage to layout expressions as three functions looked up by name.
 * Each function checks its argument count, and that its arguments are strings, before it touches
 * storage. Values go into and out of storage as UTF-8 bytes.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.sharedstate.SharedStateStorage

/**
 * The "sharedState" namespace: `get(key)`, `set(key, value)` and `remove(key)` on the values the
 * app's scripts share, as UTF-8 strings.
 */
class SharedState(private val storage: SharedStateStorage) : EvaluationNamespace {
    val name: String = "sharedState"

    override fun get(name: String): Any? = when (name) {
        "get" -> function(1) { storage.get(string(it, 0))?.toString(Charsets.UTF_8) }
        "set" -> function(2) { storage.set(string(it, 0), string(it, 1).toByteArray(Charsets.UTF_8)); null }
        "remove" -> function(1) { storage.remove(string(it, 0)); null }
        else -> null
    }

    /**
     * A non-string argument, null included, throws ParameterConversionFailure carrying the index
     * of the bad argument.
     */
    private fun string(args: List<Any?>, index: Int): String =
        args[index] as? String ?: throw RunError.ParameterConversionFailure(index, args[index], String::class.toString())

    private fun function(arity: Int, body: (List<Any?>) -> Any?) = object : AnyFunc {
        override fun run(args: List<Any?>): Any? {
            if (args.size != arity) throw RunError.BadNumberOfArguments(arity, args.size)
            return body(args)
        }
    }
}

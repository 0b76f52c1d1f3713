package fi.selbenix.maggio.library.n3k

import java.util.Locale

/** Names that expressions can read: values, nested namespaces and [AnyFunc] functions. */
interface EvaluationNamespace {
    /** Null when the name is unknown. */
    fun get(name: String): Any?
}

/** A function that expressions can call. */
interface AnyFunc {
    fun run(args: List<Any?>): Any?
}

object EmptyNamespace : EvaluationNamespace {
    override fun get(name: String): Any? = null
}

/** What layout functions may ask about the user and the device. */
interface FunctionEnvironment {
    val locale: Locale
    val isSignedIn: Boolean
}

fun interface UserIsSignedInProvider {
    fun isSignedIn(): Boolean
}

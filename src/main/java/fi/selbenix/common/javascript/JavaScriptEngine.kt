package fi.selbenix.common.javascript

import org.mozilla.javascript.Context
import org.mozilla.javascript.ContextFactory
import org.mozilla.javascript.NativeJavaObject
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined
import org.mozilla.javascript.Wrapper

/**
 * A JavaScript interpreter (Rhino, interpreted mode, so it also runs on Android) with one global
 * scope that lives until [close]. Script results come back as String, Double, Boolean or null.
 */
class JavaScriptEngine {
    private val contextFactory = ContextFactory()
    private var scope: Scriptable? = call { it.initStandardObjects() }

    /**
     * Makes [value] the global [name], with only the members of [type].
     */
    fun <T> set(name: String, type: Class<T>, value: T) {
        call { ScriptableObject.putProperty(scope, name, NativeJavaObject(scope, value, type)) }
    }

    /**
     * Makes [value] the global [name], with all its public members.
     */
    fun addGlobalObject(name: String, value: Any) {
        call { ScriptableObject.putProperty(scope, name, Context.javaToJS(value, scope)) }
    }

    fun evaluate(script: String): Any? = call { context ->
        when (val result = context.evaluateString(scope, script, "script", 1, null)) {
            null, is Undefined -> null
            is Wrapper -> result.unwrap()
            is CharSequence -> result.toString()
            is Number -> result.toDouble()
            else -> result
        }
    }

    fun close() {
        scope = null
    }

    private fun <R> call(block: (Context) -> R): R = contextFactory.call { context ->
        context.optimizationLevel = -1
        context.languageVersion = Context.VERSION_ES6
        context.wrapFactory.isJavaPrimitiveWrap = false
        block(context)
    } as R
}

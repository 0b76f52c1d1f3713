/*
 * Exposes the set of saved article identifiers to expression evaluation as a namespace with two
 * callable entries, contains and toggle. Each lookup by name builds a fresh function object, and
 * unknown names give null. Both functions require exactly one argument, return null for a null
 * argument, and reject non-String values before acting. Membership reads the current value of the
 * observable set, while toggling is handed entirely to the injected callback, so this class keeps
 * no mutable state of its own.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.rx.CurrentValueObservable
import io.reactivex.subjects.BehaviorSubject

class SavedArticles(
    val currentArticles: CurrentValueObservable<Set<String>>,
    private val toggle: (String) -> Unit
) : EvaluationNamespace {
    /**
     * No-argument form: a subject created with no initial value and a toggle that does nothing.
     */
    constructor() : this(
        CurrentValueObservable(BehaviorSubject.create()),
        { }
    )

    val name: String = "savedArticles"

    data class Toggle(var publisherId: String)

    override fun get(name: String): Any? {
        return when (name) {
            "contains" -> object : AnyFunc {
                override fun run(args: List<Any?>): Any? {
                    if (args.count() != 1) throw RunError.BadNumberOfArguments(1, args.count())

                    val arg0 = args[0] ?: return null

                    val arg0asString: String? = args[0] as? String

                    if (arg0asString == null) {
                        throw RunError.ParameterConversionFailure(
                            0,
                            arg0,
                            String::class.toString()
                        )
                    }

                    return contains(arg0asString)
                }
            }

            "toggle" -> object : AnyFunc {
                override fun run(args: List<Any?>): Any? {
                    if (args.count() != 1) throw RunError.BadNumberOfArguments(1, args.count())

                    val arg0 = args[0] ?: return null

                    val arg0asString: String? = args[0] as? String

                    if (arg0asString == null) {
                        throw RunError.ParameterConversionFailure(
                            0,
                            arg0,
                            String::class.toString()
                        )
                    }

                    return toggle(arg0asString)
                }
            }

            else -> null
        }
    }

    fun contains(publisherId: String): Boolean {
        // While the observable has no current value yet, every id counts as not saved.
        return currentArticles.value?.contains(publisherId) ?: false
    }

    fun toggleSaved(value: Toggle) {
        toggle(value.publisherId)
    }
}

/*
 * Both extensions run the wrapped reducer unchanged, keep its new value, and put one extra effect
 * at index 0 of a copy of its effect list that reports the action and that value.
 */
package fi.selbenix.common.reducerstore

import fi.selbenix.common.Log

public fun <Value, Action> Reducer<Value, Action>.debug(
    f: (Action, Value) -> Unit,
): Reducer<Value, Action> = Reducer { value, action ->
    val (currentValue, currentEffects) = this.run(value, action)

    currentValue to currentEffects.toMutableList().apply {
        // The lambda never calls its callback, so this effect feeds no action back and only has a
        // side effect.
        val endEffect = Effect<Action> {
            f(action, currentValue)
        }

        add(0, endEffect)
    }
}

public fun <Value, Action> Reducer<Value, Action>.logging(): Reducer<Value, Action> = Reducer { value, action ->
    val (currentValue, currentEffects) = this.run(value, action)

    currentValue to currentEffects.toMutableList().apply {
        val endEffect = Effect<Action> {
            Log.debug(
                """
                    |Reducer run:
                    |Action: $action
                    |Value: $currentValue
                    |------------------------------------------
                    """.trimMargin()
            )
        }

        add(0, endEffect)
    }
}

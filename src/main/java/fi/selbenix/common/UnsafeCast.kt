@file:JvmName("UnsafeCastKt")

package fi.selbenix.common

@Suppress("UNCHECKED_CAST")
fun <T> Any?.unsafeCast(): T = this as T

/**
 * The cast is unchecked, so a value of another type fails only where it is used.
 */
@Suppress("UNCHECKED_CAST")
fun <T> safeUncheckedCast(value: Any?): T? = value as? T

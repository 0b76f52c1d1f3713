@file:JvmName("LetsKt")

package fi.selbenix.common.utils

/**
 * The values as a pair, or null if either is null.
 */
fun <A : Any, B : Any> allLetTuple(a: A?, b: B?): Pair<A, B>? =
    if (a != null && b != null) Pair(a, b) else null

/**
 * The values as a triple, or null if any is null.
 */
fun <A : Any, B : Any, C : Any> allLetTuple(a: A?, b: B?, c: C?): Triple<A, B, C>? =
    if (a != null && b != null && c != null) Triple(a, b, c) else null

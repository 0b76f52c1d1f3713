/*
 * A four-value data class, with equality, copy and component functions.
 */
package fi.selbenix.common.utils

data class Tuple4<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)

package fi.selbenix.common

/**
 * A value that may be null, for streams (such as RxJava's) that can't carry null.
 */
data class Optional<T>(val value: T?)

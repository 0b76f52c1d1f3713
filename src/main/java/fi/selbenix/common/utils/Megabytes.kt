/*
 * Converts megabytes to bytes in Long arithmetic: 2 gives 2097152.
 */
package fi.selbenix.common.utils

fun Int.megabytes(): Long = this * 1024L * 1024L

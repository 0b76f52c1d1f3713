/*
 * Reports whether a class reference resolves, returning false on NoClassDefFoundError.
 */
package fi.selbenix.common.utils

inline fun classExists(crossinline block: () -> Class<*>): Boolean {
    try {
        block().classes

        return true
    } catch (error: NoClassDefFoundError) {
        return false
    }
}

/*
 * Short alias forwarding to Assertions.assertTrue, which logs and reports instead of throwing.
 */
package fi.selbenix.common

object RAssert {
    @JvmStatic
    fun assert(condition: Boolean) = Assertions.assertTrue(condition)
}

/*
 * Errors thrown while running expressions and functions: a missing required value, a failed
 * return-value or parameter conversion, or a wrong argument count.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

sealed class RunError : Exception() {
    data class MissingRequiredValue(val expression: ExpressionTreeNode) : RunError()
    data class ReturnValueConversionFailure(val value: Any?, val expectedType: String) : RunError()
    data class BadNumberOfArguments(val expected: Int, val actual: Int) : RunError()
    /**
     * index is the zero-based position of the argument that failed conversion.
     */
    data class ParameterConversionFailure(
        val index: Int,
        val value: Any?,
        val expectedType: String
    ) : RunError()
}

/*
 * Implemented by reporters; the overloads take an exception or a text message, with or without a
 * context key and value.
 */
package fi.selbenix.common.utils

/**
 * Where errors and breadcrumbs are reported to.
 */
interface ErrorReporting {
    fun addBreadcrumb(breadcrumb: String)

    fun sendErrorReport(throwable: Throwable, contextKey: String, contextInfo: Any?)

    fun sendErrorReport(info: String, contextKey: String, contextInfo: Any?)

    fun sendErrorReport(throwable: Throwable)

    fun sendErrorReport(info: String)
}

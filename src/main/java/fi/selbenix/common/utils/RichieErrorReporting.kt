/*
 * A single global forwarder: every call goes to the configured reporter when one is set, and
 * otherwise is written to the log, so calls made before configure still leave a trace.
 */
package fi.selbenix.common.utils

import fi.selbenix.common.Log

/**
 * Hands every report to the reporter the app configures (crash reporting); before that, reports
 * are only logged.
 */
object RichieErrorReporting : ErrorReporting {
    private var reporter: ErrorReporting? = null

    /**
     * A later call replaces the earlier reporter; nothing here clears it.
     */
    fun configure(reporter: ErrorReporting) {
        this.reporter = reporter
    }

    override fun addBreadcrumb(breadcrumb: String) {
        // The elvis falls through to logging only when reporter is null, because the forwarded
        // call returns Unit, which is never null.
        reporter?.addBreadcrumb(breadcrumb) ?: Log.info(breadcrumb)
    }

    override fun sendErrorReport(throwable: Throwable, contextKey: String, contextInfo: Any?) {
        reporter?.sendErrorReport(throwable, contextKey, contextInfo) ?: Log.error(throwable)
    }

    override fun sendErrorReport(info: String, contextKey: String, contextInfo: Any?) {
        reporter?.sendErrorReport(info, contextKey, contextInfo) ?: Log.error("$info ($contextKey: $contextInfo)")
    }

    override fun sendErrorReport(throwable: Throwable) {
        reporter?.sendErrorReport(throwable) ?: Log.error(throwable)
    }

    override fun sendErrorReport(info: String) {
        reporter?.sendErrorReport(info) ?: Log.error(info)
    }
}

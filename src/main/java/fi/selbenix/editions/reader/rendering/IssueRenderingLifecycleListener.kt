package fi.selbenix.editions.reader.rendering

/**
 * Hears, on the main thread, when an issue's pages start and stop being rendered.
 */
interface IssueRenderingLifecycleListener {
    fun issueRenderingContextDidBeginForIssue(issueID: String)

    fun issueRenderingContextDidEndForIssue(issueID: String)
}

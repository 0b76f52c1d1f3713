package fi.selbenix.editions

/**
 * Why the issue-metadata server gave no download for an edition.
 */
public sealed class DownloadInfoException(message: String) : Exception(message) {
    /**
     * The user's token has no rights to the edition.
     */
    public object NoEntitlements : DownloadInfoException("No entitlements to the edition")

    public class Failed(message: String) : DownloadInfoException(message)
}

package fi.selbenix.ads

/**
 * Lets the host decide how a link opened by an ad is handled.
 */
fun interface OpenAdLinkDelegate {
    fun onOpenAdLink(url: String): Action

    sealed interface Action {
        data object InAppBrowser : Action

        data object ExternalBrowser : Action

        data object HandledByHost : Action

        data object Ignore : Action
    }
}

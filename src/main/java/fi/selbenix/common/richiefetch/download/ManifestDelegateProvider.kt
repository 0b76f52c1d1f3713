/*
 * Forwards start and cancel unchanged to a Delegate, so when and on which thread the completion
 * runs depends only on the delegate.
 */
package fi.selbenix.common.richiefetch.download

/**
 * A [ManifestProvider] that leaves both calls to [delegate].
 */
class ManifestDelegateProvider(private val delegate: Delegate) : ManifestProvider {
    interface Delegate {
        fun start(completion: ManifestProvider.Completion)

        fun cancel()
    }

    override fun start(completion: ManifestProvider.Completion) = delegate.start(completion)

    override fun cancel() = delegate.cancel()
}

package fi.selbenix.common.privacypolicy

/**
 * A consent platform that shows its own privacy policy views, through the
 * [CmpPresentationHelperHolder]'s helper.
 */
interface PrivacyPolicyPresenterInterface {
    /**
     * Shows the privacy policy when consent is still to be asked; [completion] runs when nothing
     * more is shown.
     */
    fun showIfNeeded(completion: () -> Unit)

    /**
     * Shows the privacy policy settings, for the user to change their consent.
     */
    fun show()
}

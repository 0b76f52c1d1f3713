package fi.selbenix.common.privacypolicy

/**
 * The presentation helper of the activity that shows consent views now.
 */
object CmpPresentationHelperHolder {
    var presentationHelper: CmpPresentationHelper? = null
}

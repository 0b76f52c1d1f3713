package fi.selbenix.maggio.library.util

/**
 * What [UniversalLinkOpener] did with a link.
 */
enum class UniversalLinkAction {
    NOT_HANDLED,
    SIGN_IN,
    REGISTER_USER,
    PURCHASE_FLOW,
    ARTICLE_PRESENTED,
    EDITION_PRESENTED,
    SECTION_NAVIGATION,
}

package fi.selbenix.maggio.library.news

/** The initial context given to a purchase-flow page; [value] is what the page receives. */
enum class PurchaseFlowType(val value: String) {
    PURCHASE("purchase"),
    PAYWALL("paywall"),
    SIGN_IN("sign_in"),
    REGISTER("register"),
}

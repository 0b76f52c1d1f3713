package fi.selbenix.maggio.library.ui.config

/**
 * The library's look: its colours and its button styles. A button style of 0 is an outlined
 * button, any other a filled one; purchase buttons have their own style.
 */
class UiConfiguration(
    val colorsConfiguration: ColorConfiguration,
    private val buttonStyle: Int = 1,
    private val purchaseButtonStyle: Int = 1,
) {
    fun getButtonStyle(purchase: Boolean): Int = if (purchase) purchaseButtonStyle else buttonStyle
}

package fi.selbenix.maggio.library.ui.view.styles

/**
 * A text style of the tab bar's titles; it has no settings of its own yet.
 */
class TextViewStyle

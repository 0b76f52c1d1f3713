package fi.selbenix.maggio.library.model

/**
 * Gives the tabs shown now, in their order on screen.
 */
fun interface TabConfigurationProvider {
    fun getCurrentTabConfigurations(): Array<TabConfiguration>?
}

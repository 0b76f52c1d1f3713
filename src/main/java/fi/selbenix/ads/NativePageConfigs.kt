package fi.selbenix.ads

/**
 * The pages of a multipage native ad, in order.
 */
internal data class NativePageConfigs(val configs: List<NativePageConfig>) {
    companion object {
        fun empty(): NativePageConfigs = NativePageConfigs(emptyList())
    }
}

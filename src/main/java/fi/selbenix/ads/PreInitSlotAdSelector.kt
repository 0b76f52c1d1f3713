package fi.selbenix.ads

/**
 * Stands in until an ad selector has been loaded: lists and picks no ads and keeps no state.
 */
internal class PreInitSlotAdSelector : ISlotAdSelector {
    override fun adDidDisplay(adIdentifier: String, slotName: String) {}

    override fun adDidNotDisplay(adIdentifier: String, slotName: String) {}

    override fun enableAd(identifier: String) {}

    override fun getAd(slot: String): String? = null

    override fun getAdList(): List<SlotAdInfo>? = null

    override fun getState(): String? = null

    override fun setState(state: String) {}

    override fun release() {}
}

package fi.selbenix.ads

/**
 * Picks slot ads. Ads are identified by identifier and slots by name; getAd answers the selector's
 * JSON for a slot, {"id", "currentState", ...}, or null.
 */
internal interface ISlotAdSelector {
    fun adDidDisplay(adIdentifier: String, slotName: String)

    fun adDidNotDisplay(adIdentifier: String, slotName: String)

    fun enableAd(identifier: String)

    fun getAd(slot: String): String?

    fun getAdList(): List<SlotAdInfo>?

    fun getState(): String?

    fun setState(state: String)

    fun release()
}

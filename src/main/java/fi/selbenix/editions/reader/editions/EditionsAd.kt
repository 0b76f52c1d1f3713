package fi.selbenix.editions.reader.editions

import fi.selbenix.ads.SlotAdFlight
import java.io.File

/**
 * An ad spread's ad: a slot flight chosen at reading time, or the edition's own ad page (adId in
 * the edition's ad folder containerPath, or a slot flight for it).
 */
sealed class EditionsAd {
    data class Dynamic(val slotAdFlight: SlotAdFlight) : EditionsAd()

    data class Static(val adId: String?, val containerPath: File, val slotAdFlight: SlotAdFlight?) : EditionsAd()
}

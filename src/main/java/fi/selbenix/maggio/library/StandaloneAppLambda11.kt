package fi.selbenix.maggio.library

import fi.selbenix.common.Optional
import fi.selbenix.common.promise.`$r8$lambda$HH1V_3HecxzHdbdKo1RIPkZTKhc`
import fi.selbenix.maggio.library.assetpacks.AssetPack

// Dispatches to one of several grouped lambdas, chosen by classId.
class StandaloneAppLambda11(val classId: Int) : (Any?) -> Any? {
    /**
     * Only classId 0 takes the AssetPack branch; any other value casts o to Optional.
     */
    override fun invoke(o: Any?): Any? = when (classId) {
        0 -> StandaloneApp.`$r8$lambda$nmO_aCF4IHXaFwJnDTxNTlWAKfM`(o as AssetPack)
        else -> `$r8$lambda$HH1V_3HecxzHdbdKo1RIPkZTKhc`(o as Optional<*>)
    }
}

package fi.selbenix.maggio.library

// Dispatches to one of several grouped lambdas, chosen by classId.
class StandaloneAppLambda19(val classId: Int) : (Any?) -> Any? {
    /**
     * Any non-zero classId ignores o and returns a random Int in 65536..Int.MAX_VALUE.
     */
    override fun invoke(o: Any?): Any? = when (classId) {
        0 -> StandaloneApp.`$r8$lambda$LyoA_bJX_imfc0gocN7iEOHhePY`(o as Map<*, *>)
        else -> (65536..Int.MAX_VALUE).random()
    }
}

package fi.selbenix.maggio.library

import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsNetworking

// Dispatches to one of several grouped lambdas, chosen by classId.
class StandaloneAppLambda0(val classId: Int, val captured: Any?) : (Any?) -> Any? {
    /**
     * classId picks the target; captured and o must match that target's types, or a
     * ClassCastException is thrown.
     */
    override fun invoke(o: Any?): Any? = when (classId) {
        0 -> StandaloneApp.`$r8$lambda$mZCILse7Hfq0_CTO6HUOrlJtByc`(captured as NewsNetworking, o as NewsArticle)
        else -> ProviderSingleWrapper.`$r8$lambda$slikd6o194MVn7KZz6iButtCcNM`(o, captured as Function1<*, *>)
    }
}

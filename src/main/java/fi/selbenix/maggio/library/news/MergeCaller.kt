/*
 * Runs a feed merge. MergeCaller downloads each configured URL, loads the merge script from the
 * asset pack, and hands the feed and the downloaded texts to the JavaScript merge on the
 * computation scheduler. A missing script fails the returned Single with Failure.MissingScript.
 * MergeCallerFactory shares one cached asset access among all the callers it makes.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import io.reactivex.Scheduler
import io.reactivex.Single
import java.net.URL

/** The asset-pack files a merge script is read from. */
class MergeAssetAccess private constructor(private val assetPack: AssetPack) {
    fun script(name: String): String? = assetPack.getFile(name)?.readText()

    companion object {
        fun newWithAssetPack(assetPack: AssetPack) = MergeAssetAccess(assetPack)
    }
}

/**
 * Merges a feed with the documents its [NewsFeedMergeConfiguration] names; a document that can't
 * be downloaded is passed as an empty string.
 */
class MergeCaller(
    private val config: NewsFeedMergeConfiguration,
    private val assetAccessSingle: Single<MergeAssetAccess>,
    private val computationScheduler: Scheduler,
    private val urlSingleFactory: UrlSingleFactory,
) {
    sealed class Failure : Exception() {
        class JSException(val th: Throwable) : Failure()
        object MergeFailure : Failure()
        class MissingScript(val name: String) : Failure()
    }

    fun merge(feedData: String): Single<String> {
        // A non-2xx status or a download error becomes "", so one failed download does not fail
        // the zip. The results keep the order of config.urls because zip combines them by
        // position.
        val downloads = config.urls.map { url ->
            urlSingleFactory.single(UrlDownloadRequest(URL(url)))
                .map { if (it.statusCode in 200..299) String(it.bytes, Charsets.UTF_8) else "" }
                .onErrorReturnItem("")
        }
        // With no URLs configured, the merge still runs, with an empty list.
        val mergeData: Single<List<String>> =
            if (downloads.isEmpty()) Single.just(emptyList()) else Single.zip(downloads) { results -> results.map { it as String } }
        return assetAccessSingle.flatMap { access ->
            val script = access.script(config.jsAsset)
                ?: return@flatMap Single.error<String>(Failure.MissingScript(config.jsAsset))
            mergeData.observeOn(computationScheduler)
                .flatMap { MergeCallerMerge.javascriptEngine(feedData, script).merge(it) }
        }
    }
}

class MergeCallerFactory(
    private val assetAccessSingle: Single<MergeAssetAccess>,
    private val computationScheduler: Scheduler,
    private val urlSingleFactory: UrlSingleFactory,
) {
    /**
     * cache() resolves the asset access once, on first subscription, and replays that result, an
     * error included, to every caller this factory makes.
     */
    private val cachedAssetAccess = assetAccessSingle.cache()

    fun caller(config: NewsFeedMergeConfiguration) =
        MergeCaller(config, cachedAssetAccess, computationScheduler, urlSingleFactory)
}

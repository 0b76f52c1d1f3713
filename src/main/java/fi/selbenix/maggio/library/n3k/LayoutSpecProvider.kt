/*
 * Turns each asset pack that the AssetPackProvider emits into a parsed LayoutSpecification and
 * publishes it through a BehaviorSubject, so layoutSpecification holds the latest readable one.
 * Nothing is read until init subscribes. A pack without the file, or with JSON that fails to
 * parse, emits nothing, so the previous specification stays current.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider
import fi.selbenix.maggio.library.io.model.AppConfig
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * The layout specification of the app's feeds, read from the asset pack's [FILE_NAME] each time a
 * pack arrives (after [init]).
 */
class LayoutSpecProvider(
    private val appConfig: AppConfig,
    private val assetPackProvider: AssetPackProvider,
) {
    /**
     * Replays the last specification to each new observer. It is empty until the first readable
     * pack arrives.
     */
    private val subject = BehaviorSubject.create<LayoutSpecification>()
    private var disposable: Disposable? = null

    val layoutSpecification: CurrentValueObservable<LayoutSpecification> = CurrentValueObservable(subject)

    fun init() {
        // Disposing first means a repeated init replaces the old subscription instead of adding a
        // second one that would also push into the subject.
        disposable?.dispose()
        disposable = assetPackProvider.assetPackObservable.subscribe(
            { pack -> read(pack)?.let { subject.onNext(it) } },
            { Log.warn("Asset pack for the layout specification failed: $it") }
        )
    }

    private fun read(pack: AssetPack): LayoutSpecification? {
        val json = pack.getFile(FILE_NAME)?.let { Helpers.loadStringFromDisk(it) } ?: return null
        return try {
            LayoutSpecification(Json.parseToJsonElement(json).jsonObject)
        } catch (e: Exception) {
            // Parse failures are only logged. Returning null keeps the earlier specification in
            // place rather than erroring the subject.
            Log.warn("Unreadable layout specification: $e")
            null
        }
    }

    companion object {
        const val FILE_NAME = "layout-spec.json"
    }
}

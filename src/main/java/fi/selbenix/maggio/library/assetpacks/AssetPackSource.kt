package fi.selbenix.maggio.library.assetpacks

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Holds the current asset pack; [AssetPackDownloader] sets it.
 */
class AssetPackSource {
    private val subject: BehaviorSubject<AssetPack> = BehaviorSubject.create()

    /**
     * Null until a pack is on disk.
     */
    val assetPack: AssetPack?
        get() = subject.value

    /**
     * Emits the current pack and every later one.
     */
    val assetPackObservable: Observable<AssetPack>
        get() = subject

    fun update(assetPack: AssetPack) {
        subject.onNext(assetPack)
    }
}

package fi.selbenix.maggio.library.assetpacks

import io.reactivex.Observable

/**
 * The read side of [AssetPackSource], for those that only wait for a pack.
 */
class AssetPackProvider(private val assetPackSource: AssetPackSource) {
    val assetPack: AssetPack?
        get() = assetPackSource.assetPack

    val assetPackObservable: Observable<AssetPack>
        get() = assetPackSource.assetPackObservable
}

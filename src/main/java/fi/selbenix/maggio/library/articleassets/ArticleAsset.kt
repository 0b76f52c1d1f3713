/*
 * Pairs a local asset name with its remote URL, serialized by ArticleAssetSerializer.
 */
package fi.selbenix.maggio.library.articleassets

import java.net.URL
import kotlinx.serialization.Serializable

@Serializable(with = ArticleAssetSerializer::class)
public data class ArticleAsset(
    val localName: String,
    val remoteUrl: URL
)

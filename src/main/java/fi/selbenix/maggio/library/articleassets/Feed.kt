/*
 * Holds the list of article assets decoded from one feed object.
 */
package fi.selbenix.maggio.library.articleassets

import kotlinx.serialization.Serializable

@Serializable(with = FeedSerializer::class)
public data class Feed(
    val assets: List<ArticleAsset>
)

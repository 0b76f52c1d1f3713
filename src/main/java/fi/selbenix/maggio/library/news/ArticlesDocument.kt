/*
 * Gson model whose optional articles list holds each article as an untyped map.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName

internal data class ArticlesDocument(
    @SerializedName("articles")
    val articles: List<Map<String, Any>>?,
)

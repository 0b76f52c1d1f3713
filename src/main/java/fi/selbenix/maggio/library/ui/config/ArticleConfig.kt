package fi.selbenix.maggio.library.ui.config

import com.google.gson.annotations.SerializedName

/**
 * The top bar title of an article opened from another article: with [showSourceTitle], the title
 * of the article it was opened from.
 */
data class ArticleConfig(
    @SerializedName("show_source_title") val showSourceTitle: Boolean,
)

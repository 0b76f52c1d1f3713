package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

/**
 * The list API: its [baseUrl] and the ids of the app's lists by purpose ("saved-articles").
 */
class BookshelfListConfig(
    @SerializedName("base_url") val baseUrl: String,
    @SerializedName("list_ids") val listIds: Map<String, String>,
)

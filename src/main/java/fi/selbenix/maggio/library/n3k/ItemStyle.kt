package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.maggio.library.news.NewsArticle
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * How a feed item is laid out: [columns] columns wide, its list image [imageAspectRatio] times as
 * high as wide, its title in [titleSize] inside [padding], in density-independent pixels. Its save
 * toggle, when it has one, shows whether [saveSelected] is true and runs [saveAction] on a tap.
 */
data class ItemStyle(
    val columns: Int = 1,
    val imageAspectRatio: Double = 0.0,
    val titleSize: Double = 16.0,
    val padding: Double = 8.0,
    val saveSelected: ExpressionTreeNode? = null,
    val saveAction: ExpressionTreeNode? = null,
) {
    companion object {
        const val DEFAULT = "default"

        /** One entry of the specification's "item_styles"; a missing value keeps its default. */
        fun from(json: JsonObject): ItemStyle {
            fun number(key: String) = json[key]?.jsonPrimitive?.doubleOrNull
            val default = ItemStyle()
            val saveToggle = json["save_toggle"] as? JsonObject
            return ItemStyle(
                columns = json["columns"]?.jsonPrimitive?.intOrNull ?: default.columns,
                imageAspectRatio = number("image_aspect_ratio") ?: default.imageAspectRatio,
                titleSize = number("title_size") ?: default.titleSize,
                padding = number("padding") ?: default.padding,
                saveSelected = saveToggle?.get("selected")?.let(::ExpressionTreeNode),
                saveAction = saveToggle?.get("action")?.let(::ExpressionTreeNode),
            )
        }
    }
}

/**
 * A feed item's parts, with frames relative to the item's own, and its [height].
 */
data class ItemContent(
    val imageFrame: LayoutRect?,
    val titleFrame: LayoutRect,
    val titleSize: Double,
    val height: Double,
)

/** A feed item as laid out: its [article], its [frame] on the feed, its parts and its [style]. */
data class LaidOutItem(val article: NewsArticle, val frame: LayoutRect, val content: ItemContent, val style: ItemStyle)

package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName

/** How the article view's top bar reacts to scrolling. */
enum class ArticleViewTopBarScrollBehavior {
    @SerializedName("fixed") Fixed,
    @SerializedName("shrink_and_hide_controls_on_scroll") ShrinkAndHideControlsOnScroll,
}

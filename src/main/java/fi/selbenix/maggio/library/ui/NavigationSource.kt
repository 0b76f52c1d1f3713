package fi.selbenix.maggio.library.ui

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * How the user came to an article; it travels in fragment arguments and intent extras.
 */
sealed class NavigationSource : Parcelable {
    @Parcelize
    data object UniversalLink : NavigationSource()

    @Parcelize
    data object BackButton : NavigationSource()

    @Parcelize
    data class PushNotification(val data: Map<String, String>) : NavigationSource()

    @Parcelize
    data class Article(val title: String?) : NavigationSource()

    @Parcelize
    data object SectionFront : NavigationSource()

    /**
     * The source's name for analytics.
     */
    fun stringRepresentation(): String = when (this) {
        UniversalLink -> "UniversalLink"
        BackButton -> "BackButton"
        is PushNotification -> "PushNotification"
        is Article -> "Article"
        SectionFront -> "SectionFront"
    }
}

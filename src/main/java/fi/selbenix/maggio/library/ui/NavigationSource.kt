package fi.selbenix.maggio.library.ui

import java.io.Serializable

/**
 * How the user came to an article; it travels in intent extras, so it is Serializable.
 */
sealed class NavigationSource : Serializable {
    data object UniversalLink : NavigationSource() {
        private fun readResolve(): Any = UniversalLink
    }

    data object BackButton : NavigationSource() {
        private fun readResolve(): Any = BackButton
    }

    data class PushNotification(val data: Map<String, String>) : NavigationSource()

    data class Article(val title: String?) : NavigationSource()
}

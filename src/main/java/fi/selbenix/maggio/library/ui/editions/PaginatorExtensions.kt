package fi.selbenix.maggio.library.ui.editions

import fi.selbenix.editions.Edition
import fi.selbenix.editions.Paginator
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * The paginator's next page; an empty list at the end.
 */
internal suspend fun Paginator.nextPage(): List<Edition> = suspendCancellableCoroutine { continuation ->
    next { continuation.resume(it) }
}

/**
 * Every page up to the end, at most limit editions.
 */
internal suspend fun Paginator.all(limit: Int = 1000): List<Edition> {
    val editions = mutableListOf<Edition>()
    while (editions.size < limit) {
        val page = nextPage()
        if (page.isEmpty()) break
        editions += page
    }
    return editions.take(limit)
}

package fi.selbenix.maggio.library.books

import fi.selbenix.maggio.library.editions.EditionsTokenProvider

/**
 * The book library gets the user's entitlements token (JWT) as the editions downloads do.
 */
typealias BooksTokenProvider = EditionsTokenProvider

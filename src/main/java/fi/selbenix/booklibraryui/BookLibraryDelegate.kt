package fi.selbenix.booklibraryui

/**
 * What the host app shares with the book library.
 */
interface BookLibraryDelegate

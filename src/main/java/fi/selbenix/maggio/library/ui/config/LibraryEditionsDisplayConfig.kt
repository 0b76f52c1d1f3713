package fi.selbenix.maggio.library.ui.config

/**
 * How the library shows editions products; it has no settings of its own yet.
 */
class LibraryEditionsDisplayConfig

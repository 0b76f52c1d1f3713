package fi.selbenix.maggio.library.ui.config.colors

/**
 * The editions reader's colours in the app colour configuration; it has no settings of its own yet.
 */
class ReaderColorConfiguration

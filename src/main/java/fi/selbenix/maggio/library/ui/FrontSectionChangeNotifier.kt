package fi.selbenix.maggio.library.ui

/**
 * The app-wide notifier of section-front changes, shared through the static provider.
 */
class FrontSectionChangeNotifier

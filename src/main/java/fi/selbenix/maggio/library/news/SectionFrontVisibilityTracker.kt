package fi.selbenix.maggio.library.news

/** Shared by the section fronts of the app (see StaticProvider). */
class SectionFrontVisibilityTracker

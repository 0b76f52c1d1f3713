package fi.selbenix.maggio.library.notifications

import fi.selbenix.maggio.library.util.UniversalLinkParserResult

/** A tab's identifier. */
typealias TabId = String

/** A section front named by a URL path and its parameters. */
typealias SectionUrl = UniversalLinkParserResult.SectionFrontUrl

/** The name of a section asset. */
typealias SectionAssetName = String

/** A podcast series' feed URL. */
typealias PodcastSeriesUrl = String

/** A podcast episode's id. */
typealias PodcastEpisodeId = String

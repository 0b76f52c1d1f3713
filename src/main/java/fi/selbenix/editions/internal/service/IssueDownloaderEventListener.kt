package fi.selbenix.editions.internal.service

/**
 * Hears the downloader's events. No event is defined yet.
 */
interface IssueDownloaderEventListener

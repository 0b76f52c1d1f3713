package fi.selbenix.common.interfaces

/**
 * The download queue for the app's data: configuration, asset packs, editions.
 */
interface AppdataNetworking : IUrlDownloadQueue

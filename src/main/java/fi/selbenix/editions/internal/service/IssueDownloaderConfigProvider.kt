/*
 * Lets IssueDownloader read an EditionsConfig through its config property.
 */
package fi.selbenix.editions.internal.service

import fi.selbenix.common.appconfig.EditionsConfig

interface IssueDownloaderConfigProvider {
    val config: EditionsConfig
}

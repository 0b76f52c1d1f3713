package fi.selbenix.common.analytics

/**
 * The external value source handed to an HttpEventLogger. No caller reads a value from it.
 */
object ExternalValueProviderImpl

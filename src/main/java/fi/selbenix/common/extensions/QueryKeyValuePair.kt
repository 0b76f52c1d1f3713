package fi.selbenix.common.extensions

/**
 * One key of a URL's query, with its value when it has one.
 */
data class QueryKeyValuePair(val key: String, val value: String?)

package fi.selbenix.common.appconfig

import kotlinx.serialization.Serializable

/**
 * Which events may be sent to a remote reporting [target] (such as "sentry"): those that one of
 * the [matchers] matches.
 */
@Serializable
data class RemoteReporting(
    val target: String,
    val matchers: List<@Serializable(with = MatcherSerializer::class) Matcher>,
) {
    sealed class Matcher {
        object All : Matcher()
        object None : Matcher()
        data class ContextKey(val key: String) : Matcher()
        data class ContextKeyValue(val key: String, val value: String) : Matcher()
        data class MessagePrefix(val prefix: String) : Matcher()

        /**
         * Context matchers look at [info] as a map of context keys and values.
         */
        fun matches(message: String, info: Any?): Boolean = when (this) {
            All -> true
            None -> false
            is ContextKey -> (info as? Map<*, *>)?.containsKey(key) == true
            is ContextKeyValue -> (info as? Map<*, *>)?.get(key)?.toString() == value
            is MessagePrefix -> message.startsWith(prefix)
        }
    }
}

/**
 * An event goes to [target] only when a configuration for that target matches it; with none, it
 * isn't sent.
 */
fun shouldAcceptRemoteReportingEvent(
    configuration: Collection<RemoteReporting>,
    target: String,
    message: String?,
    info: Any?,
): Boolean = configuration.any { reporting ->
    // Java callers pass a throwable's message, which can be null; it then matches as empty text.
    reporting.target == target && reporting.matchers.any { it.matches(message.orEmpty(), info) }
}

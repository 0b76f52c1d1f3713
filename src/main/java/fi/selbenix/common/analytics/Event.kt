package fi.selbenix.common.analytics

/**
 * A named analytics event. [withAttribute] returns a copy with one more attribute, while
 * [setAttribute] changes this event; an event without an attributes map keeps none.
 */
class Event(
    val name: String,
    val attributes: MutableMap<String, Any?>?
) {
    fun withAttribute(key: String, value: Any?): Event =
        Event(name, attributes.orEmpty().toMutableMap().also { it[key] = value })

    fun setAttribute(key: String, value: Any?) {
        attributes?.put(key, value)
    }

    companion object {
        fun create(name: String): Event = Event(name, mutableMapOf())
    }
}

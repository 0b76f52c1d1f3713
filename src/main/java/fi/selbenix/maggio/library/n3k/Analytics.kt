/*
 * Lets layout expressions record analytics. The namespace answers "write" with a function that
 * builds an Event, copies each map entry in as an attribute with its key turned to a string, and
 * hands the event to the EventWriter.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter

/**
 * The "analytics" namespace: `write(name, attributes?)` records an event.
 */
class Analytics(private val eventWriter: EventWriter) : EvaluationNamespace {
    val name: String = "analytics"

    override fun get(name: String): Any? = when (name) {
        "write" -> object : AnyFunc {
            override fun run(args: List<Any?>): Any? {
                // Accepts one or two arguments; the error always names 2 as expected.
                if (args.size !in 1..2) throw RunError.BadNumberOfArguments(2, args.size)
                val eventName = args[0] as? String
                    ?: throw RunError.ParameterConversionFailure(0, args[0], String::class.toString())
                val attributes = args.getOrNull(1)?.let {
                    it as? Map<*, *> ?: throw RunError.ParameterConversionFailure(1, it, Map::class.toString())
                }
                var event = Event.create(eventName)
                attributes?.forEach { (key, value) -> event = event.withAttribute(key.toString(), value) }
                eventWriter.write(event)
                // Writing yields null as the expression's value.
                return null
            }
        }
        else -> null
    }
}

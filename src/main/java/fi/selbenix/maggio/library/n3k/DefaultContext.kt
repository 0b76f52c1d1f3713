package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * What layout expressions are evaluated with: the names of [namespace], the fonts, formats and
 * scaling of the view.
 */
class DefaultContext(
    val assetAccess: AssetAccess,
    val formatters: DateFormatters,
    val fonts: Fonts,
    val scaler: ValueScaler,
    val namespace: EvaluationNamespace,
    val typefaceMetrics: TypefaceMetrics,
) {
    /**
     * A JSON value is itself; `{"name": n}` is the value of name n, `{"member": n, "of": e}` that of
     * n in the namespace e gives, and `{"call": e, "args": [...]}` calls the function e gives.
     *
     * @throws RunError when a name is missing, a called value is no function or a function fails.
     */
    fun evaluate(node: ExpressionTreeNode): Any? {
        val json = node.json
        if (json !is JsonObject) return literal(json)
        json["name"]?.let { name ->
            return namespace.get(name.jsonPrimitive.content) ?: throw RunError.MissingRequiredValue(node)
        }
        json["member"]?.let { name ->
            val targetNode = ExpressionTreeNode(json["of"] ?: JsonNull)
            val target = evaluate(targetNode) as? EvaluationNamespace ?: throw RunError.MissingRequiredValue(targetNode)
            return target.get(name.jsonPrimitive.content) ?: throw RunError.MissingRequiredValue(node)
        }
        json["call"]?.let { function ->
            val value = evaluate(ExpressionTreeNode(function))
            if (value !is AnyFunc) throw RunError.ReturnValueConversionFailure(value, AnyFunc::class.toString())
            val args = (json["args"] as? JsonArray).orEmpty().map { evaluate(ExpressionTreeNode(it)) }
            return value.run(args)
        }
        return json.mapValues { (_, value) -> literal(value) }
    }

    private fun literal(json: kotlinx.serialization.json.JsonElement): Any? = when (json) {
        is JsonNull -> null
        is JsonPrimitive -> if (json.isString) json.content else json.booleanOrNull ?: json.doubleOrNull ?: json.contentOrNull
        is JsonArray -> json.map { literal(it) }
        is JsonObject -> json.mapValues { (_, value) -> literal(value) }
    }
}

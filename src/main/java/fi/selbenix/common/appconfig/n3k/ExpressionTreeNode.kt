package fi.selbenix.common.appconfig.n3k

import kotlinx.serialization.json.JsonElement

/**
 * One expression of a layout specification, as its JSON; its text names it in errors.
 */
data class ExpressionTreeNode(val json: JsonElement) {
    override fun toString(): String = json.toString()
}

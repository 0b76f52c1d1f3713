package fi.selbenix.common.appconfig.n3k

/**
 * An expression of a layout specification: a value, a name, a member of a value, or a call.
 */
sealed class ExpressionTreeNode {
    data class Literal(val value: Any?) : ExpressionTreeNode()
    data class Identifier(val name: String) : ExpressionTreeNode()
    data class Member(val target: ExpressionTreeNode, val name: String) : ExpressionTreeNode()
    data class Call(val function: ExpressionTreeNode, val arguments: List<ExpressionTreeNode>) : ExpressionTreeNode()
}

package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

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
     * @throws RunError when a name is missing, a called value is no function or a function fails.
     */
    fun evaluate(node: ExpressionTreeNode): Any? = when (node) {
        is ExpressionTreeNode.Literal -> node.value
        is ExpressionTreeNode.Identifier -> namespace.get(node.name) ?: throw RunError.MissingRequiredValue(node)
        is ExpressionTreeNode.Member -> {
            val target = evaluate(node.target) as? EvaluationNamespace
                ?: throw RunError.MissingRequiredValue(node.target)
            target.get(node.name) ?: throw RunError.MissingRequiredValue(node)
        }
        is ExpressionTreeNode.Call -> {
            val function = evaluate(node.function)
            if (function !is AnyFunc) {
                throw RunError.ReturnValueConversionFailure(function, AnyFunc::class.toString())
            }
            function.run(node.arguments.map { evaluate(it) })
        }
    }
}

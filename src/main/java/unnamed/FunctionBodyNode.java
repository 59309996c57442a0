package unnamed;

/**
 * The statements of a function that AstBuilder uses, in order.
 */
public final class FunctionBodyNode extends ParserRuleNode {
}

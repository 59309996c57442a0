package unnamed;

/**
 * The returned operand.
 */
public final class ReturnValuesNode extends ParserRuleNode {
}

package unnamed;

/**
 * return x; its ReturnValuesNode holds the operand. A bare return; is skipped.
 */
public final class ReturnStmtNode extends ParserRuleNode {
}

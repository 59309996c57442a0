package unnamed;

/**
 * A function: its SignatureNode, then its FunctionBodyNode.
 */
public final class FunctionDefNode extends ParserRuleNode {
}

package unnamed;

/**
 * f (a, b): a CalleeNode, then a CallArgsNode.
 */
public final class CallNode extends ParserRuleNode {
}

package unnamed;

/**
 * The called name.
 */
public final class CalleeNode extends ParserRuleNode {
}

package unnamed;

/**
 * The argument tokens (with the separating commas) and nested nodes.
 */
public final class CallArgsNode extends ParserRuleNode {
}

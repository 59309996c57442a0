package unnamed;

/**
 * Identifier leaves: the function name, then the parameter names (no types).
 */
public final class SignatureNode extends ParserRuleNode {
}

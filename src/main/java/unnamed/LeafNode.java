/*
 * Wraps one lexer token as a parse-tree leaf; the token is fixed at construction.
 */
package unnamed;

/**
 * A leaf holding one token.
 */
public final class LeafNode implements ParseTreeNode {
    private final LexToken token;

    LeafNode(final LexToken token) {
        this.token = token;
    }

    public LexToken getToken() {
        return token;
    }
}

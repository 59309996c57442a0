package unnamed;

/**
 * An expression statement. For an assignment, left is the target and the nested
 * ExpressionStmtNode child holds the value.
 */
public final class ExpressionStmtNode extends ParserRuleNode {
    /**
     * Null unless the statement is an assignment; it is then also the first child.
     */
    ParseTreeNode left;

    public ParseTreeNode getLeft() {
        return left;
    }
}

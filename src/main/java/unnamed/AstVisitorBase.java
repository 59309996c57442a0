package unnamed;

/**
 * Visits a parse tree. Each node kind without an override visits its children and folds their
 * results with aggregateResult, starting from an empty list, so a rule with nothing to add (a
 * call without arguments, an empty body) still yields a list.
 */
public abstract class AstVisitorBase {

    /**
     * Calls the visit overload of the node's runtime class; a null node gives null.
     */
    public Object visitChild(final ParseTreeNode node) {
        // Each kind below except LeafNode is a ParserRuleNode, so these checks must stay ahead of
        // the generic one.
        if (node instanceof FunctionDefNode) {
            return visit((FunctionDefNode) node);
        } else if (node instanceof ReturnStmtNode) {
            return visit((ReturnStmtNode) node);
        } else if (node instanceof ExpressionStmtNode) {
            return visit((ExpressionStmtNode) node);
        } else if (node instanceof CallNode) {
            return visit((CallNode) node);
        } else if (node instanceof MemberAccessNode) {
            return visit((MemberAccessNode) node);
        } else if (node instanceof FileNode) {
            return visit((FileNode) node);
        } else if (node instanceof LeafNode) {
            return visit((LeafNode) node);
        } else if (node instanceof ParserRuleNode) {
            return visitChildren((ParserRuleNode) node);
        }
        // Unknown node kinds and null give null.
        return null;
    }

    public Object aggregateResult(final Object aggregate, final Object nextResult) {
        // By default only the last child's result survives. Example: results A then B give B, and
        // a trailing leaf gives null. Subclasses override this to fold.
        return nextResult;
    }

    public Object visit(final FunctionDefNode node) {
        return visitChildren(node);
    }

    public Object visit(final ReturnStmtNode node) {
        return visitChildren(node);
    }

    public Object visit(final ExpressionStmtNode node) {
        return visitChildren(node);
    }

    public Object visit(final CallNode node) {
        return visitChildren(node);
    }

    public Object visit(final MemberAccessNode node) {
        return visitChildren(node);
    }

    public Object visit(final FileNode node) {
        return visitChildren(node);
    }

    public Object visit(final LeafNode node) {
        // Leaves add nothing and yield null.
        return null;
    }

    private Object visitChildren(final ParserRuleNode node) {
        // The fold starts from an empty list, so a rule with no children still yields a list.
        Object result = new AstNodeList();
        for (final ParseTreeNode child : node.children) {
            result = aggregateResult(result, visitChild(child));
        }
        return result;
    }
}

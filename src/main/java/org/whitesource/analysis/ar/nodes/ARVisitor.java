/*
 * Base visitor for AR nodes: subclasses override only the overloads they need, and each node's
 * accept picks the overload for its own kind.
 */
package org.whitesource.analysis.ar.nodes;

/**
 * Visits AR nodes. Each overload falls back to a more general one and all end in
 * visit(AbstractRepresentationNode, Object), which does nothing.
 */
public class ARVisitor {

    /**
     * The default for every kind returns null, so a visit that is not overridden yields null to
     * the caller of accept.
     */
    public Object visit(AbstractRepresentationNode node, Object context) {
        return null;
    }

    public Object visit(Assignment node, Object context) {
        return visit((AbstractRepresentationNode) node, context);
    }

    /**
     * A DefaultAssignment that is handled nowhere else reaches visit(Assignment), so overriding
     * that overload covers parameter defaults too.
     */
    public Object visit(DefaultAssignment node, Object context) {
        return visit((Assignment) node, context);
    }

    public Object visit(ARClass node, Object context) {
        return visit((AbstractRepresentationNode) node, context);
    }

    public Object visit(ARMethod node, Object context) {
        return visit((AbstractRepresentationNode) node, context);
    }

    public Object visit(ARFile node, Object context) {
        return visit((AbstractRepresentationNode) node, context);
    }

    public Object visit(Literal node, Object context) {
        return visit((AbstractRepresentationNode) node, context);
    }

    public Object visit(Identifier node, Object context) {
        return visit((AbstractRepresentationNode) node, context);
    }

    public Object visit(MemberExpression node, Object context) {
        return visit((AbstractRepresentationNode) node, context);
    }
}

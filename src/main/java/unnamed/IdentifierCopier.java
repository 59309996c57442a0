/*
 * Copies an identifier or a member-expression chain into new node objects, so the copy can be
 * placed in another tree without sharing nodes. The copier instance carries no state, and the
 * context argument is unused.
 */
package unnamed;

import org.whitesource.analysis.ar.nodes.ARVisitor;
import org.whitesource.analysis.ar.nodes.AbstractRepresentationNode;
import org.whitesource.analysis.ar.nodes.Identifier;
import org.whitesource.analysis.ar.nodes.MemberExpression;

final class IdentifierCopier extends ARVisitor {
    /**
     * The copy is whatever the visitor returns for the node's type, so for example a
     * MemberExpression over an Identifier comes back as a new MemberExpression over a new
     * Identifier.
     */
    public static <T extends AbstractRepresentationNode> AbstractRepresentationNode copyNode(final T baseNode) {
        return baseNode.accept(new IdentifierCopier(), null);
    }

    private IdentifierCopier() {}


    @Override
    public final Object visit(final MemberExpression memberExpression, final Object ignoredContext) {
        // The object side is copied recursively; the member value is reused as it is.
        return new MemberExpression(((AbstractRepresentationNode) memberExpression.getObject().accept(this, ignoredContext)), memberExpression.getMember());
    }

    @Override
    public final Object visit(final Identifier identifier, final Object ignoredContext) {
        return new Identifier(identifier.getName());
    }


}

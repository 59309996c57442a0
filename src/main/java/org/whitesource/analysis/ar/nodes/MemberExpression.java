/*
 * Holds a member access as a receiver node plus a member name. getChildren exposes only the
 * receiver, and toCode rebuilds the source text as receiver code, a dot, then the name.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.List;

/**
 * obj.member
 */
public class MemberExpression extends AbstractRepresentationNode {
    private AbstractRepresentationNode object;
    private String member;

    private MemberExpression() {
    }

    public MemberExpression(AbstractRepresentationNode object, String member) {
        this.object = object;
        this.member = member;
    }

    public AbstractRepresentationNode getObject() {
        return object;
    }

    public String getMember() {
        return member;
    }

    @Override
    public List<AbstractRepresentationNode> getChildren() {
        return present(object);
    }

    @Override
    public <T> T accept(ARVisitor visitor, Object context) {
        return (T) visitor.visit(this, context);
    }

    @Override
    public String toCode() {
        // toCode recurses into the receiver, so a receiver rendering as os with member path gives
        // os.path.
        return object.toCode() + "." + member;
    }
}

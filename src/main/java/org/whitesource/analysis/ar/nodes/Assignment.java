package org.whitesource.analysis.ar.nodes;

import java.util.List;

/**
 * lhs = rhs. In-port 0 holds the value, in-port 1 the object of a member target.
 */
public class Assignment extends AbstractRepresentationNode {
    private AbstractRepresentationNode lhs;
    private AbstractRepresentationNode rhs;

    protected Assignment() {
    }

    public Assignment(AbstractRepresentationNode lhs, AbstractRepresentationNode rhs) {
        this.lhs = lhs;
        this.rhs = rhs;
    }

    public AbstractRepresentationNode getLhs() {
        return lhs;
    }

    public AbstractRepresentationNode getRhs() {
        return rhs;
    }

    @Override
    public List<AbstractRepresentationNode> getChildren() {
        // Both sides are children, so descendants and collected names include the target, even
        // though getOperands leaves it out.
        return present(lhs, rhs);
    }

    // The target is written, not read; only the object of a member target is evaluated.
    @Override
    public List<AbstractRepresentationNode> getOperands() {
        // For a.b = c the operands are [c, a], so in-port 0 is c and in-port 1 is a. For x = c
        // they are only [c].
        return present(rhs, lhs instanceof MemberExpression ? ((MemberExpression) lhs).getObject() : null);
    }

    @Override
    public <T> T accept(ARVisitor visitor, Object context) {
        return (T) visitor.visit(this, context);
    }

    @Override
    public String toCode() {
        return lhs.toCode() + " = " + rhs.toCode();
    }
}

/*
 * Represents a call as a callee node plus an ordered argument list. getChildren yields the callee,
 * then the arguments. getOperands also inserts the receiver of a member-expression callee between
 * them, matching the in-port layout in the class comment.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.List;

/**
 * A call. In-port 0 holds the callee, in-port 1 the receiver when the callee is a member
 * expression, and the last ports the arguments.
 */
public class MethodInvocation extends ARInvocation {
    private AbstractRepresentationNode target;
    private List<AbstractRepresentationNode> arguments = new ArrayList<>();

    private MethodInvocation() {
    }

    public MethodInvocation(AbstractRepresentationNode target, List<AbstractRepresentationNode> arguments) {
        this.target = target;
        this.arguments = arguments;
    }

    public AbstractRepresentationNode getTarget() {
        return target;
    }

    public List<AbstractRepresentationNode> getArguments() {
        return arguments;
    }

    @Override
    public List<AbstractRepresentationNode> getChildren() {
        List<AbstractRepresentationNode> children = present(target);
        children.addAll(arguments);
        return children;
    }

    @Override
    public List<AbstractRepresentationNode> getOperands() {
        // For a.f(x) the operands are a.f, then a, then x, three entries, while getChildren gives
        // only a.f and x.
        List<AbstractRepresentationNode> operands = present(target);
        if (target instanceof MemberExpression) {
            operands.add(((MemberExpression) target).getObject());
        }
        operands.addAll(arguments);
        return operands;
    }

    @Override
    public String toCode() {
        StringBuilder code = new StringBuilder(target.toCode()).append('(');
        for (int i = 0; i < arguments.size(); i++) {
            // The separator goes before every argument but the first, so x and y render as f(x,
            // y), and no arguments render as f().
            code.append(i > 0 ? ", " : "").append(arguments.get(i).toCode());
        }
        return code.append(')').toString();
    }
}

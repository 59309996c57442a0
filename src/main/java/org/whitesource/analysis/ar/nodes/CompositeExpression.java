/*
 * The sub-expressions list is both the children and, through the inherited getOperands, the
 * operands, so each sub-expression feeds one in-port in list order.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.List;

/**
 * An expression built from others (operators, tuples, subscripts, ...).
 */
public class CompositeExpression extends AbstractRepresentationNode {
    private List<AbstractRepresentationNode> expressions = new ArrayList<>();

    private CompositeExpression() {
    }

    public List<AbstractRepresentationNode> getExpressions() {
        return expressions;
    }

    @Override
    public List<AbstractRepresentationNode> getChildren() {
        return expressions;
    }
}

/*
 * Wraps the returned value node; getChildren exposes only that value, so a walk over children
 * reaches the returned expression.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.List;

/**
 * Returns a value from its method.
 */
public class Return extends AbstractRepresentationNode {
    private AbstractRepresentationNode value;

    private Return() {
    }

    public Return(AbstractRepresentationNode value) {
        this.value = value;
    }

    public AbstractRepresentationNode getValue() {
        return value;
    }

    @Override
    public List<AbstractRepresentationNode> getChildren() {
        return present(value);
    }
}

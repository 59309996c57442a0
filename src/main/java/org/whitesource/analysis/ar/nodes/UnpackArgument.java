/*
 * Wraps the expression unpacked into call arguments; getChildren exposes only that expression, the
 * same single-child shape as Return.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.List;

/**
 * A starred argument, *value.
 */
public class UnpackArgument extends AbstractRepresentationNode {
    private AbstractRepresentationNode value;

    private UnpackArgument() {
    }

    public UnpackArgument(AbstractRepresentationNode value) {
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

package org.whitesource.analysis.ar.nodes;

/**
 * A constant; its kind is read from "literalType".
 */
public abstract class Literal extends AbstractRepresentationNode {

    @Override
    public <T> T accept(ARVisitor visitor, Object context) {
        // Subclasses inherit this, so every literal reaches the visitor's Literal overload.
        return (T) visitor.visit(this, context);
    }
}

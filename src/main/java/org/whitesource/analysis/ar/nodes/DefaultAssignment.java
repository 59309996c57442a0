/*
 * Keeps the Assignment operands; only accept differs, dispatching to visit(DefaultAssignment) so
 * visitors can tell defaults apart.
 */
package org.whitesource.analysis.ar.nodes;

/**
 * A parameter's default value.
 */
public class DefaultAssignment extends Assignment {
    private DefaultAssignment() {
    }

    @Override
    public <T> T accept(ARVisitor visitor, Object context) {
        return (T) visitor.visit(this, context);
    }
}

/*
 * A name node with no children, so it feeds other nodes but reads no operands;
 * ARType.getNamesUsedInType collects its name, and toCode prints it bare.
 */
package org.whitesource.analysis.ar.nodes;

/**
 * A name read or assigned.
 */
public class Identifier extends AbstractRepresentationNode {
    private String name;

    private Identifier() {
    }

    public Identifier(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public <T> T accept(ARVisitor visitor, Object context) {
        return (T) visitor.visit(this, context);
    }

    @Override
    public String toCode() {
        return name;
    }
}

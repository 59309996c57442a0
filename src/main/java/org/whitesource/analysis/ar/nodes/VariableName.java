/*
 * Wraps an exported variable's name; equality and hash follow the name string alone, so two
 * instances with one name act as the same map key.
 */
package org.whitesource.analysis.ar.nodes;

/**
 * A variable a type exports at its exit.
 */
public final class VariableName {
    private final String name;

    public VariableName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VariableName && ((VariableName) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}

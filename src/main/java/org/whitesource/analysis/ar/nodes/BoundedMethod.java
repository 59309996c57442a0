/*
 * Wraps a method together with a receiver type. The name, parent, parameters, constructor flag,
 * entry, exit, analysis root and file all come from the wrapped method, so analysis runs on the
 * wrapped method's graph. Equality rests on the pair of method and receiver.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.List;
import java.util.Objects;

import org.whitesource.analysis.AnalysisNode;

/**
 * A method bound to a receiver type, such as a constructor bound to its class. It stands for the
 * method it wraps.
 */
public final class BoundedMethod extends ARMethod {
    private final ARMethod invoked;
    private final ARType bounding;

    public BoundedMethod(ARMethod invoked, ARType bounding) {
        this.invoked = invoked;
        this.bounding = bounding;
        // Only the name is copied; the inherited cfg and declarations stay empty.
        this.name = invoked.getName();
    }

    public ARMethod getInvoked() {
        return invoked;
    }

    public ARType getBounding() {
        return bounding;
    }

    @Override
    public ARType getParent() {
        return invoked.getParent();
    }

    @Override
    public List<String> getParameters() {
        return invoked.getParameters();
    }

    @Override
    public boolean isConstructor() {
        return invoked.isConstructor();
    }

    @Override
    public ARTypeEntry getEntry() {
        return invoked.getEntry();
    }

    @Override
    public ARTypeExit getExit() {
        return invoked.getExit();
    }

    @Override
    public AnalysisNode getAnalysisRoot() {
        return invoked.getAnalysisRoot();
    }

    @Override
    public ARFile getARFile() {
        return invoked.getARFile();
    }

    @Override
    public boolean equals(Object o) {
        // One method bound to two receivers gives two unequal wrappers, so both count as separate
        // targets in a call site's set.
        return o instanceof BoundedMethod && ((BoundedMethod) o).invoked.equals(invoked)
                && ((BoundedMethod) o).bounding.equals(bounding);
    }

    @Override
    public int hashCode() {
        return Objects.hash(invoked, bounding);
    }
}

package org.whitesource.analysis.ar.nodes;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The first node of a type's analysis graph; it records the invocations that call the type.
 */
public final class ARTypeEntry extends AbstractRepresentationNode {
    private final ARType type;
    /**
     * A caller added twice is kept once, in first-added order; ARTypeExit reads this set.
     */
    private final Set<ARInvocation> callers = new LinkedHashSet<>();

    ARTypeEntry(ARType type) {
        this.type = type;
        setParent(type);
    }

    public ARType getType() {
        return type;
    }

    public void addCaller(ARInvocation invocation) {
        callers.add(invocation);
    }

    public Set<ARInvocation> getCallers() {
        return callers;
    }
}

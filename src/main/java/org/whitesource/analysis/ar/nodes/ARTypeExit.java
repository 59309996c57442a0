package org.whitesource.analysis.ar.nodes;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * The last node of a type's analysis graph. It is a stub node: once the state reaching it stops
 * changing, the type's exit flows back to its callers.
 */
public final class ARTypeExit extends StubNode {
    private final ARType type;

    ARTypeExit(ARType type) {
        this.type = type;
        setParent(type);
    }

    public ARType getType() {
        return type;
    }

    /**
     * The nodes the exit flows back to: the successors of every caller.
     */
    public Set<AbstractRepresentationNode> getTargets() {
        // This needs initCfg to have run, since getEntry is null before it. It is empty until a
        // caller is registered. It uses each caller's successors, so flow resumes after the call.
        return type.getEntry().getCallers().stream()
                .flatMap(caller -> caller.getSuccessors().stream())
                .map(node -> (AbstractRepresentationNode) node)
                .collect(Collectors.toSet());
    }
}

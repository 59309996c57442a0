package org.whitesource.analysis.ar.nodes;

import java.util.HashSet;
import java.util.Set;

/**
 * The types flowing along one data edge.
 */
public final class DataFlowConnection {
    private Set<ARType> data = new HashSet<>();

    public Set<ARType> getData() {
        return data;
    }

    /**
     * Returns true when the stored data changed.
     */
    public boolean setData(Set<ARType> data) {
        // Compared before copying. The copy keeps later changes to the argument away from this
        // connection.
        boolean changed = !this.data.equals(data);
        this.data = new HashSet<>(data);
        return changed;
    }

    public void clearData() {
        data = new HashSet<>();
    }
}

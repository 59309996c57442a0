package org.whitesource.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.List;

/**
 * The output of a node, one connection for each consumer.
 */
public final class OutDataPort {
    /**
     * The list is handed out live, and consumers are added through it.
     */
    private final List<DataFlowConnection> connections = new ArrayList<>();

    public List<DataFlowConnection> getConnections() {
        return connections;
    }
}

package org.whitesource.analysis.ar.nodes;

/**
 * One input of a node, fed by a single connection.
 */
public final class InDataPort {
    private final DataFlowConnection connection;

    /**
     * This connection is shared with the feeding node's out-port, so data set there is read here.
     */
    public InDataPort(DataFlowConnection connection) {
        this.connection = connection;
    }

    public DataFlowConnection getConnection() {
        return connection;
    }
}

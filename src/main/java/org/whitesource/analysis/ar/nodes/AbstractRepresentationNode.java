package org.whitesource.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.whitesource.analysis.AnalysisNode;

/**
 * Root of the AR node kinds. The position comes from the parser; parent and data ports are
 * computed after parsing and kept out of the JSON.
 */
public abstract class AbstractRepresentationNode extends AnalysisNode {
    protected Position position;
    private transient ARType parent;
    private transient List<InDataPort> inDataPorts = new ArrayList<>();
    /**
     * Every node starts with exactly one out-port, and feed always writes to port 0.
     */
    private transient ArrayList<OutDataPort> outDataPorts = new ArrayList<>(List.of(new OutDataPort()));

    /**
     * Calls the visit overload of this node's own kind; kinds without one reach
     * visit(AbstractRepresentationNode, Object).
     */
    @SuppressWarnings("unchecked")
    public <T> T accept(ARVisitor visitor, Object context) {
        // The overload is picked at compile time from the static type of this. A kind that does
        // not override accept reaches visit(AbstractRepresentationNode, Object), even when
        // ARVisitor has an overload for it.
        return (T) visitor.visit(this, context);
    }

    public ARType getParent() {
        return parent;
    }

    public void setParent(ARType parent) {
        this.parent = parent;
    }

    /**
     * The direct sub-nodes.
     */
    public List<AbstractRepresentationNode> getChildren() {
        return List.of();
    }

    /**
     * The nodes whose values feed this node's in-ports, in port order.
     */
    public List<AbstractRepresentationNode> getOperands() {
        // Defaults to all children. Kinds where a child is not evaluated, such as an assignment
        // target, override this.
        return getChildren();
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public List<InDataPort> getInDataPorts() {
        return inDataPorts;
    }

    public ArrayList<OutDataPort> getOutDataPorts() {
        return outDataPorts;
    }

    /**
     * Connects this node's out-port to a new in-port of the consumer.
     */
    public final void feed(AbstractRepresentationNode consumer) {
        // Each call makes a new connection and in-port, so feeding the same consumer twice gives
        // it two in-ports.
        DataFlowConnection connection = new DataFlowConnection();
        outDataPorts.get(0).getConnections().add(connection);
        consumer.inDataPorts.add(new InDataPort(connection));
    }

    /**
     * Clears the data on every connection leaving this node.
     */
    public void clearData() {
        outDataPorts.forEach(port -> port.getConnections().forEach(DataFlowConnection::clearData));
    }

    public String toCode() {
        return getClass().getSimpleName();
    }

    protected static List<AbstractRepresentationNode> present(AbstractRepresentationNode... nodes) {
        // Drops nulls, so a missing part leaves no gap and the operands after it move down one
        // port.
        return Arrays.stream(nodes).filter(Objects::nonNull).collect(Collectors.toList());
    }
}

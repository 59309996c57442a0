package org.whitesource.analysis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A node of an analysis graph. Every node registers itself under its id, so the solver can find
 * it again from a worklist item; nodes that Gson creates register through the no-arg constructor.
 */
public abstract class AnalysisNode {
    /**
     * A ConcurrentHashMap paired with the AtomicInteger, so nodes built on different threads still
     * get distinct ids.
     */
    public static Map<Integer, AnalysisNode> idToNode = new ConcurrentHashMap<>();
    private static final AtomicInteger nextId = new AtomicInteger();

    /**
     * Transient, so Gson leaves these out; a deserialized node gets them from the constructor and
     * field initializers.
     */
    private final transient int id;
    private final transient List<AnalysisNode> successors = new ArrayList<>();
    private final transient List<AnalysisNode> predecessors = new ArrayList<>();
    private transient Transformer transformer;

    protected AnalysisNode() {
        // incrementAndGet starts at 1, so 0 is never a node id.
        id = nextId.incrementAndGet();
        idToNode.put(id, this);
    }

    public int getId() {
        return id;
    }

    public Collection<AnalysisNode> getSuccessors() {
        return successors;
    }

    public Collection<AnalysisNode> getPredecessors() {
        return predecessors;
    }

    /**
     * Adds the edge this -> next to both ends.
     */
    public final void linkTo(AnalysisNode next) {
        // Both lists are updated together so they stay mirror images; calling this twice adds the
        // edge twice.
        successors.add(next);
        next.predecessors.add(this);
    }

    public Transformer getTransformer() {
        return transformer;
    }

    public void setTransformer(Transformer transformer) {
        this.transformer = transformer;
    }
}

package org.whitesource.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.whitesource.analysis.AnalysisNode;

/**
 * A declaration: a file, class or method. It owns its body (cfg), its nested declarations, its
 * scope names, its analysis graph and the call sites found in it.
 */
public abstract class ARType extends AbstractRepresentationNode {
    /**
     * The variable a method's returns feed, exported at its exit.
     */
    public static final String RETURN_VARIABLE = "return";

    /**
     * cfg and declarations come from the JSON. The transient fields are built after parsing; entry
     * and exit stay null until initCfg.
     */
    protected String name;
    protected List<AbstractRepresentationNode> cfg = new ArrayList<>();
    protected List<ARType> declarations = new ArrayList<>();
    private transient List<String> scope = new ArrayList<>();
    private transient ARTypeEntry entry;
    private transient ARTypeExit exit;
    private transient CallSites callSites = new CallSites();

    public String getName() {
        return name;
    }

    public List<AbstractRepresentationNode> getCfg() {
        return cfg;
    }

    public List<ARType> getDeclarations() {
        return declarations;
    }

    public Collection<ARType> getDirectSubtypes() {
        return declarations;
    }

    @Override
    public List<AbstractRepresentationNode> getChildren() {
        // A fresh list on every call, so subclasses can add to it, as ARClass does.
        List<AbstractRepresentationNode> children = new ArrayList<>(cfg);
        children.addAll(declarations);
        return children;
    }

    /**
     * A declaration's value is itself; its body is not an operand.
     */
    @Override
    public List<AbstractRepresentationNode> getOperands() {
        return List.of();
    }

    /**
     * Every node below this one, not the node itself.
     */
    public List<AbstractRepresentationNode> getDescendants() {
        // Includes nested declarations and their bodies, unlike getNamesUsedInType. The recursion
        // goes as deep as the tree is nested.
        List<AbstractRepresentationNode> descendants = new ArrayList<>();
        collect(this, descendants);
        return descendants;
    }

    private static void collect(AbstractRepresentationNode node, List<AbstractRepresentationNode> into) {
        for (AbstractRepresentationNode child : node.getChildren()) {
            into.add(child);
            collect(child, into);
        }
    }

    /**
     * Links the analysis graph as one cycle: the entry, the nodes of each cfg statement with
     * operands before the node using them, the exit, and back to the entry. Each operand's
     * out-port feeds an in-port of the node using it.
     */
    public void initCfg() {
        // Each call makes new entry and exit nodes and adds more links and ports to the cfg nodes,
        // so run it once per type.
        entry = new ARTypeEntry(this);
        exit = new ARTypeExit(this);
        List<AbstractRepresentationNode> order = new ArrayList<>();
        // Identity rather than equals, so two distinct nodes that compare equal, as BoundedMethod
        // can, are both placed.
        Set<AbstractRepresentationNode> placed = Collections.newSetFromMap(new IdentityHashMap<>());
        cfg.forEach(statement -> place(statement, order, placed));
        // For the single statement x = y this gives entry -> y -> (x = y) -> exit -> entry. The
        // target x is written, not read, so it gets no place in the chain.
        AnalysisNode previous = entry;
        for (AbstractRepresentationNode node : order) {
            previous.linkTo(node);
            previous = node;
        }
        // With an empty cfg the entry links straight to the exit.
        previous.linkTo(exit);
        exit.linkTo(entry);
    }

    // A node shared by two statements is placed once, so the graph stays one cycle.
    private static void place(AbstractRepresentationNode node, List<AbstractRepresentationNode> order,
                              Set<AbstractRepresentationNode> placed) {
        if (!placed.add(node)) {
            return;
        }
        // Operands are placed and fed in order, so in-port i of the node comes from operand i.
        for (AbstractRepresentationNode operand : node.getOperands()) {
            place(operand, order, placed);
            // This runs even when the operand was placed earlier, so a shared operand gets one
            // in-port on each node that uses it.
            operand.feed(node);
        }
        order.add(node);
    }

    /**
     * Clears the data flowing in this type and every node below it.
     */
    @Override
    public void clearData() {
        super.clearData();
        getDescendants().forEach(AbstractRepresentationNode::clearData);
        // entry and exit are null until initCfg and are set together, so checking entry is enough.
        if (entry != null) {
            entry.clearData();
            exit.clearData();
        }
    }

    /**
     * A method without *args or **kwargs passes null, which names nothing.
     */
    public void addNameToScope(String name) {
        if (name != null) {
            scope.add(name);
        }
    }

    public Collection<String> getScope() {
        return scope;
    }

    public CallSites getCallSites() {
        return callSites;
    }

    public void addCallSite(ARInvocation invocation, ARType invoked) {
        // A LinkedHashSet keeps targets in the order they were found and ignores a repeated target
        // for the same invocation.
        callSites.callsites.computeIfAbsent(invocation, k -> new LinkedHashSet<>()).add(invoked);
    }

    /**
     * The types this type's invocations may call.
     */
    public Collection<ARType> getTargets() {
        // Flattened across all invocations and deduplicated, keeping the order in which targets
        // were first seen.
        return callSites.callsites.values().stream().flatMap(Set::stream)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * The file this type is declared in.
     */
    public ARFile getARFile() {
        // Walks up through parents; returns null when no ARFile is above, for example when a
        // parent was never set.
        ARType type = this;
        while (type != null && !(type instanceof ARFile)) {
            type = type.getParent();
        }
        return (ARFile) type;
    }

    public ARTypeEntry getEntry() {
        return entry;
    }

    public ARTypeExit getExit() {
        return exit;
    }

    public AnalysisNode getAnalysisRoot() {
        return entry;
    }

    /**
     * The variables this type exports at its exit.
     */
    public List<VariableName> getOutData() {
        return List.of();
    }

    /**
     * Identifier names read in this type's own body, nested declarations left out.
     */
    public Set<String> getNamesUsedInType() {
        // Nodes are popped from the end of the list, so names come out in pop order, not source
        // order.
        Set<String> names = new LinkedHashSet<>();
        List<AbstractRepresentationNode> pending = new ArrayList<>(cfg);
        while (!pending.isEmpty()) {
            AbstractRepresentationNode node = pending.remove(pending.size() - 1);
            if (node instanceof Identifier) {
                names.add(((Identifier) node).getName());
            }
            // Nested ARType nodes are not entered, so names read inside nested bodies are left
            // out.
            if (!(node instanceof ARType)) {
                pending.addAll(node.getChildren());
            }
        }
        return names;
    }

    /**
     * The nested declaration of that name, or null.
     */
    public ARType getAccessibleType(String name) {
        // The first match in declaration order wins, so a later declaration with the same name is
        // never returned.
        return declarations.stream().filter(d -> d.getName() != null && d.getName().equals(name))
                .findFirst().orElse(null);
    }

    @Override
    public String toCode() {
        return name;
    }

    /**
     * The invocations of a type and what each may call.
     */
    public static class CallSites {
        /**
         * Iteration follows the order in which invocations were first added.
         */
        private final Map<ARInvocation, Set<ARType>> callsites = new LinkedHashMap<>();

        public Map<ARInvocation, Set<ARType>> getCallsites() {
            return callsites;
        }
    }
}

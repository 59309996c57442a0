/*
 * Runs a worklist-driven interprocedural dataflow analysis over abstract-representation nodes.
 * Work items are keyed by node id plus the state the enclosing type was entered with, so each
 * calling context is tracked separately. solve seeds the worklist and applies each node's
 * transformer. A plain node's result goes to its successors. At an invocation, the solver resolves
 * callees (methods, constructors through bound methods, imported files that may load lazily) and
 * enters them with argument-mapped states. propagateExit scopes the state and hands it back to
 * every call site whose recorded states lead to that entry, writing out-port data on the way. It
 * runs when a stub node's state stops changing or times out, or when a callee is re-entered with a
 * state it already holds. All states live in one SolverStore shared with the Worklist, and at the
 * end entry states are joined per type into context.
 */
package unnamed;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.whitesource.analysis.AnalysisNode;
import org.whitesource.analysis.AnalysisState;
import org.whitesource.analysis.Transformer;
import org.whitesource.analysis.ar.nodes.ARClass;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARInvocation;
import org.whitesource.analysis.ar.nodes.ARMethod;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.ARTypeEntry;
import org.whitesource.analysis.ar.nodes.ARTypeExit;
import org.whitesource.analysis.ar.nodes.AbstractRepresentationNode;
import org.whitesource.analysis.ar.nodes.BoundedMethod;
import org.whitesource.analysis.ar.nodes.DataFlowConnection;
import org.whitesource.analysis.ar.nodes.Import;
import org.whitesource.analysis.ar.nodes.ImportAll;
import org.whitesource.analysis.ar.nodes.InDataPort;
import org.whitesource.analysis.ar.nodes.LazyARFile;
import org.whitesource.analysis.ar.nodes.MemberExpression;
import org.whitesource.analysis.ar.nodes.MethodInvocation;
import org.whitesource.analysis.ar.nodes.OutDataPort;
import org.whitesource.analysis.ar.nodes.Position;
import org.whitesource.analysis.ar.nodes.StubNode;
import org.whitesource.analysis.ar.nodes.TypeWithId;
import org.whitesource.analysis.ar.nodes.VariableName;
import org.whitesource.analysis.types.analysis.TypeAnalysisState;

public class InterproceduralSolver {

    /**
     * Receives a message when an invocation's targets cannot be resolved or an import cannot be
     * parsed; the no-argument constructor discards them.
     */
    private final Consumer<String> errorSink;
    /**
     * Imports whose exit has already been handed back once; it is only ever added to, so the
     * forced first enqueue in deferredExit happens once per Import over the solver's lifetime,
     * across solve calls.
     */
    private Set<Import> processedImports = new HashSet<>();
    /**
     * Recreated by each solve around the same stateStore; pending holds the (node id, entering
     * state) keys still to process.
     */
    private Worklist worklist;
    /**
     * Set by solve; hook paths cast it to ImportResolverHooks, and a failed cast inside
     * resolveImport surfaces through getTargetsForForcedInvocations as a reported missing target
     * with no targets.
     */
    private AnalysisBackend analysisFactory;
    /**
     * Created once per solver and not reset by solve, so states recorded by an earlier solve stay
     * visible to a later one and are joined again into context.
     */
    private SolverStore stateStore = new SolverStore();
    /**
     * Read without a null check by propagateToSuccessors, propagateExit and invokeTargets, so it
     * must be assigned before solve reaches them; firstSeen holds the per-callee start time that
     * stub propagation compares against timeoutMillis.
     */
    public CallGraphState timeouts;
    /**
     * The states per type joined at the end of the last solve.
     */
    public AnalysisContext context;


    /**
     * Uses an error sink that ignores every message.
     */
    public InterproceduralSolver() {
        this(s -> {
        });
    }

    public InterproceduralSolver(Consumer<String> errorSink) {
        this.errorSink = errorSink;
        // The reset is a static call, so it acts on LazyARFile state beyond this solver instance.
        LazyARFile.cleanLazyARFileMapping();
    }

    /**
     * Writes executionResult to every connection of every out port whose data differs and returns
     * true if any setData reported a change. Example: with two connections, one already equal and
     * one different, only the second is written and the result is true.
     */
    private static boolean propagateData(ArrayList<OutDataPort> outDataPorts, Set<ARType> executionResult) {
        return outDataPorts.stream().flatMap(s -> s.getConnections().stream()).reduce(false, (b, conn) -> {
            if (!conn.getData().equals(executionResult)) {
                // The non-short-circuit | keeps calling setData on later connections after the
                // first change has made b true.
                return b | conn.setData(executionResult);
            }
            return b;
        }, (oldB, newB) -> oldB | newB);

    }

    /**
     * Follows BoundedMethod wrappers down to the callee they wrap, then registers the invocation
     * as a caller on that callee's entry and records the call site on the invocation's parent. If
     * a wrapper resolves to a LazyARFile that is not ready, the loop also ends with nothing
     * linked.
     */
    public static void linkCallSite(ARInvocation invocation, ARType invoked) {
        // A lazy file that is not ready yet is not linked
        while (!(invoked instanceof LazyARFile) || ((LazyARFile) invoked).ready()) {
            if (!(invoked instanceof BoundedMethod)) {
                invoked.getEntry().addCaller(invocation);
                invocation.getParent().addCallSite(invocation, invoked);
                return;
            }
            invoked = ((BoundedMethod) invoked).getInvoked();
        }
    }

    /**
     * The call's arguments occupy the last in-ports, one per argument, after the leading ports
     * (port 0 holds the callee values). Example: 3 ports and 2 arguments give sublist(1, 3), the
     * data of ports 1 and 2. Other invocation kinds yield an empty immutable list.
     */
    private static List<Set<ARType>> getArgumentData(ARInvocation arInvocation) {
        List<InDataPort> allInPorts = new ArrayList<>(arInvocation.getInDataPorts());
        if (arInvocation instanceof MethodInvocation) {
            int currentArgumentCount = ((MethodInvocation) arInvocation).getArguments().size();
            return allInPorts.subList(allInPorts.size() - currentArgumentCount, allInPorts.size()).stream()
                    .map(port -> port.getConnection().getData())
                    .collect(Collectors.toList());
        } else return Collections.emptyList();
    }

    /**
     * Runs the worklist from the given entries until no node is pending, then joins every
     * recorded entry state into an AnalysisContext.
     */
    public final void solve(Set<ARTypeEntry> initialEntries, AnalysisBackend analysisFactory, Map<ARType, AnalysisState> initialStates) {
        // Both fields are replaced per call, but stateStore is not, so the new worklist sees
        // states left by earlier solves.
        this.analysisFactory = analysisFactory;
        worklist = new Worklist(stateStore);
        initialEntries.forEach(i -> {
            // A seed key pairs the type's analysis root with its initial state as the entering
            // state; the same state is recorded as the current one, so getRecorded returns it when
            // the root is polled.
            Pair<Integer, AnalysisState> newEntry = new Pair<>(i.getType().getAnalysisRoot().getId(), initialStates.get(i.getType()));
            worklist.add(newEntry);
            recordState(initialStates.get(i.getType()), newEntry);
        });
        // Types already handled in this solve; ARClass types are marked without installing
        // transformers.
        Set<ARType> visitedClassNodes = new HashSet<>();

        while (!worklist.pending.isEmpty()) {
            // Interrupting the thread aborts the solve with a RuntimeException, leaving worklist
            // and stateStore as they stood at that point.
            if (Thread.currentThread().isInterrupted()) {
                throw new RuntimeException("Interprocedural solver was interrupted");
            }
            Pair<Integer, AnalysisState> nextItem = worklist.pending.poll();
            // Transformers are installed lazily, the first time any node of a type is polled, so
            // types never reached get none from this solve.
            ARType currType = nodeById(nextItem.first).getParent();
            if (!visitedClassNodes.contains(currType)) {
                if (!(currType instanceof ARClass))
                    installTransformers(currType.getEntry());
                visitedClassNodes.add(currType);
            }

            AnalysisState beforeState = nextItem.second;
            // The key's second part is only the context; the state actually fed to the transformer
            // is the one currently recorded for that key.
            AnalysisState currState = stateStore.getRecorded(nextItem);
            assert currState != null;
            AbstractRepresentationNode node = nodeById(nextItem.first);
            Transformer t = node.getTransformer();
            AnalysisState newState;
            assert t != null;
            // Only growth of the pending queue is taken as an abort signal from the transformer.
            int wlSize = worklist.pending.size();

            newState = t.transform(currState);

            if (worklist.pending.size() > wlSize)
                continue; // transfer function abort => make sure we don't propagate anything else

            if (node instanceof ARInvocation) {
                // calculate possible targets, invoke them with the current state
                ARInvocation invocation = (ARInvocation) node;
                // Cloned so the callee-entry states built from it do not share the transformer's
                // result object.
                TypeAnalysisState afterInvocationState = (TypeAnalysisState) newState.clone();

                // The last two arguments are used only when the invocation is an Import.
                Set<ARType> possibleTargets = getTargetsForForcedInvocations(afterInvocationState, invocation, beforeState,
                        nextItem);
                //
                // No targets: lazy files arriving on the first input port are passed on to the outputs
                //
                if (possibleTargets != null && possibleTargets.isEmpty()) {
                    // Only the first in-port is read, which for a method call is the callee data;
                    // every out connection is overwritten with the lazy files found there, and
                    // nothing is written when none are found.
                    Set<ARType> filePropagationInstances = new HashSet<>();
                    Iterator<InDataPort> inPorts = invocation.getInDataPorts().iterator();
                    if (inPorts.hasNext()) {
                        inPorts.next().getConnection().getData().forEach(arType -> {
                            if (arType instanceof LazyARFile)
                                filePropagationInstances.add(arType);
                        });
                        if (!filePropagationInstances.isEmpty())
                            invocation.getOutDataPorts().forEach(dp ->
                                    dp.getConnections().forEach(conn ->
                                            conn.setData(filePropagationInstances)));
                    }

                }

                // Also runs with no targets, in which case invokeTargets hands the state straight
                // to the successors.
                invokeTargets(afterInvocationState, invocation, beforeState, nextItem, possibleTargets);

            } else {
                // Stub nodes also continue here, where they may end their type and return to
                // callers instead of enqueuing.
                propagateToSuccessors(beforeState, node, newState, node.getSuccessors());
            }
        }
        // Each stored (entry, entering state) pair adds its state to the entry's type. Example: a
        // type entered from two contexts with results S1 and S2 ends up as S2 joined with S1
        // joined with the backend's default state.
        context = new AnalysisContext(analysisFactory);
        stateStore.allKeys().forEach(k -> {
            AnalysisState s = stateStore.getState(k);
            // The cast requires every key from allKeys to carry an ARTypeEntry as its first part.
            ARType t = ((ARTypeEntry) k.first).getType();
            if (s == null)
                return;
            // Joined as a copy, so the stored exit states stay as the solve left them.
            s = s.clone();
            s.join(!context.stateMap.containsKey(t) ? context.backend.getState() : context.stateMap.get(t));
            context.stateMap.put(t, s);
        });
    }

    /**
     * For a method call, every value on in-port 0 is expanded into callable targets and the union
     * is returned; an Import is resolved into a file. Any other invocation kind, and any exception
     * during resolution, is reported to errorSink and yields an empty set.
     */
    private Set<ARType> getTargetsForForcedInvocations(TypeAnalysisState afterInvocationState,
                                                       ARInvocation invocation,
                                                       AnalysisState beforeState,
                                                       Pair<Integer, AnalysisState> nextItem) {
        try {
            if (invocation instanceof MethodInvocation) {
                return invocation.getInDataPorts().get(0).getConnection().getData().stream()
                        .map(t -> expandTargets(t))
                        .reduce(Sets.newHashSet(), Sets::union);
            }
            if (!(invocation instanceof Import)) {
                throw new UnsupportedOperationException();
            }
            return resolveImport(invocation, afterInvocationState, nextItem, beforeState);
        } catch (Exception e) {
            errorSink.accept("missing target in invokePossibleTargets " + e.getMessage() + "  ,Invocation:"
                    + invocation.toCode());
            return new HashSet<>();
        }
    }

    /**
     * Looks the id up in the global AnalysisNode registry; an unknown id gives null, which the
     * cast passes on.
     */
    private static AbstractRepresentationNode nodeById(Integer s) {
        return (AbstractRepresentationNode) AnalysisNode.idToNode.get(s);
    }

    /**
     * Duplicates collapse because the result is a set.
     */
    private static Set<AbstractRepresentationNode> findPredecessors(Set<AbstractRepresentationNode> nodes) {
        return nodes.stream()
                .flatMap(n -> n.getPredecessors().stream())
                .map(ab -> (AbstractRepresentationNode) ab)
                .collect(Collectors.toSet());
    }

    /**
     * Interns both states to ids, makes state the current one for (node, entering state), and
     * indexes the key under its node so propagateExit can find every context a call site ran in.
     * The history entry is what hasReachableState reads.
     */
    private void recordState(AnalysisState state, Pair<Integer, AnalysisState> nextItem) {
        // Current state for the (node, entering state) key
        int beforeId = stateStore.stateIds.idOf(nextItem.second);
        int stateId = stateStore.stateIds.idOf(state);
        stateStore.recordedStates.put(new Pair<>(nextItem.first, beforeId), stateId);
        // putIfAbsent followed by get creates the per-node key set on first use.
        stateStore.statesByNode.putIfAbsent(nextItem.first, new HashSet<>());
        stateStore.statesByNode.get(nextItem.first).add(nextItem);
        // Every state seen for that key
        stateStore.stateHistory.put(new Pair<>(nextItem.first, beforeId), stateId);
    }

    /**
     * Starts at the type's analysis root and follows only the first successor of each node until
     * it comes back to the root. The chain of first successors must therefore cycle through the
     * root, and nodes off that chain get no transformer here.
     */
    private void installTransformers(ARTypeEntry arTypeEntry) {
        ARType type = arTypeEntry.getType();
        AnalysisNode rootNode = type.getAnalysisRoot();
        rootNode.setTransformer(analysisFactory.getTransformer(rootNode));
        AnalysisNode next = rootNode.getSuccessors().iterator().next();
        while (next != rootNode) {
            next.setTransformer(analysisFactory.getTransformer(next));
            next = next.getSuccessors().iterator().next();
        }
    }

    /**
     * An ARMethod is its own target; an ARClass is called through its constructor bound to the
     * class; the backend's possibleTypes are added for any type. Example: a class C yields
     * BoundedMethod(C's constructor, C) plus whatever possibleTypes returns for C.
     */
    private Set<ARType> expandTargets(ARType type) {
        Set<ARType> ret = new HashSet<>();
        if (type instanceof ARMethod)
            ret.add(type);
        if (type instanceof ARClass)
            ret.add(new BoundedMethod(((ARClass) type).getConstructor(), type));
        Set<ARType> subtypes = analysisFactory.possibleTypes(type);
        ret.addAll(subtypes);
        return ret;
    }

    private void propagateToSuccessors(AnalysisState beforeState,
                                       AbstractRepresentationNode n,
                                       AnalysisState newState,
                                       Collection<AnalysisNode> successors) {
        // Each successor keeps the current node's entering state, so the whole body of one
        // invocation is tracked under one context.
        successors.forEach(s -> {
            AnalysisState nextState = newState.clone();
            final Pair<Integer, AnalysisState> successorKey = new Pair<>(s.getId(), beforeState);
            // The new result is joined with what the successor already had in this context, so its
            // recorded state includes earlier results.
            nextState.join(stateStore.getOrDefault(successorKey, analysisFactory.getState()));
            boolean isStub = n instanceof StubNode;
            // A stub stops when its joined state equals the one already recorded, or when the
            // clock started for its enclosing type has run past timeoutMillis. Example: firstSeen
            // 1000, now 7000, timeoutMillis 5000 gives 6000 > 5000, so it times out.
            boolean isTimedOut = isStub && stateStore.hasState(successorKey) && stateStore
                    .getRecorded(successorKey).equals(nextState);
            if (isStub && !isTimedOut) {
                Long firstSeen = timeouts.firstSeen.get(n.getParent());
                isTimedOut = firstSeen != null
                        && Instant.now().toEpochMilli() - firstSeen > timeouts.timeoutMillis;
            }
            if (isTimedOut) {
                //This state is identical to the previous one or it is a timed-out target;
                // continue with the exit state rather than enqueue successor
                propagateExit(n.getParent() instanceof ARFile, beforeState, nextState, n.getParent(), true);
                n.getParent().clearData();
                return;
            }
            recordState(nextState, successorKey);
            worklist.add(successorKey);
        });
    }

    /**
     * Prepares the state for constructors and scopes it to drop callee locals. It then gives the
     * result to the successors of every call site that returns through this exit and has a
     * reachable recorded context. Finally the scoped state is stored as the type's result for
     * beforeState, which invokeTargets and the final join in solve read.
     */
    private void propagateExit(boolean calledByImport, AnalysisState beforeState, AnalysisState newState, ARType finishedInvocation, boolean force) {
        initializeConstructor(newState, finishedInvocation.getEntry());
        TypeAnalysisState finalState = scopeState((TypeAnalysisState) newState, finishedInvocation);
        ARTypeExit exit = (ARTypeExit) finishedInvocation.getExit();

        // The potential exit nodes are the possible successors of the invocation nodes
        Set<AbstractRepresentationNode> invocationSites = findPredecessors(exit.getTargets());
        // Propagations are collected first and run after both loops, so no state is recorded until
        // the walk over recorded keys has finished; the HashSet runs them in no fixed order.
        Set<Consumer<Void>> deferredPropagations = new HashSet<>();
        // Keyed by the file containing each successor, so when calledByImport is true only the
        // first successor found in each file gets a deferredExit in this call.
        Set<String> processedFiles = new HashSet<>();
        invocationSites.forEach(p -> {
            Set<Pair<Integer, AnalysisState>> predStates = stateStore.statesFor(p.getId());
            if (predStates == null)
                return;
            predStates.forEach(ps -> {
                // Import sites get a deferredExit per successor and may also get the ordinary
                // return below when their context is reachable.
                if (p instanceof Import) {
                    p.getSuccessors().forEach(succ -> {
                        if (!calledByImport || !processedFiles
                                .contains(((AbstractRepresentationNode) succ).getParent().getARFile().getFilepath())) {
                            deferredPropagations.add(
                                    deferredExit(beforeState, force, finalState, exit, p, ps, (AbstractRepresentationNode) succ));
                            processedFiles.add(((AbstractRepresentationNode) succ).getParent().getARFile().getFilepath());
                        }
                    });
                }

                // A call site returns only if a state recorded for this context, once mapped into
                // the callee, matches the callee's entering state.
                if (!hasReachableState(beforeState, finishedInvocation, (ARInvocation) p, ps))
                    return;

                Collection<AnalysisNode> successors = p.getSuccessors();
                // Marks the call site's enclosing type on the timeout tracker before returning
                // into it.
                timeouts.markExpanded(p.getParent());
                deferredPropagations.add(v ->
                        successors.forEach(succ -> propagateAlongEdge(
                                false,
                                finalState,
                                exit,
                                p,
                                ps,
                                (AbstractRepresentationNode) succ,
                                beforeState,
                                false
                        ))
                );
            });
        });
        // Run the collected propagations
        deferredPropagations.forEach(c -> c.accept(null));
        storeEntryState(beforeState, finalState, finishedInvocation.getEntry());
    }

    /**
     * Builds a return along one Import successor; processedImports is checked when the propagation
     * runs, not when it is collected. Every shown caller passes an Import, so forceEnqueue is true
     * on the first run for that Import and false on each later one.
     */
    private Consumer<Void> deferredExit(AnalysisState beforeState,
                                        boolean enqueueFirst,
                                        AnalysisState finalState,
                                        ARTypeExit exit,
                                        AbstractRepresentationNode invocation,
                                        Pair<Integer, AnalysisState> predInState,
                                        AbstractRepresentationNode processedNode) {
        return (Void result) -> {
            boolean canEnqueue = true;
            if (invocation instanceof Import) {
                if (processedImports.contains(invocation))
                    canEnqueue = false;
            }
            boolean firstVisit = true;
            if (invocation instanceof Import) {
                if (processedImports.contains(invocation))
                    firstVisit = false;
                else
                    processedImports.add((Import) invocation);
            }
            propagateAlongEdge(
                    enqueueFirst,
                    finalState,
                    exit,
                    invocation,
                    predInState,
                    processedNode,
                    beforeState,
                    firstVisit && canEnqueue
            );
        };
    }

    /**
     * Maps every state ever recorded at the call site for context preEntry.second into the callee
     * with applyInvocationMappings and reports whether one equals beforeState. For a file callee
     * the mapping returns the state unchanged and the first candidate is accepted. A key with no
     * current state gives false at once.
     */
    private boolean hasReachableState(AnalysisState beforeState,
                                      ARType finishedInvocation,
                                      ARInvocation invocation,
                                      Pair<Integer, AnalysisState> preEntry) {
        if (!stateStore.hasState(preEntry))
            return false;
        Collection<AnalysisState> priorEntries;
        Integer beforeId = stateStore.stateIds.findId(preEntry.second);
        Collection<Integer> historyIds;
        if (beforeId != null
                && (historyIds = stateStore.stateHistory.get(new Pair<>(preEntry.first, beforeId))) != null) {
            priorEntries = new LinkedList<>();
            for (Integer id : historyIds)
                priorEntries.add(stateStore.stateIds.stateFor(id));
        } else {
            priorEntries = null;
        }
        boolean reachable = false;
        for (AnalysisState candidate : priorEntries) {
            candidate = applyInvocationMappings(
                    (TypeAnalysisState) candidate.clone(), invocation, finishedInvocation);
            if (!(finishedInvocation instanceof ARFile) && !candidate.equals(beforeState))
                continue;

            reachable = true;
            break;
        }
        return reachable;
    }

    /**
     * Returns a callee result to one successor of a call site. The callee's final state is joined
     * with the call site's state for preEntry, out variables are written to the out ports, and the
     * successor is keyed in the caller's context preEntry.second. It is recorded and enqueued when
     * forceEnqueue is set, or when something changed and, for Imports, the successor lacks an
     * equal or higher state.
     */
    private void propagateAlongEdge(boolean enqueueFirst,
                                    AnalysisState finalState,
                                    ARTypeExit exit,
                                    AbstractRepresentationNode invocation,
                                    Pair<Integer, AnalysisState> preEntry,
                                    AbstractRepresentationNode successor,
                                    AnalysisState postState,
                                    boolean forceEnqueue
    ) {
        AnalysisState postExitState = finalState.clone();
        Pair<Integer, AnalysisState> succEntry = new Pair<>(successor.getId(), preEntry.second);
        // Joining the caller's state at the call site keeps caller bindings the callee did not
        // touch.
        postExitState.join(stateStore.getOrDefault(preEntry, analysisFactory.getState()));
        TypeAnalysisState finalTypeState = (TypeAnalysisState) postExitState;
        boolean outDataModified = false;
        List<VariableName> externalVariables = exit.getType().getOutData();
        ArrayList<OutDataPort> outDataPorts = invocation.getOutDataPorts();
        for (int i = 0; i < externalVariables.size(); i++) {
            VariableName s = externalVariables.get(i);
            Set<ARType> types = Sets.newHashSet(finalTypeState.resolveMapping(exit.getType(), s.getName()));
            // Unless the call site lies inside the callee's own type, the callee's out mappings
            // are removed once their types are taken, so they travel only through the out ports.
            if (!exit.getType().equals(invocation.getParent())) {
                finalTypeState.removeMappings(exit.getType(), s.getName(), types);
            }
            // The first ready WSCollection type gets an id taken from the invocation's position

            final Position position = invocation.getPosition();
            // A value already wrapped in TypeWithId is skipped, so a collection is never wrapped
            // twice; the id is position.hashCode(), so every call at one position gets the same
            // id.
            types.stream()
                    .filter(t -> !(t instanceof LazyARFile && !((LazyARFile) t).ready()))
                    .filter(t -> t.getName() != null && t.getName().equals("WSCollection"))
                    .filter(t -> !(t instanceof TypeWithId))
                    .findFirst()
                    .ifPresent(t -> {
                        types.remove(t);
                        types.add(new TypeWithId(t, position.hashCode()));
                    });
            // outDataModified becomes true if any write in the loop changed a connection.
            outDataModified |= propagateData(outDataPorts, types);
        }
        boolean stateUnchanged;
        // The successor counts as unchanged only if the context state is higher in the lattice
        // than postState, the joined result equals what the successor already records in this
        // context, and no out port changed.
        stateUnchanged = preEntry.second.isHigherInLatticeThan(postState);
        boolean uncovered;
        stateUnchanged &= postExitState.equals(stateStore.getRecorded(succEntry));
        stateUnchanged = stateUnchanged
                && !outDataModified
                && ((postExitState.equals(stateStore.getRecorded(succEntry))
                || !invocation.getOutDataPorts().isEmpty()));

        // For Imports a result is dropped when the successor already holds an equal or higher
        // state; other invocations skip this check.
        if (invocation instanceof Import) {
            AnalysisState existingState;
            uncovered = !((existingState = stateStore.getOrDefault(succEntry, analysisFactory.getState())).isHigherInLatticeThan(postExitState)
                    || existingState.equals(postExitState));
        } else {
            uncovered = true;
        }

        // Was the state modified?
        if (forceEnqueue || (!stateUnchanged && uncovered)) {
            recordState(postExitState, succEntry);
            // enqueueFirst puts the successor ahead of pending work, as used for returns triggered
            // by a stub's exit.
            if (enqueueFirst)
                worklist.addFirst(succEntry);
            else
                worklist.add(succEntry);
        }

    }

    /**
     * Works on a copy so the caller's state object is untouched; the copy loses parameter mappings
     * and scope names that neither leave as out data nor are used by nested types.
     */
    private TypeAnalysisState scopeState(TypeAnalysisState finalState, ARType m) {
        finalState = finalState.clone();
        removeParameterMappings(m, finalState);
        removeUnusedScope(m, finalState);
        return finalState;
    }

    private static void removeParameterMappings(ARType arType, TypeAnalysisState finalState) {
        // Only methods have parameters to drop; a parameter still resolved by a nested type stays
        // mapped.
        if (arType instanceof ARMethod) {
            ARMethod m = ((ARMethod) arType);

            for (String s : m.getParameters()) {
                if (isNameUsedByDescendants(m, s))
                    continue;

                finalState.removeMappings(m, s, finalState.resolveMapping(m, s));
            }
        }
    }

    private void removeUnusedScope(ARType arType, TypeAnalysisState finalState) {
        // Files keep their whole scope, and a null type is ignored.
        if (arType == null || arType instanceof ARFile)
            return;

        arType.getScope().stream().filter(s -> !arType.getOutData().contains(new VariableName(s)))
                .filter(s -> !isNameUsedByDescendants(arType, s))
                .forEach(s -> finalState.removeMappings(arType, s, finalState.resolveMapping(arType, s)));
    }

    /**
     * True when some ARType among the descendants uses the name and resolving that name from the
     * descendant leads back to arType; a name that resolves to the descendant's own binding does
     * not count.
     */
    private static boolean isNameUsedByDescendants(ARType arType, String name) {
        List<ARType> descendants = arType.getDescendants().stream()
                .filter(n -> n instanceof ARType)
                .map(n -> (ARType) n)
                .collect(Collectors.toList());
        for (ARType d : descendants) {
            Set<String> usedNames = d.getNamesUsedInType();
            for (String ns : usedNames) {
                if (name.equals(ns) && arType.equals(SettingsLookup.resolveOwner(d, ns))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keyed by (entry, entering state); solve joins these at the end and invokeTargets reuses them
     * through hasReachableEntry instead of re-running a callee.
     */
    private void storeEntryState(AnalysisState beforeState, TypeAnalysisState finalState, ARTypeEntry entry) {
        stateStore.putEntry(new Pair<>(entry, beforeState), finalState);
    }
    private void initializeConstructor(AnalysisState stateToEnter, ARTypeEntry entry) {
        // Only constructors are prepared by the backend; other types pass through unchanged.
        if (entry.getType() instanceof ARMethod && ((ARMethod) entry.getType()).isConstructor()) {
            this.analysisFactory.prepareState(stateToEnter, (ARMethod) entry.getType());
        }
    }

    /**
     * Sends the state into every possible target. A target whose entry state is already known
     * propagates along the invocation's successors; a lazy file that cannot be loaded yet only
     * fills the out data ports and passes the state on.
     */
    private void invokeTargets(TypeAnalysisState finalState, ARInvocation invocation, AnalysisState stateEnteringInvocation, Pair<Integer, AnalysisState> invocationItem, Set<ARType> possibleTargets) {
        // An empty target set skips every per-target step, including call-site linking.
        if (possibleTargets.isEmpty()) {
            // No targets: hand the state straight to the successors
            enqueueSuccessors(finalState, invocation, stateEnteringInvocation);
        } else {
            possibleTargets.forEach( s -> {
                    // canLoadNow stays false if the hook throws, including when the backend is not
                    // an ImportResolverHooks, and it is cleared for an unready lazy file, so such
                    // a file never reaches analysis here.
                    boolean canLoadNow = false;
                    try {
                        canLoadNow = ((ImportResolverHooks) this.analysisFactory).hooks.shouldInvoke(finalState, s, invocation);
                        if (s instanceof LazyARFile && !((LazyARFile) s).ready())
                            canLoadNow = false;
                    } catch (Throwable t) {

                    }
                    boolean canSendToAnalyze = !(s instanceof LazyARFile) || ((LazyARFile) s).ready() || canLoadNow;
                    if (canSendToAnalyze) {
                        TypeAnalysisState scopedStateOnEntry = (TypeAnalysisState) finalState.clone();
                        // Arguments and receiver are mapped into the callee's scope; a file target
                        // receives the state unchanged.
                        TypeAnalysisState mappedEntryState = this.applyInvocationMappings(scopedStateOnEntry, invocation, s);
                        linkCallSite(invocation, s);
                        Pair<ARTypeEntry, AnalysisState> entry2StartState = new Pair<>(s.getEntry(), mappedEntryState);
                        Pair<ARTypeEntry, AnalysisState> exitEntry = new Pair<>(s.getEntry(), analysisFactory.getState());
                        // An Import enters a file with the backend's default state, so its stored
                        // result is looked up under that key; a method is looked up under its
                        // mapped entering state, giving one result per distinct context.
                        if ((invocation instanceof Import) ? stateStore.hasReachableEntry(exitEntry) : stateStore.hasReachableEntry(entry2StartState)) {

                            TypeAnalysisState afterState;
                            if (invocation instanceof Import) {
                                // Joined into a copy, so the file's stored exit state stays its own.
                                afterState = (TypeAnalysisState) stateStore.getState(exitEntry).clone();
                                // The importer's mapped state is joined in, so its bindings
                                // survive alongside the file's result.
                                afterState.join(entry2StartState.second);
                            } else {
                                afterState = (TypeAnalysisState) stateStore.getState(entry2StartState);
                            }
                            // A further clone, so the propagations below cannot change the stored
                            // state.
                            afterState = (TypeAnalysisState) afterState.clone();
                            // The invoked method already ran; go ahead and propagate the exit nodes and their successors
                            for (AnalysisNode successor : invocation.getSuccessors()) {
                                // Returns along each successor are forced, since the callee result
                                // is reused rather than reached through its exit.
                                Pair<Integer, AnalysisState> ps = new Pair<>(invocation.getId(), stateEnteringInvocation);
                                propagateAlongEdge(
                                        false,
                                        afterState,
                                        s.getExit(),
                                        invocation,
                                        ps,
                                        (AbstractRepresentationNode) successor,
                                        stateEnteringInvocation,
                                        true
                                );
                            }
                        } else {
                            ARType r;
                            if (!(s instanceof LazyARFile)) {
                                ARType unwrapped = s;
                                if (s instanceof BoundedMethod)
                                    unwrapped = ((BoundedMethod) s).getInvoked();

                                // putIfAbsent starts the timeout clock only on the first call into
                                // the unwrapped callee; lazy files get no clock.
                                timeouts.firstSeen.putIfAbsent(unwrapped, Instant.now().toEpochMilli());
                            }

                            r = s;


                            while (r instanceof BoundedMethod) // Our entry for a bound method is actually the entry for the enclosed ARMethod
                                r = ((BoundedMethod) r).getInvoked();

                            // Mapped again against the unwrapped method r rather than the wrapper
                            // s.
                            TypeAnalysisState mappedRoot = applyInvocationMappings(scopedStateOnEntry, invocation, r);
                            Pair<Integer, AnalysisState> ep = new Pair<>(r.getAnalysisRoot().getId(), mappedRoot);
                            // Methods are always entered; files only when the backend allows the
                            // call from this state.
                            if ((r instanceof ARMethod) || analysisFactory.isInvocationAllowed(mappedRoot, r.getARFile(), invocation)) {

                                if (invocation instanceof Import)
                                    ep = new Pair<>(r.getAnalysisRoot().getId(), analysisFactory.getState());
                                // If the root already holds exactly this state, the callee would
                                // add nothing, so stale out data is cleared and propagateExit runs
                                // with that state at once. Otherwise the root is queued first, so
                                // the callee runs before pending caller work.
                                if (stateStore.hasState(ep)
                                        && stateStore.getRecorded(ep).equals(mappedRoot)
                                ) {
                                    invocation.getOutDataPorts().forEach(port -> port.getConnections().forEach(DataFlowConnection::clearData));

                                    propagateExit(invocation instanceof Import, invocationItem.second, mappedRoot, r, false);
                                } else {
                                    recordState(mappedRoot, ep);
                                    worklist.addFirst(ep);
                                }
                            } else {
                                // A disallowed file call is skipped: successors get the unmapped
                                // entering state in the invocation's own context.
                                AnalysisState rs = invocationItem.second;
                                invocation.getSuccessors().forEach(p -> {
                                    Pair<Integer, AnalysisState> ps = new Pair<>(p.getId(), rs);
                                    worklist.add(ps);
                                    recordState(scopedStateOnEntry, ps);
                                });
                            }
                        }
                    } else {
                        propagateData(invocation.getOutDataPorts(), Collections.singleton(s)); // Set the data port to contain this lazy container
                        // Successors are always enqueued, but their recorded state is rewritten
                        // only when it differs from finalState.
                        for (AnalysisNode successor : invocation.getSuccessors()) {
                            Pair<Integer, AnalysisState> newEntry = new Pair<>(successor.getId(), stateEnteringInvocation);
                            if (!stateStore.hasState(newEntry)
                                    || !stateStore.getRecorded(newEntry).equals(finalState))
                                recordState(finalState, newEntry);
                            worklist.add(newEntry);
                        }
                    }
                });
        }
    }

    /**
     * Records the same state for every successor in the invocation's context, replacing any
     * earlier current state, and enqueues each.
     */
    private void enqueueSuccessors(TypeAnalysisState finalState,
                                   AbstractRepresentationNode invocation,
                                   AnalysisState stateEnteringInvocation) {
        invocation.getSuccessors().forEach(successor -> {
            Pair<Integer, AnalysisState> successorEntry = new Pair<>(successor.getId(), stateEnteringInvocation);
            recordState(finalState, successorEntry);
            worklist.add(successorEntry);
        });
    }

    /**
     * Maps an Import to at most one file target. A missing or empty path gives none, and ImportAll
     * or an import the hooks resolve directly is parsed at once. Any other import becomes a
     * LazyARFile whose callbacks link the call site and, when the hooks agree, call invokeTargets
     * with the default state. EmptyPathException is reported; UnsupportedFileException is not.
     */
    private Set<ARType> resolveImport(ARInvocation invocation,
                                      TypeAnalysisState finalState,
                                      Pair<Integer, AnalysisState> invocationItem,
                                      AnalysisState beforeInvocation
    ) {
        Set<ARType> possibleTargets;
        try {
            Import importNode = (Import) invocation;
            String fn = importNode.getImportedFilepath();
            if (Strings.isNullOrEmpty(fn) || !Files.exists(Paths.get(fn))) {
                return Collections.emptySet();
            }
            // if the call is to an import, load or lazily load the file
            ARFile f;
            if (importNode instanceof ImportAll) {
                f = analysisFactory.parseFile(importNode.getImportedFilepath());
            } else {
                if (((ImportResolverHooks) analysisFactory).hooks.canResolveDirectly(importNode)) {
                    return Collections.singleton(analysisFactory.parseFile(fn));
                }
                Consumer<ARType> linkAsSideEffect = ph -> {
                    linkCallSite(importNode, ph);
                };
                Consumer<ARType> loadLazyFile = ph -> {
                    if (((ImportResolverHooks) analysisFactory).hooks.shouldLoadFile(finalState, importNode)) {
                        invokeTargets((TypeAnalysisState) analysisFactory.getState(), importNode, beforeInvocation, invocationItem, Sets.newHashSet(ph));
                    }
                };
                f = new LazyARFile(Paths.get(fn), analysisFactory, loadLazyFile, linkAsSideEffect, importNode);
            }
            possibleTargets = Collections.singleton(f);
        } catch (EmptyPathException e) {
            errorSink.accept(
                    "Can't parse import node " + invocation.toCode());
            possibleTargets = Collections.emptySet();
        } catch (UnsupportedFileException e) {
            possibleTargets = Collections.emptySet();
        }
        return possibleTargets;
    }

    /**
     * File callees receive the state object as given, without a copy. For a method call the
     * backend turns argument data, with any receiver in front, into scope, variable and types
     * mappings added to a copy. The cast requires a method callee for a MethodInvocation.
     */
    private TypeAnalysisState applyInvocationMappings(TypeAnalysisState finalState, ARInvocation invocation, ARType invokedMethod) {
        if (invokedMethod instanceof ARFile)
            return finalState;
        TypeAnalysisState scoped = (TypeAnalysisState) finalState.clone();
        if (invocation instanceof MethodInvocation) {
            List<Set<ARType>> argData = getArgumentData(invocation);
            Set<ARType> invocationTargets;
            // Example: receiver data R and arguments [A1, A2] become [R, A1, A2]; without a
            // receiver the list stays [A1, A2].
            if ((invocationTargets = resolveInvocationTargets((MethodInvocation) invocation, invokedMethod)) != null)
                argData.add(0, invocationTargets);
            analysisFactory.resolveInvocations((ARMethod) invokedMethod, (MethodInvocation) invocation, argData)
                    .forEach(dm -> scoped.addMapping(dm.scope, dm.variable, dm.types));
        }
        return scoped;
    }

    /**
     * The receiver is the class for a constructor, the data on in-port 1 for an unbound instance
     * method called through a member expression, or the bounding objects of matching bound methods
     * among the callee values. null means no receiver is prepended.
     */
    private Set<ARType> resolveInvocationTargets(MethodInvocation invocation, ARType invokedMethod) {
        if (invokedMethod instanceof ARMethod && ((ARMethod) invokedMethod).isConstructor()) {
            return Collections.singleton(invokedMethod.getParent());
        }
        if (invokedMethod instanceof ARMethod &&
                ((ARMethod) invokedMethod).isInstanceMethod() &&
                invocation.getTarget() instanceof MemberExpression &&
                !(invokedMethod instanceof BoundedMethod)) {
            return invocation.getInDataPorts().get(1).getConnection().getData();
        } else {
            Set<BoundedMethod> b = new HashSet<>();
            if (invokedMethod instanceof ARMethod) {
                b = findBoundedMethods(invocation, unwrapMethod((ARMethod) invokedMethod));
            }
            if (!b.isEmpty())
                return b.stream().map(BoundedMethod::getBounding).collect(Collectors.toSet());
        }
        return null;
    }

    /**
     * Expands the callee values on in-port 0 as a call would and keeps only bound wrappers of the
     * given method.
     */
    private Set<BoundedMethod> findBoundedMethods(MethodInvocation invocation, ARMethod invoked) {
        return invocation.getInDataPorts().get(0).getConnection()
                .getData().stream()
                .map(this::expandTargets)
                .reduce(new HashSet<>(), Sets::union).stream()
                .filter(t -> t instanceof BoundedMethod)
                .map(t -> (BoundedMethod) t)
                .filter(t -> t.getInvoked().equals(invoked))
                .collect(Collectors.toSet());
    }

    /**
     * Removes one wrapper level only.
     */
    private static ARMethod unwrapMethod(ARMethod m) {
        if (m instanceof BoundedMethod)
            m = ((BoundedMethod) m).getInvoked();
        return m;
    }
}

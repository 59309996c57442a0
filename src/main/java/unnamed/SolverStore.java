/*
 * Keeps the interprocedural solver's results in two indexes: per-node states keyed by node id and
 * entering-state id, both ids going through StateIds, and type-entry exit states keyed by entry
 * and entering state. Lookups that take an AnalysisState first find its existing id, so a state
 * never interned yields null rather than a new id.
 */
package unnamed;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.whitesource.analysis.AnalysisState;
import org.whitesource.analysis.ar.nodes.ARTypeEntry;
import org.whitesource.analysis.types.analysis.TypeAnalysisState;

/**
 * The interprocedural solver's state bookkeeping. States are interned by value and referred to
 * by id.
 */
public final class SolverStore {
    public final StateIds stateIds = new StateIds();
    /**
     * (node id, entering-state id) -> id of the node's current state.
     */
    public Map<Pair<Integer, Integer>, Integer> recordedStates = new HashMap<>();
    public Map<Integer, Set<Pair<Integer, AnalysisState>>> statesByNode = new HashMap<>();
    public Multimap<Pair<Integer, Integer>, Integer> stateHistory = HashMultimap.create();
    /**
     * (type entry, entering state) -> the type's exit state.
     */
    private final Map<Pair<ARTypeEntry, AnalysisState>, AnalysisState> entries = new HashMap<>();

    /**
     * Finds the entering state's id without interning it; an unknown state or an unrecorded (node,
     * state) pair returns null, so hasState and getOrDefault treat both as absent.
     */
    public AnalysisState getRecorded(Pair<Integer, AnalysisState> key) {
        Integer beforeId = stateIds.findId(key.second);
        Integer stateId = beforeId == null ? null : recordedStates.get(new Pair<>(key.first, beforeId));
        return stateId == null ? null : stateIds.stateFor(stateId);
    }

    public boolean hasState(Pair<Integer, AnalysisState> key) {
        return getRecorded(key) != null;
    }

    public AnalysisState getOrDefault(Pair<Integer, AnalysisState> key, AnalysisState defaultState) {
        AnalysisState recorded = getRecorded(key);
        return recorded != null ? recorded : defaultState;
    }

    /**
     * Returns null, not an empty set, for a node with no entry.
     */
    public Set<Pair<Integer, AnalysisState>> statesFor(int nodeId) {
        return statesByNode.get(nodeId);
    }

    /**
     * Returns a copy of the keys, so a putEntry made while iterating over the result does not
     * disturb it.
     */
    public Collection<Pair<ARTypeEntry, AnalysisState>> allKeys() {
        return new ArrayList<>(entries.keySet());
    }

    public AnalysisState getState(Pair<ARTypeEntry, AnalysisState> key) {
        return entries.get(key);
    }

    public void putEntry(Pair<ARTypeEntry, AnalysisState> key, TypeAnalysisState exitState) {
        entries.put(key, exitState);
    }

    public boolean hasReachableEntry(Pair<ARTypeEntry, AnalysisState> key) {
        return entries.containsKey(key);
    }

    /**
     * Interns states by value. A copy is interned, so later changes to the caller's object do not
     * move it in the map.
     */
    public static final class StateIds {
        private final Map<AnalysisState, Integer> ids = new HashMap<>();
        private final List<AnalysisState> states = new ArrayList<>();

        public int idOf(AnalysisState state) {
            Integer id = ids.get(state);
            if (id == null) {
                // The clone, not the caller's object, becomes the map key, so the key's hash stays
                // fixed; ids count up from zero in interning order, so the third new state gets 2,
                // its index in states.
                AnalysisState copy = state.clone();
                id = states.size();
                states.add(copy);
                ids.put(copy, id);
            }
            return id;
        }

        public Integer findId(AnalysisState state) {
            return ids.get(state);
        }

        public AnalysisState stateFor(Integer id) {
            return states.get(id);
        }
    }
}

package org.whitesource.analysis.types.analysis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.whitesource.analysis.AnalysisState;
import org.whitesource.analysis.ar.nodes.ARType;

/**
 * The types each variable may hold: (scope type, variable name) -> set of types. Joining takes
 * the union, so the lattice order is inclusion: a state is higher than the states it includes,
 * itself among them. Empty sets are not stored, so equal content
 * means equal states.
 */
public final class TypeAnalysisState extends AnalysisState {
    private Map<ARType, Map<String, Set<ARType>>> mappings = new HashMap<>();

    public void addMapping(ARType scope, String name, Set<ARType> types) {
        // Empty sets are skipped to keep the no-empty-entries rule that equals relies on.
        if (!types.isEmpty()) {
            mappings.computeIfAbsent(scope, s -> new HashMap<>())
                    .computeIfAbsent(name, n -> new HashSet<>()).addAll(types);
        }
    }

    /**
     * The types bound to the name in the closest scope, from 'scope' outwards, that binds it.
     */
    public Set<ARType> resolveMapping(ARType scope, String name) {
        for (ARType type = scope; type != null; type = type.getParent()) {
            Set<ARType> types = getMapping(type, name);
            // An empty set means the name is unbound in this scope, so the search moves on to the
            // parent.
            if (!types.isEmpty()) {
                return types;
            }
        }
        return new HashSet<>();
    }

    /**
     * The types bound to the name in this scope alone.
     */
    public Set<ARType> getMapping(ARType scope, String name) {
        // This returns a copy, so callers may change it without touching the state.
        return new HashSet<>(mappings.getOrDefault(scope, Map.of()).getOrDefault(name, Set.of()));
    }

    public void removeMappings(ARType scope, String name, Set<ARType> types) {
        Map<String, Set<ARType>> names = mappings.get(scope);
        if (names != null && names.containsKey(name)) {
            names.get(name).removeAll(types);
            // Emptied entries are dropped at both levels, so equals still compares content only.
            if (names.get(name).isEmpty()) {
                names.remove(name);
            }
            if (names.isEmpty()) {
                mappings.remove(scope);
            }
        }
    }

    @Override
    public TypeAnalysisState clone() {
        TypeAnalysisState copy = new TypeAnalysisState();
        // join goes through addMapping, which makes new sets, so the copy shares no set with this.
        copy.join(this);
        return copy;
    }

    @Override
    public void join(AnalysisState other) {
        ((TypeAnalysisState) other).mappings.forEach((scope, names) ->
                names.forEach((name, types) -> addMapping(scope, name, types)));
    }

    @Override
    public boolean isHigherInLatticeThan(AnalysisState other) {
        // Example: this {x: {A, B}} and other {x: {A}} join to this, so the result is true; other
        // {x: {C}} gives false.
        TypeAnalysisState joined = clone();
        joined.join(other);
        return joined.equals(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TypeAnalysisState && ((TypeAnalysisState) o).mappings.equals(mappings);
    }

    @Override
    public int hashCode() {
        return mappings.hashCode();
    }
}

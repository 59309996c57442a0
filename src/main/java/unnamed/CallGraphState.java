package unnamed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.whitesource.analysis.ar.nodes.ARType;

/**
 * Call-graph state shared by the analyzer and the solver: the types whose exits reached a caller,
 * and when each target was first invoked, for stub timeouts.
 */
public final class CallGraphState {
    public Set<ARType> analyzedTypes = new HashSet<>();
    public Map<ARType, Long> firstSeen = new HashMap<>();
    /**
     * This is copied at construction; later changes to the params are not seen.
     */
    public long timeoutMillis;

    public CallGraphState(AnalysisParams params) {
        this.timeoutMillis = params.stubTimeoutMillis;
    }

    public void markExpanded(ARType type) {
        // The set makes marking a type twice harmless.
        analyzedTypes.add(type);
    }
}

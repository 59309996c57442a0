/*
 * Pairs one AnalysisBackend with a mutable map from analysis nodes to their AnalysisState.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import org.whitesource.analysis.AnalysisNode;
import org.whitesource.analysis.AnalysisState;

public final class AnalysisContext {

	/**
	 * This is a public HashMap, so lookups depend on AnalysisNode equality and hashing.
	 */
	public Map<AnalysisNode, AnalysisState> stateMap = new HashMap<>();
	public AnalysisBackend backend;

	public AnalysisContext(AnalysisBackend backend) {
		this.backend = backend;
	}
}

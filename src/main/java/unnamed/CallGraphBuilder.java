package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.whitesource.analysis.AnalysisState;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARType;

/**
 * Builds the call graph for one set of rough paths: afterwards each reached type's getTargets and
 * getCallSites hold the calls found.
 */
public final class CallGraphBuilder {
    private final Language language;
    private final String targetPath;
    private final TargetSelector selector;
    private final Consumer<String> errorSink;
    private final AnalysisEngine engine;

    public CallGraphBuilder(Language language, String targetPath, TargetSelector selector,
                            Consumer<String> errorSink, AnalysisEngine engine) {
        this.language = language;
        this.targetPath = targetPath;
        this.selector = selector;
        this.errorSink = errorSink;
        this.engine = engine;
    }

    /**
     * Analyses each entry file, then its member types entered with the file's state, so names the
     * file binds (imports, functions) resolve inside them.
     */
    public void build(Map<ARFile, Set<ARType>> entries, CallGraphState state) {
        // One backend and one solver serve every entry file.
        TypeAnalysisBackend backend = new TypeAnalysisBackend(language, engine, targetPath, null, selector);
        InterproceduralSolver solver = new InterproceduralSolver(errorSink);
        // The shared state lets stub timeouts and first-seen times carry across all solves.
        solver.timeouts = state;
        entries.forEach((file, types) -> {
            solver.solve(Set.of(file.getEntry()), backend, Map.of(file, backend.getState()));
            // The backend's state is the fallback when the solver recorded none for the file.
            AnalysisState fileState = solver.context.stateMap.getOrDefault(file, backend.getState());
            Map<ARType, AnalysisState> initialStates = new HashMap<>();
            // Each type starts from its own clone, so one type's analysis cannot change another's
            // start.
            types.forEach(type -> initialStates.put(type, fileState.clone()));
            // A file's member types are solved together, after the file itself.
            solver.solve(types.stream().map(ARType::getEntry).collect(Collectors.toSet()), backend, initialStates);
        });
    }
}

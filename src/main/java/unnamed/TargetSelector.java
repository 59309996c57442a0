package unnamed;

import org.whitesource.analysis.ar.nodes.ARInvocation;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.Import;
import org.whitesource.analysis.types.analysis.TypeAnalysisState;

/**
 * Decides which files the analysis may load and enter.
 */
public interface TargetSelector {
    /**
     * Whether the target may be entered now.
     */
    boolean shouldInvoke(TypeAnalysisState state, ARType target, ARInvocation invocation);

    /**
     * True: the imported file is parsed at once; false: it is loaded only when used.
     */
    boolean canResolveDirectly(Import importNode);

    /**
     * Whether a lazily imported file may be loaded once one of its members is first looked up.
     */
    boolean shouldLoadFile(TypeAnalysisState state, Import importNode);
}

/*
 * Declares the hooks a language backend supplies for analysis: an analysis state, a transformer
 * for each AR node, per-method state preparation, parsing a path into an ARFile, and resolving or
 * vetting invocations against sets of argument types. Only possibleTypes has a body, and
 * subclasses may override it.
 */
package unnamed;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.whitesource.analysis.AnalysisNode;
import org.whitesource.analysis.AnalysisState;
import org.whitesource.analysis.Transformer;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARInvocation;
import org.whitesource.analysis.ar.nodes.ARMethod;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.MethodInvocation;
import org.whitesource.analysis.types.analysis.TypeAnalysisState;

public abstract class AnalysisBackend {

	
	public abstract AnalysisState getState();

	
	public abstract Transformer getTransformer(AnalysisNode node);

	
	public abstract void prepareState(AnalysisState state, ARMethod method);

	
	/**
	 * Declared to throw the checked UnsupportedFileException, so every caller must handle a file
	 * the backend rejects.
	 */
	public abstract ARFile parseFile(String filepath) throws UnsupportedFileException;

	
	/**
	 * args carries one set of candidate ARTypes per entry, and the result lists each
	 * InvocationTarget found for the call within scope.
	 */
	public abstract List<InvocationTarget> resolveInvocations(ARMethod scope, MethodInvocation invocation,
			List<Set<ARType>> args);

	
	public abstract boolean isInvocationAllowed(TypeAnalysisState state, ARType type,
												ARInvocation invocation);

	
	/**
	 * By default this returns an immutable empty set, so callers see no candidate types unless a
	 * subclass overrides it.
	 */
	public Set<ARType> possibleTypes(ARType expected) {
		return Collections.emptySet();
	}

}

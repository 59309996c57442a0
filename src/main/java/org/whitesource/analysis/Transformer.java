package org.whitesource.analysis;

/**
 * The transfer function of one analysis node.
 */
public interface Transformer {
    /**
     * Maps the state before this node to the state after it.
     */
    AnalysisState transform(AnalysisState state);
}

package org.whitesource.analysis;

/**
 * An element of the analysis lattice. States are keys of the solver's maps, so subclasses give
 * value equals and hashCode.
 */
public abstract class AnalysisState implements Cloneable {

    /**
     * Implementations must copy deeply enough that joining into the copy leaves this state
     * unchanged.
     */
    @Override
    public abstract AnalysisState clone();

    /**
     * Joins other into this state, in place.
     */
    public abstract void join(AnalysisState other);

    /**
     * True when this state holds all that other holds.
     */
    public abstract boolean isHigherInLatticeThan(AnalysisState other);
}

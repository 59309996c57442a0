package org.whitesource.analysis.ar.nodes;

/**
 * A node whose fixpoint, or timeout, ends its type's analysis.
 */
public abstract class StubNode extends AbstractRepresentationNode {
}

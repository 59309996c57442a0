package org.whitesource.analysis.ar.nodes;

/**
 * A node that calls another type: a method invocation or an import.
 */
public abstract class ARInvocation extends AbstractRepresentationNode {
}

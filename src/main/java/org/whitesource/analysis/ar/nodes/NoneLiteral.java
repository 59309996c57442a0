/*
 * A literal whose source text is always None.
 */
package org.whitesource.analysis.ar.nodes;

public class NoneLiteral extends Literal {

    @Override
    public String toCode() {
        return "None";
    }
}

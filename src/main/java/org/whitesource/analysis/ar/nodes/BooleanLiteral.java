/*
 * A boolean literal, built only reflectively; toCode prints true or false.
 */
package org.whitesource.analysis.ar.nodes;

public class BooleanLiteral extends Literal {
    private boolean value;

    private BooleanLiteral() {
    }

    @Override
    public String toCode() {
        return String.valueOf(value);
    }
}

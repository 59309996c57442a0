/*
 * An int literal; toCode prints its decimal value, so the value -3 prints as -3.
 */
package org.whitesource.analysis.ar.nodes;

public class IntLiteral extends Literal {
    private int value;

    private IntLiteral() {
    }

    public IntLiteral(int value) {
        this.value = value;
    }

    @Override
    public String toCode() {
        return String.valueOf(value);
    }
}

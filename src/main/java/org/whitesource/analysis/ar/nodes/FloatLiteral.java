/*
 * A float literal; toCode prints it through String.valueOf, so 2 prints as 2.0.
 */
package org.whitesource.analysis.ar.nodes;

public class FloatLiteral extends Literal {
    private float value;

    private FloatLiteral() {
    }

    public FloatLiteral(float value) {
        this.value = value;
    }

    @Override
    public String toCode() {
        return String.valueOf(value);
    }
}

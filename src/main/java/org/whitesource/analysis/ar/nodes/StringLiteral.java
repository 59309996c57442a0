/*
 * A string constant rendered as its stored value; String.valueOf turns an unset value into the
 * text null.
 */
package org.whitesource.analysis.ar.nodes;

public class StringLiteral extends Literal {
    private String value;

    private StringLiteral() {
    }

    @Override
    public String toCode() {
        return String.valueOf(value);
    }
}

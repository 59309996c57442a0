/*
 * A line and column pair compared by value; it cannot be changed after construction.
 */
package org.whitesource.analysis.ar.nodes;

/**
 * A source position; its hash tells call sites apart.
 */
public final class Position {
    private int line;
    private int column;

    private Position() {
    }

    public Position(int line, int column) {
        this.line = line;
        this.column = column;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Position && ((Position) o).line == line && ((Position) o).column == column;
    }

    @Override
    public int hashCode() {
        return 31 * line + column;
    }
}

package unnamed;

/**
 * A token of the CFG dump; its type is one of SourceLexer's constants.
 */
public final class LexToken {
    private final int type;
    private final String text;
    /**
     * Lines count from 1 and columns from 0, as SourceLexer sets them for error reports.
     */
    final int line;
    final int column;

    LexToken(final int type, final String text, final int line, final int column) {
        this.type = type;
        this.text = text;
        this.line = line;
        this.column = column;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }
}

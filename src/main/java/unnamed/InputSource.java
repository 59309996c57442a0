package unnamed;

/**
 * The whole text of a file to lex.
 */
public final class InputSource {
    /**
     * Kept whole in memory; SourceLexer matches against it by index.
     */
    final String text;

    InputSource(final String text) {
        this.text = text;
    }
}

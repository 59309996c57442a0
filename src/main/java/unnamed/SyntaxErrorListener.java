/*
 * Syntax-error listener that records on its owning FileParser that parsing failed, along with the
 * error token.
 */
package unnamed;

final class SyntaxErrorListener extends ErrorListenerBase {
    private FileParser owner;

    SyntaxErrorListener(final FileParser owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void syntaxError(final RecognizerBase<?, ?> recognizer,
                                  final Object offendingSymbol,
                                  final int line,
                                  final int charPositionInLine,
                                  final String msg,
                                  final ErrorToken e) {
        // Each error overwrites the previous token, so after parsing the owner holds only the last
        // error reported.
        owner.hasError = true;
        owner.errorToken = e;
    }
}

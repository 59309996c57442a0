package unnamed;

/**
 * One syntax error; handed to the listeners, never thrown by the parser.
 */
public final class ErrorToken extends RuntimeException {
    /**
     * RecognizerBase builds it with the text "line L:C msg".
     */
    ErrorToken(final String message) {
        super(message);
    }
}

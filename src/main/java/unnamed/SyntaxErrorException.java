/*
 * ParseException subtype that parse throws when a nested cause mentions SyntaxError; it also keeps
 * its own engine reference.
 */
package unnamed;

public final class SyntaxErrorException extends ParseException {
    private AnalysisEngine engine;

    public SyntaxErrorException(AnalysisEngine engine, String message, Throwable cause) {
        super(engine, message, cause);
        this.engine = engine;
    }
}

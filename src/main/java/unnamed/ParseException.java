/*
 * Unchecked parse failure that also records the engine which raised it.
 */
package unnamed;

public class ParseException extends RuntimeException {
    private AnalysisEngine engine;

    public ParseException(AnalysisEngine engine, String message, Throwable cause) {
        super(message, cause);
        this.engine = engine;
    }
}

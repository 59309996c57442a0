package unnamed;

/**
 * Building a call graph failed.
 */
public final class AnalysisException extends Exception {
    /**
     * This exception is checked. analyze records the failed entry and carries on with the next
     * one.
     */
    public AnalysisException(String message) {
        super(message);
    }
}

package unnamed;

/**
 * Analysis settings.
 */
public final class AnalysisParams {
    /**
     * How long a method may run before its stub ends it.
     */
    public long stubTimeoutMillis = 60_000;

    public static AnalysisParams defaults() {
        return new AnalysisParams();
    }
}

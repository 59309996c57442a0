package unnamed;

/**
 * Analysis settings.
 */
public final class AnalysisParams {
    /**
     * How long a method may run before its stub ends it.
     */
    public long stubTimeoutMillis = 60_000;
    /**
     * The Python tool folder (install.sh, sources/imprecise_analysis/DotsExporter.py and the AR
     * parser's run.sh); its files are copied into the analysis' work folder.
     */
    public String baseDirectory;
    /**
     * The project's manifest (requirements.txt), in the folder of the project's sources.
     */
    public String manifestPath;

    public String getManifestPath() {
        return manifestPath;
    }

    /**
     * Each call returns a fresh instance with a 60,000 ms (60 s) stub timeout and no paths set.
     */
    public static AnalysisParams defaults() {
        return new AnalysisParams();
    }
}

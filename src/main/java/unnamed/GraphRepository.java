package unnamed;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The project's import graph: the folder the exporter writes its dot files to, and the edges read
 * from them (file -> files it imports).
 */
public final class GraphRepository {
    public final File dotsDirectory;
    /**
     * Filled by DotAnalysisRunner.collectDots. A file seen only as a node maps to an empty set.
     */
    public final Map<String, Set<String>> importGraph = new HashMap<>();

    public GraphRepository(final File dotsDirectory) {
        this.dotsDirectory = dotsDirectory;
    }
}

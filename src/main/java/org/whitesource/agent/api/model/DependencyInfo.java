package org.whitesource.agent.api.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One dependency of the project: its artifact id, its sha1 and where each of its modules is
 * installed.
 */
public final class DependencyInfo {
    private final String euaArtifactId;
    private final String sha1;
    private final Map<String, String> dependencyModulesToPaths;

    public DependencyInfo(final String euaArtifactId, final String sha1, final Map<String, String> dependencyModulesToPaths) {
        this.euaArtifactId = euaArtifactId;
        this.sha1 = sha1;
        // Copied, so removing modules later leaves the caller's map alone; this also lets callers
        // pass an immutable Map.of, as the example does.
        this.dependencyModulesToPaths = new HashMap<>(dependencyModulesToPaths);
    }

    public String getEuaArtifactId() {
        return euaArtifactId;
    }

    public String getSha1() {
        return sha1;
    }

    /**
     * Module name -> path; the live map, since modules without a path are removed from it.
     */
    public Map<String, String> getDependencyModulesToPaths() {
        return dependencyModulesToPaths;
    }
}

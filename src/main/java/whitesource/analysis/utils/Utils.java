package whitesource.analysis.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.whitesource.agent.api.model.DependencyInfo;

/**
 * Helpers over the dependencies handed to an analysis.
 */
public class Utils {
    /**
     * Sha1 -> artifact id of each dependency.
     */
    public Map<String, String> mapBySha1(final Collection<DependencyInfo> dependencies) {
        Map<String, String> bySha1 = new HashMap<>();
        // A later dependency with the same sha1 overwrites the earlier one. HashMap also accepts a
        // null sha1 as a key.
        dependencies.forEach(d -> bySha1.put(d.getSha1(), d.getEuaArtifactId()));
        return bySha1;
    }
}

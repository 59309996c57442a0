/*
 * Builds TargetSelector instances that allow a file only when its canonical path is in a given set
 * of paths. The python and dotNet factories both delegate to onPaths. onPaths canonicalises the
 * set once and captures it in an anonymous selector. Each query canonicalises the path it checks,
 * so relative paths and "." or ".." segments still match.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Set;
import java.util.stream.Collectors;

import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARInvocation;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.Import;
import org.whitesource.analysis.types.analysis.TypeAnalysisState;

/**
 * Selectors that keep the analysis to the files on the rough paths from the entry to the
 * vulnerable library: a file off them is neither loaded nor entered.
 */
public final class TargetSelectors {
    private TargetSelectors() {
    }

    public static TargetSelector python(Set<String> roughAnalysisPaths) {
        return onPaths(roughAnalysisPaths);
    }

    public static TargetSelector dotNet(Set<String> roughAnalysisPaths) {
        return onPaths(roughAnalysisPaths);
    }

    private static TargetSelector onPaths(Set<String> roughAnalysisPaths) {
        // Canonicalised once at construction. An IOException on any entry escapes the factory as
        // UncheckedIOException.
        Set<String> paths = roughAnalysisPaths.stream().map(TargetSelectors::canonical).collect(Collectors.toSet());
        return new TargetSelector() {
            @Override
            public boolean shouldInvoke(TypeAnalysisState state, ARType target, ARInvocation invocation) {
                // A target without a file yields false, so canonical is never handed a null path
                // from here.
                ARFile file = target.getARFile();
                return file != null && paths.contains(canonical(file.getFilepath()));
            }

            @Override
            public boolean canResolveDirectly(Import importNode) {
                return paths.contains(canonical(importNode.getImportedFilepath()));
            }

            @Override
            public boolean shouldLoadFile(TypeAnalysisState state, Import importNode) {
                // Loading follows the same test as direct resolution, so a file off the set is
                // never loaded; the state is not consulted.
                return canResolveDirectly(importNode);
            }
        };
    }

    /**
     * Wraps the checked IOException so the selector's methods and the stream lambda, which declare
     * no checked exceptions, can call this.
     */
    private static String canonical(String path) {
        try {
            return new File(path).getCanonicalPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

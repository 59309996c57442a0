package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the dot files the exporter wrote (one `digraph { "file" -> "imported file"; }` per project
 * file) into the graph, and tells which files of each library module the project imports.
 */
public final class DotAnalysisRunner {
    /**
     * A quoted name may hold any character but a double quote; the text between the quotes is kept
     * as it is.
     */
    private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");

    public Map<ModuleDirectory, Set<String>> collectDots(String manifestPath, GraphRepository graph, Map<Path, String> sourceMap) {
        // listFiles gives null when the folder is missing or cannot be read, and that counts as no
        // dot files.
        File[] dots = graph.dotsDirectory.listFiles((dir, name) -> name.endsWith(".dot"));
        for (File dot : dots == null ? new File[0] : dots) {
            try {
                for (String line : Files.readAllLines(dot.toPath())) {
                    // a line holds a node, or an edge from its first quoted name to its second
                    List<String> names = new ArrayList<>();
                    for (Matcher m = QUOTED.matcher(line); m.find(); ) {
                        names.add(m.group(1));
                    }
                    if (!names.isEmpty()) {
                        // The first name is the key even without an edge, so a line holding only a
                        // node leaves an empty set.
                        graph.importGraph.computeIfAbsent(names.get(0), k -> new HashSet<>()).addAll(names.subList(1, names.size()));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        Map<ModuleDirectory, Set<String>> modulesToDots = new HashMap<>();
        // Only imported files count. startsWith compares whole path elements, so the root /lib/foo
        // does not take /lib/foobar/x.py. A file under nested roots goes to each of them.
        for (Path module : sourceMap.keySet()) {
            Path root = module.normalize();
            graph.importGraph.values().forEach(imported -> imported.stream().filter(f -> Paths.get(f).startsWith(root))
                    .forEach(f -> modulesToDots.computeIfAbsent(new ModuleDirectory(module), k -> new HashSet<>()).add(f)));
        }
        return modulesToDots;
    }
}

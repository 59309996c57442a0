/*
 * Turns a project's dependencies and vulnerable elements into call-graph runs. analyze maps the
 * dependency sources and has findDotsForSource fill an import graph in a fresh temp folder. It
 * takes as entries the project files that no other project file imports, asks collectGroups for
 * groups linking each entry to each matched element, and stores hits in groupsByElement through
 * mergeIntoGroups. It then calls runAnalysis once per element-entry pair, recording failures in
 * failedEntries. Subclasses supply every abstract hook.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.whitesource.agent.api.model.DependencyInfo;
import org.whitesource.agent.via.api.VulnerabilityAnalysisResult;

import whitesource.analysis.utils.LoggerQueueSingleton;
import whitesource.analysis.utils.Utils;
import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import whitesource.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import whitesource.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/**
 * Base of the package analyzers: the analysis flow from a project's dependencies and their
 * vulnerable elements to the traces that reach them; a language fills in the hooks.
 */
public abstract class AbstractPackageAnalyzer {
    protected final AnalysisParams analysisParams;
    protected final ProgressListener progressListener;
    protected Language language;
    protected AnalysisEngine analysisEngine;
    protected ToolDirectoryResolver pathResolver;
    /**
     * The tool folder (for Python, the working copy of the tool).
     */
    protected Path projectRoot;
    /**
     * The parser folder.
     */
    protected Path sourceRoot;
    /**
     * The working copy of the tool has no venv yet: install.sh creates it (offline).
     */
    protected boolean installRequired = true;
    protected String importsFile;
    protected Set<File> visitedFiles = new HashSet<>();
    /**
     * Library source path -> sha1.
     */
    protected Map<Path, String> sourceMap;
    /**
     * Element -> entry -> groups of the files on the way from the entry to the element's library.
     */
    protected Map<AnalysisLibVulnerableElement, Map<String, Set<Set<String>>>> groupsByElement = new HashMap<>();
    /**
     * Only prepare creates this.
     */
    protected CallGraphAnalyzer resultRunner;
    private final Map<String, Map<String, VulnerabilityAnalysisResult.Status>> resultsBySha1 = new HashMap<>();
    /**
     * Entry key -> groups of the element-entry pairs whose runAnalysis threw AnalysisException;
     * prepare hands this same map to CallGraphAnalyzer.
     */
    private final Map<String, Set<Set<String>>> failedEntries = new HashMap<>();
    /**
     * Canonical form of the resolved search root, set by analyze; project files and entry keys are
     * derived from it.
     */
    private String projectPath;
    /**
     * Count of element-entry pairs, computed in analyze before the run loop.
     */
    private int steps;

    protected AbstractPackageAnalyzer(AnalysisParams params, ProgressListener progressListener) {
        this.analysisParams = params;
        this.progressListener = progressListener;
    }

    /**
     * Runs the analysis of the project whose manifest analysisParams names: locates the elements in
     * their libraries, exports the project's imports, and traces each element from each project
     * file that no other project file imports. The statuses per sha1 are in getResultsBySha1().
     */
    public GlobalVulnerabilityAnalysisResult analyze(List<DependencyInfo> dependencies, Utils utils, AnalysisVulnerabilityElements elements)
            throws IOException, UnsupportedFileException {
        // The base pruneEmptyModulePaths keeps everything, so kept matches the input unless a
        // subclass filters.
        List<DependencyInfo> kept = dependencies.stream()
                .filter(d -> pruneEmptyModulePaths(elements, d.getEuaArtifactId(), d)).collect(Collectors.toList());
        sourceMap = collectModulePaths(kept);
        String manifest = analysisParams.getManifestPath();
        Path project = getProjectRoot(Paths.get(manifest));
        // Only the first path of the resolver's pair is used, made absolute by getCanonicalPath;
        // the search-string holder passed in is not kept.
        projectPath = resolveSearchRoot(project.toString(), sourceMap, new StringSetHolder()).first.toFile().getCanonicalPath();

        // the dots folder, with out and data beside it, in a new work folder
        Path work = Files.createTempDirectory("package-analysis");
        File dots = work.resolve("dots").toFile();
        Files.createDirectories(work.resolve("out"));
        Files.createDirectories(work.resolve("data"));
        // The resolver and the graph share one dots folder, which findDotsForSource also receives
        // as its temp directory.
        pathResolver = new ToolDirectoryResolver(dots.toPath());
        GraphRepository graph = new GraphRepository(dots);
        // The manifest path is passed both as the manifest and as the master argument.
        Map<ModuleDirectory, Set<String>> modulesToDots = findDotsForSource(kept, elements, manifest, manifest, dots, graph, sourceMap);
        AnalysisVulnerabilityElements matched = filterMatchingElements(kept, utils, elements, collectSourceFiles(modulesToDots));

        Map<Path, Set<String>> libraryFiles = new HashMap<>();
        // Each module folder maps to the source files of its own dots alone, got by calling
        // collectSourceFiles with a single-entry map; the matcher looks libraries up here.
        modulesToDots.forEach((module, files) -> libraryFiles.put(module.directory, collectSourceFiles(Map.of(module, files))));
        // Path.startsWith compares whole name elements, so with projectPath /p the key /p/a.py is
        // a project file while /pa/b.py is not.
        Set<String> projectFiles = graph.importGraph.keySet().stream()
                .filter(f -> Paths.get(f).startsWith(projectPath)).collect(Collectors.toSet());
        if (isDependencyTreeIgnored()) {
            // Removing library files as keys drops their own imports, though they can still appear
            // among the files project files import.
            graph.importGraph.keySet().retainAll(projectFiles);
        }
        Set<String> entries = new HashSet<>(projectFiles);
        // With project files a, b and c, where a imports b, the entries are a and c.
        projectFiles.forEach(f -> entries.removeAll(graph.importGraph.get(f)));

        Set<String> allElementsDots = matched.getSha1ToElements().values().stream().flatMap(Collection::stream)
                .flatMap(lve -> lve.getElements().stream()).map(e -> stripVersion(e.getElement())).collect(Collectors.toSet());
        StringMatcher<String> matcher = createMatcher();
        for (Collection<AnalysisLibVulnerableElement> libraryElements : matched.getSha1ToElements().values()) {
            for (AnalysisLibVulnerableElement lve : libraryElements) {
                // The matcher picks, from libraryFiles, the nodes tied to this element's sha1 and
                // source file names.
                Set<String> libraryNodes = matcher.match(lve.getSha1(), getSourceFileNames(lve), libraryFiles);
                for (String entry : entries) {
                    Set<Set<String>> groups = new HashSet<>();
                    // collectGroups adds edges to the graph it is given, so each call gets a copy
                    Map<String, Set<String>> importGraph = new HashMap<>();
                    // Copying each imported set, not only the outer map, keeps the hook's edits
                    // out of graph.importGraph and out of later iterations.
                    graph.importGraph.forEach((file, imported) -> importGraph.put(file, new HashSet<>(imported)));
                    collectGroups(List.of(entry), importGraph, libraryNodes, groups, allElementsDots);
                    // collectGroups must leave at least one group in the set, since next() on an
                    // empty HashSet throws NoSuchElementException.
                    if (!groups.iterator().next().isEmpty()) {
                        // keyed as CallGraphAnalyzer reads entries: a first folder, then the path in the project
                        String entryKey = Paths.get(projectPath).getFileName().resolve(Paths.get(projectPath).relativize(Paths.get(entry))).toString();
                        mergeIntoGroups(entryKey, groups, lve);
                    }
                }
            }
        }

        GlobalVulnerabilityAnalysisResult result = new GlobalVulnerabilityAnalysisResult();
        // Two elements with three entries and one entry give 4 steps.
        steps = groupsByElement.values().stream().mapToInt(Map::size).sum();
        int done = 0;
        for (AnalysisLibVulnerableElement lve : groupsByElement.keySet()) {
            for (String entry : groupsByElement.get(lve).keySet()) {
                try {
                    // done is pre-incremented, so the third argument runs from 1 to steps; only
                    // the first element of the returned pair is appended.
                    result.append(runAnalysis(lve, steps, ++done, entry).first.getVulnerableElements());
                } catch (AnalysisException e) {
                    // The entry's groups are merged with those of other elements that failed at
                    // the same entry, and the loop moves on to the next pair.
                    failedEntries.computeIfAbsent(entry, k -> new HashSet<>()).addAll(groupsByElement.get(lve).get(entry));
                    LoggerQueueSingleton.getInstance().warn("Analysis of " + entry + " failed: " + e.getMessage());
                }
            }
        }
        // afterAnalysis gets the kept dependencies but the unfiltered elements, and the manifest's
        // project root rather than the canonical search root.
        afterAnalysis(kept, utils, project, elements, result);
        return result;
    }

    /**
     * Sha1 -> vulnerability -> status, for the elements that could not be analysed.
     */
    public Map<String, Map<String, VulnerabilityAnalysisResult.Status>> getResultsBySha1() {
        return resultsBySha1;
    }

    /**
     * This must run after analyze: projectPath and steps are copied by value here, while
     * groupsByElement, visitedFiles and failedEntries are shared by reference.
     */
    protected void prepare() {
        resultRunner = new CallGraphAnalyzer(progressListener, false, projectPath, groupsByElement, analysisEngine,
                importsFile, visitedFiles, steps, sourceRoot, language, failedEntries);
    }

    protected void ensureGroups(String packageName, AnalysisLibVulnerableElement element) {
        // Adds the pair with an empty group set if absent; existing groups are left untouched.
        groupsByElement.computeIfAbsent(element, k -> new HashMap<>()).computeIfAbsent(packageName, k -> new HashSet<>());
    }

    /**
     * Whether the dependency stays in the analysis; the base keeps every one.
     */
    protected boolean pruneEmptyModulePaths(AnalysisVulnerabilityElements elements, String euaArtifactId, DependencyInfo dependencyInfo) {
        return true;
    }

    /**
     * The result becomes sourceMap; its keys are the module folders that library imports are
     * matched under.
     */
    protected abstract Map<Path, String> collectModulePaths(Collection<DependencyInfo> dependenciesInfo);

    protected abstract String getName();

    /**
     * Whether the imports among library files are left out of the graph the groups come from.
     */
    protected abstract boolean isDependencyTreeIgnored();

    protected abstract Path getProjectRoot(Path manifestFilePath);

    protected abstract void afterAnalysis(Collection<DependencyInfo> dependencies, Utils utils, Path projectRoot,
                                          AnalysisVulnerabilityElements allAvailableElements,
                                          GlobalVulnerabilityAnalysisResult result);

    public abstract boolean acceptsFile(File file);

    public abstract Map<ModuleDirectory, Set<String>> findDotsForSource(
            List<DependencyInfo> dependencies, AnalysisVulnerabilityElements elements,
            String manifestFilePath, String master, File tempDirectory, GraphRepository graph,
            Map<Path, String> sourceMap);

    protected abstract Set<String> collectSourceFiles(Map<ModuleDirectory, Set<String>> moduleToDots);

    public abstract int getPriority();

    public abstract boolean isOptional();

    public abstract boolean isReadableManifest(File file);

    /**
     * analyze uses only the first component of the returned pair.
     */
    public abstract Pair<Path, Boolean> resolveSearchRoot(String pathName, Map<Path, String> sourceMap, StringSetHolder searchStrings);

    public abstract Map<ModuleDirectory, Set<String>> findDotsForSource(GraphRepository dependencyGraph,
                                                                       String manifestPath,
                                                                       Map<Path, String> sourceMap);

    public abstract AnalysisVulnerabilityElements filterMatchingElements(Collection<DependencyInfo> dependencies, Utils utils,
                                                                         AnalysisVulnerabilityElements elements, Collection<String> includes);

    /**
     * Applied to every element locator before the set given to each collectGroups call is built.
     */
    protected abstract String stripVersion(String elementLocator);

    /**
     * Called once per analyze run; the one matcher serves every element.
     */
    protected abstract StringMatcher<String> createMatcher();

    protected abstract Set<String> getSourceFileNames(AnalysisLibVulnerableElement analysisLibVulnerableElement);

    /**
     * analyze catches only AnalysisException per pair; IOException and UnsupportedFileException
     * escape and end the whole run.
     */
    protected abstract Pair<GlobalVulnerabilityAnalysisResult, Boolean> runAnalysis(
            AnalysisLibVulnerableElement analysisLibElement, int timeoutMinutes, float progress, String progressString)
            throws IOException, UnsupportedFileException, AnalysisException;

    /**
     * analyze calls this once per element and entry, with a fresh copy of the import graph that it
     * may modify.
     */
    public abstract void collectGroups(List<String> entry, Map<String, Set<String>> importGraph, Set<String> layerN1Successors,
                                       Set<Set<String>> libraryGroups, Set<String> allElementsDots);

    /**
     * Called only when the first group is non-empty, with the entry key built relative to
     * projectPath.
     */
    protected abstract void mergeIntoGroups(String packageName, Set<Set<String>> groups, AnalysisLibVulnerableElement element);
}

/*
 * Checks, for one vulnerability and one application entry file, whether code reachable from that
 * entry can reach the vulnerable library elements, and reports the call paths as traces.
 * analyzeVulnerability hands the entry to collectCallGraphs, which looks up the entry's rough path
 * sets. buildCallGraph parses the entry file, gathers its declared types and runs one call graph
 * build per path set that is not similar to a failed one. buildResult then follows the resulting
 * targets to find paths to each element. All builds share one CallGraphState, and targetPath is
 * both the JSON file mapping read by the constructor and the target handed to the parser and
 * builders.
 */
package unnamed;

import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.whitesource.analysis.ar.nodes.ARClass;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARInvocation;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.Position;

import whitesource.analysis.utils.LoggerQueueSingleton;
import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import whitesource.via.api.vulnerability.mapping.VulnerableElement;
import whitesource.via.api.vulnerability.update.AnalysisCodeInvocation;
import whitesource.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import whitesource.via.api.vulnerability.update.AnalysisVulnerableElement;
import whitesource.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

public class CallGraphAnalyzer {

    private final ProgressListener progressListener;

    private final boolean showProgress;

    private Language language;
    private final String projectPath;
    private final AnalysisEngine analyzer;
    private final String targetPath;
    private final Set<File> vulnerableFiles;
    /**
     * Per vulnerability, maps an entry class to the sets of rough-analysis paths that led to it;
     * each inner set drives one call graph build.
     */
    private final Map<AnalysisLibVulnerableElement, Map<String, Set<Set<String>>>> vulnerableElements;
    private final int totalSteps;
    private final Path workDir;
    /**
     * JSON map read from targetPath; for DotNet it turns relative names from entry classes and
     * vulnerable elements into file paths.
     */
    private final HashMap<String, String> fileMapping;
    /**
     * Maps an entry class to path sets consulted by isSimilarToFailedEntry; a new path set too
     * close to one of these is skipped.
     */
    private Map<String, Set<Set<String>>> analyzedEntries;
    private LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();
    /**
     * Shared by every build this analyzer runs; collectTypes clears its analyzed types before each
     * entry, so each entry's builds start with none recorded.
     */
    private CallGraphState graphState = new CallGraphState(AnalysisParams.defaults());

    public CallGraphAnalyzer(ProgressListener progressListener, boolean showProgress, String projectPath, Map<AnalysisLibVulnerableElement, Map<String, Set<Set<String>>>> vulnerableElements, AnalysisEngine analyzer, String targetPath, Set<File> vulnerableFiles, int totalSteps, Path workDir, Language language, Map<String, Set<Set<String>>> analyzedEntries) {
        // Read before any field is set; a missing or unreadable file escapes through sneakyThrow
        // even though the constructor declares no checked exception.
        fileMapping = readJsonMap(targetPath);

        this.language = language;
        this.progressListener = progressListener;
        this.showProgress = showProgress;
        this.projectPath = projectPath;
        this.vulnerableElements = vulnerableElements;
        this.analyzer = analyzer;
        this.targetPath = targetPath;
        this.vulnerableFiles = vulnerableFiles;
        this.totalSteps = totalSteps;
        this.workDir = workDir;
        this.analyzedEntries = analyzedEntries;
    }


    /**
     * Parses the JSON file at targetPath's canonical path into a raw HashMap; any failure, checked
     * or not, is rethrown unchanged.
     */
    private static HashMap<String, String> readJsonMap(String targetPath) {
        try (BufferedReader stream = new BufferedReader(new FileReader(Paths.get(targetPath).toFile().getCanonicalPath()))) {
            return new Gson().fromJson(stream, HashMap.class);
        } catch (Throwable throwable) {
            // sneakyThrow never returns; writing throw lets the compiler treat this branch as
            // ending without a return value.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Rethrows the given throwable unchanged, without declaring checked exceptions.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Runs one entry class against one vulnerability and returns the merged result plus whether
     * any per-entry map had at least one key. The progress percentage is start divided by
     * currentEntry, times 100: start 2 and currentEntry 4 report 50.0.
     */
    public final Pair<GlobalVulnerabilityAnalysisResult, Boolean> analyzeVulnerability(AnalysisLibVulnerableElement aVuln, int currentEntry, float start, String entry)
            throws IOException, UnsupportedFileException, AnalysisException {

        GlobalVulnerabilityAnalysisResult result = new GlobalVulnerabilityAnalysisResult();
        progressListener.update(showProgress, (start / currentEntry) * 100.0, totalSteps);
        Collection<Map<String, Collection<AnalysisVulnerableElement>>> resultElements = collectCallGraphs(aVuln, Collections.singleton(entry));
        boolean updatedStatus = false;

        for (Map<String, Collection<AnalysisVulnerableElement>> resultRsp : resultElements) {
            result.append(resultRsp);
            // values().size() equals the map's key count, so any non-empty map sets the flag.
            if (resultRsp.values().size() > 0) {
                updatedStatus = true;
            }
        }

        return new Pair<>(result, updatedStatus);
    }

    /**
     * Builds and analyses one call graph per entry class, skipping classes with no recorded rough
     * paths; each non-empty build adds one vulnerable-element map to the result set.
     */
    private Set<Map<String, Collection<AnalysisVulnerableElement>>> collectCallGraphs(AnalysisLibVulnerableElement vuln, Set<String> setOfEntryClass)
            throws IOException, UnsupportedFileException, AnalysisException {
        Set<Map<String, Collection<AnalysisVulnerableElement>>> result = new HashSet<>();

        logger.safeLogInfo(setOfEntryClass, ":try to build callGraph for setOfEntryClass:", CallGraphAnalyzer.class);
        for (String entryClass : setOfEntryClass) {

            Set<Set<String>> fileOnRoughAnalysisPaths = vulnerableElements.get(vuln).get(entryClass);
            if (fileOnRoughAnalysisPaths == null) {
                continue;
            }

            // Checked only when assertions are enabled; an empty set would parse the entry but run
            // no builder.
            assert !fileOnRoughAnalysisPaths.isEmpty();
            Set<ARType> types = buildCallGraph(entryClass, fileOnRoughAnalysisPaths);
            if (!types.isEmpty()) {
                logger.safeLogInfo(setOfEntryClass, ":done callGraph for  setOfEntryClass:", CallGraphAnalyzer.class);
                final Map<String, Collection<AnalysisVulnerableElement>> aggregated = buildResult(types, vuln, logger).getVulnerableElements();
                result.add(aggregated);
            }
        }
        return result;
    }

    /**
     * Resolves and parses the entry file and runs one builder per rough path set, all writing into
     * graphState; returns the entry's collected types plus the parsed file itself.
     */
    private Set<ARType> buildCallGraph(String entryClass, Set<Set<String>> fileOnRoughAnalysisPaths) throws IOException, UnsupportedFileException, AnalysisException {
        // Drops everything up to and including the first separator, so "pkg/mod/a.py" becomes
        // "mod/a.py"; with no separator indexOf gives -1 and the whole name is kept.
        String entryClassRelativePath = entryClass.substring(entryClass.indexOf(File.separator) + 1);
        File vulExtractedPackageFile = new File(projectPath);
        // A project path naming a file is resolved against its directory.
        if (vulExtractedPackageFile.isFile()) {
            vulExtractedPackageFile = vulExtractedPackageFile.getParentFile();
        }
        String entryClassFilepath;
        if (language.equals(Language.Python)) {
            entryClassFilepath = Paths.get(vulExtractedPackageFile.getCanonicalPath(), entryClassRelativePath).toAbsolutePath().toString();
        } else if (language.equals(Language.DotNet)) {
            // DotNet paths come only from the JSON mapping; an unmapped name gives null here.
            entryClassFilepath = fileMapping.get(entryClassRelativePath);
        } else {
            throw new IOException("not implemented language " + language.toString());
        }


        ARFile arEntry = analyzer.parse(entryClassFilepath, targetPath, workDir.toFile());
        // Must run before the builds, because it also clears graphState's analyzed types.
        final Set<ARType> types = collectTypes(arEntry);

        try {
            final Consumer<String> printer = (s) -> LoggerQueueSingleton.getInstance().error(s);
            for (Set<String> roughAnalysisPaths : fileOnRoughAnalysisPaths) {
                if (!isSimilarToFailedEntry(entryClass, roughAnalysisPaths)) {
                    CallGraphBuilder builder = new CallGraphBuilder(language, new File(targetPath).getAbsolutePath(), createTargetSelector(roughAnalysisPaths), printer, analyzer);

                    Map<ARFile, Set<ARType>> entries = new HashMap<>();
                    // Each builder gets a fresh map and a copy of types, so the set returned below
                    // is not the one handed to the builder.
                    entries.put(arEntry, new HashSet<>(types));
                    builder.build(entries, graphState);
                } else {
                    logger.safeLogInfo("", "Skipping entry: " + arEntry.getFilepath() + " similar to failed entry. fileOnRoughAnalysisPaths: " + roughAnalysisPaths.toString(), AbstractPackageAnalyzer.class);
                }
            }
        } catch (Exception ex) {
            // A failure in any build, including the similarity check, stops all remaining path
            // sets for this entry; only the exception's class and message are kept.
            throw new AnalysisException("Failed to construct callGraph. Type:" + ex.getClass() + ". Message: " + ex.getMessage());
        }

        Set<ARType> result = new HashSet<>(types);
        // The parsed file itself is added, so buildResult also searches from the file level.
        result.add(arEntry);
        return result;
    }

    private boolean isSimilarToFailedEntry(String entryClass, Set<String> roughAnalysisPaths) {
        if (!analyzedEntries.containsKey(entryClass)) {
            return false;
        }
        // similar when at least 85% of a failed path set is shared
        for (Set<String> failedPaths : analyzedEntries.get(entryClass)) {
            Sets.SetView<String> intersectionPaths = Sets.<String>intersection(failedPaths, roughAnalysisPaths);
            double similarityThreshold = 0.85;
            // Example: a failed set of 20 paths needs 17 shared, since 20 * 0.85 = 17.0, and 16
            // shared is not similar. An empty failed set gives 0 <= 0, so it marks every candidate
            // as similar.
            if (failedPaths.size() * similarityThreshold <= intersectionPaths.size()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Picks the selector for the current language and the given paths; the logging runs first
     * inside a catch-all, so a logging failure never blocks selection.
     */
    private TargetSelector createTargetSelector(Set<String> roughAnalysisPaths) {

        try {
            logger.safeLogInfo("Trace: " + new Gson().toJson(roughAnalysisPaths), CallGraphAnalyzer.class);
            logger.safeLogInfo("Vulnerable objects: " + vulnerableFiles.toString(), CallGraphAnalyzer.class);
        } catch (Throwable ignored) {
        }

        if (language.equals(Language.Python)) {
            return TargetSelectors.python(roughAnalysisPaths);
        } else if (language.equals(Language.DotNet)) {
            return TargetSelectors.dotNet(roughAnalysisPaths);
        } else {
            throw new RuntimeException("CanLeadToVulnerabilityTargetsSelector: unsupported language");
        }
    }


    /**
     * Breadth-first walk from the entry file over nested declarations, keeping every node that is
     * neither a class nor a file. There is no visited set, so a node declared in two places is
     * walked twice but stored once.
     */
    private Set<ARType> collectTypes(ARFile arEntry) {
        final ArrayDeque<ARType> queue = Queues.newArrayDeque();
        queue.add(arEntry);
        final Set<ARType> members = new HashSet<>();
        // Clearing here resets the shared state once per entry, before buildCallGraph's builders
        // run.
        graphState.analyzedTypes.clear();

        while (!queue.isEmpty()) {
            final ARType type = queue.poll();
            if (!(type instanceof ARClass) && !(type instanceof ARFile)) {
                members.add(type);
            }

            queue.addAll(type.getDeclarations());
        }

        return members;
    }

    /**
     * For each root type, finds which vulnerable elements are reachable through getTargets,
     * searches one path per matched location and groups the paths under a display key paired with
     * the vulnerability. It then turns them into traces stored under the library's sha1.
     */
    private GlobalVulnerabilityAnalysisResult buildResult(Set<ARType> types, AnalysisLibVulnerableElement vuln, LoggerQueueSingleton logger) {

        // Set-valued multimap: identical path sets added by different root types under the same
        // key collapse into one.
        Multimap<Pair<String, AnalysisLibVulnerableElement>, Set<List<ARType>>> paths = Multimaps.newSetMultimap(Maps.newHashMap(), Sets::newHashSet);
        for (ARType type : types) {
            Set<ARType> reachable = new HashSet<>();
            collectReachable(type, reachable);
            Set<Pair<ARType, Pair<ElementLocation, AnalysisLibVulnerableElement>>> mappedReachable = new HashSet<>();
            Map<Pair<String, AnalysisLibVulnerableElement>, Set<List<ARType>>> appPathsToElements = new HashMap<>();
            for (VulnerableElement element : vuln.getElements()) {
                String filePath = "";
                String typeName = "";
                ElementLocation elementLocation;
                if (language.equals(Language.Python)) {
                    elementLocation = parseElement(element);
                } else {
                    String elem = element.getElement();
                    // A trailing colon is stripped first, so "Lib/Foo.cs:Bar:" becomes
                    // "Lib/Foo.cs:Bar", giving filePath "Lib/Foo.cs" and typeName "Bar"; text
                    // after a second colon is ignored.
                    if (elem.endsWith(":")) {
                        elem = elem.substring(0, elem.lastIndexOf(":"));
                    }
                    if (elem.contains(":")) {
                        String[] split = elem.split(":");
                        filePath = split[0];
                        typeName = split[1];
                    } else {
                        filePath = elem;
                    }

                    // Null when the JSON mapping has no entry for this path.
                    String filePathcs = fileMapping.get(filePath);
                    elementLocation = new ElementLocation(filePathcs, filePath, typeName);
                }

                // Several reachable types can match one location; they are reduced to one search
                // per location below.
                for (ARType reachableType : reachable) {
                    if (elementLocation.matches(reachableType)) {
                        mappedReachable.add(new Pair<>(reachableType, new Pair<>(elementLocation, vuln)));
                    }
                }
            }

            Set<ElementLocation> processed = new HashSet<>();

            for (Pair<ARType, Pair<ElementLocation, AnalysisLibVulnerableElement>> p : mappedReachable) {
                // The search starts at the root type and aims at the location, not at the matched
                // type, so one search per location per root is enough.
                if (!processed.contains(p.second.first)) {
                    ElementLocation location = p.second.first;
                    processed.add(location);

                    AnalysisLibVulnerableElement vulnerableElement = p.second.second;
                    final List<ARType> foundPath = PathFinder.find(type, location);
                    if (foundPath != null) {
                        LinkedList<ARType> normalized = new LinkedList<>();
                        normalized.addAll(foundPath);

                        // Builds the key text: fileName "/x/y/mod.py", type "Cls" and member "run"
                        // give "mod.py.Cls:run"; parts whose flag is off are left out.
                        StringBuilder file = new StringBuilder();
                        if (location.hasFile) {
                            file.append(new File(location.fileName).getName());
                        }
                        if (location.hasType) {
                            file.append("." + location.typeName);
                        }
                        if (location.hasMember) {
                            file.append(":" + location.memberName);
                        }

                        Pair<String, AnalysisLibVulnerableElement> key = new Pair<>(file.toString(), vulnerableElement);
                        if (!appPathsToElements.containsKey(key)) {
                            appPathsToElements.put(key, new HashSet<>());
                        }
                        appPathsToElements.get(key).add(normalized);
                    }

                }
            }

            // Paths from this root type are merged into the shared multimap before the next root
            // is processed.
            for (Pair<String, AnalysisLibVulnerableElement> key : appPathsToElements.keySet()) {
                paths.put(key, appPathsToElements.get(key));
            }
        }

        GlobalVulnerabilityAnalysisResult result = new GlobalVulnerabilityAnalysisResult();
        for (Pair<String, AnalysisLibVulnerableElement> key : paths.keySet()) {
            AnalysisLibVulnerableElement lib = key.second;
            String filePath = key.first;
            // Only one of the path sets gathered for this key becomes traces, namely whichever the
            // hash set yields first; sets added by other root types are not reported.
            Set<List<ARType>> firstPaths = paths.get(key).iterator().next();

            AnalysisVulnerableElement element = new AnalysisVulnerableElement(filePath);
            for (List<ARType> path : firstPaths) {
                AnalysisVulnerabilityTrace trace = new AnalysisVulnerabilityTrace(lib.getVulnerability());
                // Walks each path from its last element back to its first, so trace entries come
                // in reverse path order.
                for (int i = path.size() - 1; i >= 0; i--) {
                    final ARType currType = path.get(i);
                    final Position position = currType.getPosition();
                    // trying to assign the correct line to the invocation
                    int line;
                    Position p;
                    final ARType nextType;
                    // Every element except the path's last takes the line of its call site that
                    // targets the next element; the last element uses its own position.
                    if (i < path.size() - 1) {
                        nextType = path.get(i + 1);
                    } else {
                        nextType = null;
                    }
                    if (nextType != null) {
                        invoke:
                        {
                            // try to find the invocation of nextType to get its position
                            final ARType.CallSites callSites = currType.getCallSites();
                            for (ARInvocation invoke : currType.getCallSites().getCallsites().keySet()) {
                                if (callSites.getCallsites().get(invoke).contains(nextType)) {
                                    // found
                                    p = invoke.getPosition();
                                    // Leaving the labeled block skips the null assignment below,
                                    // which runs only when no call site targets nextType.
                                    break invoke;
                                }
                            }
                            // not found
                            p = null;
                        }
                    } else {
                        p = position;
                    }
                    if (p != null) {
                        line = p.getLine();
                    } else {
                        // -1 marks an unknown line: either no call site matched, or the last
                        // element had no position.
                        line = -1;
                    }

                    String type = "APPLICATION";
                    File vulExtractedPackageFile = new File(projectPath);
                    // The project root must be a directory; a file path is replaced by its parent.
                    if (!vulExtractedPackageFile.isDirectory()) {
                        vulExtractedPackageFile = vulExtractedPackageFile.getParentFile();
                    }

                    // Types whose file is not found under the project directory are labelled
                    // EXTENSION; an error during the check also counts as not found.
                    if (!existsInProject(currType, vulExtractedPackageFile)) {
                        type = "EXTENSION";
                    }

                    AnalysisCodeInvocation invocation = new AnalysisCodeInvocation(type, currType.getName(), currType.getARFile().getName(), line);
                    trace.add(invocation);
                }
                element.getVulnerableTraces().add(trace);
            }

            result.add(lib.getSha1(), element);
        }

        logger.infoWithDebug(":paths " + new Gson().toJson(result), GlobalVulnerabilityAnalysisResult.class);
        return result;
    }


    /**
     * Depth-first closure over getTargets, starting with type itself; the contains check keeps
     * cycles from recursing forever.
     */
    private static void collectReachable(ARType type, Set<ARType> reachable) {
        reachable.add(type);
        for (ARType target : type.getTargets()) {
            if (!reachable.contains(target)) {
                collectReachable(target, reachable);
            }
        }
    }


    /**
     * Parses a Python element of the form file@type&member* or file@type*, so
     * "pkg/mod.py@Cls&run*" gives file "pkg/mod.py", type "Cls" and member "run". Each part is
     * parsed separately, and a part whose substring call throws stays null; file becomes null when
     * there is no @.
     */
    private static ElementLocation parseElement(VulnerableElement element) {
        String file = element.getElement();
        String type = null;
        String member = null;

        try {
            if (file.contains("&")) {
                type = file.substring(file.indexOf("@") + 1, file.indexOf("&"));
            } else {
                type = file.substring(file.indexOf("@") + 1, file.indexOf("*"));
            }

        } catch (Exception e) {
        }

        try {
            if (file.contains("&")) {
                member = file.substring(file.indexOf("&") + 1, file.indexOf("*"));
            }
        } catch (Exception e) {
        }

        try {
            file = file.substring(0, file.indexOf("@"));
        } catch (Exception e) {
            file = null;
        }

        return new ElementLocation(file, type, member);
    }

    /**
     * Relativizes the type's file against the project directory and checks that the rebuilt path
     * exists: /p and /p/a/b.py give a/b.py, checked as /p/a/b.py. For a file outside /p the URI
     * comes back unrelativized, so its full path is appended under /p.
     */
    private static boolean existsInProject(ARType currType, File vulExtractedPackageFile) {
        boolean res = true;
        try {
            final ARFile arf = currType.getARFile();
            final File typeFile = new File(arf.getFilepath());
            URI relativeURI = vulExtractedPackageFile.toURI().relativize(typeFile.toURI());
            final File file = new File(vulExtractedPackageFile + File.separator + relativeURI.getPath());
            res = file.exists();
        } catch (Exception e) {
            res = false;
        }
        return res;
    }
}

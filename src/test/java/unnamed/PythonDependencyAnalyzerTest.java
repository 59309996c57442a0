/*
 * Exercises PythonDependencyAnalyzer on the sample project shared with CallGraphAnalyzerTest. It
 * covers full analyze runs that trace which vulnerable library elements the project reaches,
 * per-sha1 statuses and the bad_elements.json report, and a run that fails. It also covers the
 * helpers that filter elements, name their source files, group files on the way to a library and
 * accept manifests. Inputs come from lve(), one library record per sha1 and vulnerability, and
 * elements(), which indexes those records by sha1.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.whitesource.agent.api.model.DependencyInfo;
import org.whitesource.agent.via.api.VulnerabilityAnalysisResult.Status;

import whitesource.analysis.utils.LoggerQueueSingleton;
import whitesource.analysis.utils.Utils;
import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import whitesource.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import whitesource.via.api.vulnerability.mapping.VulnerableElement;
import whitesource.via.api.vulnerability.update.AnalysisVulnerableElement;
import whitesource.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

class PythonDependencyAnalyzerTest {
    static final Path SAMPLE = CallGraphAnalyzerTest.SAMPLE;
    static final String VULNLIB = SAMPLE.resolve("site-packages/vulnlib").toString();

    @TempDir
    Path dir;

    /**
     * Builds an analyzer from the default params with only the base directory and manifest path
     * changed.
     */
    static PythonDependencyAnalyzer analyzer(Path manifest) {
        AnalysisParams params = AnalysisParams.defaults();
        params.baseDirectory = "stubs/python";
        params.manifestPath = manifest.toString();
        return new PythonDependencyAnalyzer(params, new ConsoleProgressBar());
    }

    static AnalysisLibVulnerableElement lve(String sha1, String vulnerability, String... elements) {
        AnalysisLibVulnerableElement lve = new AnalysisLibVulnerableElement(sha1, "lib");
        lve.setVulnerability(vulnerability);
        for (String e : elements) {
            lve.addElement(new VulnerableElement(1, 1, e));
        }
        return lve;
    }

    /**
     * Records that share a sha1 land in one set under that key; with no records the map stays
     * empty.
     */
    static AnalysisVulnerabilityElements elements(AnalysisLibVulnerableElement... lves) {
        AnalysisVulnerabilityElements elements = new AnalysisVulnerabilityElements();
        for (AnalysisLibVulnerableElement lve : lves) {
            elements.getSha1ToElements().computeIfAbsent(lve.getSha1(), k -> new HashSet<>()).add(lve);
        }
        return elements;
    }

    @Test
    void tracesTheCalledElementAndNotTheUnusedOne() throws Exception {
        GlobalVulnerabilityAnalysisResult result = analyzer(SAMPLE.resolve("project/requirements.txt")).analyze(
                List.of(new DependencyInfo("vulnlib", "s1", Map.of("vulnlib", VULNLIB))), new Utils(),
                elements(lve("s1", "CVE-1", "vulnlib.core:dangerous", "vulnlib.core:unused")));

        // Of the two elements given for s1 only one survives, and it must carry the trace
        // CallGraphAnalyzerTest expects from the sample.
        AnalysisVulnerableElement element = result.getVulnerableElements().get("s1").iterator().next();
        assertEquals(1, result.getVulnerableElements().get("s1").size());
        CallGraphAnalyzerTest.assertSampleTrace(element);
    }

    @Test
    void reportsUnlocatedElementsAndLibrariesWithoutSources() throws Exception {
        // Points the shared log queue at the temp dir so bad_elements.json is written there; it is
        // set back to an empty path after the run.
        LoggerQueueSingleton.getInstance().outputDirectory = dir;
        // The extra module maps to a blank path; after analysis the dependency lists only vulnlib,
        // so that entry is dropped.
        DependencyInfo vulnlib = new DependencyInfo("vulnlib", "s1", Map.of("vulnlib", VULNLIB, "extra", " "));
        PythonDependencyAnalyzer analyzer = analyzer(SAMPLE.resolve("project/requirements.txt"));
        GlobalVulnerabilityAnalysisResult result = analyzer.analyze(List.of(vulnlib, new DependencyInfo("other", "s2", Map.of())),
                new Utils(), elements(lve("s1", "CVE-2", "vulnlib.nothere:f"), lve("s2", "CVE-3", "other.x:f")));
        LoggerQueueSingleton.getInstance().outputDirectory = Path.of("");

        assertTrue(result.getVulnerableElements().isEmpty());
        // s1 has sources but its element is not found in them, giving NO_ELEMENTS_IN_DATABASE; s2
        // maps no module paths at all and ends as FAILURE.
        assertEquals(Map.of("s1", Map.of("CVE-2", Status.NO_ELEMENTS_IN_DATABASE), "s2", Map.of("CVE-3", Status.FAILURE)),
                analyzer.getResultsBySha1());
        assertTrue(Files.readString(dir.resolve("bad_elements.json")).contains("vulnlib.nothere:f"));
        assertEquals(Set.of("vulnlib"), vulnlib.getDependencyModulesToPaths().keySet());
    }

    @Test
    void exporterFailureEndsTheAnalysis() throws Exception {
        // An unparsable Python file beside an empty manifest makes the run throw a
        // RuntimeException whose message reports exit code 1, instead of returning a result.
        Files.writeString(dir.resolve("bad.py"), "def (");
        Path manifest = Files.writeString(dir.resolve("requirements.txt"), "");
        RuntimeException e = assertThrows(RuntimeException.class, () -> analyzer(manifest).analyze(
                List.of(), new Utils(), elements()));
        assertTrue(e.getMessage().contains("exit-code: 1"), e.getMessage());
    }

    @Test
    void filtersElementsAndNamesTheirSourceFiles() {
        PythonDependencyAnalyzer analyzer = analyzer(SAMPLE.resolve("project/requirements.txt"));
        // Only the s1 record survives, since s9 matches no dependency, and of its two elements
        // only the one whose path is in the given file set, /l/a.py, is kept.
        AnalysisVulnerabilityElements matched = analyzer.filterMatchingElements(
                List.of(new DependencyInfo("lib", "s1", Map.of())), new Utils(),
                elements(lve("s1", "CVE-1", "/l/a.py@&f*a", "/l/b.py@&g*b"), lve("s9", "CVE-9", "/l/a.py@&f*a")),
                Set.of("/l/a.py"));

        assertEquals(Set.of("s1"), matched.getSha1ToElements().keySet());
        AnalysisLibVulnerableElement kept = matched.getSha1ToElements().get("s1").iterator().next();
        assertEquals(List.of("/l/a.py@&f*a"), kept.getElements().stream().map(VulnerableElement::getElement).collect(Collectors.toList()));
        // The file name comes back relative, pkg/mod.py, not as the full /l/pkg/mod.py in the
        // element.
        assertEquals(Set.of("pkg/mod.py"), analyzer.getSourceFileNames(lve("s1", "CVE-1", "/l/pkg/mod.py@&f*pkg/mod")));
    }

    @Test
    void groupsTheFilesOnTheWayToTheLibraryAndMergesOverlappingGroups() {
        PythonDependencyAnalyzer analyzer = analyzer(SAMPLE.resolve("project/requirements.txt"));
        Map<String, Set<String>> graph = new HashMap<>(Map.of("a", new HashSet<>(Set.of("b", "c")), "b", new HashSet<>(Set.of("lib"))));
        Set<Set<String>> groups = new HashSet<>();
        // From a, the walk keeps only files on a path to lib: a to b to lib forms the group, while
        // c, which leads nowhere, is left out.
        analyzer.collectGroups(List.of("a"), graph, Set.of("lib"), groups, Set.of());
        assertEquals(Set.of(Set.of("a", "b", "lib")), groups);

        AnalysisLibVulnerableElement lve = lve("s1", "CVE-1");
        analyzer.mergeIntoGroups("e", Set.of(new HashSet<>(Set.of("a", "b", "lib", "x"))), lve);
        analyzer.mergeIntoGroups("e", Set.of(new HashSet<>(Set.of("a", "b", "lib", "y"))), lve);  // 3 shared: under 80% of both
        analyzer.mergeIntoGroups("e", Set.of(new HashSet<>(Set.of("a", "b", "lib", "x", "z"))), lve);  // 4 of 5 shared: merged
        // e is added to every group it ends in; the third group merged into the first, which
        // becomes their union with z, while the y group stays apart.
        assertEquals(Set.of(Set.of("a", "b", "lib", "x", "z", "e"), Set.of("a", "b", "lib", "y", "e")),
                analyzer.groupsByElement.get(lve).get("e"));
    }

    @Test
    void acceptsManifestsAndFolders() {
        PythonDependencyAnalyzer analyzer = analyzer(SAMPLE.resolve("project/requirements.txt"));
        File project = SAMPLE.resolve("project").toFile();
        assertTrue(analyzer.acceptsFile(new File(project, "requirements.txt")) && analyzer.acceptsFile(project));
        assertTrue(analyzer.acceptsFile(new File(project, "app.py")));
        assertFalse(analyzer.acceptsFile(new File(project, "notes.txt")));
        assertTrue(analyzer.isReadableManifest(new File(project, "requirements.txt")));
        // setup.py is never created in the temp dir, so a manifest that does not exist counts as
        // unreadable.
        assertFalse(analyzer.isReadableManifest(new File(dir.toFile(), "setup.py")));
    }
}

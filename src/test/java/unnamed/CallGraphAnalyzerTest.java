/*
 * Runs the call-graph analyzer end to end on a sample project kept in test resources. A vulnerable
 * element names a function in a library module; the analyzer starts from an entry file and, if it
 * reaches that function, reports a trace of invocations from the function back to the entry. The
 * helper writes an import mapping that points the library name at its site-packages folder, builds
 * a rough file set for the entry and a freshly reset Python engine, then calls
 * analyzeVulnerability. The boolean in the returned pair says whether a trace was found. The tests
 * also cover C# through DotNetBackendTest's parser and mapping, an unreached function, entries
 * skipped because of earlier failed file sets, and a failure wrapped in AnalysisException.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import whitesource.via.api.vulnerability.mapping.VulnerableElement;
import whitesource.via.api.vulnerability.update.AnalysisVulnerableElement;
import whitesource.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

class CallGraphAnalyzerTest {
    /**
     * Absolute, so that the paths in rough and failed sets compare equal to the ones the analyzer
     * builds.
     */
    static final Path SAMPLE = Path.of("src/test/resources/sample").toAbsolutePath();
    static final Path CORE = SAMPLE.resolve("site-packages/vulnlib/core.py");

    @TempDir
    Path dir;

    /**
     * Analyses the sample's own project folder.
     */
    private Pair<GlobalVulnerabilityAnalysisResult, Boolean> analyze(String function, String entry,
            Map<String, Set<Set<String>>> failed) throws Exception {
        return analyze(SAMPLE.resolve("project"), function, entry, failed);
    }

    private Pair<GlobalVulnerabilityAnalysisResult, Boolean> analyze(Path project, String function, String entry,
            Map<String, Set<Set<String>>> failed) throws Exception {
        // The mapping sends the import name vulnlib to its folder; each call rewrites the same
        // file in the temporary folder.
        Path mapping = Files.writeString(dir.resolve("imports.json"),
                "{\"vulnlib\": \"" + SAMPLE.resolve("site-packages/vulnlib") + "\"}");
        AnalysisLibVulnerableElement vuln = new AnalysisLibVulnerableElement("sha1", "vulnlib");
        vuln.setVulnerability("CVE-1");
        // The element string joins the core file path, the function name and the module path with
        // the separators the analyzer reads; the result names it as file:function, as
        // assertSampleTrace shows.
        vuln.addElement(new VulnerableElement(1, 1, CORE + "@&" + function + "*vulnlib/core"));
        // Everything up to the first slash of the entry is dropped and the rest is resolved under
        // project: "project/app.py" gives project/app.py, and "x/my project/app.py" gives "my
        // project/app.py".
        Path app = project.resolve(entry.substring(entry.indexOf('/') + 1));
        // The rough file set for the entry: the entry file, its sibling util.py and the library's
        // core.py.
        Set<String> rough = Set.of(app.toString(), app.resolveSibling("util.py").toString(), CORE.toString());
        AnalysisEngine engine = AnalysisEngine.forLanguage(Language.Python);
        engine.reset();
        // Each vulnerability maps to entries, and each entry maps to its rough file sets; failed
        // holds, per entry, the file sets of earlier failed runs.
        CallGraphAnalyzer analyzer = new CallGraphAnalyzer(new ConsoleProgressBar(), false,
                project.toString(), Map.of(vuln, Map.of(entry, Set.of(rough))), engine,
                mapping.toString(), Set.of(), 1, new File("stubs/python").toPath(), Language.Python, failed);
        return analyzer.analyzeVulnerability(vuln, 1, 1, entry);
    }

    @Test
    void tracesCallsFromTheEntryToTheVulnerableFunction() throws Exception {
        Pair<GlobalVulnerabilityAnalysisResult, Boolean> result = analyze("dangerous", "project/app.py", new HashMap<>());

        // The entry reaches the vulnerable function.
        assertTrue(result.second);
        AnalysisVulnerableElement element = result.first.getVulnerableElements().get("sha1").iterator().next();
        assertSampleTrace(element);

        // Project files under a folder whose name holds a space are still APPLICATION.
        Path spaced = Files.createDirectories(dir.resolve("my project"));
        // Only the two project files are copied; core.py is still found through the mapping into
        // SAMPLE.
        for (String name : List.of("app.py", "util.py")) {
            Files.copy(SAMPLE.resolve("project").resolve(name), spaced.resolve(name));
        }
        // The "x" before the first slash is discarded, so the entry resolves to the folder with
        // the space.
        assertSampleTrace(analyze(dir, "dangerous", "x/my project/app.py", new HashMap<>()).first.getVulnerableElements()
                .get("sha1").iterator().next());

        // An element without a member is named by its file alone.
        assertEquals("core.py", analyze("", "project/app.py", new HashMap<>()).first.getVulnerableElements().get("sha1")
                .iterator().next().getElement());
    }

    /**
     * The sample project's one trace, from the vulnerable function back to the entry.
     */
    static void assertSampleTrace(AnalysisVulnerableElement element) {
        assertEquals("core.py:dangerous", element.getElement());
        // Each step is rendered as type, file name, member name and line.
        List<String> steps = element.getVulnerableTraces().iterator().next().getInvocations().stream()
                .map(i -> i.getType() + " " + i.getFileName() + " " + i.getName() + " " + i.getLine())
                .collect(Collectors.toList());
        // The trace runs from the vulnerable function up through util.run to app.main; the library
        // file is EXTENSION and the project files are APPLICATION.
        assertEquals(List.of("EXTENSION core.py dangerous 1", "APPLICATION util.py run 5",
                "APPLICATION app.py main 5"), steps);
    }

    @Test
    void tracesCSharpCallsThroughTheMappingFile() throws Exception {
        // Reuses the C# sources and parser of the backend test.
        Path sources = DotNetBackendTest.SOURCES;
        AnalysisLibVulnerableElement vuln = new AnalysisLibVulnerableElement("sha1", "Lib");
        vuln.setVulnerability("CVE-2");
        // A C# element is a bare file name and member joined by a colon, with no path.
        vuln.addElement(new VulnerableElement(1, 1, "Lib.cs:Run"));
        Set<String> rough = Set.of(sources.resolve("App.cs").toString(), sources.resolve("Lib.cs").toString());
        AnalysisEngine engine = AnalysisEngine.forLanguage(Language.DotNet);
        engine.reset();
        // The "src" before the first slash is dropped as in the Python helper, leaving App.cs
        // under sources.
        CallGraphAnalyzer analyzer = new CallGraphAnalyzer(new ConsoleProgressBar(), false, sources.toString(),
                Map.of(vuln, Map.of("src/App.cs", Set.of(rough))), engine, DotNetBackendTest.mapping(dir), Set.of(), 1,
                DotNetBackendTest.PARSER.toPath(), Language.DotNet, new HashMap<>());
        Pair<GlobalVulnerabilityAnalysisResult, Boolean> result = analyzer.analyzeVulnerability(vuln, 1, 1, "src/App.cs");

        assertTrue(result.second);
        List<String> steps = result.first.getVulnerableElements().get("sha1").iterator().next().getVulnerableTraces()
                .iterator().next().getInvocations().stream().map(i -> i.getFileName() + " " + i.getName() + " " + i.getLine())
                .collect(Collectors.toList());
        // Main calls Run directly, so the trace has only these two steps.
        assertEquals(List.of("Lib.cs Run 9", "App.cs Main 8"), steps);
    }

    @Test
    void unreachedSkippedAndFailedEntries() throws Exception {
        // A function that the entry never calls gives no trace and no vulnerable elements.
        Pair<GlobalVulnerabilityAnalysisResult, Boolean> unreached = analyze("unused", "project/app.py", new HashMap<>());
        assertFalse(unreached.second);
        assertTrue(unreached.first.getVulnerableElements().isEmpty());

        // 2 of 3 failed paths shared: below 85%, analysed; all shared: skipped.
        Set<String> failed = Set.of(SAMPLE.resolve("project/app.py").toString(), SAMPLE.resolve("project/util.py").toString(),
                "other.py");
        // The failed set {app, util, other} shares 2 of its 3 paths with the rough set, about 67%,
        // so the entry is still analysed.
        assertTrue(analyze("dangerous", "project/app.py", Map.of("project/app.py", Set.of(failed))).second);
        Set<String> same = Set.of(SAMPLE.resolve("project/app.py").toString(), CORE.toString());
        // Here both failed paths, app and core, are in the rough set, 2 of 2 or 100%, so the entry
        // is skipped and no trace is reported.
        assertFalse(analyze("dangerous", "project/app.py", Map.of("project/app.py", Set.of(same))).second);

        // A HashSet is used because Set.of rejects null elements.
        Set<String> broken = new HashSet<>(Collections.singleton(null));
        AnalysisException e = assertThrows(AnalysisException.class,
                () -> analyze("dangerous", "project/app.py", Map.of("project/app.py", Set.of(broken))));
        // The analyzer wraps the NullPointerException and puts its class in the message.
        assertTrue(e.getMessage().startsWith("Failed to construct callGraph. Type:class java.lang.NullPointerException"));
    }
}

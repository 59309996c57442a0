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

        AnalysisVulnerableElement element = result.getVulnerableElements().get("s1").iterator().next();
        assertEquals(1, result.getVulnerableElements().get("s1").size());
        assertEquals("core.py:dangerous", element.getElement());
        List<String> steps = element.getVulnerableTraces().iterator().next().getInvocations().stream()
                .map(i -> i.getType() + " " + i.getFileName() + " " + i.getName() + " " + i.getLine())
                .collect(Collectors.toList());
        assertEquals(List.of("EXTENSION core.py dangerous 1", "APPLICATION util.py run 5",
                "APPLICATION app.py main 5"), steps);
    }
}

/*
 * Runs the Python dependency analysis on a sample project against a hand-built vulnerability
 * mapping, then prints each call trace that reaches a vulnerable element. The mapping and the
 * dependency list share one sha1. The analyzer takes the dependencies, a Utils instance and the
 * mapping. Its result maps each sha1 to the elements that were reached, each with its traces.
 */
import java.util.List;
import java.util.Map;

import org.whitesource.agent.api.model.DependencyInfo;
import unnamed.AnalysisParams;
import unnamed.ConsoleProgressBar;
import unnamed.PythonDependencyAnalyzer;
import whitesource.analysis.utils.Utils;
import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import whitesource.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import whitesource.via.api.vulnerability.mapping.VulnerableElement;
import whitesource.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/**
 * Which vulnerable functions of vulnlib can the sample project reach, and through which calls?
 */
public class Example {
    public static void main(String[] args) throws Exception {
        String sample = "src/test/resources/sample/";
        AnalysisParams params = AnalysisParams.defaults();
        params.baseDirectory = "stubs/python";
        params.manifestPath = sample + "project/requirements.txt";

        AnalysisLibVulnerableElement vulnerable = new AnalysisLibVulnerableElement("sha1-of-vulnlib", "vulnlib");
        vulnerable.setVulnerability("CVE-0000-0001");
        vulnerable.addElement(new VulnerableElement(0, 0, "vulnlib.core:dangerous"));
        vulnerable.addElement(new VulnerableElement(0, 0, "vulnlib.core:unused"));
        AnalysisVulnerabilityElements elements = new AnalysisVulnerabilityElements();
        // The key is the same sha1 that the DependencyInfo below carries, which ties the
        // vulnerable elements to that dependency.
        elements.getSha1ToElements().put("sha1-of-vulnlib", List.of(vulnerable));
        List<DependencyInfo> dependencies = List.of(new DependencyInfo("vulnlib", "sha1-of-vulnlib",
                Map.of("vulnlib", sample + "site-packages/vulnlib")));

        GlobalVulnerabilityAnalysisResult result =
                new PythonDependencyAnalyzer(params, new ConsoleProgressBar()).analyze(dependencies, new Utils(), elements);
        System.out.println();  // after the progress bar
        // The loops go per sha1, then per reached element, then per trace; each trace prints a
        // header line, then one line per invocation in trace order.
        result.getVulnerableElements().forEach((sha1, reached) -> reached.forEach(element ->
                        element.getVulnerableTraces().forEach(trace -> {
                            System.out.println("reaches " + element.getElement() + ":");
                            trace.getInvocations().forEach(i -> System.out.println("  " + i.getType() + " "
                                    + i.getFileName() + " " + i.getName() + " line " + i.getLine()));
                        })));
    }
}

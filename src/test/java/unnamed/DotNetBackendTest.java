/*
 * Parses C# through an external parser folder and a JSON mapping from file names to absolute
 * paths. It checks classes, declaration order, constructor detection, parameters, and invocations
 * with their lines. It also checks that a missing file fails with its name two causes deep.
 * SOURCES, PARSER and mapping are shared with CallGraphAnalyzerTest.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.whitesource.analysis.ar.nodes.ARClass;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARMethod;
import org.whitesource.analysis.ar.nodes.MethodInvocation;

class DotNetBackendTest {
    static final Path SOURCES = Path.of("src/test/resources/csharp").toAbsolutePath();
    /**
     * Parser folder passed as the third parse argument.
     */
    static final File PARSER = new File("stubs/dotnet/PrioritizeArParser");

    @TempDir
    Path dir;

    /**
     * Writes JSON mapping the bare names App.cs and Lib.cs to their absolute paths, overwriting
     * mapping.json on each call, and returns that file's path.
     */
    static String mapping(Path dir) throws Exception {
        return Files.writeString(dir.resolve("mapping.json"), "{\"App.cs\": \"" + SOURCES.resolve("App.cs")
                + "\", \"Lib.cs\": \"" + SOURCES.resolve("Lib.cs") + "\"}").toString();
    }

    @Test
    void parsesCSharp() throws Exception {
        AnalysisEngine engine = AnalysisEngine.forLanguage(Language.DotNet);
        // Empties the cache so the stored parser folder and mapping come from this test's first
        // parse.
        engine.reset();
        ARFile app = engine.parse(SOURCES.resolve("App.cs").toString(), mapping(dir), PARSER);
        // A later call without parser folder and mapping keeps the stored ones.
        ARFile lib = engine.parse(SOURCES.resolve("Lib.cs").toString(), null, null);

        ARClass program = (ARClass) app.getAccessibleType("Program");
        ARClass vulnerable = (ARClass) lib.getAccessibleType("Vulnerable");
        // Declarations keep source order.
        assertEquals(List.of("Main", "Helper"), program.getDeclarations().stream().map(t -> t.getName())
                .collect(Collectors.toList()));
        // A method named like its class is a constructor.
        assertTrue(((ARMethod) vulnerable.getAccessibleType("Vulnerable")).isConstructor());
        assertTrue(!((ARMethod) vulnerable.getAccessibleType("Run")).isConstructor());
        assertEquals(List.of("a"), ((ARMethod) vulnerable.getAccessibleType("Run")).getParameters());
        assertEquals(List.of("Vulnerable(1)@7", "v.Run(2)@8", "Helper()@9"),
                program.getAccessibleType("Main").getDescendants().stream().filter(n -> n instanceof MethodInvocation)
                        .map(n -> n.toCode() + "@" + n.getPosition().getLine()).collect(Collectors.toList()));
    }

    @Test
    void unreadableFileFails() {
        AnalysisEngine engine = AnalysisEngine.forLanguage(Language.DotNet);
        // Missing.cs is never written, so the parser cannot read it.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> engine.parse(dir.resolve("Missing.cs").toString(), null, PARSER));
        // The file name appears in the message of the cause's cause.
        assertTrue(e.getCause().getCause().getMessage().contains("Missing.cs"), e.getCause().getCause().getMessage());
    }
}

package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.whitesource.analysis.ar.nodes.ARClass;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARMethod;
import org.whitesource.analysis.ar.nodes.ARType;

class InterproceduralSolverTest {
    static final File PARSER = new File("stubs/python");

    @TempDir
    Path dir;

    private String write(String name, String code) throws IOException {
        return Files.writeString(dir.resolve(name), code).toString();
    }

    private static Set<String> names(ARType type) {
        return type.getTargets().stream().map(t -> (t.getParent() == null ? "" : t.getParent().getName() + ".") + t.getName())
                .collect(Collectors.toSet());
    }

    @Test
    void callsAcrossFilesAreLinked() throws Exception {
        String lib = write("lib.py", "def helper():\n    return 1\n\n\nclass Greeter:\n    def __init__(self, name):\n"
                + "        self.name = name\n\n    def hello(self):\n        return helper()\n");
        String main = write("main.py", "import lib\n\ng = lib.Greeter('x')\ng.hello()\n");
        AnalysisEngine engine = AnalysisEngine.forLanguage(Language.Python);
        engine.reset();
        ARFile mainFile = engine.parse(main, null, PARSER);
        TypeAnalysisBackend backend = new TypeAnalysisBackend(Language.Python, engine, null, PARSER,
                TargetSelectors.python(Set.of(main, lib)));
        InterproceduralSolver solver = new InterproceduralSolver(System.err::println);
        solver.timeouts = new CallGraphState(AnalysisParams.defaults());
        solver.solve(Set.of(mainFile.getEntry()), backend, Map.of(mainFile, backend.getState()));

        assertEquals(Set.of("lib.py", "Greeter.__init__", "Greeter.hello"), names(mainFile));
        ARFile libFile = engine.parse(lib, null, PARSER);
        ARClass greeter = (ARClass) libFile.getAccessibleType("Greeter");
        ARMethod hello = (ARMethod) greeter.getAccessibleType("hello");
        assertEquals(Set.of("lib.py.helper"), names(hello));
        assertTrue(hello.getEntry().getCallers().size() == 1);
        assertTrue(solver.context.stateMap.keySet().containsAll(Set.of(mainFile, libFile, hello)));
    }
}

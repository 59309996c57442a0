/*
 * Exercises the analysis engine, which turns a source file into a tree of nodes: files, classes,
 * methods, invocations, literals, returns and member expressions. The Python test writes two
 * modules to a temporary folder and parses the importing one with the stub parser folder. It then
 * checks declarations, parameters versus scope, constructor detection, the resolved import path,
 * invocations with their lines, and the two-way links between analysis roots and their
 * control-flow neighbours. The engine's parse cache is checked too: it is keyed by the normalised
 * path and emptied by reset. The C test reads the compiler's CFG dump instead, and a last test
 * checks the exceptions raised for empty paths and syntax errors.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.whitesource.analysis.ar.nodes.ARClass;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARMethod;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.AbstractRepresentationNode;
import org.whitesource.analysis.ar.nodes.Assignment;
import org.whitesource.analysis.ar.nodes.Identifier;
import org.whitesource.analysis.ar.nodes.Import;
import org.whitesource.analysis.ar.nodes.Literal;
import org.whitesource.analysis.ar.nodes.MemberExpression;
import org.whitesource.analysis.ar.nodes.MethodInvocation;
import org.whitesource.analysis.ar.nodes.Position;
import org.whitesource.analysis.ar.nodes.Return;

class AnalysisEngineTest {
    /**
     * Folder passed as the third parse argument for Python; the C tests pass null there.
     */
    static final File PYTHON = new File("stubs/python");

    @TempDir
    Path dir;

    /**
     * Keeps every descendant that is an instance of kind, in the order getDescendants yields them,
     * so assertions using get(0) or list order depend on that traversal order.
     */
    private static <T> List<T> all(ARType type, Class<T> kind) {
        return type.getDescendants().stream().filter(kind::isInstance).map(kind::cast).collect(Collectors.toList());
    }

    @Test
    void parsesPython() throws Exception {
        // Written first so that `import helpers` in main.py resolves to a real file in the same
        // folder, which the import check below relies on.
        Files.writeString(dir.resolve("helpers.py"), "def shout(s):\n    return s\n");
        String main = Files.writeString(dir.resolve("main.py"), "import helpers\n\n\nclass Greeter:\n"
                + "    def __init__(self, name, *args, **kwargs):\n        self.name = name\n\n"
                + "    def hello(self):\n        return helpers.shout(self.name)\n\n\n"
                + "def run():\n    count = 1\n    Greeter('x').hello()\n").toString();
        AnalysisEngine engine = AnalysisEngine.forLanguage(Language.Python);
        // Empties the parse cache so trees cached by other tests are not returned here.
        engine.reset();
        ARFile file = engine.parse(main, null, PYTHON);

        ARClass greeter = (ARClass) file.getAccessibleType("Greeter");
        ARMethod init = (ARMethod) greeter.getAccessibleType("__init__");
        ARMethod hello = (ARMethod) greeter.getAccessibleType("hello");
        ARMethod run = (ARMethod) file.getAccessibleType("run");
        // Parameters hold only the named ones, while scope also takes the starred args and kwargs.
        assertEquals(List.of("self", "name"), init.getParameters());
        assertEquals(List.of("self", "name", "args", "kwargs"), init.getScope());
        assertTrue(init.isConstructor() && !hello.isConstructor() && !run.isConstructor());
        // Only the local assignment is in run's scope; the global Greeter that run uses is not.
        assertEquals(List.of("count"), run.getScope());
        assertEquals(dir.resolve("helpers.py").toString(), all(file, Import.class).get(0).getImportedFilepath());
        assertEquals(List.of("helpers.shout(self.name)@9", "Greeter(x).hello()@14", "Greeter(x)@14"),
                all(file, MethodInvocation.class).stream().map(i -> i.toCode() + "@" + i.getPosition().getLine())
                        .collect(Collectors.toList()));
        // The literals in run are the 1 assigned to count and the 'x' passed to Greeter.
        assertEquals(2, all(run, Literal.class).size());
        assertEquals(1, all(hello, Return.class).size());
        // The first member expression found under hello has hello itself as parent, not the return
        // or invocation that encloses it.
        assertSame(hello, all(hello, MemberExpression.class).get(0).getParent());
        // For each type, the first successor of its analysis root lists that same root as its
        // first predecessor, so CFG edges are linked in both directions.
        all(file, ARType.class).forEach(type -> assertSame(type.getAnalysisRoot(), type.getAnalysisRoot().getSuccessors().iterator()
                .next().getPredecessors().iterator().next()));

        // A path with a "./" segment gives back the very same object, because the cache matches
        // normalised paths.
        assertSame(file, engine.parse(dir.resolve(".").resolve("main.py").toString(), null, PYTHON));
        engine.reset();
        // After reset the same file is parsed again into a new tree.
        assertNotSame(file, engine.parse(main, null, PYTHON));
    }

    @Test
    void parsesCThroughTheCompilersDump() throws Exception {
        String source = Files.writeString(dir.resolve("points.c"), "struct pt { int x; };\n"
                + "int twice (int a) { return a * 2; }\n"
                + "void nop (void) { }\n"
                + "void set (struct pt *p, int v) { nop (); p->x = twice (v); }\n").toString();
        // The C front end needs neither mapping nor parser folder; it works from the compiler's
        // dump of the file.
        ARFile file = AnalysisEngine.forLanguage(Language.C).parse(source, null, null);

        ARMethod twice = (ARMethod) file.getAccessibleType("twice");
        ARMethod set = (ARMethod) file.getAccessibleType("set");
        assertEquals(List.of("a"), twice.getParameters());
        assertEquals(List.of("p", "v"), set.getParameters());
        // Invocations print without the space that the source puts before the parenthesis.
        assertEquals(List.of("nop()", "twice(v)"), all(set, MethodInvocation.class).stream().map(MethodInvocation::toCode)
                .collect(Collectors.toList()));
        // p->x = twice (v) becomes an assignment whose left side is a member expression.
        assertTrue(all(set, Assignment.class).stream().anyMatch(a -> a.getLhs() instanceof MemberExpression));
        assertEquals(1, all(twice, Return.class).size());
        // The dump carries no source positions, so every node sits at (0, 0).
        assertTrue(file.getDescendants().stream().allMatch(n -> n.getPosition().equals(new Position(0, 0))));
        // The CFGs of these methods hold only statement-level nodes; no identifier, literal or
        // member-expression node is a CFG node.
        for (ARType type : List.of(twice, set)) {
            assertTrue(type.getCfg().stream().noneMatch(n -> n instanceof Identifier || n instanceof Literal
                    || n instanceof MemberExpression));
        }

        // gcc writes no dump for a file without a function.
        String noFunction = Files.writeString(dir.resolve("data.c"), "int g = 3;\n").toString();
        // A file whose dump is absent still yields an ARFile, with an empty declaration list,
        // rather than an error.
        assertTrue(AnalysisEngine.forLanguage(Language.C).parse(noFunction, null, null).getDeclarations().isEmpty());
    }

    @Test
    void copiesTheRuntimeModelOnce() throws Exception {
        // The loader is a shared singleton, so this reads the files it already copied for this
        // run.
        List<File> copied = PythonCoreLoader.instance.copiedFiles;

        assertEquals(List.of("whitesource_runtime.py"), copied.stream().map(File::getName).collect(Collectors.toList()));
        assertTrue(Files.readString(copied.get(0).toPath()).contains("class WSCollection"));
        assertTrue(copied.get(0).getParentFile().getName().startsWith("python_core_lib"));

        // The folder that holds the python_core_lib folders, i.e. the parent of the copy's own
        // folder.
        File temp = copied.get(0).getParentFile().getParentFile();
        int folders = temp.list((d, name) -> name.startsWith("python_core_lib")).length;
        // Reading copiedFiles again gives the same list and creates no further python_core_lib
        // folder.
        assertEquals(copied, PythonCoreLoader.instance.copiedFiles);
        assertEquals(folders, temp.list((d, name) -> name.startsWith("python_core_lib")).length);
    }

    @Test
    void parseFailures() throws Exception {
        AnalysisEngine python = AnalysisEngine.forLanguage(Language.Python);
        // An empty path is rejected with EmptyPathException.
        assertThrows(EmptyPathException.class, () -> python.parse("", null, PYTHON));
        String broken = Files.writeString(dir.resolve("broken.py"), "def f(:\n").toString();
        assertThrows(SyntaxErrorException.class, () -> python.parse(broken, null, PYTHON));
        String bad = Files.writeString(dir.resolve("bad.c"), "int f( {\n").toString();
        // The C front end wraps the compiler failure, and the cause's message names the file and
        // line as "bad.c:1".
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> AnalysisEngine.forLanguage(Language.C).parse(bad, null, null));
        assertTrue(e.getCause().getMessage().contains("bad.c:1"), e.getCause().getMessage());
    }
}

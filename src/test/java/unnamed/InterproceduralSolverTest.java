/*
 * Drives the interprocedural type solver over parsed Python files. The first test solves from a
 * main module's entry using target selectors limited to three written files. It checks each type's
 * resolved call targets, caller links and the per-node states in the solver's context, and that a
 * constructor argument's type is bound to the attribute. One test exercises TypeAnalysisState
 * directly: clone, outward lookup, lattice order, join and removal. Another checks how argument
 * type sets bind to parameters, receiver first. The last checks that a missing import and a
 * self-recursive function still let the solver run to the file's exit.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.whitesource.analysis.ar.nodes.ARClass;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARMethod;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.MethodInvocation;
import org.whitesource.analysis.types.analysis.TypeAnalysisState;

class InterproceduralSolverTest {
    static final File PARSER = new File("stubs/python");

    @TempDir
    Path dir;

    private String write(String name, String code) throws IOException {
        return Files.writeString(dir.resolve(name), code).toString();
    }

    /**
     * Shows a target as parent name, '.', own name, or as its name alone without a parent, e.g.
     * "Greeter.hello" or "lib.py.helper" for a function whose parent is the file lib.py.
     */
    private static Set<String> names(ARType type) {
        return type.getTargets().stream().map(t -> (t.getParent() == null ? "" : t.getParent().getName() + ".") + t.getName())
                .collect(Collectors.toSet());
    }

    @Test
    void callsAcrossFilesAreLinked() throws Exception {
        String lib = write("lib.py", "def helper():\n    return 1\n\n\nclass Greeter:\n    def __init__(self, name):\n"
                + "        self.name = name\n\n    def hello(self):\n        return helper()\n");
        // other.py binds x before importing lib, so any leak of other's names into lib's state
        // would show in the last check of this test.
        String other = write("other.py", "x = 1\nimport lib\n");
        String main = write("main.py", "import lib\n\ng = lib.Greeter('x')\ng.hello()\nimport other\n");
        AnalysisEngine engine = AnalysisEngine.forLanguage(Language.Python);
        engine.reset();
        ARFile mainFile = engine.parse(main, null, PARSER);
        // The selectors restrict analysis to the three written files.
        TypeAnalysisBackend backend = new TypeAnalysisBackend(Language.Python, engine, null, PARSER,
                TargetSelectors.python(Set.of(main, lib, other)));
        InterproceduralSolver solver = new InterproceduralSolver(System.err::println);
        // Each test sets timeouts before solve, here built from the default parameters.
        solver.timeouts = new CallGraphState(AnalysisParams.defaults());
        // Solving starts from main's entry node, with only mainFile given an initial state.
        solver.solve(Set.of(mainFile.getEntry()), backend, Map.of(mainFile, backend.getState()));

        // main's targets are the imported files and the constructor and method it calls; helper is
        // missing because only hello calls it.
        assertEquals(Set.of("lib.py", "Greeter.__init__", "Greeter.hello", "other.py"), names(mainFile));
        // Parsing lib again returns the tree the solver used, as the stateMap check below shows.
        ARFile libFile = engine.parse(lib, null, PARSER);
        ARClass greeter = (ARClass) libFile.getAccessibleType("Greeter");
        ARMethod hello = (ARMethod) greeter.getAccessibleType("hello");
        assertEquals(Set.of("lib.py.helper"), names(hello));
        // hello's only caller is the g.hello() call in main.
        assertTrue(hello.getEntry().getCallers().size() == 1);
        assertTrue(solver.context.stateMap.keySet().containsAll(Set.of(mainFile, libFile, hello)));
        // The constructor bound the argument's literal type to self.name on the instance's class.
        assertEquals(Set.of("String"), ((TypeAnalysisState) solver.context.stateMap.get(mainFile)).getMapping(greeter, "name")
                .stream().map(ARType::getName).collect(Collectors.toSet()));
        // The second import of lib, from other.py, left lib's own state without other's names.
        ARFile otherFile = engine.parse(other, null, PARSER);
        assertTrue(((TypeAnalysisState) solver.context.stateMap.get(libFile)).getMapping(otherFile, "x").isEmpty());
    }

    @Test
    void statesJoinCloneAndResolveOutwards() {
        // A method f with parameter p and no body; setParent lets lookups from inner walk out to
        // outer.
        ARMethod inner = ARMethod.create("f", List.of("p"), List.of());
        ARFile outer = ARFile.create("/m.py", List.of(inner));
        inner.setParent(outer);
        TypeAnalysisState state = new TypeAnalysisState();
        state.addMapping(outer, "x", Set.of(outer));
        // Mappings added to the clone below do not reach the original, as the lookup of y in state
        // shows.
        TypeAnalysisState copy = state.clone();
        copy.addMapping(inner, "y", Set.of(inner));

        // x is bound on outer but is found from inner by walking outward.
        assertEquals(Set.of(outer), copy.resolveMapping(inner, "x"));
        assertEquals(Set.of(), state.resolveMapping(inner, "y"));
        // copy holds strictly more, so it ranks higher; equal states also count as higher, so the
        // order is not strict.
        assertTrue(copy.isHigherInLatticeThan(state) && !state.isHigherInLatticeThan(copy));
        assertTrue(state.isHigherInLatticeThan(state.clone()));
        // Joining copy into state makes them equal, with equal hash codes.
        state.join(copy);
        assertEquals(copy, state);
        assertEquals(copy.hashCode(), state.hashCode());
        // Removing the y mapping makes state differ from copy again.
        state.removeMappings(inner, "y", Set.of(inner));
        assertFalse(state.equals(copy));
    }

    @Test
    void argumentsBindToParametersWithTheReceiverFirst() throws Exception {
        ARFile file = AnalysisEngine.forLanguage(Language.Python).parse(write("k.py",
                "class K:\n    def m(self, a):\n        return a\n\n\ndef f(a, b):\n    return b\n\n\n"
                        + "K().m(1)\nf(1, 2)\n"), null, PARSER);
        // Only resolveInvocations is used, so engine, mapping, parser folder and selectors can all
        // be null.
        TypeAnalysisBackend backend = new TypeAnalysisBackend(Language.Python, null, null, null, null);
        ARMethod m = (ARMethod) file.getAccessibleType("K").getAccessibleType("m");
        ARMethod f = (ARMethod) file.getAccessibleType("f");
        // Every CFG node of the file is cast to MethodInvocation; index 0 is the call bound to m
        // and index 1 the call to f.
        List<MethodInvocation> calls = file.getCfg().stream().map(n -> (MethodInvocation) n).collect(Collectors.toList());
        Set<ARType> receiver = Set.of(file.getAccessibleType("K"));

        // For a method the first type set binds to self and the next to a, by position: [{K}, {m}]
        // gives self=K and a=m.
        assertEquals(List.of("self=K", "a=m"), bindings(backend.resolveInvocations(m, calls.get(0), List.of(receiver, Set.of(m)))));
        // A plain function has no receiver: [{m}, {f}] gives a=m and b=f.
        assertEquals(List.of("a=m", "b=f"), bindings(backend.resolveInvocations(f, calls.get(1), List.of(Set.of(m), Set.of(f)))));
    }

    private static List<String> bindings(List<InvocationTarget> targets) {
        // Each target's set here holds one type, so the first one names it.
        return targets.stream().map(t -> t.variable + "=" + t.types.iterator().next().getName()).collect(Collectors.toList());
    }

    @Test
    void missingImportsGiveNoTargetAndRecursionEnds() throws Exception {
        // The script imports a module that does not exist, defines loop calling itself, then
        // assigns x from loop(1) and y from x.
        String main = write("r.py", "import nowhere\n\n\ndef loop(n):\n    return loop(n)\n\n\nx = loop(1)\ny = x\n");
        AnalysisEngine engine = AnalysisEngine.forLanguage(Language.Python);
        ARFile file = engine.parse(main, null, PARSER);
        TypeAnalysisBackend backend = new TypeAnalysisBackend(Language.Python, engine, null, PARSER,
                TargetSelectors.python(Set.of(main)));
        // This solver is built without a message sink.
        InterproceduralSolver solver = new InterproceduralSolver();
        solver.timeouts = new CallGraphState(AnalysisParams.defaults());
        solver.solve(Set.of(file.getEntry()), backend, Map.of(file, backend.getState()));

        ARType loop = file.getAccessibleType("loop");
        // The file's only target is loop, and loop's only target is itself; the recursion still
        // lets solve return.
        assertEquals(Set.of("r.py.loop"), names(file));
        assertEquals(Set.of("r.py.loop"), names(loop));
        // The file ran to its exit: its state binds the names assigned after the recursive call.
        assertEquals(Set.of(file), ((TypeAnalysisState) solver.context.stateMap.get(file)).resolveMapping(file, "__module__"));
        // The missing import binds no type to its name.
        assertTrue(((TypeAnalysisState) solver.context.stateMap.get(file)).getMapping(file, "nowhere").isEmpty());
    }
}

package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.whitesource.analysis.AnalysisNode;
import org.whitesource.analysis.AnalysisState;
import org.whitesource.analysis.Transformer;
import org.whitesource.analysis.ar.nodes.ARClass;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARInvocation;
import org.whitesource.analysis.ar.nodes.ARMethod;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.ARTypeEntry;
import org.whitesource.analysis.ar.nodes.AbstractRepresentationNode;
import org.whitesource.analysis.ar.nodes.Assignment;
import org.whitesource.analysis.ar.nodes.BoundedMethod;
import org.whitesource.analysis.ar.nodes.Identifier;
import org.whitesource.analysis.ar.nodes.InDataPort;
import org.whitesource.analysis.ar.nodes.LazyARFile;
import org.whitesource.analysis.ar.nodes.Literal;
import org.whitesource.analysis.ar.nodes.MemberExpression;
import org.whitesource.analysis.ar.nodes.MethodInvocation;
import org.whitesource.analysis.ar.nodes.Return;
import org.whitesource.analysis.types.analysis.TypeAnalysisState;

/**
 * The type analysis of AR files, for every language that parses to the AR. A state maps each
 * variable to the types it may hold; the transformers give each node kind its meaning, and values
 * flow between nodes over their data ports.
 */
public final class TypeAnalysisBackend extends ImportResolverHooks {
    private final Language language;
    private final AnalysisEngine engine;
    private final String configName;
    private final File parserDir;
    /**
     * The type of each literal kind, one per backend so equal values share it.
     */
    private final Map<Class<?>, ARType> literalTypes = new HashMap<>();

    /**
     * A null parser folder keeps the one the engine already used.
     */
    public TypeAnalysisBackend(Language language, AnalysisEngine engine, String configName, File parserDir,
                               TargetSelector hooks) {
        super(hooks);
        this.language = language;
        this.engine = engine;
        this.configName = configName;
        this.parserDir = parserDir;
    }

    @Override
    public AnalysisState getState() {
        return new TypeAnalysisState();
    }

    /**
     * Each transformer works on a copy, since the solver keeps the state it is given.
     */
    @Override
    public Transformer getTransformer(AnalysisNode node) {
        return state -> {
            TypeAnalysisState next = (TypeAnalysisState) state.clone();
            AbstractRepresentationNode n = (AbstractRepresentationNode) node;
            if (n instanceof ARTypeEntry) {
                enter(next, ((ARTypeEntry) n).getType());
            } else if (n instanceof ARType) {
                // A type node binds its own name in its enclosing scope and yields itself.
                next.addMapping(n.getParent(), ((ARType) n).getName(), Set.of((ARType) n));
                output(n, Set.of((ARType) n));
            } else if (n instanceof Literal) {
                // The kind's simple name without "Literal" names the shared type, so IntLiteral
                // yields a class named Int.
                output(n, Set.of(literalTypes.computeIfAbsent(n.getClass(),
                        kind -> ARClass.create(kind.getSimpleName().replace("Literal", "")))));
            } else if (n instanceof Identifier) {
                output(n, next.resolveMapping(n.getParent(), ((Identifier) n).getName()));
            } else if (n instanceof MemberExpression) {
                // Port 0 holds the types of the object whose member is read.
                output(n, members(next, input(n, 0), ((MemberExpression) n).getMember()));
            } else if (n instanceof Assignment) {
                assign(next, (Assignment) n);
            } else if (n instanceof Return) {
                // Port 0 holds the returned value, which becomes the method's return variable.
                next.addMapping(n.getParent(), ARType.RETURN_VARIABLE, input(n, 0));
            } else if (!(n instanceof ARInvocation)) {
                // Composite expressions and unpacked arguments hold what their parts hold.
                Set<ARType> types = new HashSet<>();
                n.getInDataPorts().forEach(port -> types.addAll(port.getConnection().getData()));
                output(n, types);
            }
            return next;
        };
    }

    /**
     * A type binds its nested declarations' names to them; a file also binds itself, which is the
     * value of an import of it.
     */
    private static void enter(TypeAnalysisState state, ARType type) {
        type.getDeclarations().forEach(d -> state.addMapping(type, d.getName(), Set.of(d)));
        if (type instanceof ARFile) {
            state.addMapping(type, ARFile.MODULE_VARIABLE, Set.of(type));
        }
    }

    private static void assign(TypeAnalysisState state, Assignment assignment) {
        // Port 0 is the assigned value and port 1 the object of a member target. A target of any
        // other kind binds nothing but still outputs the value.
        Set<ARType> value = input(assignment, 0);
        AbstractRepresentationNode target = assignment.getLhs();
        if (target instanceof Identifier) {
            state.addMapping(assignment.getParent(), ((Identifier) target).getName(), value);
        } else if (target instanceof MemberExpression) {
            // A member target binds the member on each type the object may hold.
            input(assignment, 1).forEach(object ->
                    state.addMapping(loaded(object), ((MemberExpression) target).getMember(), value));
        }
        output(assignment, value);
    }

    /**
     * The member on each object type: a binding made in the state, else the declaration of that
     * name. A lazy file that may be loaded is loaded first.
     */
    private Set<ARType> members(TypeAnalysisState state, Set<ARType> objects, String member) {
        Set<ARType> types = new HashSet<>();
        for (ARType object : objects) {
            // Only a lazy file that is not yet ready is loaded, and only when the hooks allow it.
            // Otherwise the lookups below go to the object as it is.
            if (object instanceof LazyARFile && !((LazyARFile) object).ready()
                    && hooks.shouldLoadFile(state, ((LazyARFile) object).getImportNode())) {
                try {
                    ((LazyARFile) object).load();
                } catch (UnsupportedFileException e) {
                    // A file that cannot be parsed adds no member types, and the remaining objects
                    // are still searched.
                    continue;
                }
            }
            ARType type = loaded(object);
            types.addAll(state.getMapping(type, member));
            // Both the state binding and the declaration are kept, so an assigned member adds to
            // its declared type instead of hiding it.
            ARType declared = type.getAccessibleType(member);
            if (declared != null) {
                types.add(declared);
            }
        }
        return types;
    }

    private static ARType loaded(ARType type) {
        // A ready lazy file stands for its loaded file. Anything else is returned unchanged.
        return type instanceof LazyARFile && ((LazyARFile) type).ready() ? ((LazyARFile) type).getLoaded() : type;
    }

    private static Set<ARType> input(AbstractRepresentationNode node, int port) {
        List<InDataPort> ports = node.getInDataPorts();
        // A port index past the node's ports gives the empty set instead of throwing.
        return port < ports.size() ? ports.get(port).getConnection().getData() : Set.of();
    }

    private static void output(AbstractRepresentationNode node, Set<ARType> types) {
        // Every connection of every out port receives the same set object.
        node.getOutDataPorts().forEach(port -> port.getConnections().forEach(c -> c.setData(types)));
    }

    /**
     * A constructor returns an instance of its class.
     */
    @Override
    public void prepareState(AnalysisState state, ARMethod method) {
        ((TypeAnalysisState) state).addMapping(method, ARType.RETURN_VARIABLE, Set.of(method.getParent()));
    }

    @Override
    public ARFile parseFile(String filepath) throws UnsupportedFileException {
        // A null parserDir is passed through to the engine, which then keeps the parser folder it
        // already used.
        return engine.parse(filepath, configName, parserDir);
    }

    /**
     * Binds the arguments to the parameters in order. A receiver, when the solver put one first,
     * goes to the first parameter in Python (self) and to "this" in C#.
     */
    @Override
    public List<InvocationTarget> resolveInvocations(ARMethod scope, MethodInvocation invocation, List<Set<ARType>> args) {
        ARMethod method = scope instanceof BoundedMethod ? ((BoundedMethod) scope).getInvoked() : scope;
        List<String> names = new ArrayList<>(method.getParameters());
        // More argument sets than written arguments means the solver put a receiver first. C#
        // names it "this", while in Python the first parameter, self, takes it in order.
        if (args.size() > invocation.getArguments().size() && language == Language.DotNet) {
            names.add(0, "this");
        }
        List<InvocationTarget> targets = new ArrayList<>();
        // Surplus arguments or parameters are dropped. For example, 3 names and 2 argument sets
        // give 2 targets.
        for (int i = 0; i < Math.min(names.size(), args.size()); i++) {
            targets.add(new InvocationTarget(method, names.get(i), args.get(i)));
        }
        return targets;
    }

    /**
     * A file is entered only where the hooks allow it.
     */
    @Override
    public boolean isInvocationAllowed(TypeAnalysisState state, ARType type, ARInvocation invocation) {
        return hooks.shouldInvoke(state, type, invocation);
    }
}

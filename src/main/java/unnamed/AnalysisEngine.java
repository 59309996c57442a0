/*
 * Turns source files into AR trees through a per-language subclass and caches each tree by
 * canonical path. forLanguage lazily creates one shared engine per Language under a class-wide
 * lock. On a cache miss, parse runs parseFile, assigns parents, visits declared types, runs
 * postProcess and then initializes each type's cfg, in that order. reset swaps in a fresh cache,
 * runners, parent visitor and extension set, so a later run sees none of the earlier per-run
 * state.
 */
package unnamed;

import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.whitesource.analysis.ar.nodes.ARClass;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARMethod;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.AbstractRepresentationNode;
import org.whitesource.analysis.ar.nodes.Assignment;
import org.whitesource.analysis.ar.nodes.BooleanLiteral;
import org.whitesource.analysis.ar.nodes.CompositeExpression;
import org.whitesource.analysis.ar.nodes.DefaultAssignment;
import org.whitesource.analysis.ar.nodes.FloatLiteral;
import org.whitesource.analysis.ar.nodes.Identifier;
import org.whitesource.analysis.ar.nodes.Import;
import org.whitesource.analysis.ar.nodes.ImportAll;
import org.whitesource.analysis.ar.nodes.IntLiteral;
import org.whitesource.analysis.ar.nodes.Literal;
import org.whitesource.analysis.ar.nodes.MemberExpression;
import org.whitesource.analysis.ar.nodes.MethodInvocation;
import org.whitesource.analysis.ar.nodes.NoneLiteral;
import org.whitesource.analysis.ar.nodes.Return;
import org.whitesource.analysis.ar.nodes.StringLiteral;
import org.whitesource.analysis.ar.nodes.UnpackArgument;

/**
 * Base class for running analysis. A runner for specific language extends this base class.
 *
 * This class controls the flow of AR parsing and post-processing.
 */
public abstract class AnalysisEngine {

    /**
     * These are lazily created singletons, one per language, written only inside the synchronized
     * forLanguage.
     */
    private static PythonBackend pythonBackend;
    private static DotNetBackend dotNetBackend;
    private static CBackend cBackend;
    /**
     * The runtime adapters pick subclasses from JSON fields: literalType chooses the Literal
     * subclass, and node_type chooses the ARType or AR node subclass. Parser JSON must use exactly
     * these labels, for example node_type METHOD for an ARMethod.
     */
    protected final Gson gson = new GsonBuilder().registerTypeAdapterFactory(
            // Literal
            RuntimeTypeAdapterFactory.of(Literal.class, "literalType")
                    .registerSubtype(IntLiteral.class, "INT")
                    .registerSubtype(StringLiteral.class, "STR")
                    .registerSubtype(BooleanLiteral.class, "BOOL")
                    .registerSubtype(NoneLiteral.class, "NONE")
                    .registerSubtype(FloatLiteral.class, "FLOAT"))
            .registerTypeAdapterFactory(
                    // Declarations
                    RuntimeTypeAdapterFactory.of(ARType.class, "node_type")
                            .registerSubtype(ARFile.class, "FILE")
                            .registerSubtype(ARClass.class, "CLASS")
                            .registerSubtype(ARMethod.class, "METHOD"))
            .registerTypeAdapterFactory(
                    // All possible AR types
                    RuntimeTypeAdapterFactory
                            .of(AbstractRepresentationNode.class, "node_type")
                            .registerSubtype(ARFile.class, "FILE")
                            .registerSubtype(ARMethod.class, "METHOD")
                            .registerSubtype(ARClass.class, "CLASS")
                            .registerSubtype(Literal.class, "LITERAL")
                            .registerSubtype(Identifier.class, "IDENTIFIER")
                            .registerSubtype(Assignment.class, "ASSIGNMENT")
                            .registerSubtype(DefaultAssignment.class,
                                    "DEFAULT_ASSIGNMENT")
                            .registerSubtype(UnpackArgument.class, "UNPACK_ARG")
                            .registerSubtype(Import.class, "IMPORT")
                            .registerSubtype(ImportAll.class, "IMPORT_ALL")
                            .registerSubtype(MemberExpression.class,
                                    "MEMBER_EXPRESSION")
                            .registerSubtype(CompositeExpression.class,
                                    "COMPOSITE")
                            .registerSubtype(Return.class, "RETURN")
                            .registerSubtype(MethodInvocation.class,
                                    "METHOD_INVOCATION")).create();
    /**
     * Holds parsed trees keyed by canonical path. A hit skips the whole pipeline in parse and
     * returns the stored tree.
     */
    private Cache<String, ARFile> parsedFiles = CacheBuilder.newBuilder().concurrencyLevel(1)
            .build();
    /**
     * Subclasses share this runner; PythonBackend stores its resolved script command here on the
     * first parse.
     */
    protected ParserCommand commandRunner = new ParserCommand();
    private TypeVisitorRunner typeRunner = new TypeVisitorRunner();
    /**
     * The visitor is built with this engine, and reset rebuilds it the same way.
     */
    private ParentAssigningVisitor parentVisitor = new ParentAssigningVisitor(this);
    /**
     * An empty set disables the extension filter in parse.
     */
    private Set<String> allowedExtensions = new HashSet<>();

    /**
     * Synchronized so that concurrent first calls create only one backend per language. Later
     * calls return the stored instance, so every caller of a given language shares its cache and
     * runners.
     */
    public static synchronized AnalysisEngine forLanguage(Language language) {
        switch (language) {
            case Python:
                if (pythonBackend == null) {
                    // Uses ../python when run.bat exists there, and otherwise falls back to
                    // ../python/python.
                    Path pyDir = Paths.get("..", "python");
                    Path run = Paths.get(pyDir.toString(), "run.bat");
                    pythonBackend = new PythonBackend(
                            run.toFile().exists() ? pyDir.toFile() :
                                    Paths.get("..", "python", "python").toFile());
                }
                return pythonBackend;
            case DotNet:
                if (dotNetBackend == null) {
                    // Prefers ../../dotNet/... when the .csproj file exists there; otherwise it
                    // uses the same project one directory level higher, under ../dotNet/....
                    Path parserDir = Paths
                            .get("../../dotNet/DotnetPrioritize/PrioritizeArParser");
                    Path projectFile = Paths.get(parserDir.toString(), "PrioritizeArParser.csproj");
                    parserDir = projectFile.toFile().exists() ?
                            parserDir :
                            Paths.get("../dotNet/DotnetPrioritize/PrioritizeArParser");
                    dotNetBackend = new DotNetBackend(parserDir.toFile());
                }
                return dotNetBackend;
            case C:
                if (cBackend == null) {
                    // The C backend needs no directory lookup; it gets its own cfg dumper and a
                    // parser holder the first time it is requested.
                    cBackend = new CBackend(new CompilerCfgDumper(), new ParserHolder(new FileParser()));
                }
                return cBackend;
            default:
                throw new UnsupportedOperationException("Unsupported language " + language);
        }
    }

    /**
     * Reset all data collected at previous runs
     */
    public final void reset() {
        // Only instance fields are replaced; the static per-language backends survive. A new cache
        // means the next parse of any path rebuilds its tree.
        parsedFiles = CacheBuilder.newBuilder().concurrencyLevel(1).build();
        typeRunner = new TypeVisitorRunner();
        commandRunner = new ParserCommand();
        parentVisitor = new ParentAssigningVisitor(this);
        allowedExtensions = new HashSet<>();
    }


    /**
     * Parses the file specified by filepath and populates the AR
     * (Abstract Representation).
     *
     * @param filepath full path including the filename.
     *                 Filepath should not be empty
     * @param configName path to the config file (might be necessary for some of the
     *                 parser implementations)
     * @return parsed representation of the file
     */
    public final ARFile parse(String filepath, String configName, File parserDir)
            throws UnsupportedFileException {
        // The extension gate is skipped when the set is empty, or when the path matches one of the
        // Python core files copied to the temp directory. Because the check short-circuits,
        // PythonCoreLoader is touched, and its holder initialized, only when extensions are set.
        if (!allowedExtensions.isEmpty() && !PythonCoreLoader.instance.copiedFiles
                .stream()
                .anyMatch(file -> SettingsLookup.matchesFile(file, new File(filepath)))) {
            boolean allowed = false;
            if (!allowedExtensions.isEmpty()) {
                for (String allowedExtension : allowedExtensions) {
                    // Matching is by substring anywhere in the path, so ".py" accepts both "a.pyc"
                    // and "/x.py/b.txt".
                    if (filepath.contains(allowedExtension)) {
                        allowed = true;
                        break;
                    }
                }
                if (!allowed) {
                    throw new UnsupportedFileException(filepath);
                }
            }
        }

        // Null or empty paths are rejected before canonicalization and the cache lookup.
        if (Strings.isNullOrEmpty(filepath)) {
            throw new EmptyPathException("Filepath cannot be null or empty");
        }

        // The canonical form makes different spellings of one file share a cache entry; for
        // example, from /work, both ./a.py and /work/a.py map to /work/a.py.
        String absoluteFilepath = canonicalPath(filepath);
        try {
            // Guava runs the loader only on a miss and stores its result. An exception from the
            // loader is wrapped by the cache, nothing is stored, and the next call for that path
            // tries again.
            ARFile parsed = parsedFiles.get(absoluteFilepath, () -> {
                // Parse associated file into an AR tree
                ARFile root = this.parseFile(absoluteFilepath, configName, parserDir);

                // Assign parents for each node assuming that AR structure is a tree
                root.accept(parentVisitor, null);

                // Visit declared types
                typeRunner.visitTypes(root);

                // Post process AR tree starting from root node
                postProcess(root);

                // Init cfg of each declared type
                root.getDescendants().forEach((ar) -> {
                    // Only ARType descendants get initCfg. Because this runs after postProcess, it
                    // sees any changes postProcess made.
                    if (ar instanceof ARType) {
                        ((ARType) ar).initCfg();
                    }
                });

                // The root's cfg is initialized separately, after all of its nested types.
                root.initCfg();

                // Return AR tree
                return root;
            });
            // This runs on cache hits as well as fresh parses, so each caller receives the tree
            // after clearData.
            parsed.clearData(); // clear collected data for each file
            return parsed;
        } catch (Exception e) {
            // The parser's own exception sits at getCause(), beneath the cache wrapper. If the
            // cause of that exception has a message containing SyntaxError, the failure becomes a
            // SyntaxErrorException whose message is the path.
            if (e.getCause() != null && e.getCause().getCause() != null
                    && e.getCause().getCause().getMessage() != null && e.getCause().getCause()
                    .getMessage().contains("SyntaxError")) {
                throw new SyntaxErrorException(this, filepath, e);
            } else if (e.getCause() instanceof RuntimeException) {
                // Runtime failures from the loader are rethrown in a plain RuntimeException, with
                // the cache wrapper removed.
                throw new RuntimeException(e.getCause());
            } else {
                // Every other failure, including checked causes, becomes a ParseException that
                // names the path and the outer message.
                throw new ParseException(this,
                        String.format("Couldn't parse file at %s. Details = %s",
                                filepath, e.getMessage()), e);
            }
        }
    }

    /**
     * Converts the IOException from getCanonicalPath into an unchecked exception, so parse needs
     * no extra throws clause.
     */
    private static String canonicalPath(final String filepath) {
        try {
            return new File(filepath).getCanonicalPath();
        } catch (IOException e) {
            throw new RuntimeException(
                    "Couldn't find canonical path for given filepath: " + filepath, e);
        }
    }

    /**
     * Called once on each freshly parsed tree, after parents are assigned and types are visited.
     */
    protected abstract void postProcess(ARType root);

    /**
     * Must return the root ARFile for the canonical path; it is called only on a cache miss.
     */
    protected abstract ARFile parseFile(String filepath, String configName, File parserDir);
}

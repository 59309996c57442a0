/*
 * Builds AR trees for C sources. It dumps a compiler cfg for the file, parses the dump and
 * converts the parse tree with AstBuilder. It then resets every position and prunes plain value
 * nodes from each type's cfg, recursing through nested declarations. postProcess adds nothing, so
 * the engine goes straight on to cfg initialization.
 */
package unnamed;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.AbstractRepresentationNode;
import org.whitesource.analysis.ar.nodes.Identifier;
import org.whitesource.analysis.ar.nodes.Literal;
import org.whitesource.analysis.ar.nodes.MemberExpression;
import org.whitesource.analysis.ar.nodes.Position;

/**
 * Analysis runner for C files
 *
 */
public final class CBackend extends AnalysisEngine {

    private final CompilerCfgDumper cfgDumper;
    private final ParserHolder runner;

    CBackend(CompilerCfgDumper cfgDumper, ParserHolder runner) {
        this.cfgDumper = cfgDumper;
        this.runner = runner;
    }

    /**
     * There is no C-specific post-processing; the engine's later steps still run after this.
     */
    @Override
    protected final void postProcess(ARType root) {
    }

    @Override
    protected final ARFile parseFile(String filepath, String configName, File parserDir) {
        // Parsing works on the dumped file, not on the source path that was passed in.
        File dumped = cfgDumper.dumpCfg(filepath);
        String file = dumped.getAbsolutePath();
        // The cast requires the first node of the AstBuilder result to be an ARFile; any other
        // node raises ClassCastException, which parse wraps.
        ARFile ast = (ARFile) ((AstNodeList) new AstBuilder(file)
                .visit((FileNode) runner.parser.parse(file))).nodes.get(0);
        ast.getDescendants().forEach((node) -> {
            // Every descendant gets position 0,0, so none keeps a location from the dump.
            node.setPosition(new Position(0, 0));
        });
        stripCfg(ast);
        return ast;
    }

    private void stripCfg(ARType type) {
        // The nodes are collected into a list first and removed afterwards, so the cfg is not
        // changed while it is being streamed.
        List<AbstractRepresentationNode> removable = collectRemovable(type);
        type.getCfg().removeAll(removable);
        // Recurses through nested declarations so that each level's cfg is pruned.
        for (ARType declaration : type.getDeclarations()) {
            this.stripCfg(declaration);
        }
    }

    // Identifiers, literals and member expressions are dropped from the cfg
    private static List<AbstractRepresentationNode> collectRemovable(ARType type) {
        return type.getCfg().stream().filter((node) -> node instanceof Identifier || node instanceof Literal ||
                node instanceof MemberExpression).collect(Collectors.toList());
    }

}

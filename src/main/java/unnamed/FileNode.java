package unnamed;

/**
 * Root of a parsed dump: one FunctionDefNode per function.
 */
public final class FileNode extends ParserRuleNode {
}

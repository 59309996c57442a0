package unnamed;

/**
 * A node of the parse tree of a CFG dump: a rule node or a leaf.
 */
public interface ParseTreeNode {
}

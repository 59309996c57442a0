package unnamed;

/**
 * a.b or a->b: an ObjectNameNode, then a MemberNameNode.
 */
public final class MemberAccessNode extends ParserRuleNode {
}

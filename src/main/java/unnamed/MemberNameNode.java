package unnamed;

import java.util.stream.Collectors;

/**
 * The member leaves of a member access; "b.c" for a.b.c.
 */
public final class MemberNameNode extends ParserRuleNode {
    /**
     * The children are leaves, including the dots and arrows, and are joined with no separator.
     */
    public String getValue() {
        return children.stream().map(c -> ((LeafNode) c).getToken().getText()).collect(Collectors.joining());
    }
}

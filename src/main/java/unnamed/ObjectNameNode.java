package unnamed;

import java.util.stream.Collectors;

/**
 * The object leaf of a member access.
 */
public final class ObjectNameNode extends ParserRuleNode {
    /**
     * Holds one leaf, so the value is that token's text.
     */
    public String getValue() {
        return children.stream().map(c -> ((LeafNode) c).getToken().getText()).collect(Collectors.joining());
    }
}

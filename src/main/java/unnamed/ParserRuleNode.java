package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * An inner node; its children are in source order. Used bare to group the tokens of an
 * assignment target such as {@code *p} or {@code a[1]}.
 */
public class ParserRuleNode implements ParseTreeNode {
    public List<ParseTreeNode> children = new ArrayList<>();

    /**
     * The first child of the given class, or null.
     */
    public <T extends ParseTreeNode> T getChild(final Class<? extends T> type) {
        for (final ParseTreeNode child : children) {
            // isInstance also takes subclasses, so asking for ParserRuleNode returns the first
            // rule child of any kind.
            if (type.isInstance(child)) {
                return type.cast(child);
            }
        }
        return null;
    }
}

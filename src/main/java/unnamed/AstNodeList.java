package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.AbstractRepresentationNode;

/**
 * What a parse-tree visit yields: the AR nodes built, in order. The lists are mutable, since
 * AstBuilder folds later results into the first one.
 */
public final class AstNodeList {
    public List<AbstractRepresentationNode> nodes = new ArrayList<>();
    public List<ARType> types = new ArrayList<>();
    public List<ARType> members = new ArrayList<>();

    public static AstNodeList of(AbstractRepresentationNode node) {
        // List.of rejects null, so a null node throws here.
        return of(List.of(node));
    }

    public static AstNodeList of(List<? extends AbstractRepresentationNode> nodes) {
        AstNodeList list = new AstNodeList();
        // Nodes are copied into the mutable list, so the argument may be immutable.
        list.nodes.addAll(nodes);
        return list;
    }
}

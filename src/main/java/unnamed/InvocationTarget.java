package unnamed;

import java.util.Set;

import org.whitesource.analysis.ar.nodes.ARType;

/**
 * One binding of a call: the variable of the invoked method that receives these types.
 */
public final class InvocationTarget {
    public final ARType scope;
    public final String variable;
    /**
     * The set is stored as given and not copied, so later changes to it show here.
     */
    public final Set<ARType> types;

    public InvocationTarget(ARType scope, String variable, Set<ARType> types) {
        this.scope = scope;
        this.variable = variable;
        this.types = types;
    }
}

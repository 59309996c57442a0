package unnamed;

/**
 * A member of a TypeNode.
 */
public interface MemberNode {

    /**
     * The name the member is declared with in its type.
     */
    String getName();
}

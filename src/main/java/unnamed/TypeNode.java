package unnamed;

/**
 * An analysed type with its members.
 */
public interface TypeNode {

    String getName();

    /**
     * The wildcard lets implementers return collections of their own member class.
     */
    Iterable<? extends MemberNode> getMembers();
}

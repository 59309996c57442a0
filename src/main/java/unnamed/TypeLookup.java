package unnamed;

/**
 * The analysed types a caller hands to ElementResolver.
 */
public interface TypeLookup {

    /**
     * The type stored under the key, or null when there is none.
     */
    TypeNode lookupType(KeyFactory.Key key);
}

package unnamed;

/**
 * Builds the keys of type names; callers fill their AnalysisContext3 with the same keys.
 */
public final class KeyFactory {

    /** A type name in a namespace, equal by value. */
    public record Key(Namespace namespace, String name) {
    }

    private KeyFactory() {
    }

    public static Key create(final Namespace namespace, final String normalizedName) {
        return new Key(namespace, normalizedName);
    }
}

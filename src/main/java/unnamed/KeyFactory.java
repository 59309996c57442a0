package unnamed;

import java.util.Objects;

/**
 * Builds the keys of type names; callers fill their TypeLookup with the same keys.
 */
public final class KeyFactory {

    /**
     * A type name in a namespace, equal by value.
     */
    public static final class Key {
        private final Namespace namespace;
        private final String name;

        Key(final Namespace namespace, final String name) {
            this.namespace = namespace;
            this.name = name;
        }

        @Override
        public boolean equals(final Object o) {
            // Namespace does not override equals, so namespaces compare by identity here.
            return o instanceof Key && Objects.equals(namespace, ((Key) o).namespace) && Objects.equals(name, ((Key) o).name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(namespace, name);
        }
    }

    private KeyFactory() {
    }

    /**
     * The name is not normalized here. Pass the result of Normalizer.normalize, or " Foo" and
     * "Foo" give different keys.
     */
    public static Key create(final Namespace namespace, final String normalizedName) {
        return new Key(namespace, normalizedName);
    }
}

package unnamed;

/**
 * A namespace of type names. The default one is the unnamed root, whose name is empty.
 */
public final class Namespace {
    public static final Namespace defaultNamespace = new Namespace("");

    private final String name;

    /**
     * Private, so defaultNamespace is the only instance and comparing by identity is enough.
     */
    private Namespace(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

package unnamed;

/**
 * Gives one spelling for one type name, so names built by callers and by ElementResolver meet.
 */
public final class Normalizer {

    private Normalizer() {
    }

    /**
     * Only trims, so " int " becomes "int"; a null name throws.
     */
    public static String normalize(final String name) {
        return name.trim();
    }
}

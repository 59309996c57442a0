package unnamed;

/**
 * Search strings handed to resolveSearchRoot; the Python analyzer uses none.
 */
public final class StringSetHolder {
}

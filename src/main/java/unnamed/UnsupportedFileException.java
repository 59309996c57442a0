/*
 * Checked exception carrying the rejected path as its message, thrown when no allowed extension
 * matches.
 */
package unnamed;

public final class UnsupportedFileException extends Exception {
    public UnsupportedFileException(String filepath) {
        super(filepath);
    }
}

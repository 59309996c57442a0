/*
 * Unchecked exception thrown by parse for a null or empty path.
 */
package unnamed;

public final class EmptyPathException extends RuntimeException {

    public EmptyPathException(String message) {
        super(message);
    }
}

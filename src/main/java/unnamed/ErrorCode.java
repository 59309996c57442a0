package unnamed;

/**
 * Codes passed to LoggerQueueSingleton.error.
 */
public enum ErrorCode {
    /**
     * A module without a path.
     */
    EUA010,
    /**
     * A syntax error in a library file.
     */
    EUA270,
    /**
     * A vulnerable element that could not be resolved or located.
     */
    EUA280
}

package unnamed;

/**
 * Base of the package analyzers.
 */
public abstract class AbstractPackageAnalyzer {
}

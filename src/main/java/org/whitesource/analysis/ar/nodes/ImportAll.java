package org.whitesource.analysis.ar.nodes;

/**
 * An import of all names of another file, which is parsed at once.
 */
public class ImportAll extends Import {
    /**
     * Adds no state over Import; only reflective creation uses it.
     */
    private ImportAll() {
    }
}

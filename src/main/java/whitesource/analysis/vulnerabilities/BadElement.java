/*
 * Holds one vulnerable element that could not be located, together with its artifact,
 * vulnerability and sha1, plus two independent failure flags. All fields are final and set only by
 * the constructor. The class has no accessors, so the field names are what a field-based JSON
 * writer such as Gson emits.
 */
package whitesource.analysis.vulnerabilities;

import whitesource.via.api.vulnerability.mapping.VulnerableElement;

/**
 * A vulnerable element that could not be located in its library, as written to bad_elements.json.
 */
public final class BadElement {
    private final VulnerableElement element;
    private final String artifactId;
    private final String vulnerability;
    private final String sha1;
    /**
     * The constructor does not check that the two flags agree; either, both or neither may be
     * true.
     */
    private final boolean syntaxError;
    private final boolean parseFailed;

    public BadElement(final VulnerableElement element, final String artifactId, final String vulnerability,
                      final String sha1, final boolean syntaxError, final boolean parseFailed) {
        this.element = element;
        this.artifactId = artifactId;
        this.vulnerability = vulnerability;
        this.sha1 = sha1;
        this.syntaxError = syntaxError;
        this.parseFailed = parseFailed;
    }
}

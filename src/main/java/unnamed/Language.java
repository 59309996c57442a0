/*
 * Languages that forLanguage can build an engine for; copyValues returns a fresh copy of the
 * array.
 */
package unnamed;

public enum Language {
    Python,
    DotNet,
    C;

    public static Language[] copyValues() {
        return values().clone();
    }
}

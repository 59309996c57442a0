/*
 * Holds one FileParser in a final field.
 */
package unnamed;

public final class ParserHolder {
    public final FileParser parser;

    public ParserHolder(final FileParser parser) {
        this.parser = parser;
    }
}

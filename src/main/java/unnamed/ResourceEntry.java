/*
 * Pairs a resource file name with an open stream to its content, which the consumer must close.
 */
package unnamed;

import java.io.InputStream;

final class ResourceEntry {
    final String name;
    final InputStream stream;

    public ResourceEntry(String name, InputStream stream) {
        this.name = name;
        this.stream = stream;
    }
}

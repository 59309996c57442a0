package unnamed;

import java.nio.file.Path;
import java.util.Objects;

/**
 * A library module's folder, or its single ".py" file. Equal by path, since it keys the dots maps.
 */
public final class ModuleDirectory {
    public final Path directory;

    /**
     * The path is compared as given and not normalized, so lib/a and lib/./a are different keys.
     */
    public ModuleDirectory(final Path directory) {
        this.directory = directory;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof ModuleDirectory && Objects.equals(directory, ((ModuleDirectory) o).directory);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(directory);
    }
}

package unnamed;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;

/**
 * Picks, among the strings found under the paths whose looked-up value is the wanted one, those
 * that match one of a set of patterns.
 */
public final class StringMatcher<T> {
    private final Function<? super Path, ? extends T> lookup;
    /**
     * (pattern, candidate) -> whether the candidate matches.
     */
    public BiPredicate<T, T> matchPredicate = Objects::equals;

    public StringMatcher(final Function<? super Path, ? extends T> lookup) {
        this.lookup = lookup;
    }

    public Set<T> match(final T value, final Collection<T> patterns, final Map<Path, ? extends Collection<T>> candidatesByPath) {
        Set<T> matched = new HashSet<>();
        candidatesByPath.forEach((path, candidates) -> {
            // Paths whose looked-up value differs are skipped whole. Objects.equals lets both the
            // wanted value and a looked-up value be null.
            if (Objects.equals(lookup.apply(path), value)) {
                // A candidate is kept if any pattern matches it. The set drops a string found
                // under several paths.
                candidates.stream().filter(c -> patterns.stream().anyMatch(p -> matchPredicate.test(p, c))).forEach(matched::add);
            }
        });
        return matched;
    }
}

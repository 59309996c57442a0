package unnamed;

import java.util.Objects;

/**
 * Two values read through public fields. Equal by value, since pairs are used as map and set keys.
 */
public final class Pair<F, S> {
    /**
     * Either value may be null; equals and hashCode allow for it.
     */
    public final F first;
    public final S second;

    public Pair(final F first, final S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof Pair)) {
            return false;
        }
        final Pair<?, ?> p = (Pair<?, ?>) o;
        return Objects.equals(first, p.first) && Objects.equals(second, p.second);
    }

    /**
     * A value that changes while the pair is a key moves the pair to a different bucket in a hash
     * map.
     */
    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }
}

package org.whitesource.analysis.ar.nodes;

import java.util.Objects;

/**
 * A type tagged with the id of the call site that created it, so values from different sites are
 * told apart.
 */
public final class TypeWithId extends ARType {
    private final ARType type;
    private final int id;

    public TypeWithId(ARType type, int id) {
        this.type = type;
        this.id = id;
        // The name is copied so the tagged type reports the underlying type's name.
        this.name = type.getName();
    }

    @Override
    public ARFile getARFile() {
        return type.getARFile();
    }

    @Override
    public ARType getAccessibleType(String name) {
        return type.getAccessibleType(name);
    }

    @Override
    public boolean equals(Object o) {
        // The same type from two call sites is unequal, so each site's values stay separate.
        return o instanceof TypeWithId && ((TypeWithId) o).type.equals(type) && ((TypeWithId) o).id == id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, id);
    }
}

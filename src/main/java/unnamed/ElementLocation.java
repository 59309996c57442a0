package unnamed;

import com.google.common.base.Strings;

import java.io.File;
import java.util.Objects;

import org.whitesource.analysis.ar.nodes.ARClass;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARMethod;
import org.whitesource.analysis.ar.nodes.ARType;

/**
 * Where a vulnerable element lies: its file, the type it is in and its member, with what locating
 * it found.
 */
public final class ElementLocation {
    public String fileName;
    public String typeName;
    public String memberName;
    public String elementPath;
    public String error;
    public boolean hasFile;
    public boolean hasType;
    public boolean hasMember;
    public boolean found;
    public boolean typeFound;
    public boolean memberFound;
    public boolean syntaxError;
    public boolean parseFailed;

    public ElementLocation() {
    }

    public ElementLocation(String fileName, String typeName, String memberName) {
        this.fileName = fileName;
        this.typeName = typeName;
        this.memberName = memberName;
        // An empty part, as in "file@&member*", is no part.
        this.hasFile = !Strings.isNullOrEmpty(fileName);
        this.hasType = !Strings.isNullOrEmpty(typeName);
        this.hasMember = !Strings.isNullOrEmpty(memberName);
    }

    /**
     * Whether the type is this element: declared in its file, named as its member inside an
     * enclosing type named typeName; without a member, the class typeName (or its constructor),
     * and without either, the file.
     */
    public boolean matches(ARType type) {
        ARFile file = type.getARFile();
        // Both paths are made absolute and normalized, so ./a.c and a.c match. A location without
        // a file matches nothing.
        if (fileName == null || file == null || !samePath(file.getFilepath(), fileName)) {
            return false;
        }
        boolean anyType = typeName == null || typeName.isEmpty();
        if (memberName != null && !memberName.isEmpty()) {
            // The enclosing type may be any ancestor, not only the direct parent.
            return memberName.equals(type.getName()) && (anyType || enclosedBy(type, typeName));
        }
        if (!anyType) {
            // A constructor counts when it is nested anywhere inside a type named typeName.
            return (type instanceof ARClass && typeName.equals(type.getName()))
                    || (type instanceof ARMethod && ((ARMethod) type).isConstructor() && enclosedBy(type, typeName));
        }
        return type instanceof ARFile;
    }

    /**
     * Walks outwards from the parent; the type's own name is never checked.
     */
    private static boolean enclosedBy(ARType type, String name) {
        for (ARType outer = type.getParent(); outer != null; outer = outer.getParent()) {
            if (name.equals(outer.getName())) {
                return true;
            }
        }
        return false;
    }

    private static boolean samePath(String first, String second) {
        return new File(first).getAbsoluteFile().toPath().normalize()
                .equals(new File(second).getAbsoluteFile().toPath().normalize());
    }

    /**
     * Equality uses only the three names; the has and found flags and the error are ignored.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ElementLocation && Objects.equals(((ElementLocation) o).fileName, fileName)
                && Objects.equals(((ElementLocation) o).typeName, typeName)
                && Objects.equals(((ElementLocation) o).memberName, memberName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileName, typeName, memberName);
    }
}

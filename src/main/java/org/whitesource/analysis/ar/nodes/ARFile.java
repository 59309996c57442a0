package org.whitesource.analysis.ar.nodes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A source file: its top-level statements and declarations.
 */
public class ARFile extends ARType {
    /**
     * The variable a file binds to itself, so an import's value is the imported file.
     */
    public static final String MODULE_VARIABLE = "__module__";

    protected String filepath;

    protected ARFile() {
    }

    public static ARFile create(String filepath, List<ARType> types) {
        ARFile file = new ARFile();
        file.filepath = filepath;
        // Only the last path segment; two files with the same name in different directories differ
        // only by filepath.
        file.name = new File(filepath).getName();
        // Copied, so later changes to the caller's list do not reach the file.
        file.declarations = new ArrayList<>(types);
        return file;
    }

    public String getFilepath() {
        return filepath;
    }

    @Override
    public ARFile getARFile() {
        return this;
    }

    @Override
    public List<VariableName> getOutData() {
        // A file exports one variable, bound to itself, where a method exports its return.
        return List.of(new VariableName(MODULE_VARIABLE));
    }

    @Override
    public <T> T accept(ARVisitor visitor, Object context) {
        return (T) visitor.visit(this, context);
    }
}

package org.whitesource.analysis.ar.nodes;

/**
 * An import of another file; its value is the imported file.
 */
public class Import extends ARInvocation {
    private String importedFilepath;

    protected Import() {
    }

    public String getImportedFilepath() {
        return importedFilepath;
    }

    @Override
    public String toCode() {
        // Prints the stored file path, not a module name.
        return "import " + importedFilepath;
    }
}

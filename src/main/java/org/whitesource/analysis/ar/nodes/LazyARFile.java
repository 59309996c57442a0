package org.whitesource.analysis.ar.nodes;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.whitesource.analysis.AnalysisNode;

import unnamed.AnalysisBackend;
import unnamed.UnsupportedFileException;

/**
 * An imported file that is parsed only when its content is needed. Until then it stands for the
 * file as a value; once loaded it answers for the parsed file.
 */
public class LazyARFile extends ARFile {
    /**
     * Files loaded during one analysis, by path, so each is parsed (and its data cleared) once.
     */
    private static final Map<Path, ARFile> loadedFiles = new ConcurrentHashMap<>();

    private final Path path;
    private final AnalysisBackend backend;
    private final Consumer<ARType> loadLazyFile;
    private final Consumer<ARType> linkAsSideEffect;
    private final Import importNode;
    private ARFile loaded;

    public LazyARFile(Path path, AnalysisBackend backend, Consumer<ARType> loadLazyFile,
                      Consumer<ARType> linkAsSideEffect, Import importNode) {
        this.path = path;
        this.backend = backend;
        this.loadLazyFile = loadLazyFile;
        this.linkAsSideEffect = linkAsSideEffect;
        this.importNode = importNode;
        this.filepath = path.toString();
        // Like ARFile.create, the name is only the last path segment.
        this.name = path.getFileName().toString();
    }

    /**
     * Clears the shared cache. Without this, a later analysis reuses the files parsed, and the
     * graphs linked, by an earlier one.
     */
    public static void cleanLazyARFileMapping() {
        loadedFiles.clear();
    }

    public boolean ready() {
        return loaded != null;
    }

    public Import getImportNode() {
        return importNode;
    }

    /**
     * Parses the file, links the import to it and hands it to the solver to analyse.
     */
    public void load() throws UnsupportedFileException {
        // Once loaded, later calls do nothing. If parseFile throws, loaded stays null and a later
        // call tries again.
        if (loaded == null) {
            ARFile file = loadedFiles.get(path);
            // A file already loaded through another import is reused, so a path is parsed once and
            // both imports share its graph.
            loaded = file != null ? file : backend.parseFile(path.toString());
            loadedFiles.put(path, loaded);
            // Linking runs before loadLazyFile, so the solver gets an import that is already
            // linked. Both steps run even on a cache hit, so each import is linked on its own.
            linkAsSideEffect.accept(this);
            loadLazyFile.accept(this);
        }
    }

    public ARFile getLoaded() {
        return loaded;
    }

    @Override
    public ARTypeEntry getEntry() {
        // Before loading, these getters fall back to the wrapper's own state; its entry and exit
        // stay null unless initCfg is run on it.
        return ready() ? loaded.getEntry() : super.getEntry();
    }

    @Override
    public ARTypeExit getExit() {
        return ready() ? loaded.getExit() : super.getExit();
    }

    @Override
    public AnalysisNode getAnalysisRoot() {
        return ready() ? loaded.getAnalysisRoot() : super.getAnalysisRoot();
    }

    @Override
    public List<ARType> getDeclarations() {
        return ready() ? loaded.getDeclarations() : super.getDeclarations();
    }

    @Override
    public ARType getAccessibleType(String name) {
        // Returns null until the file is loaded.
        return ready() ? loaded.getAccessibleType(name) : null;
    }

    @Override
    public CallSites getCallSites() {
        return ready() ? loaded.getCallSites() : super.getCallSites();
    }

    @Override
    public Collection<ARType> getTargets() {
        return ready() ? loaded.getTargets() : super.getTargets();
    }
}

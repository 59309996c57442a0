package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import whitesource.analysis.utils.LoggerQueueSingleton;

/**
 * Finds an outside tool's folder and copies its files into a working folder, so that what the tool
 * writes (its venv, the exporter script) never lands in the tool's own folder.
 */
public final class ToolDirectoryResolver {
    private final Path base;

    /**
     * Working folders are resolved against base.
     */
    public ToolDirectoryResolver(final Path base) {
        this.base = base;
    }

    /**
     * Copies the files of the tool folder baseDirectory that fileFilter accepts by name, sub-folders
     * kept, into workingDirectory, and returns that folder.
     */
    public Path resolveToolDirectory(String baseDirectory, LoggerQueueSingleton logger, String language,
                                     String toolDirectoryName, String workingDirectory,
                                     Predicate<String> fileFilter) throws IOException {
        Path tool = Paths.get(baseDirectory).toAbsolutePath();
        // normalize folds any ".." in workingDirectory. An absolute workingDirectory replaces base
        // entirely.
        Path target = base.resolve(workingDirectory).normalize();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(tool)) {
            files = walk.filter(Files::isRegularFile).filter(f -> fileFilter.test(f.getFileName().toString())).collect(Collectors.toList());
        }
        for (Path file : files) {
            // Resolving the relative path as a string lets the tool folder and the target lie on
            // different file systems.
            Path copy = target.resolve(tool.relativize(file).toString());
            Files.createDirectories(copy.getParent());
            // With no copy options this throws FileAlreadyExistsException when the copy exists, so
            // a second run into the same folder fails.
            Files.copy(file, copy);
        }
        logger.safeLogInfo(language + " tool " + toolDirectoryName + " copied from " + tool + " to " + target, ToolDirectoryResolver.class);
        return target;
    }
}

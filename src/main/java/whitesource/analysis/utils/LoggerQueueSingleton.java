package whitesource.analysis.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.google.gson.GsonBuilder;

import unnamed.ErrorCode;

/**
 * The one logger of the analysis, over java.util.logging; each message goes to the logger of the
 * class that sends it.
 */
public final class LoggerQueueSingleton {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final LoggerQueueSingleton INSTANCE = new LoggerQueueSingleton();

    /**
     * Folder of the files written by infoInNewFile; the working directory unless a caller sets it.
     */
    public volatile Path outputDirectory = Path.of("");

    private LoggerQueueSingleton() {
    }

    public static LoggerQueueSingleton getInstance() {
        return INSTANCE;
    }

    /**
     * Never throws: callers log from the middle of their work.
     */
    public void safeLogInfo(final Object context, final String message, final Class<?> source) {
        try {
            // The context is appended after the message. For example, context "x" and message "a"
            // log "ax".
            log(Level.INFO, source, message + context);
        } catch (RuntimeException e) {
            // a failing toString or a null source must not stop the caller
        }
    }

    public void safeLogInfo(final String message, final Class<?> source) {
        // An empty context leaves the message unchanged.
        safeLogInfo("", message, source);
    }

    public void infoWithDebug(final String message, final Class<?> source) {
        log(Level.INFO, source, message);
    }

    public void error(final String message) {
        log(Level.SEVERE, LoggerQueueSingleton.class, message);
    }

    public void error(final ErrorCode code, final String details, final String sha1OrEmpty, final Class<?> source) {
        log(Level.SEVERE, source, Stream.of(code.name(), details, sha1OrEmpty)
                .filter(s -> s != null && !s.isEmpty()).collect(Collectors.joining(" ")));
    }

    public void warn(final String message) {
        log(Level.WARNING, LoggerQueueSingleton.class, message);
    }

    /**
     * Writes the content as pretty JSON to the file of that name in outputDirectory.
     */
    public void infoInNewFile(final Object content, final String fileName, final Class<?> source) throws IOException {
        Path file = outputDirectory.resolve(fileName);
        // writeString replaces an existing file of that name and throws if the folder is missing.
        // The log line follows only a successful write.
        Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(content));
        log(Level.INFO, source, "Wrote " + file.toAbsolutePath());
    }

    private static void log(final Level level, final Class<?> source, final String message) {
        // logp names the source class itself rather than letting the logger infer the caller,
        // which would be this class.
        Logger.getLogger(source.getName()).logp(level, source.getName(), null, message);
    }
}

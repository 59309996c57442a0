/*
 * Base listener for recognizer syntax errors, with a helper that reads a whole file into an
 * InputSource for lexing.
 */
package unnamed;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Receives the syntax errors of a recognizer; ignores them unless overridden.
 */
public class ErrorListenerBase {

    /**
     * Reads the entire file into memory in the given charset; an unreadable file or undecodable
     * bytes throw IOException.
     */
    public static InputSource fromPath(final Path path, final Charset charset) throws IOException {
        return new InputSource(Files.readString(path, charset));
    }

    public void syntaxError(final RecognizerBase<?, ?> recognizer,
                            final Object offendingSymbol,
                            final int line,
                            final int charPositionInLine,
                            final String msg,
                            final ErrorToken e) {
    }
}

/*
 * Reads a source file as UTF-8, then lexes and parses it into a FileNode. Syntax errors are
 * recorded through a SyntaxErrorListener that writes into this object's flags. If any error was
 * recorded, parse throws a RuntimeException instead of returning the tree. The flags are instance
 * state, so one instance should not parse two files at once.
 */
package unnamed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class FileParser {
    /**
     * Set by SyntaxErrorListener during parse and reset at the start of each parse.
     */
    boolean hasError;
    ErrorToken errorToken;

    public final FileNode parse(final String pathToSrc) {
        final InputSource stream = readSource(pathToSrc);
        final SourceLexer lexer = new SourceLexer(stream);
        final SourceTokenStream tokenStream = new SourceTokenStream(lexer);
        final SourceParser parser = new SourceParser(tokenStream);
        final RecognizerBase<?, ?> recognizer = parser;
        // The reset keeps an error from an earlier parse from failing this one.
        hasError = false;
        errorToken = null;
        // Removing the existing listeners leaves the listener added next as the only one attached.
        recognizer.listeners.clear();
        final SyntaxErrorListener errorListener = new SyntaxErrorListener(this);
        recognizer.listeners.add(errorListener);
        final FileNode antlrTree = parser.parseFile();
        // The error message includes the whole source text. If rereading the file fails, a shorter
        // message with the path is used instead. In both cases the recorded error token is the
        // cause.
        if (hasError) {
            try {
                throw new RuntimeException("ANTLR failed for : \n" + String.join("\n", Files.readAllLines(Paths.get(pathToSrc))), errorToken);
            } catch (IOException e) {
                throw new RuntimeException("ANTLR couldn't parse file: " + pathToSrc, errorToken);
            }
        }
        return antlrTree;
    }

    private static InputSource readSource(final String path) {
        try {
            // A read failure is reported as a RuntimeException without the path.
            return ErrorListenerBase.fromPath(Paths.get(path), StandardCharsets.UTF_8);
        } catch (final IOException e) {
            throw new RuntimeException("Failed while reading file for parsing");
        }
    }



}

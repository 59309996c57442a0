package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

/**
 * Runs an external command in a working directory and keeps what it printed.
 */
public final class ProcessRunner {
    private final String workingDirectory;
    private final String[] command;
    public String output;
    public String errorOutput;

    public ProcessRunner(String workingDirectory, String... command) {
        this.workingDirectory = workingDirectory;
        this.command = command;
    }

    /**
     * Returns the exit code. Standard error is read on its own thread, so a full pipe on either
     * stream cannot block the command.
     */
    public int run() throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(command);
        if (workingDirectory != null) {
            builder.directory(new File(workingDirectory));
        }
        Process process = builder.start();
        // Started before stdout is read. Draining one stream to its end while the other's pipe
        // fills would block the command.
        CompletableFuture<String> errors = CompletableFuture.supplyAsync(() -> read(process.getErrorStream()));
        output = read(process.getInputStream());
        // Reached only after stdout has hit end of file.
        int exitCode = process.waitFor();
        errorOutput = errors.join();
        return exitCode;
    }

    private static String read(InputStream stream) {
        try {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Runs the command and returns its output; a failure carries what the command reported as the
     * cause, and a Python syntax error becomes SyntaxErrorException.
     */
    static String outputOf(String workingDirectory, String filepath, String... command) {
        ProcessRunner runner = new ProcessRunner(workingDirectory, command);
        try {
            // Only exit code 0 counts as success; output is returned even when something was
            // printed on standard error.
            if (runner.run() == 0) {
                return runner.output;
            }
        } catch (IOException e) {
            throw new RuntimeException("Parser could not run for file: " + filepath, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before the wait is turned into an unchecked exception.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Parser interrupted for file: " + filepath, e);
        }
        // Standard error, trimmed, becomes the message of the cause.
        IOException reported = new IOException(runner.errorOutput.trim());
        // Any mention of SyntaxError on standard error picks this branch over the generic failure.
        if (runner.errorOutput.contains("SyntaxError")) {
            throw new SyntaxErrorException(null, filepath, reported);
        }
        throw new RuntimeException("Parser failed for file: " + filepath, reported);
    }
}

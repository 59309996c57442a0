package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Runs gcc on a C file to get its control-flow-graph dump, the file FileParser reads.
 */
public final class CompilerCfgDumper {

    /**
     * Compiles the file without optimisation into a new temp folder, where gcc also writes the
     * dump (name.c.015t.cfg with gcc 12). A failed compile throws with gcc's message; a file with
     * no function gets no dump from gcc, so an empty one is handed on.
     */
    public File dumpCfg(final String sourceFilepath) {
        try {
            final Path folder = Files.createTempDirectory("cfg");
            final File source = new File(sourceFilepath).getAbsoluteFile();
            // -c skips linking, so no main is needed. The object goes into the new folder, where
            // the dump lands too.
            final Process gcc = new ProcessBuilder("gcc", "-O0", "-c", "-fdump-tree-cfg", source.getPath(),
                    "-o", folder.resolve(source.getName() + ".o").toString())
                    .redirectErrorStream(true)
                    .start();
            // stderr is merged into stdout and read before waitFor, so a full pipe cannot stall
            // gcc.
            final String output = new String(gcc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (gcc.waitFor() != 0) {
                throw new RuntimeException("gcc failed on " + sourceFilepath + ":\n" + output);
            }
            try (Stream<Path> files = Files.list(folder)) {
                // The folder is new, so the only .cfg file in it comes from this compile.
                final Path dump = files.filter(f -> f.toString().endsWith(".cfg")).findFirst().orElse(null);
                // An empty dump stands for a file without functions.
                return (dump != null ? dump : Files.createFile(folder.resolve(source.getName() + ".cfg"))).toFile();
            }
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException("Failed to run gcc on " + sourceFilepath, e);
        }
    }
}

package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

enum PythonCoreHolder {

    INSTANCE;

    PythonCoreLoader pythonCore=new PythonCoreLoader();

    /**
     * Copies each bundled resource into a new temp directory and records it, so parse lets these
     * files bypass the extension filter.
     */
    private PythonCoreHolder(){
        Path tmpDir =PythonCoreLoader.createTempDir("python_core_lib");
        Stream<ResourceEntry> stream=pythonCore.loadResources().stream();
        stream.forEach((e)->{
                    File file = Paths.get(tmpDir.toString(), e.name).toFile();
                    Path dest = file.toPath();
                    InputStream stream1 = e.stream;
                    try (stream1) {
                        // Fails if the target already exists; each temp directory is new, so names
                        // clash only if two resources share a file name.
                        Files.copy(stream1, dest);
                    } catch (IOException ex) {
                        throw new RuntimeException(
                                "Cannot copy file from " + stream1.toString() + " to "
                                        + dest.toString(), ex);
                    }
                    pythonCore.copiedFiles.add(file);
                }

        );

    }
}

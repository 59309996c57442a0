/*
 * Enum singleton whose construction copies each bundled Python core resource into a fresh temp
 * directory and records the copied files in its PythonCoreLoader. The copy happens once, when the
 * enum class initializes, which is triggered by first reading PythonCoreLoader.instance.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

enum PythonCoreHolder {

    INSTANCE;

    PythonCoreLoader pythonCore=new PythonCoreLoader();

    private PythonCoreHolder(){
        Path tmpDir =PythonCoreLoader.createTempDir("python_core_lib");
        pythonCore.loadResources().forEach((e)->{
                    File file = Paths.get(tmpDir.toString(), e.name).toFile();
                    Path dest = file.toPath();
                    InputStream stream = e.stream;
                    // try-with-resources closes each resource stream after the copy, including
                    // when the copy fails.
                    try (stream) {
                        Files.copy(stream, dest);
                    } catch (IOException ex) {
                        // A copy failure aborts enum initialization with an unchecked exception.
                        throw new RuntimeException(
                                "Cannot copy file from " + stream.toString() + " to "
                                        + dest.toString(), ex);
                    }
                    pythonCore.copiedFiles.add(file);
                }

        );

    }
}

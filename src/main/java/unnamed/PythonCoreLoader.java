/*
 * Locates the Python core files on the classpath and opens a stream for each, for PythonCoreHolder
 * to copy out. The shared instance comes from that holder, so reading it triggers the copy.
 * copiedFiles then lists the temp files, which AnalysisEngine.parse matches against to bypass its
 * extension check.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PythonCoreLoader {

    /**
     * The file name is the segment after the first slash; python_core/whitesource_runtime.py gives
     * whitesource_runtime.py.
     */
    private static final String[] resourcePaths= new String[]{
            "python_core/whitesource_runtime.py"
    };
    public static PythonCoreLoader instance = PythonCoreHolder.INSTANCE.pythonCore;
    /**
     * Filled by PythonCoreHolder; it is public and mutable.
     */
    public List<File> copiedFiles;

    public PythonCoreLoader() {
        this.copiedFiles=new ArrayList<>();
    }

    final Set<ResourceEntry> loadResources(){
       // ResourceEntry has no equals, so the set keeps one entry per path.
       Set<ResourceEntry> resources=new HashSet<>();

        try {
            for (String path: resourcePaths) {
                String filename = path.split("/")[1];
                URL resource=getClass().getClassLoader().getResource(path);
                // Jar resources are read through a JarURLConnection and others through openStream;
                // either way, the stream stays open for the consumer to close.
                if(resource.getProtocol().equals("jar")){
                    JarURLConnection connection= (JarURLConnection) resource.openConnection();
                    resources.add(new ResourceEntry(filename,connection.getInputStream()));
                }else{
                    resources.add(new ResourceEntry(filename,resource.openStream()));
                }
            }
          return resources;
        } catch (IOException e) {
            throw new RuntimeException("Cannot walk under python-core library", e);
        }
    }

    static Path createTempDir(String dir){
        try{
            // Each call creates a new, uniquely named directory under the system temp location,
            // with dir as its name prefix.
            return Files.createTempDirectory(dir);
        }catch (IOException e){
            throw new RuntimeException("Cannot create temp directory", e);
        }
    }




}

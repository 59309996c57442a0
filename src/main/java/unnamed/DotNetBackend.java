/*
 * Parses .NET sources by running the PrioritizeArParser project with dotnet run and reading its
 * JSON into an ARFile through the engine's Gson. The parser directory and config name persist
 * between calls, and later non-null arguments replace them. postProcess flags a method as a
 * constructor when it is a direct subtype of a class and shares that class's name.
 */
package unnamed;

import java.io.File;

import org.whitesource.analysis.ar.nodes.ARClass;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARMethod;
import org.whitesource.analysis.ar.nodes.ARType;

public final class DotNetBackend extends AnalysisEngine {

    /**
     * Static, so every instance shares one directory. Both the constructor and any non-null
     * parserDir passed to parseFile overwrite it.
     */
    private static File parserDir = new File(
            SettingsLookup.resolvePath("../../dotNet/DotnetPrioritize/PrioritizeArParser"));
    /**
     * Kept between calls: a null configName in a later call reuses the last non-null value.
     */
    private String configName;

    DotNetBackend(File parserDir) {
        DotNetBackend.parserDir = parserDir;
    }

    @Override
    protected final void postProcess(ARType root) {
        root.getDescendants().forEach((node) -> {
            if (node instanceof ARClass) {
                ARClass arc = (ARClass) node;
                arc.getDirectSubtypes().forEach((type) -> {
                    if (!(type instanceof ARMethod)) {
                        return;
                    }

                    // For example, a method Foo inside class Foo is flagged, while a method Bar
                    // inside Foo is not.
                    if (type.getName().equals(arc.getName())) {
                        ((ARMethod) type).setConstructor(true);
                    }
                });
            }
        });
    }

    @Override
    protected final ARFile parseFile(String filepath, String configName, File parserDir) {
        if (parserDir != null) {
            DotNetBackend.parserDir = parserDir;
        }
        if (configName != null) {
            this.configName = configName;
        }
        CommandRunner runner = new CommandRunner(DotNetBackend.parserDir.toString(),
                this.configName, filepath);
        // Puts dotnet run before the runner's arguments; for example, args {a, b} gives {dotnet,
        // run, a, b}.
        String[] prefix = new String[]{"dotnet", "run"};
        String[] args = runner.args;
        String[] allArgs = new String[prefix.length + args.length];
        System.arraycopy(prefix, 0, allArgs, 0, prefix.length);
        System.arraycopy(args, 0, allArgs, prefix.length, args.length);
        String json = runner.run(allArgs);
        // The output must be JSON whose node_type and literalType fields match the labels
        // registered in the engine.
        return gson.fromJson(json, ARFile.class);
    }
}

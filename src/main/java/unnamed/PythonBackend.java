/*
 * Parses Python sources by running a run.bat or run.sh script from the parser directory and
 * reading its JSON output into an ARFile. The script command is resolved on the first parse and
 * kept in the shared command runner until reset replaces it. postProcess flags each method named
 * __init__ whose parent is a class as a constructor.
 */
package unnamed;

import java.io.File;

import org.whitesource.analysis.ar.nodes.ARClass;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARMethod;
import org.whitesource.analysis.ar.nodes.ARType;

public final class PythonBackend extends AnalysisEngine {

    /**
     * Set by forLanguage; parseFile resolves scripts from its parserDir argument rather than from
     * this field.
     */
    public final File runDirectory;

    protected PythonBackend(File runDirectory) {
        this.runDirectory = runDirectory;
    }

    @Override
    protected final ARFile parseFile(String filepath, String configName, File parserDir) {
        if (commandRunner.command == null) {
            commandRunner.command = SettingsLookup.resolvePath(SettingsLookup.selectScript(
                                    parserDir + File.separator + "run.bat",
                                    parserDir + File.separator + "run.sh"));
            // A shell script path gets an sh prefix, so the runner launches it through sh.
            if (commandRunner.command.contains("run.sh")) {
                commandRunner.command = "sh " + commandRunner.command;
            }
        }
        String json = commandRunner.run(filepath, configName);
        return gson.fromJson(json, ARFile.class);
    }

    @Override
    protected final void postProcess(ARType root) {
        root.getDescendants().forEach((node) -> {
            // A function named __init__ whose parent is not an ARClass stays unflagged. This check
            // depends on the parents assigned earlier in parse.
            if (node instanceof ARMethod && node.getParent() instanceof ARClass &&
                    ((ARMethod) node).getName().equals("__init__")) {
                ((ARMethod) node).setConstructor(true);
            }
        });
    }
}

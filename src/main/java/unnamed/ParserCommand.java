package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the external AR parser on one file and returns the AR JSON it prints.
 */
public final class ParserCommand {
    /**
     * The parser script, prefixed with "sh " when it is run through the shell.
     */
    public String command;

    public String run(String filepath, String configName) {
        List<String> commandLine = new ArrayList<>();
        // Only the "sh " prefix is split off. "sh parse.sh" runs sh with parse.sh, then the file,
        // then the config name if there is one; any other spaces stay inside one argument.
        if (command.startsWith("sh ")) {
            commandLine.add("sh");
            commandLine.add(command.substring(3));
        } else {
            commandLine.add(command);
        }
        commandLine.add(filepath);
        if (configName != null) {
            commandLine.add(configName);
        }
        return ProcessRunner.outputOf(null, filepath, commandLine.toArray(new String[0]));
    }
}

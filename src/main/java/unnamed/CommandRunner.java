package unnamed;

/**
 * Runs the .NET AR parser once, in its project folder, for one file.
 */
public final class CommandRunner {
    private final String parserDir;
    private final String filepath;
    /**
     * The parser's own arguments: the file, then the mapping file when there is one.
     */
    public String[] args;

    public CommandRunner(String parserDir, String configName, String filepath) {
        this.parserDir = parserDir;
        this.filepath = filepath;
        // Example: file a.cs with config m.json gives [a.cs, m.json]; with no config, it gives
        // [a.cs].
        this.args = configName == null ? new String[]{filepath} : new String[]{filepath, configName};
    }

    public String run(String[] commandLine) {
        return ProcessRunner.outputOf(parserDir, filepath, commandLine);
    }
}

/*
 * Finds where vulnerable elements of Python dependencies are reached from project code, and checks
 * that those elements exist in the library sources. findDotsForSource first sets projectRoot,
 * sourceRoot, sitePackagesFile and importsFile. It may install a virtualenv, writes each module
 * and its absolute path to JSON, and runs the external DotsExporter.py script. It then reads the
 * dots back through the graph overload and validates elements through collectBadElements and
 * resolveElement, which parse library files with the Python AnalysisEngine. collectGroups and
 * mergeIntoGroups group import-graph nodes around each element, and filterMatchingElements narrows
 * elements to the dependencies and locators in use.
 */
package unnamed;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.whitesource.agent.api.model.DependencyInfo;
import org.whitesource.agent.via.api.VulnerabilityAnalysisResult;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARType;

import whitesource.analysis.utils.LoggerQueueSingleton;
import whitesource.analysis.utils.Utils;
import whitesource.analysis.vulnerabilities.BadElement;
import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import whitesource.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import whitesource.via.api.vulnerability.mapping.VulnerableElement;
import whitesource.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/**
 * Implementation of graph analysis for Python
 */
public class PythonDependencyAnalyzer extends AbstractPackageAnalyzer {
    /**
     * Leading segment names that collectBadElements drops from an element name when the first
     * lookup fails; the segment is lowercased before the check, so "Src.pkg.mod" also qualifies.
     */
    private static final List<String> SOURCE_DIRECTORY_NAMES = Lists.newArrayList("src", "lib");
    private LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();

    // relation of python modules to their paths
    private Map<String, String> modulePaths;

    //path to a exported site packages file
    private String sitePackagesFile;

    /**
     * Fixes the language to Python and resets the engine for that language before any file of this
     * analyzer is parsed with it.
     */
    public PythonDependencyAnalyzer(AnalysisParams params, ProgressListener progressListener) {
        super(params, progressListener);
        this.language = Language.Python;
        this.analysisEngine = AnalysisEngine.forLanguage(this.language);
        this.analysisEngine.reset();
    }

    /**
     * Matches any os.name that contains "win" in any case; it picks the batch-file paths below
     * over the sh ones.
     */
    private static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().contains("win");
    }

    /**
     * first is the python command and second the pip command, read from settings with defaults
     * python3 and pip3.
     */
    private static Pair<String, String> pythonAndPipCommands() {
        String python = SettingsLookup.getOrDefault("python", "python3");
        String pip = SettingsLookup.getOrDefault("pip", "pip3");
        return new Pair<>(python, pip);
    }

    /**
     * Maps each non-blank module path to its dependency's sha1 and skips blank paths. Paths are
     * made absolute against the JVM working directory, and when two dependencies yield the same
     * path the one seen later overwrites the sha1.
     */
    @Override
    protected final Map<Path, String> collectModulePaths(Collection<DependencyInfo> dependenciesInfo) {
        Map<Path, String> pathToSha1 = new HashMap<>();
        dependenciesInfo.stream().forEach(dependencyInfo -> dependencyInfo.getDependencyModulesToPaths()
                .entrySet().forEach(entry -> {
                    if (StringUtils.isNotBlank(entry.getValue())) {
                        if (dependencyInfo.getEuaArtifactId().contains(".")) {
                            // For a dotted artifact id such as "a.b", the first segment "a" is
                            // removed from the end of the module path, and the full id is then
                            // appended as nested directories "a/b".
                            String packageName = dependencyInfo.getEuaArtifactId().split("\\.")[0];
                            // removeEnd strips only an exact trailing match, so for id "a.b" the
                            // path "/x/site/a" becomes "/x/site/" and then "/x/site/a/b", while
                            // "/x/other" is kept and becomes "/x/other/a/b".
                            String directory =
                                    StringUtils.removeEnd(Paths.get(entry.getValue()).toAbsolutePath().toFile().toString(), packageName);
                            Path artifactIdPackage = Paths.get(directory, dependencyInfo.getEuaArtifactId().replace(".", File.separator));
                            pathToSha1.put(artifactIdPackage, dependencyInfo.getSha1());
                        } else {
                            Path moduleAbsolutePath = Paths.get(entry.getValue()).toAbsolutePath();
                            pathToSha1.put(moduleAbsolutePath, dependencyInfo.getSha1());
                        }
                    }
                }));
        return pathToSha1;
    }

    /**
     * Fixed analyzer name "pip-requirements".
     */
    @Override
    protected final String getName() { return "pip-requirements";}

    /**
     * The dependency tree stays part of the analysis for Python.
     */
    @Override
    protected final boolean isDependencyTreeIgnored() {
        return false;
    }

    /**
     * Runs the base pruning first and returns its result unchanged; the Python-specific part only
     * logs EUA010 and removes blank module entries. A dependency with no module paths at all gets
     * one EUA010 entry, while otherwise each module with a blank path gets its own entry and is
     * removed.
     */
    @Override
    protected final boolean pruneEmptyModulePaths(AnalysisVulnerabilityElements elements, String euaArtifactId, DependencyInfo dependencyInfo) {
        boolean result = super.pruneEmptyModulePaths(elements, euaArtifactId, dependencyInfo);
        // Keys are gathered during the loop and removed after it, because removing from the map
        // while iterating its entry set can throw ConcurrentModificationException.
        List<String> keysToRemove = new LinkedList<>();

        if (dependencyInfo.getDependencyModulesToPaths().isEmpty()) {
            String errorDetails = new StringBuilder()
                    .append("(artifactId:")
                    .append(dependencyInfo.getEuaArtifactId())
                    .append(" no module paths)")
                    .toString();
            logger.error(ErrorCode.EUA010, errorDetails, dependencyInfo.getSha1(), PythonDependencyAnalyzer.class);
        } else {
            // remove all mappings that do not have paths
            for (Map.Entry<String, String> entry : dependencyInfo.getDependencyModulesToPaths().entrySet()) {
                if (StringUtils.isBlank(entry.getValue())) {
                    keysToRemove.add(entry.getKey());
                    String errorDetails = new StringBuilder()
                            .append("(artifactId:")
                            .append(dependencyInfo.getEuaArtifactId())
                            .append(", module: ")
                            .append(entry.getKey())
                            .append(")").toString();
                    logger.error(ErrorCode.EUA010, errorDetails, dependencyInfo.getSha1(), PythonDependencyAnalyzer.class);
                }
            }
            keysToRemove.forEach(dependencyInfo.getDependencyModulesToPaths()::remove);
        }

        return result;
    }

    /**
     * Project root is the manifest's parent directory, e.g. "/p/requirements.txt" gives "/p"; the
     * path must have a parent component.
     */
    @Override
    protected final Path getProjectRoot(Path manifestFilePath) {
        return manifestFilePath.toFile().getParentFile().toPath();
    }

    /**
     * Python needs no step after analysis.
     */
    @Override
    protected final void afterAnalysis(Collection<DependencyInfo> dependencies, Utils utils, Path projectRoot,
                                       AnalysisVulnerabilityElements allAvailableElements,
                                       GlobalVulnerabilityAnalysisResult result) { }

    /**
     * Accepts manifests, any directory (see isManifestFile) and every .py file.
     */
    @Override
    public final boolean acceptsFile(File file) {
        return isManifestFile(file) || file.getName().endsWith(".py");
    }

    /**
     * Matches by name suffix, so "dev-requirements.txt" and "mysetup.py" also count, and any
     * directory is treated as a manifest.
     */
    private static boolean isManifestFile(File file) {
        return file.getName().endsWith("requirements.txt") ||
                file.getName().endsWith("setup.py") ||
                file.isDirectory();
    }

    @Override
    @SneakyThrows
    public final Map<ModuleDirectory, Set<String>> findDotsForSource(
            List<DependencyInfo> dependencies, AnalysisVulnerabilityElements elements,
            String manifestFilePath, String master, File tempDirectory, GraphRepository graph,
            Map<Path, String> sourceMap) {

        String python = pythonAndPipCommands().first;
        String toolDirectoryName = "python";
        String importerWorkingDirectory = "../python/python";
        // locate the python tool folder
        this.projectRoot =  this.pathResolver.resolveToolDirectory(this.analysisParams.baseDirectory,
                this.logger, Language.Python.toString(), toolDirectoryName, importerWorkingDirectory, (String name) -> name.endsWith(".py") || name.endsWith(".txt") || name.endsWith(".bat") || name.endsWith(".sh"));
        // sourceRoot is set to the resolved tool directory; resolveElement passes sourceRoot to
        // parseFile, so this must happen before collectBadElements runs below.
        this.sourceRoot = this.projectRoot;


        File importsDirectory;
        // Resolves to an "out" sibling of tempDirectory, e.g. temp "/w/t/dots" gives "/w/t/out";
        // nothing here creates it, so FileWriter below needs it to exist already.
        importsDirectory = Paths.get(tempDirectory.getCanonicalPath(), "../out").toFile().getCanonicalFile();
        tempDirectory.mkdirs();
        // Three steps run in order in the tool directory: pip installs virtualenv for the user, a
        // "venv" virtualenv is created, and the install script runs. Their exit codes are not
        // inspected.
        if(this.installRequired){
            Path installationDirectory = this.projectRoot;

            Pair<String, String> installCommands = pythonAndPipCommands();
            String installPython = installCommands.first;
            String pip = installCommands.second;
            // The command is split on single spaces, so a python setting such as "py -3" becomes
            // separate arguments "py", "-3", "-m", ...
            String pipUpdate = installPython + " -m " + pip + " install --user virtualenv";
            ProcessRunner pipUpgrade = new ProcessRunner(installationDirectory.toString(), pipUpdate.split(" "));
            pipUpgrade.run();

            String createVenv = installPython + " -m virtualenv venv";
            ProcessRunner venvCreation = new ProcessRunner(installationDirectory.toString(), createVenv.split(" "));
            venvCreation.run();

            // On Windows the canonical path of install.bat is run; elsewhere sh runs install.sh,
            // given by relative name.
            String[] installOptions;
            if (isWindows()) {
                installOptions = Paths
                        .get(installationDirectory.toString(), "install.bat")
                        .toFile().getCanonicalPath().split(" ");
            } else {
                installOptions = "sh install.sh".split(" ");
            }

            ProcessRunner installationRunner = new ProcessRunner(installationDirectory.toString(), installOptions);
            installationRunner.run();
        }

        // sitePackagesFile is written below and handed to the exporter with -s.
        sitePackagesFile = Paths.get(importsDirectory.getCanonicalPath(), "site_packages.json").toString();
        // For the example above this is "/w/t/out/../data/imports.json", i.e.
        // "/w/t/data/imports.json"; resolveElement passes it to every parseFile call.
        importsFile = Paths.get(importsDirectory.getCanonicalPath(), "../data/imports.json").toString();

        // Rebuilt on every call; when two dependencies expose the same module name, the one
        // processed later wins.
        modulePaths = new HashMap<>();
        // collect modules and their paths
        dependencies.forEach(depInfo -> depInfo.getDependencyModulesToPaths().forEach(
                        (module, path) -> modulePaths.put(module, new File(path).getAbsolutePath()))
        );

        // try-with-resources closes and flushes the writer, so the JSON object {"module":
        // "/abs/path", ...} is complete before the exporter runs.
        try (Writer writer = new FileWriter(sitePackagesFile)) {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            gson.toJson(modulePaths, writer);
        }

        // The paths are quoted, since the script's shell would split one that holds a space.
        String analysisOptions = " -d \"" + new File(master).getParentFile().getCanonicalPath()
                + "\" -e \"" + tempDirectory.getCanonicalPath()
                + "\" -s \"" + sitePackagesFile + "\"";


        // Path of the exporter script under the tool directory at
        // sources/imprecise_analysis/DotsExporter.py.
        String exporterScriptPath = Paths.get(projectRoot.toString(), "sources","imprecise_analysis","DotsExporter.py").toFile().getCanonicalPath();
        String dotExportCommand;
        String[] dotExportCommandLine;
        // The Windows line chains activate.bat, a PYTHONPATH setting and the script call with
        // "&&", and is then split on spaces into arguments.
        if (isWindows()){
            dotExportCommand = Paths.get(projectRoot.toString(), "venv/Scripts/activate.bat").toString()
                    + " && set PYTHONPATH=" + projectRoot + " && "+ python + " " + exporterScriptPath + analysisOptions;
            dotExportCommandLine = dotExportCommand.split(" ");
        }
        else {
            // Elsewhere the command goes into run_exporter.sh. That script sources
            // ./venv/bin/activate relative to its working directory, which is why projectRoot is
            // passed as the working directory below.
            dotExportCommand = "export PYTHONPATH=\"" + projectRoot + "\" && " + python + " \"" + exporterScriptPath + "\"" + analysisOptions;
            String[] setupActivation = new String[]{"#!/bin/bash", ". ./venv/bin/activate", dotExportCommand};
            // Files.write with default options creates the script or truncates an existing one, so
            // each run overwrites it.
            Path startupFile = Files.write(Paths.get(projectRoot.toString(), "run_exporter.sh"), Arrays.asList(setupActivation), StandardCharsets.UTF_8);
            dotExportCommandLine =  new String[]{"sh", startupFile.toFile().getCanonicalPath()};
        }

        this.logger.safeLogInfo("Dot Exporter: executing in " + projectRoot + ". Args= " + String.join(" ",dotExportCommandLine), PythonDependencyAnalyzer.class);
        ProcessRunner dotExportRunner = new ProcessRunner(projectRoot.toString(), dotExportCommandLine);
        // The exit code decides failure; error output on a zero exit is only logged as info.
        int result = dotExportRunner.run();
        String processErrorOutput = dotExportRunner.errorOutput;

        if(result != 0)
        {
            throw new RuntimeException(
                String.format("Failed while extracting dots from project files.%n process exit-code: %d%n process err output: %s",result, processErrorOutput));
        }

        if (! Strings.isNullOrEmpty(processErrorOutput))
        {
            LoggerQueueSingleton.getInstance().safeLogInfo("Dot Exporter: " + processErrorOutput, PythonDependencyAnalyzer.class );
        }

        // Counts the entries the exporter left in tempDirectory, which mkdirs created above.
        this.logger.safeLogInfo("Dot Exporter: dots in folder " + tempDirectory.getCanonicalPath() + " : " + tempDirectory.listFiles().length, PythonDependencyAnalyzer.class);

        // Dots come from the graph overload, which uses the manifest path from analysisParams
        // rather than the manifestFilePath argument.
        Map<ModuleDirectory, Set<String>> modulesToDots = findDotsForSource(graph, analysisParams.getManifestPath(), sourceMap);
        List<BadElement> validationErrors = collectBadElements(elements, sourceMap);
        // bad_elements.json is written only when some element failed validation; a write error is
        // logged as a warning and the dots are still returned.
        if (validationErrors.size() > 0){
            try {
                logger.infoInNewFile(validationErrors,  "bad_elements.json", validationErrors.getClass());
            } catch (IOException e) {
                logger.warn("Failed to write bad elements file: " + e.getMessage());
            }
        }

        return modulesToDots;
    }

    /**
     * Union of the source files resolved for each module directory; the set drops files shared by
     * several modules.
     */
    @Override
    protected final Set<String> collectSourceFiles(Map<ModuleDirectory, Set<String>> moduleToDots){
        Set<String> sourceFiles = new HashSet<>();
        for (ModuleDirectory moduleDir : moduleToDots.keySet()) {
            sourceFiles.addAll(resolveSourceFiles(moduleDir, moduleToDots.get(moduleDir)));
        }
        return sourceFiles;
    }

    /**
     * A directory path ending in ".py" stands for a single file, and its sources are ignored.
     * Otherwise each module is resolved by resolveModuleFile and kept only if the resulting file
     * exists.
     */
    private static Set<String> resolveSourceFiles(ModuleDirectory moduleDirectory, Set<String> sources) {
        Set<String> sourceFileSet = new HashSet<>();
        if (moduleDirectory.directory.toString().endsWith(".py")) {
            sourceFileSet.add(moduleDirectory.directory.toString());
        } else {
            Path directoryPath = moduleDirectory.directory;
            for (String module : sources) {
                File potentialSourceFile = resolveModuleFile(directoryPath, module);
                if (potentialSourceFile.exists()) {
                    sourceFileSet.add(potentialSourceFile.toString());
                }
            }
        }
        return sourceFileSet;
    }

    /**
     * Tries the module path as given, relative to the working directory, and then under
     * directoryPath with leading segments dropped one at a time. For module "pkg/sub/m.py" and
     * directory "/lib" it tries "/lib/pkg/sub/m.py", "/lib/sub/m.py" and "/lib/m.py". If none
     * exists it returns the original, non-existent File, which the caller skips.
     */
    private static File resolveModuleFile(Path directoryPath, String module){
        File potentialSourceFile = new File(module);
        if (!potentialSourceFile.exists()) {
            // The separator is escaped for the regex: "\\/" on Unix and "\\\\" (one backslash) on
            // Windows.
            String[] moduleSplit = module.split("\\" + File.separator);
            for (int i = 0; i < moduleSplit.length; i++) {
                String suffix = StringUtils.join(moduleSplit, File.separator, i, moduleSplit.length);
                File actualFile = new File(directoryPath + File.separator + suffix);
                if (actualFile.exists()) {
                    return actualFile;
                }

            }
        }
        return potentialSourceFile;
    }

    @Override
    public final int getPriority() { return 5; }

    @Override
    public final boolean isOptional() {
        return false;
    }

    /**
     * True only for an existing manifest-like file or directory; any exception thrown by the
     * checks yields false.
     */
    @Override
    public final boolean isReadableManifest(File file) {
        try {
            return file.exists() && isManifestFile(file);
        } catch (Exception e){
            return false;
        }
    }

    /**
     * Uses the path name as the search root with flag FALSE; sourceMap and searchStrings are not
     * consulted.
     */
    @Override
    public final Pair<Path, Boolean> resolveSearchRoot(String pathName, Map<Path, String> sourceMap, StringSetHolder searchStrings) {
        return new Pair<>(Paths.get(pathName), Boolean.FALSE);
    }

    /**
     * A new DotAnalysisRunner is made per call and collects dots for the manifest from the graph.
     */
    @Override
    public final Map<ModuleDirectory, Set<String>> findDotsForSource(GraphRepository dependencyGraph,
                                                          String manifestPath,
                                                          Map<Path, String> sourceMap) {
        DotAnalysisRunner dotAnalysisRunner = new DotAnalysisRunner();
        return dotAnalysisRunner.collectDots(manifestPath, dependencyGraph,sourceMap);
    }

    /**
     * Builds a new element set with libraries whose sha1 is a key of
     * utils.mapBySha1(dependencies). For each, it keeps only exposed elements whose locator, cut
     * at the first "@", is in includes. Kept elements are copied into fresh
     * AnalysisLibVulnerableElement objects with the same vulnerability, and libraries left with no
     * element are dropped.
     */
    @Override
    public final AnalysisVulnerabilityElements filterMatchingElements(Collection<DependencyInfo> dependencies, Utils utils, AnalysisVulnerabilityElements elements, Collection<String> includes) {

        Map<String, String> artifactIdsBySha1 = utils.mapBySha1(dependencies);
        AnalysisVulnerabilityElements matchedElements = new AnalysisVulnerabilityElements();

        for (String sha1 : elements.getSha1ToElements().keySet()) {
            for (AnalysisLibVulnerableElement lve : elements.getSha1ToElements().get(sha1)) {
                // Membership is tested with the element's own sha1, but results are stored under
                // the outer map key sha1.
                if (artifactIdsBySha1.containsKey(lve.getSha1())) {
                    AnalysisLibVulnerableElement elementForAddition = new AnalysisLibVulnerableElement(lve.getSha1(), lve.getArtifactId());
                    elementForAddition.setVulnerability(lve.getVulnerability());
                    for (VulnerableElement exposed : lve.getElements()) {
                        String element = exposed.getElement();
                        if (element.contains("@")) {
                            element = element.split("@")[0];
                        }
                        if (includes.contains(element)) {
                            elementForAddition.addElement(exposed);
                        }
                    }
                    if (elementForAddition.getElements().size() > 0) {
                        if (!matchedElements.getSha1ToElements().containsKey(sha1)) {
                            matchedElements.getSha1ToElements().put(sha1, new HashSet<>());
                        }
                        matchedElements.getSha1ToElements().get(sha1).add(elementForAddition);
                    }
                }
            }
        }
        return matchedElements;
    }

    /**
     * Text before the first "@": "x@y" gives "x", and a locator without "@" is returned unchanged.
     */
    @Override
    protected final String stripVersion(String elementLocator) {
        return elementLocator.contains("@") ? elementLocator.substring(0, elementLocator.indexOf("@")) : elementLocator;
    }

    /**
     * Matcher values come from the sourceMap field; the predicate is true when its second argument
     * ends with its first.
     */
    @Override
    protected final StringMatcher<String> createMatcher(){
        StringMatcher<String> innerMatcher = new StringMatcher<>(sourceMap::get);
        innerMatcher.matchPredicate = (parent, suffix) -> suffix.endsWith(parent);
        return innerMatcher ;
    }

    /**
     * Checks every vulnerable element of every library whose source path is known and returns
     * those that cannot be fully located. Lookup runs up to three times: as given, with a leading
     * src or lib segment dropped, and with a first segment that the library path ends with
     * dropped. Located elements are rewritten as "file@Type&member*path". Unlocated or partly
     * located ones mark their vulnerability NO_ELEMENTS_IN_DATABASE and are logged as EUA280.
     */
    private List<BadElement> collectBadElements(AnalysisVulnerabilityElements allAvailableElements, Map<Path, String> sourceMap) {
        List<BadElement> badElements = new ArrayList<>();

        for (Collection<AnalysisLibVulnerableElement> libraryElements : allAvailableElements.getSha1ToElements().values()) {
            for (AnalysisLibVulnerableElement analysisLibVulElement : libraryElements) {
                String sha1 = analysisLibVulElement.getSha1();
                Path librarySourcePath = findLibrarySourcePath(analysisLibVulElement, sourceMap);

                if (librarySourcePath == null) {
                    continue;
                }

                for (VulnerableElement element : analysisLibVulElement.getElements()) {
                    // A fresh set per element, so replaceUnresolved gets at most this element's
                    // pair; it is still called when the set is empty.
                    Set<Pair<String, String>> pairs = new HashSet<>();
                    String elementName = element.getElement();
                    ElementLocation elementLocation = resolveElement(elementName, librarySourcePath);

                    if (!elementLocation.found && StringUtils.isNotBlank(elementName)) {
                        // Limit 2 splits only at the first dot: "src.pkg.mod" gives ["src",
                        // "pkg.mod"].
                        String[] parts = elementName.split("\\.", 2);
                        String libraryPrefix = parts[0];
                        // drop a leading source directory name such as src or lib
                        if (parts.length == 2 && SOURCE_DIRECTORY_NAMES.contains(libraryPrefix.toLowerCase())) {
                            elementName = parts[1];
                            elementLocation = resolveElement(elementName, librarySourcePath);
                        }
                        if (!elementLocation.found) {
                            String[] splitType = elementName.split("\\.", 2);
                            // For library path "/site/requests" and element "requests.api.get",
                            // the first segment "requests" is a suffix of the path, so "api.get"
                            // is resolved inside the library. The suffix test is a plain string
                            // check, so "/site/myrequests" matches too.
                            String normalizedFileName = splitType.length == 2 ? (librarySourcePath.toString().endsWith(splitType[0]) ? splitType[1] : "" ) : "";
                            if (!Strings.isNullOrEmpty(normalizedFileName)) {
                                elementLocation = resolveElement(normalizedFileName, librarySourcePath);
                                // The reported element path keeps the full name, e.g.
                                // "requests/api/get", not the shortened one.
                                elementLocation.elementPath = toPathString(elementName);
                            }
                        }
                    }

                    if (elementLocation.found) {
                        // E.g. file "/site/requests/api.py", type "Session" and member "get" give
                        // "/site/requests/api.py@Session&get*requests/api/Session"; type and
                        // member parts are left out when not found.
                        String finalRelativePath = new StringBuilder(elementLocation.fileName).append("@").toString();
                        finalRelativePath += elementLocation.typeFound ? elementLocation.typeName : "";
                        finalRelativePath += elementLocation.memberFound ? ("&" + elementLocation.memberName) : "";
                        finalRelativePath += "*" + elementLocation.elementPath ;

                        pairs.add(new Pair<>(element.getElement(), finalRelativePath));
                        // Text before the first "@" is the parsed file, recorded in visitedFiles.
                        String truncatedPath = finalRelativePath.substring(0, finalRelativePath.indexOf("@"));
                        visitedFiles.add(new File(truncatedPath));
                    }

                    // An element that resolved with both its type and member found stops after
                    // this call; the rest of the loop body handles failures.
                    ElementResolver.replaceUnresolved(analysisLibVulElement, pairs);

                    // a located element is reported only when its type or member is missing
                    if (elementLocation.found) {
                        boolean memberMissing = !StringUtils.isBlank(elementLocation.memberName) && !elementLocation.memberFound;
                        boolean typeMissing = !StringUtils.isBlank(elementLocation.typeName) && !elementLocation.typeFound;
                        if (!memberMissing && !typeMissing) {
                            continue;
                        }
                    }

                    // A single failing element marks the whole vulnerability of this sha1; a later
                    // successful element does not reset the status.
                    String vulnerability = analysisLibVulElement.getVulnerability();
                    getResultsBySha1().putIfAbsent(sha1, new HashMap<>());
                    getResultsBySha1().get(sha1).put(vulnerability, VulnerabilityAnalysisResult.Status.NO_ELEMENTS_IN_DATABASE);

                    badElements.add(new BadElement(element, analysisLibVulElement.getArtifactId(), analysisLibVulElement.getVulnerability(),
                            analysisLibVulElement.getSha1(), elementLocation.syntaxError, elementLocation.parseFailed));

                    String message;
                    // When parsing failed, the message also carries the parse error text stored by
                    // resolveElement.
                    if (elementLocation.error == null) {
                        message = String.format("Couldn't find element %s of %s in its library source files [sha1: %s, library source files: %s]",
                                element.getElement(), vulnerability, sha1, librarySourcePath);
                    } else {
                        message = String.format("Couldn't find element %s of %s in its library source files [sha1: %s, library source files: %s] due to error in %s",
                                element.getElement(), vulnerability, sha1, librarySourcePath, elementLocation.error);
                    }
                    logger.error(ErrorCode.EUA280, "", message, PythonDependencyAnalyzer.class);
                }
            }
        }
        return badElements;
    }

    /**
     * Return library source files
     *
     * @param analysisLibVulnerableElement - library vulnerable elements, contain SHA1
     * @param sourceMap                    - source map
     * @return Path of library source files
     */
    private Path findLibrarySourcePath(AnalysisLibVulnerableElement analysisLibVulnerableElement, Map<Path, String> sourceMap) {
        // Returns the first sourceMap key whose sha1 matches case-insensitively, in map iteration
        // order. If none matches, the vulnerability is marked FAILURE and null tells the caller to
        // skip the library.
        String sha1 = analysisLibVulnerableElement.getSha1();

        for (Map.Entry<Path, String> entry : sourceMap.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(sha1)) {
                return entry.getKey();
            }
        }
        getResultsBySha1().putIfAbsent(sha1, new HashMap<>());
        getResultsBySha1().get(sha1).put(analysisLibVulnerableElement.getVulnerability(), VulnerabilityAnalysisResult.Status.FAILURE);
        logger.warn("Failed to locate library source files for elements of " + analysisLibVulnerableElement.getVulnerability() + ". Artifact: " + analysisLibVulnerableElement.getArtifactId() + ", Artifact SHA1: " + sha1);
        return null;
    }

    /**
     * Derives candidate .py file names from element locators of the form "file@...*path" and
     * collects one name per element at most.
     */
    @Override
    protected final Set<String> getSourceFileNames(AnalysisLibVulnerableElement analysisLibVulnerableElement){
        Set<String> firstSourceFileNames = new HashSet<>();
        for (VulnerableElement vulnerableElement : analysisLibVulnerableElement.getElements()) {
            String elementPath = vulnerableElement.getElement();
            String filtered = null;

            // For "/s/pkg/mod.py@Cls*pkg/mod/Cls", filtered is "/s/pkg/mod.py" and the path after
            // the last "*" is "pkg/mod/Cls". The walk tries "pkg/mod/Cls.py", then "pkg/mod.py",
            // which matches, so "pkg/mod.py" is added.
            if (elementPath.contains("@")) {
                filtered = elementPath.substring(0, elementPath.lastIndexOf("@"));
            }

            // Without "@" nothing is filtered, so the path (after any "*") gets ".py" appended
            // directly.
            if (elementPath.contains("*")) {
                elementPath = elementPath.substring(elementPath.lastIndexOf("*") + 1);
            }

            if (StringUtils.isNotBlank(filtered)) {
                // Walks up the element path one directory at a time until filtered ends with it
                // plus ".py"; if nothing matches, elementPath becomes null and no name is added.
                while (StringUtils.isNotBlank(elementPath) && !filtered.endsWith(elementPath + ".py")) {
                    elementPath = new File(elementPath).getParent();
                }
            }

            if (elementPath != null) {
                firstSourceFileNames.add(elementPath + ".py");
            }
        }
        return firstSourceFileNames;
    }

    /**
     * Finds the file, type and member named by a dotted element under librarySourcePath. Longer
     * path prefixes are tried as the .py file first, and the first existing file is parsed; the
     * trailing segments become the type name. The type is then looked up in the parsed file and
     * the member in that type, or in the file when the type is absent. Parse errors set
     * syntaxError or parseFailed and do not stop the search for a shorter file.
     */
    private ElementLocation resolveElement(String element, Path librarySourcePath) {
        ElementLocation elementLocation = new ElementLocation();
        String fullFileName;

        // optional member name after ':'
        if (element.contains(":")) {
            // "pkg.mod.C:m" gives member "m"; with several colons only the second item is kept as
            // the member.
            String[] items = element.split(":");
            elementLocation.memberName = items[1];
        }

        // Now "pkg/mod/C" on Unix; the member part is gone.
        element = toPathString(element);
        fullFileName = element;

        // get precise element location
        AnalysisEngine analysisEngine = AnalysisEngine.forLanguage(Language.Python);
        ARFile arFile = null;
        elementLocation.fileName = fullFileName;
        elementLocation.typeName = "";
        int index = 0;
        // Trace for "requests.api.Session" under directory "/site" on Unix:
        // "/site/requests/api/Session.py" is missing, so the cut gives file "requests/api" and
        // type "Session". "/site/requests/api.py" then exists and is parsed, ending the loop.
        do {
            if (StringUtils.isNotBlank(elementLocation.fileName)) {
                String openFileName = elementLocation.fileName;
                Path possibleFile;
                // When the library source is a single file, that same file is tried in every
                // round.
                possibleFile = librarySourcePath.toFile().isFile() ? librarySourcePath : Paths.get(librarySourcePath.toString(), openFileName + ".py");

                if (Files.exists(possibleFile)) {
                    elementLocation.fileName = possibleFile.toString();

                    try {
                        // The same importsFile and sourceRoot set by findDotsForSource are used
                        // for every parse.
                        arFile = analysisEngine.parseFile(elementLocation.fileName, importsFile, sourceRoot.toFile());
                    } catch (SyntaxErrorException e) {
                        elementLocation.error = e.getCause().toString();
                        elementLocation.syntaxError = true;
                        logger.error(ErrorCode.EUA270, "", String.format("Syntax error in file %s", e.getMessage()), PythonDependencyAnalyzer.class);
                    } catch (Exception e) {
                        elementLocation.parseFailed = true;
                        elementLocation.error = String.valueOf(e.getCause());
                        logger.error("File parse failed. Cause:\n" + String.valueOf(e.getCause()));
                    }

                    // elementPath is recorded only after a successful parse; an exception leaves
                    // arFile null, so a shorter prefix is tried next.
                    if(arFile != null) {
                        elementLocation.elementPath = fullFileName;
                    }
                }
                // Moves to the next separator after the previous one; -1 means no separator is
                // left, which ends the loop once nothing has parsed.
                index = fullFileName.indexOf(File.separator, index + 1);
            }

            if (arFile == null && index >= 0) {
                // When no file parsed, one more trailing segment is moved into typeName and the
                // rest is tried as the file; for "a/b/C" this tries "a/b" with type "C", then "a"
                // with type "b/C".
                int cut = fullFileName.lastIndexOf(File.separator, fullFileName.length() - elementLocation.typeName.length() - 2);
                elementLocation.fileName = fullFileName.substring(0, cut);
                elementLocation.typeName = fullFileName.substring(cut + 1);
            }
        } while (StringUtils.isNotBlank(elementLocation.fileName) && arFile == null && (index != -1));

        // found means only that some file parsed; typeFound and memberFound tell how much of the
        // name resolved.
        if (arFile != null) {
            elementLocation.found = true;
            ARType arType = arFile.getAccessibleType(elementLocation.typeName);

            if (arType != null) {
                elementLocation.typeFound = true;
                arType = arType.getAccessibleType(elementLocation.memberName);

                if (arType != null) {
                    elementLocation.memberFound = true;
                }
            } else {
                // With no matching type, the member is looked up directly at file level and
                // typeFound stays false.
                arType = arFile.getAccessibleType(elementLocation.memberName);
                elementLocation.typeFound = false;
                if (arType != null) {
                    elementLocation.memberFound = true;
                }
            }
        }
        return elementLocation;
    }

    /**
     * "a.b.C:m" gives "a/b/C" on Unix: only the part before the first colon is kept and each dot
     * becomes a separator.
     */
    private static String toPathString(String element) {
        if (element.contains(":")) {
            String[] items = element.split(":");
            element = items[0];
        }
        element = element.replace(".", File.separator);
        return element;
    }

    /**
     * prepare() runs before resultRunner is used, on each analysis.
     */
    @Override
    protected final Pair<GlobalVulnerabilityAnalysisResult, Boolean> runAnalysis(
            AnalysisLibVulnerableElement analysisLibElement,
            int timeoutMinutes,
            float progress,
            String progressString) throws IOException, UnsupportedFileException, AnalysisException {

        prepare();
        return resultRunner.analyzeVulnerability(analysisLibElement, timeoutMinutes, progress, progressString);
    }

    /**
     * Computes one group of nodes for the last node of entry. The group is the nodes reachable
     * from it that also lead to one of layerN1Successors. A stub node is added as a successor of
     * each layerN1Successors node in importGraph, which changes the caller's map. A walk backward
     * from the stub, limited to the forward-reachable nodes, gives the predecessors, and the
     * intersection is added to libraryGroups.
     */
    @Override
    public final void collectGroups(List<String> entry,
                                    Map<String, Set<String>> importGraph,
                                    Set<String> layerN1Successors,
                                    Set<Set<String>> libraryGroups,
                                    Set<String> allElementsDots) {
        String nextEntry = entry.get(entry.size() - 1);

        // 1st step: discovering nodes reachable from elements
        Set<String> reachableNodes = new HashSet<>();
        collectReachable(nextEntry, importGraph, reachableNodes, false, null);

        // 2nd step: creating single artifact for all imports of current node
        String artifact = "STUB_" + Integer.toString(new Random().nextInt(Integer.MAX_VALUE));
        // Example: edges e→a, a→b, e→c with successors {b}. Forward from e gives {e,a,b,c}; after
        // adding b→STUB, the backward walk gives {STUB,b,a,e}. The intersection {e,a,b} drops c,
        // which does not lead to b, and the stub, which forward reachability never included.
        layerN1Successors.forEach(
                succ -> {
                    importGraph.putIfAbsent(succ, new HashSet<>());
                    importGraph.get(succ).add(artifact);
            }
        );

        // 3rd step: inverting graph
        Map<String, Set<String>> invertedGraph = invertGraph(importGraph);

        // 4th step: discovering imports of reachable nodes
        Set<String> predecessors = new HashSet<>();
        // The backward walk is restricted to reachableNodes, so it never strays into nodes outside
        // the forward set.
        collectReachable(artifact, invertedGraph, predecessors, true, reachableNodes);

        // 5th step: intersecting reachable nodes and the start node predecessors
        Set<String> libraryGroup = new HashSet<>(Sets.intersection(reachableNodes, predecessors));

        // finishing - storing group of nodes related to import to this element
        libraryGroups.add(libraryGroup);
    }

    /**
     * Reverses every edge; a vertex with no incoming edge is absent as a key in the result.
     */
    private static Map<String, Set<String>> invertGraph(Map<String, Set<String>> graph) {
        Map<String, Set<String>> inversion = new HashMap<>();
        for (String vertex : graph.keySet()) {
            for (String dep : graph.get(vertex)) {
                inversion.putIfAbsent(dep, new HashSet<>());
                inversion.get(dep).add(vertex);
            }
        }
        return inversion;
    }

    /**
     * Depth-first walk that adds start and everything reachable from it to reachable, which also
     * serves as the visited set; recursion depth grows with the longest path explored.
     */
    private void collectReachable(String start,
                                  Map<String, Set<String>> graph,
                                  Set<String> reachable,
                                  boolean collectReachableFirst,
                                  Set<String> reachableNodes) {
        reachable.add(start);

        for (String successor : graph.getOrDefault(start, Collections.emptySet())) {
            // In restricted mode, reachableNodes must be non-null, and successors outside it are
            // not entered.
            if (reachable.contains(successor) || (collectReachableFirst && !reachableNodes.contains(successor))) {
                continue;
            }
            collectReachable(successor, graph, reachable, collectReachableFirst, reachableNodes);
        }
    }

    /**
     * Merges one new group into the groups already kept for this element and package. It joins the
     * first existing group whose overlap reaches 80% of either the new group or that existing
     * group; if none qualifies, it is added as a separate group.
     */
    @Override
    protected final void mergeIntoGroups(String packageName,
                                         Set<Set<String>> groups,
                                         AnalysisLibVulnerableElement element) {
        ensureGroups(packageName, element);
        Set<Set<String>> targetGroups = groupsByElement.get(element).get(packageName);
        // The assert applies only when assertions are enabled; otherwise only the first group of
        // the set is compared, though all are added when none overlaps.
        assert groups.size() == 1;
        Set<String> group = groups.iterator().next();

        Set<String> intersectedGroup = null;
        for (Set<String> potentiallyIntersectedGroup : targetGroups) {
            Set<String> intersection = Sets.intersection(potentiallyIntersectedGroup, group);
            // A new group of 5 nodes and an existing one of 10 sharing 4 nodes merge, since 4 is
            // not below 5*0.8 = 4.0; sharing 3 nodes skips, since 3 < 4.0 and 3 < 8.0.
            if (intersection.size() < group.size() * 0.8 && intersection.size() < potentiallyIntersectedGroup.size() * 0.8) {
                continue;
            }
            intersectedGroup = potentiallyIntersectedGroup;
            break;
        }
        if (intersectedGroup != null) {
            intersectedGroup.addAll(group);
        } else {
            targetGroups.addAll(groups);
        }
        // The package name goes into every group for this element and package, including earlier
        // ones, so it also counts in later overlap checks.
        targetGroups.forEach(targetGroup -> targetGroup.add(packageName));
    }
}

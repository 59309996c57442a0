package unnamed;

import com.google.common.collect.Iterables;

import java.io.File;

import org.whitesource.analysis.ar.nodes.ARType;

/**
 * Small lookups shared by the engine: settings, paths, iterables and scopes.
 */
public final class SettingsLookup {
    private SettingsLookup() {
    }

    public static String resolvePath(String path) {
        return new File(path).getAbsolutePath();
    }

    /**
     * The Windows script on Windows, the other one elsewhere.
     */
    public static String selectScript(String windowsScript, String unixScript) {
        // Any os.name starting with Windows counts, and the property is read on every call.
        return System.getProperty("os.name").startsWith("Windows") ? windowsScript : unixScript;
    }

    public static boolean matchesFile(File copiedCoreFile, File file) {
        // Normalizing is lexical, so a/../b matches b; symbolic links are not followed.
        return copiedCoreFile.getAbsoluteFile().toPath().normalize()
                .equals(file.getAbsoluteFile().toPath().normalize());
    }

    /**
     * A setting is a system property.
     */
    public static String getOrDefault(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    public static <T> Iterable<T> concat(Iterable<? extends T> first, Iterable<? extends T> second) {
        // A view, so later changes to either iterable show through it.
        return Iterables.concat(first, second);
    }

    /**
     * The closest type, from 'from' outwards, whose scope holds the name; null when none does.
     */
    public static ARType resolveOwner(ARType from, String name) {
        // from itself is checked before its parents.
        for (ARType type = from; type != null; type = type.getParent()) {
            if (type.getScope().contains(name)) {
                return type;
            }
        }
        return null;
    }
}

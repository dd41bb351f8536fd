// Stands in for the cz.cuni.mff.d3s.manta framework (which no registry serves);
// written from its callers in 001_java.
package cz.cuni.mff.d3s.manta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Parameters of one analysis run. Collections are non-null after construction. */
public class Configuration {

    /** Debug/test mode: dumps, .dot output and test checks. */
    public static boolean TEST = false;

    /** Path of the WALA scope file. */
    public String walaScopeFilePath;

    /** Path of the WALA exclusions file (may be null). */
    public String walaExclusionFilePath;

    /** Path of the external library flow specification (null/blank means the default resource). */
    public String externalFlowSpecFilePath;

    /** Dotted name of the entry class. */
    public String targetMainClassName;

    /** Name and descriptor of the entry method, e.g. {@code main([Ljava/lang/String;)V}. */
    public String targetEntryMethodNameDesc;

    /** Prefixes of the application code (e.g. {@code "com.example."}). */
    public Set<String> applicationPackagePrefixes = new LinkedHashSet<String>();

    /** Prefixes of library code to ignore. */
    public Set<String> ignoredLibraryPackagePrefixes = new LinkedHashSet<String>();

    /** File with the expected access paths checked in test mode (optional). */
    public String testResourcesFileName;

    /** Plugin name to the name of the plugin's main class. */
    public Map<String, String> pluginName2MainClass = new HashMap<String, String>();

    /** Optional directory whose jars are added to the Primordial loader. */
    public String optionalDirWithJRE;

    public Configuration() {
    }

    /**
     * Normalises the configuration: null collections become empty, prefixes are trimmed and empty
     * ones dropped, '/' in the main class name becomes '.', and the required fields are checked.
     */
    public void makeWellFormed() {
        applicationPackagePrefixes = cleanPrefixes(applicationPackagePrefixes);
        ignoredLibraryPackagePrefixes = cleanPrefixes(ignoredLibraryPackagePrefixes);
        if (pluginName2MainClass == null) pluginName2MainClass = new HashMap<String, String>();

        if (targetMainClassName != null) targetMainClassName = targetMainClassName.trim().replace('/', '.');
        if (targetEntryMethodNameDesc != null) targetEntryMethodNameDesc = targetEntryMethodNameDesc.trim();
        if (walaExclusionFilePath != null && walaExclusionFilePath.isBlank()) walaExclusionFilePath = null;
        if (optionalDirWithJRE != null && optionalDirWithJRE.isBlank()) optionalDirWithJRE = null;

        if (walaScopeFilePath == null || walaScopeFilePath.isBlank()) {
            throw new IllegalArgumentException("WALA scope file path is not set");
        }
        if (targetMainClassName == null || targetMainClassName.isEmpty()) {
            throw new IllegalArgumentException("target main class name is not set");
        }
        if (targetEntryMethodNameDesc == null || targetEntryMethodNameDesc.indexOf('(') <= 0
                || targetEntryMethodNameDesc.indexOf(')') < 0) {
            throw new IllegalArgumentException("target entry method name+descriptor is not valid: "
                    + targetEntryMethodNameDesc);
        }
    }

    /** Returns true iff the signature starts with one of the application package prefixes. */
    public boolean isExplicitApplicationMethod(String sig) {
        return startsWithAny(applicationPackagePrefixes, sig);
    }

    /** Returns true iff the signature starts with one of the ignored library package prefixes. */
    public boolean isExplicitlyIgnoredLibraryMethod(String sig) {
        return startsWithAny(ignoredLibraryPackagePrefixes, sig);
    }

    private static boolean startsWithAny(Set<String> prefixes, String sig) {
        if (prefixes == null || sig == null) return false;
        for (String p : prefixes) {
            if (p != null && !p.isEmpty() && sig.startsWith(p)) return true;
        }
        return false;
    }

    /** Trims the prefixes and drops empty ones; the set object is kept when it is modifiable. */
    private static Set<String> cleanPrefixes(Set<String> prefixes) {
        if (prefixes == null) return new LinkedHashSet<String>();
        List<String> cleaned = new ArrayList<String>();
        for (String p : prefixes) {
            if (p != null && !p.trim().isEmpty()) cleaned.add(p.trim());
        }
        try {
            prefixes.clear();
            prefixes.addAll(cleaned);
            return prefixes;
        } catch (UnsupportedOperationException ex) {
            return new LinkedHashSet<String>(cleaned);
        }
    }
}

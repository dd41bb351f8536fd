/*
 * Collects analysis settings through chained setters and copies them into a new Configuration in
 * build(). Single-valued settings (entry class and method, WALA scope and exclusion files,
 * external flow specification, JRE directory) are plain fields that each later call overwrites,
 * and any that are never set reach the Configuration as null. Package prefixes and plugins instead
 * accumulate in collections that persist across calls.
 */
package eu.telnoro.manta.connector.java.resolver;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.cuni.mff.d3s.manta.Configuration;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ConfigurationBuilder {
    private String entryClass;
    private String entryMethod;
    private String walaScopeFilePath;
    private String walaExclusionFilePath;

    private String externalLibFlowSpecPath;
    private String jrePath;

    /**
     * Hash sets, so adding the same prefix twice keeps a single copy.
     */
    private final Set<String> ignoredLibraryPackagePrefixes = Sets.newHashSet();
    private final List<FrameworkAnalysisPlugin> plugins = Lists.newArrayList();
    private final Set<String> applicationPackagePrefixes = Sets.newHashSet();

    public ConfigurationBuilder setExternalLibFlowSpecification(String filePath) {
        this.externalLibFlowSpecPath = filePath;
        return this;
    }

    public ConfigurationBuilder addTargetEntryMethodSignature(Class<?> clazz,
                                                              String methodSignature) {
        return addTargetEntryMethodSignature(clazz.getName(), methodSignature);
    }

    /**
     * Despite the name, a later call replaces the entry class and method signature from an earlier
     * one rather than adding a second entry point.
     */
    public ConfigurationBuilder addTargetEntryMethodSignature(String className,
                                                              String methodSignature) {
        this.entryClass = className;
        this.entryMethod = methodSignature;
        return this;
    }

    public ConfigurationBuilder addWalaScopeFilePath(String filePath) {
        this.walaScopeFilePath = filePath;
        return this;
    }

    public ConfigurationBuilder addWalaExclusionFilePath(String filePath) {
        this.walaExclusionFilePath = filePath;
        return this;
    }

    public ConfigurationBuilder addIgnoreLibraryPackagePrefix(String packagePrefix) {
        this.ignoredLibraryPackagePrefixes.add(packagePrefix);
        return this;
    }

    public ConfigurationBuilder addPlugin(FrameworkAnalysisPlugin plugin) {
        this.plugins.add(plugin);
        return this;
    }

    public ConfigurationBuilder addApplicationPackagePrefix(String packageName) {
        this.applicationPackagePrefixes.add(packageName);
        return this;
    }

    /**
     * Uses the fully qualified class name, so com.example.Foo contributes the prefix
     * "com.example.Foo", not its package "com.example".
     */
    public ConfigurationBuilder addApplicationPackagePrefix(Class<?> clazz) {
        return this.addApplicationPackagePrefix(clazz.getName());
    }

    public ConfigurationBuilder addJrePath(String jrePath) {

        this.jrePath = jrePath;
        return this;
    }

    public Configuration build() {
        Configuration configuration = new Configuration();

        configuration.targetMainClassName = this.entryClass;
        configuration.targetEntryMethodNameDesc = this.entryMethod;
        configuration.walaScopeFilePath = this.walaScopeFilePath;
        configuration.walaExclusionFilePath = this.walaExclusionFilePath;
        configuration.externalFlowSpecFilePath = this.externalLibFlowSpecPath;
        // Both prefix sets are handed over by reference, so prefixes added to the builder after
        // build() also show up in the returned Configuration.
        configuration.ignoredLibraryPackagePrefixes = this.ignoredLibraryPackagePrefixes;
        // Only plugin class names reach the Configuration, each mapped to itself. Collectors.toMap
        // throws IllegalStateException on a duplicate key, so adding two plugin instances of the
        // same class makes build() fail.
        configuration.pluginName2MainClass = this.plugins.stream().collect(Collectors.toMap(p -> p.getClass().getName(), p -> p.getClass().getName()));
        configuration.applicationPackagePrefixes = this.applicationPackagePrefixes;
        configuration.optionalDirWithJRE = this.jrePath;

        return configuration;
    }
}

package eu.telnoro.manta.connector.java.resolver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import eu.telnoro.manta.connector.java.model.IGraph;
import eu.telnoro.manta.connector.java.model.INode;

/** Compiles sample programs and configures analysis runs over them (working dir: the 001_java module). */
public final class AnalysisTestSupport {

    /** The WALA exclusions shipped with the example program. */
    public static final Path EXCLUSIONS = Paths.get("example/exclusions.txt").toAbsolutePath();

    private AnalysisTestSupport() {
    }

    /**
     * Compiles the sources into {@code dir/classes} and writes {@code dir/scope.txt} (the JDK plus
     * those classes as the application). Returns the scope file.
     */
    public static Path compile(Path dir, Path... sources) throws IOException {
        Path classes = Files.createDirectories(dir.resolve("classes"));
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        List<String> args = new ArrayList<>(List.of("-d", classes.toString()));
        for (Path src : sources) {
            args.add(src.toAbsolutePath().toString());
        }
        if (javac.run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IllegalStateException("compilation failed: " + args);
        }
        return Files.writeString(dir.resolve("scope.txt"), "Primordial,Java,stdlib,none\n"
                + "Application,Java,binaryDir," + classes.toAbsolutePath() + "\n");
    }

    /** A builder with the scope, the example's exclusions, the entry method and one application prefix. */
    public static ConfigurationBuilder configure(Path scope, String mainClass, String entryMethodNameDesc,
                                                 String applicationPrefix) {
        return new ConfigurationBuilder()
                .addWalaScopeFilePath(scope.toAbsolutePath().toString())
                .addWalaExclusionFilePath(EXCLUSIONS.toString())
                .addTargetEntryMethodSignature(mainClass, entryMethodNameDesc)
                .addApplicationPackagePrefix(applicationPrefix);
    }

    /** The nodes of the graph whose attribute has the given value among its values. */
    public static Set<INode> nodes(IGraph graph, String attribute, Object value) {
        return graph.getNodes(attribute).stream()
                .filter(n -> n.getAttributeValues(attribute).contains(value)).collect(Collectors.toSet());
    }

    /** Whether an edge leads from one of the first nodes to one of the second. */
    public static boolean linked(IGraph graph, Set<INode> from, Set<INode> to) {
        return graph.getEdges().stream().anyMatch(e -> from.contains(e.getSource()) && to.contains(e.getTarget()));
    }
}

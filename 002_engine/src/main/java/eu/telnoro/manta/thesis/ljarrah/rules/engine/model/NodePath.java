/*
 * Splits an absolute slash-separated path into its node names, computed once in the constructor
 * and held in an immutable list. One leading and one trailing slash are dropped before splitting.
 * An empty or whitespace-only path, or the bare root "/", is rejected with
 * IllegalArgumentException.
 */
package eu.telnoro.manta.thesis.ljarrah.rules.engine.model;

import java.util.List;

import org.apache.commons.lang3.Validate;

public class NodePath {

    private final String absolutePath;

    private final List<String> namesOfNodes;

    private final String DELIMITER = "/";

    public NodePath(String absolutePath) {
        Validate.notBlank(absolutePath, "'absolutePath' must not be blank");
        this.absolutePath = absolutePath;

        this.namesOfNodes = createNamesOfNodes(absolutePath);
    }

    private List<String> createNamesOfNodes(String absolutePath) {
        Validate.notBlank(absolutePath, "'absolutePath' must not be blank");

        if (absolutePath.equals(DELIMITER)) {
            throw new IllegalArgumentException("Can't create path of nodes for the root");
        }

        // Remove only the first occurrence
        String path = absolutePath.replaceFirst("^" + DELIMITER, "");

        // Remove only the last occurrence
        path = path.replaceFirst(DELIMITER + "$", "");

        // Example: "teradata/db/" becomes "teradata/db" and then [teradata, db]; a path without
        // any slash gives a one-element list.
        return List.of(path.split(DELIMITER));
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public List<String> getNamesOfNodes() {
        return namesOfNodes;
    }
}

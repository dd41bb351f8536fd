package eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.IsolatedObjectsRule;

import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.NodeType;

import org.apache.commons.lang3.Validate;
import org.neo4j.driver.types.Node;

/**
 * Represents the result of the Isolated Objects rule.
 */
public class IsolatedObjectResult {
    private final Node node;
    private final NodeType type;

    /**
     * Constructor.
     *
     * @param node the {@link Node} object.
     * @param type the type of the node.
     */
    public IsolatedObjectResult(Node node, NodeType type) {
        // Both values are required, so the report can call getNode().id() and getType().getId()
        // without null checks.
        Validate.notNull(node, "'node' must not be null");
        Validate.notNull(type, "'type' must not be null");

        this.node = node;
        this.type = type;
    }

    public Node getNode() {
        return node;
    }

    public NodeType getType() {
        return type;
    }
}

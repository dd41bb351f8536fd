package eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.RestrictedFlowsRule;

import java.util.List;

import org.apache.commons.lang3.Validate;
import org.neo4j.driver.types.Node;

/**
 * Class representing one item of Restricted Flows Rule output. There can be two types of restricted
 * flow - either flow restriction or ignored starting node.
 */
public class RestrictedFlowResult {
    /**
     * Exactly one of rejectedFlow and description is non-null, depending on which constructor was
     * used. Readers tell the two kinds apart by a null check.
     */
    private final List<Node> startNodes;
    private final RejectedFlow rejectedFlow;
    private final String description;

    /**
     * Creates instance of restricted flow output from starting nodes and rejected flow.
     * @param startNodes list of starting nodes which have restricted flow 
     * @param rejectedFlow rejected flow.
     */
    public RestrictedFlowResult(List<Node> startNodes, RejectedFlow rejectedFlow) {
        // An empty list passes; only a null list or null elements are rejected.
        Validate.notNull(startNodes, "'startNodes' must not be null");
        Validate.noNullElements(startNodes, "'startNodes' must not have null elements");
        Validate.notNull(rejectedFlow, "'rejectedFlow' must not be null");
        // The list is kept by reference, not copied.
        this.startNodes = startNodes;
        this.rejectedFlow = rejectedFlow;
        this.description = null;
    }

    /**
     * Creates instance of restricted flow output from ignored starting nodes and description.
     * @param startNodes list of starting nodes which are restricted
     * @param description the description of the reason of the restriction.
     */
    public RestrictedFlowResult(List<Node> startNodes, String description) {
        // Only a null description is rejected; an empty string passes.
        Validate.notNull(description, "'description' must not be null");
        Validate.notNull(startNodes, "'startNodes' must not be null");
        Validate.noNullElements(startNodes, "'startNodes' must not have null elements");
        this.startNodes = startNodes;
        // Always null for this kind of result; the report code relies on it to skip the flow
        // lines.
        this.rejectedFlow = null;
        this.description = description;
    }

    /**
     * @return list of start nodes with restricted flow
     */
    public List<Node> getStartNodes() {
        return startNodes;
    }

    /**
     * @return rejected flow
     */
    public RejectedFlow getRejectedFlow() {
        return rejectedFlow;
    }

    /**
     * @return optional description of the reason of restriction.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Class representing one rejected flow between two nodes
     */
    public static class RejectedFlow{
        /**
         * Direction matters: startNode is the last allowed node and endNode is the first node
         * outside the allowed set.
         */
        private final Node startNode;
        private final Node endNode;

        /**
         * Creates instance of restricted flow between two nodes.
         * @param startNode first restricted node
         * @param endNode last restricted node
         */
        public RejectedFlow(Node startNode, Node endNode) {
            Validate.notNull(startNode, "'startNode' must not be null");
            Validate.notNull(endNode, "'endNode' must not be null");
            this.startNode = startNode;
            this.endNode = endNode;
        }

        public Node getStartNode() {
            return startNode;
        }

        public Node getEndNode() {
            return endNode;
        }
    }
}

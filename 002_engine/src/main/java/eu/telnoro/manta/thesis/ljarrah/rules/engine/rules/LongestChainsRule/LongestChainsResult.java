package eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.LongestChainsRule;

import java.util.List;

import org.apache.commons.lang3.Validate;
import org.neo4j.driver.types.Node;

/**
 * Represents the result of the Longest Chains rule.
 */
public class LongestChainsResult {
    private final long length;
    private final List<Node> traversedNodes;

    /**
     * Constructor
     *
     * @param length         the length of the chain.
     * @param traversedNodes the nodes of the chain.
     */
    public LongestChainsResult(long length, List<Node> traversedNodes) {
        // The length counts edges, so a chain needs at least three nodes. For example, 4 nodes
        // give a length of 3.
        Validate.isTrue(length >= 2, "'length' must be at least 2");
        Validate.notEmpty(traversedNodes, "'traversedNodes' must not be empty");
        Validate.isTrue(length == traversedNodes.size() - 1, "size of 'traversedNodes' must equal length + 1");

        this.length = length;
        this.traversedNodes = traversedNodes;
    }

    public List<Node> getTraversedNodes() {
        return traversedNodes;
    }

    public long getLength() {
        return length;
    }
}

/*
 * Holds a graph node together with the count computed for it. The constructor rejects a null node
 * or a negative count, and both fields are final, so neither changes after construction.
 */
package eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.CentroidsRule;

import org.apache.commons.lang3.Validate;
import org.neo4j.driver.types.Node;

public class CentroidResult {

    private final Node node;
    private final long count;

    public CentroidResult(Node node, long count) {
        Validate.notNull(node, "'node' must not be null");
        Validate.isTrue(count >= 0, "'count' must not be negative number");

        this.node = node;
        this.count = count;
    }

    public Node getNode() {
        return node;
    }

    public long getCount() {
        return count;
    }
}

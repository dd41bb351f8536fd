/*
 * Value object for one finding of the independent-flows rule: the dependency mode that produced
 * it, a start job node, and the job nodes linked to it under that mode. The constructor rejects
 * null for all three parts, so readers of a result need no null checks.
 */
package eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.IndependentFlowsRule;

import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.IndependentFlowsRule.IndependentFlowsRuleParameters.DependencyMode;

import java.util.List;

import org.apache.commons.lang3.Validate;
import org.neo4j.driver.types.Node;

public class IndependentFlowsResult {
    private final DependencyMode dependencyMode;
    private final Node startJobNode;
    /**
     * Kept as passed in; for NO_DEPENDENCY results it is an empty list.
     */
    private final List<Node> dependentJobNodes;

    public IndependentFlowsResult(DependencyMode dependencyMode, Node startJobNode, List<Node> dependentJobNodes) {
        Validate.notNull(dependencyMode,"'dependencyMode' must not be null");
        Validate.notNull(startJobNode,"'startJobNode' must not be null");
        Validate.notNull(dependentJobNodes,"'dependentJobNodes' must not be null");

        this.dependencyMode = dependencyMode;
        this.startJobNode = startJobNode;
        this.dependentJobNodes = dependentJobNodes;
    }

    public DependencyMode getDependencyMode() {
        return dependencyMode;
    }

    public Node getStartJobNode() {
        return startJobNode;
    }

    public List<Node> getDependentJobNodes() {
        return dependentJobNodes;
    }
}

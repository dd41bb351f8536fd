/*
 * Settings for the independent-flows rule, created only through the nested builder, which starts
 * from defaults and checks the combined values once in build. The builder's setters only store
 * values, so a null or invalid value surfaces when build runs validate, not when it is set. Lists
 * are kept as passed in.
 */
package eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.IndependentFlowsRule;

import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.DatabaseStructure;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.NodeType;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.RevisionInterval;

import java.util.List;

import org.apache.commons.lang.Validate;

public class IndependentFlowsRuleParameters {
    private final List<DatabaseStructure.EdgeLabel> edgeLabels;
    private final RevisionInterval revisionInterval;
    private final DependencyMode dependencyMode;
    private final List<NodeType> jobNodeTypes;
    /**
     * Number of hasParent steps from each flow endpoint up to their shared ancestor in the rule's
     * queries; 0 means both flows meet at the same node.
     */
    private final int dependencyHierarchyLevel;
    /**
     * Path strings that the rule turns into NodePath objects and resolves to subtrees; job nodes
     * among the resolved nodes are left out of every result.
     */
    private final List<String> ignoredPaths;

    /**
     * The first three modes pick flow directions for the query, ANY_DEPENDENCY runs all three, and
     * NO_DEPENDENCY returns the jobs found in no pairing.
     */
    public enum DependencyMode {
        WRITE_DEPENDENCY,
        READ_DEPENDENCY,
        PROCESS_DEPENDENCY,
        ANY_DEPENDENCY,
        NO_DEPENDENCY
    }

    public List<DatabaseStructure.EdgeLabel> getEdgeLabels() {
        return edgeLabels;
    }

    public RevisionInterval getRevisionInterval() {
        return revisionInterval;
    }

    public DependencyMode getDependencyMode() {
        return dependencyMode;
    }

    public List<NodeType> getJobNodeTypes() {
        return jobNodeTypes;
    }

    public int getDependencyHierarchyLevel() {
        return dependencyHierarchyLevel;
    }

    public List<String> getIgnoredPaths() {
        return ignoredPaths;
    }

    /**
     * Private, so instances come only from the builder, which validates them.
     */
    private IndependentFlowsRuleParameters(List<DatabaseStructure.EdgeLabel> edgeLabels,
                                            RevisionInterval revisionInterval,
                                            DependencyMode dependencyMode,
                                            List<NodeType> jobNodeTypes,
                                            int dependencyHierarchyLevel,
                                            List<String> ignoredPaths) {
        this.edgeLabels = edgeLabels;
        this.revisionInterval = revisionInterval;
        this.dependencyMode = dependencyMode;
        this.jobNodeTypes = jobNodeTypes;
        this.dependencyHierarchyLevel = dependencyHierarchyLevel;
        this.ignoredPaths = ignoredPaths;
    }

    /**
     * This method and the builder's own static builder() each return a fresh builder holding the
     * default values.
     */
    public static IndependentFlowsRuleParametersBuilder builder() {
        return new IndependentFlowsRuleParametersBuilder();
    }

    public static final class IndependentFlowsRuleParametersBuilder {
        /**
         * Defaults are DIRECT and FILTER flow edges, ANY_DEPENDENCY, level 1, no ignored paths and
         * a fixed list of job types; revisionInterval has no default, so build fails unless it is
         * set.
         */
        private List<DatabaseStructure.EdgeLabel> edgeLabels = List.of(DatabaseStructure.EdgeLabel.DIRECT
                                                                        , DatabaseStructure.EdgeLabel.FILTER);
        private RevisionInterval revisionInterval = null;
        private DependencyMode dependencyMode = DependencyMode.ANY_DEPENDENCY;
        private List<NodeType> jobNodeTypes = List.of(
                NodeType.IFPC_WORKFLOW,
                NodeType.TALEND_JOB,
                NodeType.DATASTAGE_PARALLEL_JOB,
                NodeType.DATASTAGE_SEQUENCE_JOB,
                NodeType.DATASTAGE_SERVER_JOB,
                NodeType.SSIS_DATA_FLOW_TASK,
                NodeType.STREAMSETS_PIPELINE,
                NodeType.PIGLATIN_SCRIPT
                        );
        private int dependencyHierarchyLevel = 1;
        private List<String> ignoredPaths = List.of();

        private IndependentFlowsRuleParametersBuilder() {}

        public static IndependentFlowsRuleParametersBuilder builder() {
            return new IndependentFlowsRuleParametersBuilder();
        }

        public IndependentFlowsRuleParametersBuilder edgeLabels(List<DatabaseStructure.EdgeLabel> edgeLabels) {
            this.edgeLabels = edgeLabels;
            return this;
        }

        public IndependentFlowsRuleParametersBuilder revisionInterval(RevisionInterval revisionInterval) {
            this.revisionInterval = revisionInterval;
            return this;
        }

        public IndependentFlowsRuleParametersBuilder dependencyMode(DependencyMode dependencyMode) {
            this.dependencyMode = dependencyMode;
            return this;
        }
        public IndependentFlowsRuleParametersBuilder jobNodeTypes(List<NodeType> jobNodeTypes) {
            this.jobNodeTypes = jobNodeTypes;
            return this;
        }

        public IndependentFlowsRuleParametersBuilder dependencyHierarchyLevel(int dependencyHierarchyLevel) {
            this.dependencyHierarchyLevel = dependencyHierarchyLevel;
            return this;
        }

        public IndependentFlowsRuleParametersBuilder ignoredPaths(List<String> ignoredPaths) {
            this.ignoredPaths = ignoredPaths;
            return this;
        }

        /**
         * The object is constructed first and then checked, so when validate throws, the instance
         * is never returned.
         */
        public IndependentFlowsRuleParameters build() {
            IndependentFlowsRuleParameters parameters = new IndependentFlowsRuleParameters(
                    this.edgeLabels,
                    this.revisionInterval,
                    this.dependencyMode,
                    this.jobNodeTypes,
                    this.dependencyHierarchyLevel,
                    this.ignoredPaths
            );

            this.validate(parameters);
            return parameters;
        }

        private void validate(IndependentFlowsRuleParameters parameters) {
            // jobNodeTypes must be non-empty, while edgeLabels need only be non-null. An empty
            // edge label list passes but lets no flow edge match, so the directed modes find
            // nothing and NO_DEPENDENCY reports every job.
            Validate.notNull(parameters.edgeLabels, "'edgeLabels' must not be null");
            Validate.notNull(parameters.revisionInterval, "'revisionInterval' must not be null");
            Validate.notNull(parameters.dependencyMode, "'dependencyMode' must not be null");
            Validate.notEmpty(parameters.jobNodeTypes, "'jobNodeTypes' must not be empty");
            // Zero is accepted; level 2, for example, asks the query for cs and ce that are both
            // grandchildren of the same node.
            Validate.isTrue(parameters.dependencyHierarchyLevel >= 0, "'dependencyHierarchyLevel' must not be a negative number");
            Validate.notNull(parameters.ignoredPaths, "'ignoredPaths' must not be null");
        }
    }
}

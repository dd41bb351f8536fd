package eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.LongestChainsRule;

import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.DatabaseStructure;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.RevisionInterval;

import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * Parameters for Longest Chains rule.
 */
public class LongestChainsRuleParameters {
    private final List<DatabaseStructure.EdgeLabel> edgeLabels;
    private final RevisionInterval revisionInterval;
    private final ResourceMode resourceMode;
    private final CycleMode cycleMode;
    private final int minimalLength;
    private final int numOfItemsToCollect;
    private final List<String> ignoredPaths;

    /**
     * Enum for 'resourceMode' parameter. It defines how edges are assigned to relationships depending
     * on edge type. 
     */
    public enum ResourceMode {
        /**
         * Every type of edges contains edges between columns and edges between tables
         */
        MULTI_RESOURCE,
        /**
         * Type of edges differs between table and column edges.
         */
        SINGLE_RESOURCE
    }
    
    /**
     * Enum for 'cycleDetection' parameter. It defines how cycles are handled in the chains.
     */
    public enum CycleMode {
        /**
         * Cycles are traversed in the chains
         */
        CYCLE_TRAVERSE,
        /**
         * Cycles are avoided in the chains and when repetition of a node is detected, the chain
         * is not further extended.
         */
        CYCLE_AVOID
    }

    /**
     * @return edge labels of the relationships included in the chains
     */
    public List<DatabaseStructure.EdgeLabel> getEdgeLabels() {
        return edgeLabels;
    }

    /**
     * @return revision interval of the rule
     */
    public RevisionInterval getRevisionInterval() {
        return revisionInterval;
    }

    /**
     * @return mode of selecting edges depending on edgeLabel
     */
    public ResourceMode getResourceMode() {
        return resourceMode;
    }

    /**
     * @return mode of dealing with cycles in the chains
     */
    public CycleMode getCycleDetection() {
        return cycleMode;
    }

    /**
     * @return minimal length of the number of relationships in the chain
     */
    public int getMinimalLength() {
        return minimalLength;
    }

    /**
     * @return number of items to collect
     */
    public int getNumOfItemsToCollect() {
        return numOfItemsToCollect;
    }

    /**
     * @return list of paths which are ignored
     */
    public List<String> getIgnoredPaths() {
        return ignoredPaths;
    }

    /**
     * Copies the builder fields as they are, with no checks. Only build() calls this and it
     * validates right after, so no unchecked instance leaves the builder.
     */
    private LongestChainsRuleParameters(LongestChainsRuleParametersBuilder builder) {
        this.edgeLabels = builder.edgeLabels;
        this.revisionInterval = builder.revisionInterval;
        this.resourceMode = builder.resourceMode;
        this.cycleMode = builder.cycleMode;
        this.minimalLength = builder.minimalLength;
        this.numOfItemsToCollect = builder.numOfItemsToCollect;
        this.ignoredPaths = builder.ignoredPaths;
    }

    /**
     * Creates builder for the parameter class.
     * @return longest chains rule parameters builder.
     */
    public static LongestChainsRuleParametersBuilder builder() {
        return new LongestChainsRuleParametersBuilder();
    }

    /**
     * Builder for {@link LongestChainsRuleParameters} class
     */
    public static final class LongestChainsRuleParametersBuilder {
        private List<DatabaseStructure.EdgeLabel> edgeLabels;
        private RevisionInterval revisionInterval;
        private ResourceMode resourceMode;
        private CycleMode cycleMode;
        private int minimalLength;
        private int numOfItemsToCollect;
        private List<String> ignoredPaths;

        private LongestChainsRuleParametersBuilder() {
            // Defaults used when a setter is not called. The List.of values are unmodifiable.
            edgeLabels = List.of(DatabaseStructure.EdgeLabel.DIRECT, DatabaseStructure.EdgeLabel.FILTER);
            // There is no default revision interval. build() fails with a NullPointerException
            // unless revisionInterval(...) was called with a non-null value.
            revisionInterval = null;
            resourceMode = ResourceMode.MULTI_RESOURCE;
            cycleMode = CycleMode.CYCLE_TRAVERSE;
            // The default sits exactly on the lower bound that validate() enforces. Lowering it
            // makes a default builder fail.
            minimalLength = 2;
            numOfItemsToCollect = 10;
            // An empty list means no path is ignored. Null is rejected by validate().
            ignoredPaths = List.of();
        }

        /**
         * Sets the edge labels parameter.
         * @param edgeLabels List of edge labels which should be included in the query
         */
        public LongestChainsRuleParametersBuilder edgeLabels(List<DatabaseStructure.EdgeLabel> edgeLabels) {
            // The list is stored as passed, with no copy. Null is accepted here and only rejected
            // by build().
            this.edgeLabels = edgeLabels;
            return this;
        }

        /**
         * Sets the revision interval parameter.
         * @param revisionInterval {@link RevisionInterval} object with revision start and end
         */
        public LongestChainsRuleParametersBuilder revisionInterval(RevisionInterval revisionInterval) {
            this.revisionInterval = revisionInterval;
            return this;
        }

        /**
         * Sets the resource mode.
         * @param resourceMode Mode of the handling of the resources in the database query
         */
        public LongestChainsRuleParametersBuilder resourceMode(ResourceMode resourceMode) {
            this.resourceMode = resourceMode;
            return this;
        }

        /**
         * Sets the cycle detection mode.
         * @param cycleMode Mode of the cycle detection in the database query
         */
        public LongestChainsRuleParametersBuilder cycleDetection(CycleMode cycleMode) {
            this.cycleMode = cycleMode;
            return this;
        }

        /**
         * Sets the minimal length of the chain.
         * @param minimalLength Minimal number of relationships in the chain
         */
        public LongestChainsRuleParametersBuilder minimalLength(int minimalLength) {
            // Any int is accepted here. Values below 2 are only rejected by build().
            this.minimalLength = minimalLength;
            return this;
        }

        /**
         * Sets the number of items to collect parameter.
         * @param numOfItemsToCollect Number of items to collect
         */
        public LongestChainsRuleParametersBuilder numOfItemsToCollect(int numOfItemsToCollect) {
            this.numOfItemsToCollect = numOfItemsToCollect;
            return this;
        }

        /**
         * Sets the ignored paths parameter.
         * @param ignoredPaths List of paths which should be ignored during the query execution
         */
        public LongestChainsRuleParametersBuilder ignoredPaths(List<String> ignoredPaths) {
            this.ignoredPaths = ignoredPaths;
            return this;
        }

        /**
         * Validates all provided parameters and creates an instance of the parameter class.
         * @return instance of the parameter object for the rule
         */
        public LongestChainsRuleParameters build() {
            // The instance is built first and then validated, so the checks read the exact values
            // the instance holds. On failure the exception is thrown from build() and the instance
            // is discarded.
            LongestChainsRuleParameters longestChainsRuleParameters = new LongestChainsRuleParameters(this);
            validate(longestChainsRuleParameters);
            return longestChainsRuleParameters;
        }

        /**
         * Commons Lang Validate.notNull throws NullPointerException and Validate.isTrue throws
         * IllegalArgumentException. Callers therefore see one of these two for bad input.
         */
        private void validate(LongestChainsRuleParameters longestChainsRuleParameters) {
            Validate.notNull(longestChainsRuleParameters.edgeLabels, "'edgeLabels' must not be null");
            Validate.notNull(longestChainsRuleParameters.revisionInterval, "'revisionInterval' must not be null");
            Validate.notNull(longestChainsRuleParameters.resourceMode, "'resourceMode' must not be null");
            // The message names 'cycleDetection' to match the builder method and getter, not the
            // field name.
            Validate.notNull(longestChainsRuleParameters.cycleMode, "'cycleDetection' must not be null");
            // A chain needs at least two relationships, so minimalLength 1 or less fails. Example:
            // 2 means two consecutive edges such as A->B->C.
            Validate.isTrue(longestChainsRuleParameters.minimalLength >= 2,  "'minimalLength' must be at least 2 (having at least 2 relationships)");
            // Zero or negative item counts fail.
            Validate.isTrue(longestChainsRuleParameters.numOfItemsToCollect > 0,  "'numOfItemsToCollect' must be positive");
            Validate.notNull(longestChainsRuleParameters.ignoredPaths, "'ignoredPaths' must not be null");
        }
    }
}

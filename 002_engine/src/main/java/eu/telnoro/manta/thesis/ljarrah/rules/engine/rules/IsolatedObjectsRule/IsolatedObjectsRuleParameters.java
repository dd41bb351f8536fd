package eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.IsolatedObjectsRule;

import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.DatabaseStructure;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.NodeType;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.RevisionInterval;

import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * Represents the configuration parameters for {@link IsolatedObjectsRule}.
 * <p>
 * Its fields are configured via {@link IsolatedObjectsRuleParametersBuilder} during building
 * and can be retrieved via the getters.
 */
public class IsolatedObjectsRuleParameters {
    /**
     * The lists are kept by reference as they were handed to the builder.
     */
    private final IsolatedMode isolatedMode;
    private final List<DatabaseStructure.EdgeLabel> edgeLabels;
    private final RevisionInterval revisionInterval;
    private final List<NodeType> nodeTypes;
    private final List<String> ignoredPaths;

    /**
     * Each mode sets which flow edges count against a candidate's subtree. NO_INGOING counts only
     * edges pointing into it, NO_OUTGOING only edges leaving it, and COMPLETE counts both.
     */
    public enum IsolatedMode {
        NO_INGOING, // no incoming links
        NO_OUTGOING, // no outgoing links
        COMPLETE // no incoming and no outgoing links
    }

    public IsolatedMode getIsolatedMode() {
        return isolatedMode;
    }

    public List<DatabaseStructure.EdgeLabel> getEdgeLabels() {
        return edgeLabels;
    }

    public RevisionInterval getRevisionInterval() {
        return revisionInterval;
    }

    public List<NodeType> getNodeTypes() {
        return nodeTypes;
    }

    public List<String> getIgnoredPaths() {
        return ignoredPaths;
    }

    /**
     * Constructor.
     *
     * @param builder the builder.
     */
    public IsolatedObjectsRuleParameters(IsolatedObjectsRuleParametersBuilder builder) {
        // This constructor does no checks. Validation runs only in build(), so an instance made
        // directly from a builder can hold nulls.
        this.isolatedMode = builder.isolatedMode;
        this.edgeLabels = builder.edgeLabels;
        this.revisionInterval = builder.revisionInterval;
        this.nodeTypes = builder.nodeTypes;
        this.ignoredPaths = builder.ignoredPaths;
    }

    /**
     * Create a builder for building {@link IsolatedObjectsRuleParameters}.
     *
     * @return created builder
     */
    public static IsolatedObjectsRuleParametersBuilder builder() {
        return new IsolatedObjectsRuleParametersBuilder();
    }

    /**
     * Builder to build {@link IsolatedObjectsRuleParameters}.
     */
    public static final class IsolatedObjectsRuleParametersBuilder {
        /**
         * revisionInterval and nodeTypes start as null, so build() fails unless both are set. An
         * empty nodeTypes list passes validation and yields an empty result.
         */
        private IsolatedMode isolatedMode = IsolatedMode.NO_INGOING;
        private List<DatabaseStructure.EdgeLabel> edgeLabels = List.of(DatabaseStructure.EdgeLabel.DIRECT, DatabaseStructure.EdgeLabel.FILTER);
        private RevisionInterval revisionInterval = null;
        private List<NodeType> nodeTypes = null;
        private List<String> ignoredPaths = List.of();

        private IsolatedObjectsRuleParametersBuilder() {
        }

        /**
         * Sets the isolated mode; NO_INGOING by default.
         *
         * @param isolatedMode the isolated mode.
         * @return this builder.
         */
        public IsolatedObjectsRuleParametersBuilder isolatedMode(IsolatedMode isolatedMode) {
            this.isolatedMode = isolatedMode;
            return this;
        }

        /**
         * Sets the relation types to be used for filtering isolated objects;
         * DIRECT and FILTER by default.
         *
         * @param edgeLabels the relation types.
         * @return this builder.
         */
        public IsolatedObjectsRuleParametersBuilder edgeLabels(List<DatabaseStructure.EdgeLabel> edgeLabels) {
            this.edgeLabels = edgeLabels;
            return this;
        }

        /**
         * Sets the {@link RevisionInterval}; null by default.
         *
         * @param revisionInterval the revision interval.
         * @return this builder.
         */
        public IsolatedObjectsRuleParametersBuilder revisionInterval(RevisionInterval revisionInterval) {
            this.revisionInterval = revisionInterval;
            return this;
        }

        /**
         * Sets the list of {@link NodeType}; null by default.
         *
         * @param nodeTypes the node types.
         * @return this builder.
         */
        public IsolatedObjectsRuleParametersBuilder nodeTypes(List<NodeType> nodeTypes) {
            this.nodeTypes = nodeTypes;
            return this;
        }

        /**
         * Sets the list of ignored paths; an empty list by default.
         *
         * @param ignoredPaths the ignored paths.
         * @return this builder.
         */
        public IsolatedObjectsRuleParametersBuilder ignoredPaths(List<String> ignoredPaths) {
            this.ignoredPaths = ignoredPaths;
            return this;
        }

        /**
         * Builds the {@link IsolatedObjectsRuleParameters} object.
         *
         * @return new instance of {@link IsolatedObjectsRuleParameters}.
         */
        public IsolatedObjectsRuleParameters build() {
            // The object is created first and validated afterwards, so an invalid setting makes
            // build() throw and no instance is handed out.
            IsolatedObjectsRuleParameters isolatedObjectsRuleParameters = new IsolatedObjectsRuleParameters(this);
            validate(isolatedObjectsRuleParameters);
            return isolatedObjectsRuleParameters;
        }

        /**
         * Validates the created {@link IsolatedObjectsRuleParameters} object.
         *
         * @param isolatedObjectsRuleParameters the {@link IsolatedObjectsRuleParameters} object to validate.
         */
        private void validate(IsolatedObjectsRuleParameters isolatedObjectsRuleParameters) {
            Validate.notNull(isolatedObjectsRuleParameters.isolatedMode, "'isolatedMode' must not be null");
            // At least one edge label is required, since otherwise no relationship type could
            // count as a flow edge. nodeTypes and ignoredPaths may be empty.
            Validate.notEmpty(isolatedObjectsRuleParameters.edgeLabels, "'edgeLabels' must not be empty");
            Validate.notNull(isolatedObjectsRuleParameters.revisionInterval, "'revisionInterval' must not be null");
            Validate.notNull(isolatedObjectsRuleParameters.nodeTypes, "'nodeTypes' must not be null");
            Validate.notNull(isolatedObjectsRuleParameters.ignoredPaths, "'ignoredPaths' must not be null");
        }
    }
}

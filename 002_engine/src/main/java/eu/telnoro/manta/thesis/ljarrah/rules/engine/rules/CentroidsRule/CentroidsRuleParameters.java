package eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.CentroidsRule;

import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.Direction;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.DatabaseStructure;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.RevisionInterval;

import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * Parameters for the 'Counting centroids' rule.
 */
public class CentroidsRuleParameters {

    /**
     * Determines what labels of manta.edges are chosen
     */
    private final List<DatabaseStructure.EdgeLabel> edgeLabels;

    /**
     * Chosen Direction of manta.edges
     */
    private final Direction edgeDirection;

    /**
     * Chosen Revision interval of manta.edges
     */
    private final RevisionInterval revisionInterval;

    /**
     * Different counting used for counting centroids
     */
    private final CountMode countMode;

    /**
     * Limits the number of object returned by the Rule
     */
    private final int numOfItemsToCollect;

    /**
     * Ignoring paths
     */
    private final List<String> ignoredPaths;

    /**
     * Different mode of counting centroids
     */
    public enum CountMode {
        /**
         * Options for collecting centroids counting children column-wise
         */
        CHILDREN_COLUMN,

        /**
         * Options for collecting centroids counting whole tables
         */
        CHILDREN_TABLE,
    }

    /**
     * @return chosen flow type
     */
    public List<DatabaseStructure.EdgeLabel> getEdgeLabels() {
        return edgeLabels;
    }

    /**
     * @return chosen flow direction
     */
    public Direction getEdgeDirection() {
        return edgeDirection;
    }

    /**
     * @return chosen revision interval of manta.flows Edges
     */
    public RevisionInterval getRevisionInterval() {
        return revisionInterval;
    }

    /**
     * @return chosen counting mode
     */
    public CountMode getCountMode() {
        return countMode;
    }

    /**
     * @return chosen number of objects, that are going to be collected from Rule results
     */
    public int getNumOfItemsToCollect() {
        return numOfItemsToCollect;
    }

    /**
     * @return list of ignored paths
     */
    public List<String> getIgnoredPaths() {
        return ignoredPaths;
    }

    /**
     * Creates whole Rule Parameters using inner builder
     *
     * @param builder The builder which takes values for Rule Parameters
     */
    private CentroidsRuleParameters(CentroidsRuleParametersBuilder builder) {
        // This is reachable only through build, which validates the result. The lists are stored
        // as given, not copied.
        edgeLabels = builder.edgeLabels;
        edgeDirection = builder.edgeDirection;
        revisionInterval = builder.revisionInterval;
        countMode = builder.countMode;
        numOfItemsToCollect = builder.numOfItemsToCollect;
        ignoredPaths = builder.ignoredPaths;
    }

    /**
     * Creates a new builder for Parameters objects
     */
    public static CentroidsRuleParametersBuilder builder() {
        return new CentroidsRuleParametersBuilder();
    }

    /**
     * {@link CentroidsRuleParameters} Builder inner class.
     */
    public static final class CentroidsRuleParametersBuilder {
        /**
         * These are the defaults: DIRECT and FILTER edges, both directions, table mode, the top 10
         * results and no ignored paths. The revision interval has no default, so build fails
         * unless it is set.
         */
        private List<DatabaseStructure.EdgeLabel> edgeLabels = List.of(DatabaseStructure.EdgeLabel.DIRECT, DatabaseStructure.EdgeLabel.FILTER);
        private Direction edgeDirection = Direction.BOTH;
        private RevisionInterval revisionInterval = null;
        private CountMode countMode = CountMode.CHILDREN_TABLE;
        private int numOfItemsToCollect = 10;
        private List<String> ignoredPaths = List.of();

        /**
         * Instances are obtained through CentroidsRuleParameters.builder().
         */
        private CentroidsRuleParametersBuilder() {
        }

        public CentroidsRuleParametersBuilder edgeLabels(List<DatabaseStructure.EdgeLabel> edgeLabels) {
            this.edgeLabels = edgeLabels;
            return this;
        }

        public CentroidsRuleParametersBuilder edgeDirection(Direction edgeDirection) {
            this.edgeDirection = edgeDirection;
            return this;
        }

        public CentroidsRuleParametersBuilder revisionInterval(RevisionInterval revisionInterval) {
            this.revisionInterval = revisionInterval;
            return this;
        }

        public CentroidsRuleParametersBuilder countMode(CountMode countMode) {
            this.countMode = countMode;
            return this;
        }

        public CentroidsRuleParametersBuilder numOfItemsToCollect(int numOfItemsToCollect) {
            this.numOfItemsToCollect = numOfItemsToCollect;
            return this;
        }

        public CentroidsRuleParametersBuilder ignoredPaths(List<String> ignoredPaths) {
            this.ignoredPaths = ignoredPaths;
            return this;
        }

        /**
         * Uses builder to create parameters and validate given values
         *
         * @return The Rule Parameters built by builder
         */
        public CentroidsRuleParameters build() {
            // Validation runs on the built object, so defaults and set values are checked
            // together. The builder can be reused: each build takes its current values, and a
            // failed build throws instead of returning.
            CentroidsRuleParameters centroidsRuleParameters = new CentroidsRuleParameters(this);
            validate(centroidsRuleParameters);
            return centroidsRuleParameters;
        }

        /**
         * Used for generic Parameters creation validation
         *
         * @param centroidsRuleParameters Parameters that needs to be validated
         */
        public void validate(CentroidsRuleParameters centroidsRuleParameters) {
            Validate.notNull(centroidsRuleParameters.edgeLabels, "'edgeLabels' must not be null");
            Validate.notNull(centroidsRuleParameters.edgeDirection, "'edgeDirection' must not be null");
            Validate.notNull(centroidsRuleParameters.revisionInterval, "'revisionInterval' must not be null");
            Validate.notNull(centroidsRuleParameters.countMode, "'countMode' must not be null");
            // This value becomes the query's LIMIT, so zero or a negative number is rejected here
            // rather than in the database.
            Validate.isTrue(centroidsRuleParameters.numOfItemsToCollect > 0, "'numOfItemsToCollect' must be positive");
            Validate.notNull(centroidsRuleParameters.ignoredPaths, "'ignoredPaths' must not be null");
        }
    }
}

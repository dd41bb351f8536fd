package eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.RestrictedFlowsRule;

import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.DatabaseStructure.EdgeLabel;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.RevisionInterval;

import java.util.List;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * POJO class holding rule parameters for {@link RestrictedFlowsRule}
 * Parameters are encapsulated in a builder which provides sensible default values and ensures parameter sanity.
 */
public class RestrictedFlowsRuleParameters
{
    /**
     * Logger for this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RestrictedFlowsRuleParameters.class);

    /* Parameters to be supplied by a client application */

    /** List of input objects to consider when looking for restricted data propagation */
    private final List<RestrictedInput> restrictedInputs;

    /** Edge labels for traversing the data lineage */
    private final List<EdgeLabel> edgeLabels;
    /** The specified interval of revisions those versions of the source code will be used for data lineage scans */
    private final RevisionInterval revisionInterval;

    /** The rule can provide two different ways of query visualization */
    public enum ReportMode {
        /** Report one column per query word matched */
        REPORT_COLUMN,
        /** Report column indexes, values and labels in different rows */
        REPORT_TABLE }

    /** The rule provides query visualization in one of the report modes defined in {@link ReportMode} */
    private final ReportMode reportMode;
    /** Maximal depth of the lineage processing procedure */
    private final int maxFlowDepth;

    public List<EdgeLabel> getEdgeLabels() {
        return edgeLabels;
    }

    public RevisionInterval getRevisionInterval() {
        return revisionInterval;
    }

    public ReportMode getReportMode() {
        return reportMode;
    }

    public int getMaxFlowDepth() {
        return maxFlowDepth;
    }

    public List<RestrictedInput> getRestrictedInputs() {
        return restrictedInputs;
    }

    /**
     * Private constructor based on the builder
     *
     * @param builder a builder from which rule parameters are obtained
     */
    private RestrictedFlowsRuleParameters(RestrictedFlowsRuleParametersBuilder builder) {
        // The lists are stored as given, so the caller's list instances end up in the built
        // object.
        this.restrictedInputs = builder.restrictedInputs;
        this.edgeLabels = builder.edgeLabels;
        this.revisionInterval = builder.revisionInterval;
        this.reportMode = builder.reportMode;
        this.maxFlowDepth = builder.maxFlowDepth;
    }

    public static RestrictedFlowsRuleParametersBuilder builder() {
        return new RestrictedFlowsRuleParametersBuilder();
    }

    /**
     * Builder providing all client parameters for {@link RestrictedFlowsRuleParameters} class
     */
    public static final class RestrictedFlowsRuleParametersBuilder {
        /**
         * Null default, so build() fails unless restrictedInputs is set to a non-empty list.
         */
        private List<RestrictedInput> restrictedInputs = null;
        /**
         * Used when edgeLabels is never called; List.of gives an unmodifiable list.
         */
        private List<EdgeLabel> edgeLabels = List.of(EdgeLabel.DIRECT, EdgeLabel.FILTER);
        /**
         * No default: build() fails unless a revision interval is supplied.
         */
        private RevisionInterval revisionInterval = null;
        private ReportMode reportMode = ReportMode.REPORT_COLUMN;
        /**
         * Default depth 15 stays under MAX_FLOW_DEPTH_LIMIT_WARNING, so it logs nothing.
         */
        private int maxFlowDepth = 15;

        private RestrictedFlowsRuleParametersBuilder() {
        }

        public RestrictedFlowsRuleParametersBuilder restrictedInputs(List<RestrictedInput> restrictedInputs) {
            this.restrictedInputs = restrictedInputs;
            return this;
        }

        /**
         * Null or empty is accepted here and rejected only in build().
         */
        public RestrictedFlowsRuleParametersBuilder edgeLabels(List<EdgeLabel> edgeLabels) {
            this.edgeLabels = edgeLabels;
            return this;
        }

        public RestrictedFlowsRuleParametersBuilder revisionInterval(RevisionInterval revisionInterval) {
            this.revisionInterval = revisionInterval;
            return this;
        }

        public RestrictedFlowsRuleParametersBuilder reportMode(ReportMode reportMode) {
            this.reportMode = reportMode;
            return this;
        }

        public RestrictedFlowsRuleParametersBuilder maxFlowDepth(int maxFlowDepth) {
            this.maxFlowDepth = maxFlowDepth;
            return this;
        }

        public RestrictedFlowsRuleParameters build() {
            // The instance is built first and checked afterwards; a failed check throws before it
            // is returned, so invalid parameters never reach a caller.
            RestrictedFlowsRuleParameters restrictedFlowsRuleParameters = new RestrictedFlowsRuleParameters(this);
            validate(restrictedFlowsRuleParameters);
            return restrictedFlowsRuleParameters;
        }

        /**
         * Validate rule parameters.
         *
         * @param restrictedFlowsRuleParameters rule parameters
         */
        private void validate(RestrictedFlowsRuleParameters restrictedFlowsRuleParameters) {
            // Validate.notEmpty throws NullPointerException for null and IllegalArgumentException
            // for an empty list.
            Validate.notEmpty(restrictedFlowsRuleParameters.restrictedInputs,
                    "'restrictedInputs' must not be empty");
            Validate.notEmpty(restrictedFlowsRuleParameters.edgeLabels,
                    "'edgeLabels' must not be empty");
            Validate.notNull(restrictedFlowsRuleParameters.revisionInterval,
                    "'revisionInterval' must not be null");
            Validate.notNull(restrictedFlowsRuleParameters.reportMode,
                    "'reportMode' must not be null");
            // Zero is accepted; only negative depths are rejected.
            Validate.isTrue(restrictedFlowsRuleParameters.maxFlowDepth >= 0,
                    "'maxFlowDepth' must be a non-negative number");
            // The check is strictly greater than 20, so 20 is silent and 21 logs; a large depth is
            // only reported, never rejected.
            if (restrictedFlowsRuleParameters.maxFlowDepth > MAX_FLOW_DEPTH_LIMIT_WARNING) {
                LOGGER.info("Consider lowering parameter maxFlowDepth={}, the query may take a long time to evaluate",
                        restrictedFlowsRuleParameters.maxFlowDepth);
            }
        }
    }

    /** Warn a user who used too large maxFlowDepth parameter */
    private static final int MAX_FLOW_DEPTH_LIMIT_WARNING = 20;
}

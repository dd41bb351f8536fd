/*
 * Builds fixed parameter sets for the five demo rules, one static factory method per rule, each
 * going through that rule's parameter builder and calling build(). The methods share no mutable
 * state and can be called in any order. Each call starts a new builder, so callers do not share a
 * builder between calls. Every factory passes REVISION_18_999999 to a RevisionInterval, so all
 * five demo rules are set to the same revision.
 */
package eu.telnoro.manta.thesis.ljarrah.rules.engine;

import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.DatabaseStructure;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.NodeType;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.RevisionInterval;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.CentroidsRule.CentroidsRuleParameters;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.IndependentFlowsRule.IndependentFlowsRuleParameters;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.IsolatedObjectsRule.IsolatedObjectsRuleParameters;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.LongestChainsRule.LongestChainsRuleParameters;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.RestrictedFlowsRule.RestrictedFlowsRuleParameters;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.RestrictedFlowsRule.RestrictedInput;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Methods for quick initialization of the rule parameters with set values for demo profile.
 */
public final class SampleRuleParametersUtils {

    /**
     * Private constructor, utility class is not instantiable.
     */
    private SampleRuleParametersUtils() {
        // empty
    }

    /**
     * LOGGER usable for debugging.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SampleRuleParametersUtils.class);

    /**
     * Public boxed Double revision stamps, exposed for code outside this class.
     */
    public static final Double REVISION_1_000000 = 1.0;
    public static final Double REVISION_8_000000 = 8.0;
    /**
     * Only this stamp is read by the factory methods below.
     */
    public static final Double REVISION_18_999999 = 18.999999;
    public static final Double REVISION_20_000000 = 20.0;
    public static final Double REVISION_24_000000 = 24.0;

    /**
     * Centroid rule parameters initialization.
     * @return Prepared CentroidsRuleParameters for the rule
     */
    public static CentroidsRuleParameters initCentroidRuleParameters() {
        // Children are counted in CHILDREN_TABLE mode. No edge labels are set for this rule.
        return CentroidsRuleParameters.builder()
                .revisionInterval(new RevisionInterval(REVISION_18_999999))
                .countMode(CentroidsRuleParameters.CountMode.CHILDREN_TABLE)
                .build();
    }

    /**
     * RestrictedFlows rule parameters initialization.
     * @return Prepared RestrictedFlowsRuleParameters for the rule
     */
    public static RestrictedFlowsRuleParameters initRestrictedFlowsRuleParameters() {
        // sample RestrictedInputs
        RestrictedInput restrictedInput = RestrictedInput.builder()
                .startPaths(List.of("/Hive/demo/dwh/cd_gender/gender_key"))
                .rejectedPaths(List.of("/Hive HiveQL/demo/dwh/HISTORIZATION/"))
                .build();
        // One restricted input: flows that start under the gender_key column path and reach the
        // HISTORIZATION path are rejected. Only DIRECT edges are followed. reportMode and
        // maxFlowDepth are not set here, unlike the test builder, so whatever defaults the builder
        // has apply.
        return RestrictedFlowsRuleParameters.builder()
                .restrictedInputs(List.of(restrictedInput))
                .edgeLabels(List.of(DatabaseStructure.EdgeLabel.DIRECT))
                .revisionInterval(new RevisionInterval(REVISION_18_999999))
                .build();
    }

    /**
     * IsolatedObjects rule parameters initialization.
     * @return Prepared IsolatedObjectsRuleParameters for the rule
     */
    public static IsolatedObjectsRuleParameters initIsolatedObjectsRuleParameters() {
        // Only DATABASE nodes are checked. No edge labels are given, unlike the flow-based rules.
        return IsolatedObjectsRuleParameters.builder()
                .revisionInterval(new RevisionInterval(REVISION_18_999999))
                .nodeTypes(List.of(NodeType.DATABASE))
                .build();
    }

    /**
     * LongestChains rule parameters initialization.
     * @return Prepared LongestChainsRuleParameters for the rule
     */
    public static LongestChainsRuleParameters initLongestChainsRuleParameters() {
        // DIRECT edges are followed across resources in MULTI_RESOURCE mode, and cycles are
        // traversed rather than cut off. The minimal length is fixed at 20.
        return LongestChainsRuleParameters.builder()
                .edgeLabels(List.of(DatabaseStructure.EdgeLabel.DIRECT))
                .revisionInterval(new RevisionInterval(REVISION_18_999999))
                .resourceMode(LongestChainsRuleParameters.ResourceMode.MULTI_RESOURCE)
                .cycleDetection(LongestChainsRuleParameters.CycleMode.CYCLE_TRAVERSE)
                .minimalLength(20)
                .build();
    }

    /**
     * IndependentFlows rule parameters initialization.
     * @return Prepared IndependentFlowsRuleParameters for the rule
     */
    public static IndependentFlowsRuleParameters initIndependentFlowsRuleParameters() {
        // This is the only factory that follows FILTER edges as well as DIRECT ones. Job nodes are
        // limited to SSIS_DATA_FLOW_TASK, and ANY_DEPENDENCY is used as the dependency mode.
        return IndependentFlowsRuleParameters.builder()
                .edgeLabels(List.of(DatabaseStructure.EdgeLabel.DIRECT, DatabaseStructure.EdgeLabel.FILTER))
                .dependencyMode(IndependentFlowsRuleParameters.DependencyMode.ANY_DEPENDENCY)
                .revisionInterval(new RevisionInterval(REVISION_18_999999))
                .jobNodeTypes(List.of(NodeType.SSIS_DATA_FLOW_TASK))
                .build();
    }
}

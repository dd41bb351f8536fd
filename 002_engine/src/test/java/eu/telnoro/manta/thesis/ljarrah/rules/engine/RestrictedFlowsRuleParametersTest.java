/*
 * Checks that the RestrictedFlowsRuleParameters builder rejects missing or empty restricted inputs
 * when build is called.
 */
package eu.telnoro.manta.thesis.ljarrah.rules.engine;

import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.RestrictedFlowsRule.RestrictedFlowsRuleParameters;

import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class RestrictedFlowsRuleParametersTest {

    @Test
    public void RestrictedFlowsRuleParametersRestrictedInputInvalid() {
        // A null list fails with NullPointerException and an empty list fails with
        // IllegalArgumentException, so the test tells the two cases apart by exception type.
        Assertions.assertThrows(NullPointerException.class, () -> RestrictedFlowsRuleParameters.builder()
                .restrictedInputs(null).build());
        Assertions.assertThrows(IllegalArgumentException.class, () -> RestrictedFlowsRuleParameters.builder()
                .restrictedInputs(List.of()).build());
    }
}

package eu.telnoro.manta.thesis.ljarrah.rules.engine.rules;

import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.RuleOutput;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.RuleReport;

/**
 * A rule that can be evaluated and reported
 *
 * @param <Parameters> Parameters type
 * @param <Result>     Result type
 */
public interface Rule<Parameters, Result> {


    /**
     * Evaluates this Rule
     *
     * @param parameters Parameters of the Rule
     * @return Generic output
     */
    RuleOutput<Result> evaluate(Parameters parameters);


    /**
     * Used for creating Rule Report
     *
     * @param ruleOutput The output from the Rule
     * @return Readable output from the Rule
     */
    RuleReport createRuleReport(RuleOutput<Result> ruleOutput);

}

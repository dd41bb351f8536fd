package eu.telnoro.manta.thesis.ljarrah.rules.engine.model;

import java.util.List;

/**
 * Class representing the output of an execution.
 */
public class RuleOutput<Result> {

    /**
     * List of results of functions
     */
    private final List<Result> results;  // Generic type

    /**
     * The list is kept as given, not copied, so the caller's later changes show through
     * getResults.
     */
    public RuleOutput(List<Result> results) {
        this.results = results;
    }

    public List<Result> getResults() {
        return results;
    }
}

package eu.telnoro.manta.connector.java.resolver;

import eu.telnoro.manta.connector.java.model.IGraph;

import java.util.Set;

/**
 * Holds the outputs of runDataFlowAnalysis; both fields stay unset until it fills them.
 */
public class ResultContainer {
    /** the generated data flow graph */
    public IGraph flowGraph;

    /** set of ignored library functions */
    public Set<String> ignoredLibraryMethods;
}

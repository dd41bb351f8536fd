package eu.telnoro.manta.connector.java.resolver.visualizer;

import eu.telnoro.manta.connector.java.model.IEdge;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Class used for embedding edge properties into the dot file.
 * 
 */
public class FlowEdgeDecorator implements DotGraphUtil.EdgeDecorator<IEdge> {
	/**
	 * The edge set is ignored, so every node pair gets exactly one solid line, however many edges
	 * it has.
	 */
	@Override
	public List<String> getLabels(Set<IEdge> edges) {
		//always single property: solid style
		return Collections.singletonList("style=solid");
	}
}

package eu.telnoro.manta.connector.java.resolver.visualizer;

import com.ibm.wala.util.viz.NodeDecorator;

import eu.telnoro.manta.connector.java.model.INode;

import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Class used for embedding node properties into the dot file.
 *
 */
public class FlowNodeDecorator implements NodeDecorator<INode> {
	@Override
	public String getLabel(INode n) {
		StringBuilder nodeDesc = new StringBuilder(n.getName());

		// A TreeSet sorts attribute names, so the label is the same whatever order getAttributes
		// returns. That matters because DotGraphUtil uses the label as the dot node identity.
		Set<String> attrsOrdered = new TreeSet<>(n.getAttributes());

		//output all node attributes (separated into new lines)
		for (String attrName : attrsOrdered) {
			nodeDesc.append("\n")
					.append(attrName)
					.append(" ::: ")
					.append(n.getAttributeValues(attrName).stream()
							.map(String::valueOf)
							.collect(Collectors.joining(", "))
					);
		}

		return nodeDesc.toString();
	}
}

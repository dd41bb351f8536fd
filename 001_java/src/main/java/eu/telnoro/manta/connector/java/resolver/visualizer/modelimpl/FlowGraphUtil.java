package eu.telnoro.manta.connector.java.resolver.visualizer.modelimpl;

import eu.telnoro.manta.connector.java.model.IEdge;
import eu.telnoro.manta.connector.java.model.IGraph;
import eu.telnoro.manta.connector.java.model.INode;

/**
 * Utility methods for manipulation with FlowGraph.
 */
public class FlowGraphUtil {
    /**
     * Gets or creates node with specific name in the flow graph.
     * @param g graph to be inspected
     * @param nodeName name of the node to be created
     * @return newly created or already existing node
     */
    public static INode getOrCreateFlowNode(IGraph g, String nodeName) {
        // The lookup goes by name, so repeated calls with one name return the same node while the
        // graph keeps that name mapped.
        INode n;
        if (g.hasNode(nodeName)) {
            n = g.getNode(nodeName);
        } else {
            // New nodes start with no attributes.
            n = new FlowNode(nodeName);
            g.addNode(n);
        }
        return n;
    }

    /**
     * Gets OR creates edge between two nodes in the flow graph.
     * @param g graph to be inspected
     * @param src starting node
     * @param tgt terminal node
     * @return newly created or already existing edge
     */
    public static IEdge getOrCreateFlowEdge(IGraph g, INode src, INode tgt) {
        // Reusing an existing edge for the ordered pair means this helper creates at most one edge
        // from src to tgt.
        IEdge e;
        if (g.hasEdge(src, tgt)) {
            e = g.getEdge(src, tgt);
        } else {
            e = new FlowEdge(src, tgt);
            g.addEdge(e);
        }
        return e;
    }
}

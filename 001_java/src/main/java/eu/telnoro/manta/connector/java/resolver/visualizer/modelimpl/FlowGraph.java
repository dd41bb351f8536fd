package eu.telnoro.manta.connector.java.resolver.visualizer.modelimpl;

import eu.telnoro.manta.connector.java.model.IEdge;
import eu.telnoro.manta.connector.java.model.IGraph;
import eu.telnoro.manta.connector.java.model.INode;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The graph implementation from the flow graph model package.
 */
public class FlowGraph implements IGraph {
    /**
     * Nodes of this graph.
     */
    private final HashSet<INode> nodes;

    /**
     * Map of node names and nodes themselves.
     */
    private final HashMap<String, INode> nodeNames;

    /**
     * Edges of this graph.
     */
    private final HashSet<IEdge> edges;

    /**
     * Map of starting nodes to the edges leaving them.
     */
    private final HashMap<INode, HashSet<IEdge>> edgesFrom;

    /**
     * Map of terminal nodes to the edges entering them.
     */
    private final HashMap<INode, HashSet<IEdge>> edgesTo;

    /**
     * Pairs of starting and terminal nodes and edges between them.
     */
    private final HashMap<INodeSearchPair, IEdge> edgeSpecs;

    /**
     * Constructs the empty FlowGraph with no nodes, edges etc.
     */
    public FlowGraph() {
        this.nodes = new HashSet<>();
        this.nodeNames = new HashMap<>();
        this.edges = new HashSet<>();
        this.edgesFrom = new HashMap<>();
        this.edgesTo = new HashMap<>();
        this.edgeSpecs = new HashMap<>();
    }

    @Override
    public boolean hasNode(String name) {
        return nodeNames.containsKey(name);
    }

    @Override
    public INode getNode(String name) {
        return nodeNames.get(name);
    }

    @Override
    public boolean hasNode(INode node) {
        return nodes.contains(node);
    }

    /**
     * Unknown names resolve to null. The lookup then finds nothing unless an edge was stored with
     * a null end.
     */
    @Override
    public boolean hasEdge(String srcName, String tgtName) {
        return hasEdge(getNode(srcName), getNode(tgtName));
    }

    @Override
    public boolean hasEdge(INode src, INode tgt) {
        INodeSearchPair edgeSpec = new INodeSearchPair(src, tgt);
        return edgeSpecs.containsKey(edgeSpec);
    }

    @Override
    public IEdge getEdge(String srcName, String tgtName) {
        return getEdge(getNode(srcName), getNode(tgtName));
    }

    @Override
    public IEdge getEdge(INode src, INode tgt) {
        // getOrDefault with null behaves like get here. Null means no edge exists for this ordered
        // pair.
        INodeSearchPair edgeSpec = new INodeSearchPair(src, tgt);
        return edgeSpecs.getOrDefault(edgeSpec, null);
    }

    @Override
    public Set<IEdge> getEdgesFrom(String srcName) {
        return getEdgesFrom(getNode(srcName));
    }

    /**
     * Nodes with no outgoing edges get an empty set. Otherwise the result is a read-only view of
     * the live set.
     */
    @Override
    public Set<IEdge> getEdgesFrom(INode src) {
        return Collections.unmodifiableSet(edgesFrom.getOrDefault(src, new HashSet<>()));
    }

    @Override
    public Set<IEdge> getEdgesTo(String tgtName) {
        return getEdgesTo(getNode(tgtName));
    }

    @Override
    public Set<IEdge> getEdgesTo(INode tgt) {
        return Collections.unmodifiableSet(edgesTo.getOrDefault(tgt, new HashSet<>()));
    }

    @Override
    public Set<INode> getNodes() {
        return Collections.unmodifiableSet(nodes);
    }

    @Override
    public Set<INode> getNodes(String attribute) {
        return getNodes(Collections.singletonList(attribute));
    }

    /**
     * The attributes are copied into a set first. An empty list matches every node. The result is
     * a new set, not a live view.
     */
    @Override
    public Set<INode> getNodes(Iterable<String> attributes) {
        Set<String> attributeSet = new HashSet<>();
        attributes.forEach(attributeSet::add);

        return nodes.stream().filter(node -> node.getAttributes().containsAll(attributeSet)).collect(Collectors.toSet());
    }

    @Override
    public Set<IEdge> getEdges() {
        return Collections.unmodifiableSet(edges);
    }

    @Override
    public Set<IEdge> getEdges(String attribute) {
        return getEdges(Collections.singletonList(attribute));
    }

    /**
     * Same matching rule as getNodes: all listed attributes must be present, and an empty list
     * matches every edge.
     */
    @Override
    public Set<IEdge> getEdges(Iterable<String> attributes) {
        Set<String> attributeSet = new HashSet<>();
        attributes.forEach(attributeSet::add);

        return edges.stream().filter(edge -> edge.getAttributes().containsAll(attributeSet)).collect(Collectors.toSet());
    }

    /**
     * Both nodes stay in the node set when they are distinct objects sharing a name. The name
     * lookup then resolves to the last one added.
     */
    @Override
    public void addNode(INode node) {
        if (nodes.contains(node)) {
            return;
        }

        nodes.add(node);
        nodeNames.put(node.getName(), node);
    }

    /**
     * Duplicates are detected only by the edge's own equals. A second, distinct edge object for an
     * ordered pair that is already linked is still added to edges and both adjacency maps. getEdge
     * keeps returning the first edge stored for that pair.
     */
    @Override
    public void addEdge(IEdge edge) {
        if (edges.contains(edge)) {
            return;
        }

        edges.add(edge);
        addEdge(edge.getSource(), edge, edgesFrom);
        addEdge(edge.getTarget(), edge, edgesTo);

        INodeSearchPair edgeSpec = new INodeSearchPair(edge.getSource(), edge.getTarget());
        if (!edgeSpecs.containsKey(edgeSpec)) {
            edgeSpecs.put(edgeSpec, edge);
        }
    }

    /**
     * Adds edge to the set of edges of its source/target node.
     * @param node source/target node the edge is recorded under
     * @param edge edge to be added
     * @param allEdges map of nodes to their edges
     */
    private void addEdge(INode node, IEdge edge, Map<INode, HashSet<IEdge>> allEdges) {
        if (allEdges.containsKey(node)) {
            allEdges.get(node).add(edge);
        } else {
            HashSet<IEdge> nodeEdges = new HashSet<>();
            nodeEdges.add(edge);
            allEdges.put(node, nodeEdges);
        }
    }

    /**
     * Class for search of edges by a pair of source and terminal nodes.
     */
    private static class INodeSearchPair {
        /**
         * Source node.
         */
        private final INode fst;

        /**
         * Terminal node.
         */
        private final INode snd;

        /**
         * Constructs the pair with given parameters.
         * @param fst source node
         * @param snd terminal node
         */
        INodeSearchPair(INode fst, INode snd) {
            this.fst = fst;
            this.snd = snd;
        }

        /**
         * The pair is ordered, so (a, b) and (b, a) are different keys. Objects.equals lets either
         * end be null.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (!(o instanceof INodeSearchPair)) {
                return false;
            }

            INodeSearchPair that = (INodeSearchPair)o;
            return Objects.equals(this.fst, that.fst) && Objects.equals(this.snd, that.snd);
        }

        /**
         * The hash is built from the same two fields as equals, which keeps the HashMap lookup
         * consistent.
         */
        @Override
        public int hashCode() {
            return Objects.hash(this.fst, this.snd);
        }
    }
}

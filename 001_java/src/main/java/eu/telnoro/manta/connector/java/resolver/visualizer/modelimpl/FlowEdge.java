package eu.telnoro.manta.connector.java.resolver.visualizer.modelimpl;

import eu.telnoro.manta.connector.java.model.IEdge;
import eu.telnoro.manta.connector.java.model.INode;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The edge implementation from the flow graph model package.
 */
public class FlowEdge implements IEdge {
    /**
     * Starting node of this edge.
     */
    private final INode src;

    /**
     * Terminal node of this edge.
     */
    private final INode tgt;

    /**
     * Attributes of this edge and their values.
     */
    private final Map<String, Set<Object>> attrs;

    /**
     * Constructs the edge with defined terminal nodes.
     * @param src source node
     * @param tgt terminal node
     */
    public FlowEdge(INode src, INode tgt) {
        this.src = src;
        this.tgt = tgt;
        this.attrs = new HashMap<>();
    }

    @Override
    public INode getSource() {
        return src;
    }

    @Override
    public INode getTarget() {
        return tgt;
    }

    /**
     * The returned set is a read-only view, so names added later through addAttribute show up in
     * it.
     */
    @Override
    public Set<String> getAttributes() {
        return Collections.unmodifiableSet(attrs.keySet());
    }

    @Override
    public boolean hasAttribute(String name) {
        return attrs.containsKey(name);
    }

    /**
     * An unknown name yields a fresh empty set, and writes to it are never stored. A known name
     * yields a read-only view of the live values.
     */
    @Override
    public Set<Object> getAttributeValues(String name) {
        if (!hasAttribute(name)) {
            return new HashSet<>();
        }
        return Collections.unmodifiableSet(attrs.get(name));
    }

    /**
     * Values per name form a set, so adding an equal value twice keeps one copy.
     */
    @Override
    public void addAttribute(String name, Object value) {
        if (attrs.containsKey(name)) {
            attrs.get(name).add(value);
        } else {
            HashSet<Object> hs = new HashSet<>();
            hs.add(value);
            attrs.put(name, hs);
        }
    }

    /**
     * Needs both end nodes to be non-null.
     */
    @Override
    public String toString() {
        return "[E: " + src.getName() + " -> " + tgt.getName() + "]";
    }
}

package eu.telnoro.manta.connector.java.resolver.visualizer.modelimpl;

import eu.telnoro.manta.connector.java.model.INode;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The node implementation from the flow graph model package.
 */
public class FlowNode implements INode {
    /**
     * Name of this node.
     */
    private final String name;

    /**
     * Map of attributes and their values.
     */
    private final Map<String, Set<Object>> attrs;

    /**
     * Constructs the node with given name.
     * @param name name of this node
     */
    public FlowNode(String name) {
        this.name = name;
        this.attrs = new HashMap<>();
    }

    /**
     * FlowNode does not override equals or hashCode. Two nodes with the same name are therefore
     * distinct set members.
     */
    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public Set<String> getAttributes() {
        return Collections.unmodifiableSet(attrs.keySet());
    }

    @Override
    public boolean hasAttribute(String name) {
        return attrs.containsKey(name);
    }

    /**
     * A missing name returns a fresh empty set that is not stored. A present name returns a
     * read-only view that reflects later additions.
     */
    @Override
    public Set<Object> getAttributeValues(String name) {
        if (!hasAttribute(name)) {
            return new HashSet<>();
        }
        return Collections.unmodifiableSet(attrs.get(name));
    }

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
     * Returns the bare name, which is null when the node was built with a null name.
     */
    @Override
    public String toString() {
        return getName();
    }
}

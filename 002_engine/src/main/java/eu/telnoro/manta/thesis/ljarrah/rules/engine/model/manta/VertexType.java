package eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta;

import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Vertex;

import java.util.Arrays;

/** 
 * VertexType is used for storing information about properties of each type of vertex.
 * 
 *
 */
public enum VertexType {

    /**
     * Root vertex of the whole repository. All other vertices are connected by control edges to it.
     */
    SUPER_ROOT(null, null),
    /**
     * Root vertex of a revision. All other vertices of the revision are connected to it by control edges.
     */
    REVISION_ROOT(null, null),
    /**
     * Root of a resource tree. All other vertices of a resource are connected by control edges to it.
     */
    RESOURCE(Direction.OUT, new String[]{DatabaseStructure.EdgeLabel.HAS_RESOURCE.t()}),
    /**
     * Regular, non-special vertex.
     */
    NODE(Direction.OUT, new String[]{DatabaseStructure.EdgeLabel.HAS_RESOURCE.t(), DatabaseStructure.EdgeLabel.HAS_PARENT.t()}),
    /**
     * Attribute for a node vertex.
     */
    ATTRIBUTE(Direction.IN, new String[]{DatabaseStructure.EdgeLabel.HAS_ATTRIBUTE.t()}),
    /**
     * Revision node - marks from what original node the node was created in that revision.
     */
    REVISION_NODE(Direction.IN, new String[]{DatabaseStructure.EdgeLabel.HAS_REVISION.t()}),
    /**
     * Root of the source node hierarchy.
     */
    SOURCE_ROOT(null, null),
    /**
     * A source node.
     */
    SOURCE_NODE(Direction.IN, new String[]{DatabaseStructure.EdgeLabel.HAS_SOURCE.t()}),
    /**
     * A layer of node.
     */
    LAYER(Direction.IN, new String[]{DatabaseStructure.EdgeLabel.IN_LAYER.t()});

    /** Direction of control edges for a particular type. */
    private final Direction controlEdgeDirection;
    /** Labels of control edges for a particular type. */
    private final String[] controlEdgeLabels;

    /**
     * Standard constructor.
     *
     * @param controlEdgeDirection direction of control edges
     * @param controlEdgeLabels labels of control edges
     */
    VertexType(Direction controlEdgeDirection, String[] controlEdgeLabels) {
        // The root types SUPER_ROOT, REVISION_ROOT and SOURCE_ROOT pass null for both direction
        // and labels because they have no control edge.
        this.controlEdgeDirection = controlEdgeDirection;
        this.controlEdgeLabels = controlEdgeLabels;
    }

    /**
     * Getter.
     *
     * @return direction of control edges
     */
    public Direction getControlEdgeDirection() {
        return controlEdgeDirection;
    }

    /**
     * Getter.
     *
     * @return label of control edges
     */
    public String[] getControlEdgeLabels() {
        // A copy is returned so that callers cannot alter the array shared by every use of this
        // constant. The root types have no labels and get null.
        return controlEdgeLabels == null ? null : Arrays.copyOf(controlEdgeLabels, controlEdgeLabels.length);
    }

    /**
     * Gets {@link VertexType} of a <code>vertex</code>. If the vertex is null or the type cannot be found an exception
     * is thrown.
     *
     * @param vertex vertex
     * @return type of the vertex
     */
    public static VertexType getType(Vertex vertex) {
        // A null vertex is rejected here, before any property lookup is attempted.
        if (vertex == null) {
            throw new IllegalArgumentException("The argument is null.");
        }

        // The property stores the VertexType itself, not its name. getProperty is generic, so a
        // stored value of another type fails with ClassCastException on this assignment.
        VertexType type = vertex.getProperty(DatabaseStructure.NodeProperty.VERTEX_TYPE.t());
        if (type != null) {
            return type;
        }
        // The id and property keys are included so that an untyped vertex can be traced in the
        // graph.
        throw new IllegalStateException(
                "Unknown type of vertex. Id: " + vertex.getId() + "; attrs: " + vertex.getPropertyKeys() + ".");
    }
}

package eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta;

/** 
 * ObjectType contains all types of objects (vertices, edges).
 * 
 *
 */
public enum ObjectType {
    /**
     * The declaration order fixes each constant's ordinal, so reordering changes any value derived
     * from ordinal().
     */
    VERTEX, EDGE;
}

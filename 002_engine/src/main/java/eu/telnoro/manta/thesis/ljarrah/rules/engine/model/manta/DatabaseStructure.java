package eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta;

/**
 * Names used in the lineage graph stored in Neo4j: relationship types and node properties.
 */
public final class DatabaseStructure {

    private DatabaseStructure() {
    }

    /**
     * Relationship types of the lineage graph.
     */
    public enum EdgeLabel {
        DIRECT("directFlow"),
        FILTER("filterFlow"),
        HAS_RESOURCE("hasResource"),
        HAS_PARENT("hasParent"),
        HAS_ATTRIBUTE("hasAttribute"),
        IN_LAYER("inLayer"),
        HAS_REVISION("hasRevision"),
        HAS_SOURCE("hasSource");

        private final String text;

        EdgeLabel(String text) {
            this.text = text;
        }

        /**
         * @return relationship type as written in the database
         */
        public String t() {
            return text;
        }
    }

    /**
     * Node property names.
     */
    public enum NodeProperty {
        VERTEX_TYPE("vertexType");

        private final String text;

        NodeProperty(String text) {
            this.text = text;
        }

        /**
         * @return property name as written in the database
         */
        public String t() {
            return text;
        }
    }
}

package eu.telnoro.manta.connector.java.model.resources;

/**
 * Kind of node to create for an instruction. Stream kinds are listed first, then JDBC kinds.
 * DB_COL_IDX and DB_PAR_IDX refer to DB_COL_OBJ_IN and DB_QUERY_PAR, so change each pair together.
 */
public enum ResourceType {
    /**
     * No type is specified, only general instruction and instruction-result node
     * should be created.
     */
    NONE,


    // ## Common input / output streams ##

    /**
     * Specifies a location of the resource (or a given node). Serves as a root for
     * the whole resource creation. This node should exist in the instruction-path,
     * when it shouldn't, NONE is used, i.e. "This node should not own / define
     * other nodes."
     */
    RES_LOC_SPEC,

    /** A resource object. Can be a regular file stream. */
    RES_OBJ,

    /** An input resource object. Only file streams (not ports). */
    RES_DATA_I,

    /** An output resource object. Only file streams (not ports). */
    RES_DATA_O,


    // ################################
    // ## Database (JDBC) resources. ##
    // ################################

    /** A connection object (i.e. the JDBC connection). */
    DB_CONN_OBJ,

    /** A prepared/callable statement object. */
    DB_STMT_OBJ,

    /** A result set object. */
    DB_RES_SET_OBJ,

    /** A record-set column object. Only for read-columns. */
    DB_COL_OBJ_IN,

    /** Query parameter created for a JDBC operation. */
    DB_QUERY_PAR,

    /** Indicates a record-set column. Refers to DB_COL_OBJ_IN */
    DB_COL_IDX,

    /** Indicates a parameter of a database query. Refers to DB_QUERY_PAR */
    DB_PAR_IDX,
    
    /** Indicates a JDBC connection string */
    DB_CONN,
    
    /** Indicates a JDBC statement string */
    DB_QUERY;
}

package eu.telnoro.manta.connector.java.model.flowgraph;

/**
 * Class for Java flow graph attribute names.
 *
 */
public final class AttributeNames {

	/**
	 * Name of node attribute that describes a package where the instruction being analyzed appears.
	 */
	public static final String JAVA_PACKAGE = "java_package_desc";

	/**
	 * Name of node attribute that describes a class where the instruction being analyzed appears.
	 */
	public static final String JAVA_CLASS = "java_class_desc";

	/**
	 * Name of an attribute for a method call.
	 */
	public static final String JAVA_METHOD = "java_method_desc";

	/**
	 * Name of node  attribute for an ID of a method call.
	 */
	public static final String JAVA_METHOD_CALL_ID = "java_method_call_id_desc";

	/**
	 * Name of node attribute that describes the instruction being analyzed.
	 */
	public static final String JAVA_INSTRUCTION = "java_instruction_desc";
	
	/**
	 * Name of node attribute that contains the SSA variable ID.
	 */
	public static final String JAVA_VAR_ID = "java_var_id_desc";
	
	/**
	 * Name of an attribute that contains information about an entry point.
	 */
	public static final String ENTRYPOINT = "entrypoint_desc";
	
	/**
	 * Attribute name string for entry point data. Graph elements store this string as the key, so
	 * changing it breaks lookups by readers that match on the text.
	 */
	public static final String ENTRYPOINT_DATA = "entrypoint_data_desc";
	
	/**
	 * Name of node attribute that describes the JDBC connection.
	 */
	public static final String DB_CONNECTION = "db_connection_desc";

	/**
	 * Name of node attribute that describes the JDBC connection user.
	 */
	public static final String DB_CONNECTION_USER = "db_connection_user_desc";
	
	/**
	 * Name of node attribute that represents JDBC statement.
	 */
	public static final String DB_STMT = "db_statement_desc";
	
	/**
	 * Statement attribute keys; only the string value reaches the graph, not the constant name.
	 */
	public static final String DB_STMT_PARAM = "db_statement_param_desc";
	
	public static final String DB_STMT_COLUMN = "db_statement_column_desc";

	/**
	 * Name of node attribute that describes a stream location (ports, files, sockets etc.).
	 */
	public static final String STREAM_LOCATION = "stream_location_desc";

	/**
	 * Name of node attribute that describes a stream where there is read operation.
	 */
	public static final String STREAM_INPUT = "stream_input_desc";

	/**
	 * Name of node attribute that describes a stream where there is write operation.
	 */
	public static final String STREAM_OUTPUT = "stream_output_desc";

	/**
	 * Name of node attribute that contains contents locally defined in the application code.
	 */
	public static final String STREAM_LOCALLY_DEFINED_CONTENTS = "stream_defined_contents_desc";

	/**
	 * DAO attribute keys for schema, table and column, each kept distinct from the DB_ names
	 * above.
	 */
	public static final String DAO_SCHEMA = "dao_schema_desc";

	public static final String DAO_TABLE = "dao_table_desc";

	public static final String DAO_COLUMN = "dao_column_desc";

	/**
	 * The constant is FIELD, but the key stored on graph elements is "mapping_field_desc". Code
	 * matching by text must use that string.
	 */
	public static final String FIELD = "mapping_field_desc";

	/**
	 * Constructor.
	 */
	private AttributeNames() {
		// Empty constructor, only for preventing utility class instantiation
	}
}

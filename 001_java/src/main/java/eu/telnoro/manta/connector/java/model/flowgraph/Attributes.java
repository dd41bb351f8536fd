package eu.telnoro.manta.connector.java.model.flowgraph;

/**
 * Attributes attached to flow graph entities.
 * 
 */
public enum Attributes implements IAttributeName {
	/**
	 * SSA variable id attribute. Pointer to a WALA IR variable.
	 */
	VAR_ID(AttributeNames.JAVA_VAR_ID),

	/**
	 * Attribute containing a file name.
	 */
	FILE_NAME("FILE_NAME"),

	/**
	 * Attribute for stream IR ID. Modelled stream objects points to a string
	 * description of a common stream designator in IR (file path, port number).
	 */
	STREAM_ID(AttributeNames.STREAM_LOCATION),

	/**
	 * Attribute for stream content.
	 */
	STREAM_CONTENT(AttributeNames.STREAM_LOCALLY_DEFINED_CONTENTS),

	/**
	 * Attached to entity holding constant value.
	 */
	CONSTANT_VALUE("CONSTANT_VALUE"),

	/**
	 * Attached to entity holding Map keys.
	 */
	MAP_KEYS("MAP_KEYS"),

	/**
	 * Attached to entity holding Map values.
	 */
	MAP_VALUES("MAP_VALUES"),

	/**
	 * Attached to entity holding Map key to value association.
	 */
	MAP_KEYS_TO_VALUES("MAP_KEY_TO_VALUES"),

	/**
	 * Attached to entity holding data source.
	 */
	DATA_SOURCE("DATA_SOURCE"),

	/**
	 * Attached to entity holding data source map keys.
	 */
	DATASOURCE_MAP_KEY("DATASOURCE_MAP_KEY"),

	/**
	 * Attached to entity holding database query.
	 */
	DATABASE_QUERY(AttributeNames.DB_STMT),

	/**
	 * Attached to data source entity for database connection type.
	 */
	DATABASE_CONNECTION_TYPE("CONNECTION_TYPE"),

	/**
	 * Attached to data source entity for database connection URL.
	 */
	DATABASE_CONNECTION_URL(AttributeNames.DB_CONNECTION),

	/**
	 * Attached to data source entity for database connection user name.
	 */
	DATABASE_CONNECTION_USER_NAME(AttributeNames.DB_CONNECTION_USER);

	/**
	 * Key that is actually stored on graph elements, which is not the enum constant name. Several
	 * constants reuse AttributeNames strings, so both spellings refer to the same attribute. The
	 * others use bare strings, for example MAP_KEYS_TO_VALUES stores "MAP_KEY_TO_VALUES".
	 */
	private final String attributeName;

	/**
	 * Constructor.
	 * 
	 * @param attributeName
	 *            the attribute name
	 */
	private Attributes(final String attributeName) {
		this.attributeName = attributeName;
	}

	/**
	 * Callers key attributes with this string, so renaming an enum constant has no effect on
	 * stored data.
	 */
	@Override
	public String getAttributeName() {
		return attributeName;
	}
}

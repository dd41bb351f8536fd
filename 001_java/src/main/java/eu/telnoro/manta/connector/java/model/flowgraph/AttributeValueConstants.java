package eu.telnoro.manta.connector.java.model.flowgraph;

/**
 * Class for Java flow graph attribute value constants.
 * 
 */
public class AttributeValueConstants {

	/**
	 * Special text constant that should be inserted into stream value parts when some partwise analysis is performed for a stream location.
	 */
	public static final String UNDEFINED_VALUE_PART_CONSTANT = "__UNDEFINED__";

	/**
	 * Marker values written as attribute values, in the same double-underscore form as
	 * UNDEFINED_VALUE_PART_CONSTANT. They are compared as text, so each must stay unique.
	 */
	public static final String ENTRYPOINT_ARGUMENT = "__ENTRYPOINT_ARGUMENT__";

	public static final String ENTRYPOINT_RETURN_VAL = "__ENTRYPOINT_RETURN_VAL__";

	public static final String ENTRYPOINT_THIS = "__ENTRYPOINT_THIS__";

	public static final String ENTRYPOINT_FIELD = "__ENTRYPOINT_FIELD__";

	public static final String ENTRYPOINT_STATIC_FIELD = "__ENTRYPOINT_STATIC_FIELD__";

	/**
	 * Standard stream markers, one for each of System.in, System.out and System.err.
	 */
	public static final String ENTRYPOINT_SYSTEM_IN = "__ENTRYPOINT_SYSTEM_IN__";

	public static final String ENTRYPOINT_SYSTEM_OUT = "__ENTRYPOINT_SYSTEM_OUT__";

	public static final String ENTRYPOINT_SYSTEM_ERR = "__ENTRYPOINT_SYSTEM_ERR__";

}

package eu.telnoro.manta.connector.java.resolver.analysis;

/**
 * Special placeholder objects used by analyser for expressing some special (abstracted) values.
 */
public class SpecialValues {

	/** Constant value used in multiple places to denote an unknown number. */
	public static final long UNKNOWN_NUMBER_VAL	= Integer.MIN_VALUE;
	
	/** Pre-allocated object for use instead of constant UNKNOWN_NUMBER_VAL. */
	public static final Long UNKNOWN_NUMBER_OBJ	= new Long(UNKNOWN_NUMBER_VAL);
	
}

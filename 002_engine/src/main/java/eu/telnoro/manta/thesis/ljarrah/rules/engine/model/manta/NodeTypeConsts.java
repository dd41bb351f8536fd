/*
 * Holds display prefixes as shared string constants, each prefix ending in one space, along with
 * one suffix constant without that space.
 */
package eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta;

/**
 * Class used for storing different node types as a static final string.
 *
 */
public final class NodeTypeConsts {

    /**
     * Every prefix value ends in exactly one space, so a new prefix should keep that trailing
     * space to match the others.
     */
    public static final String BTEQ_PREFIX = "BTEQ ";
    public static final String IFPC_PREFIX = "IFPC ";
    /**
     * This constant is package-private, unlike the rest, so only code in this package can use it,
     * and its value has no trailing space.
     */
    static final String CALL_SUFFIX = "Call";
    public static final String CMD_PREFIX = "CMD ";
    public static final String TPT_PREFIX = "TPT ";
    public static final String PLSQL_PREFIX = "PLSQL ";
    public static final String MSSQL_PREFIX = "MSSQL ";
    public static final String HIVE_PREFIX = "Hive ";
    public static final String DB2_PREFIX = "DB2 ";
    public static final String SAS_PREFIX = "SAS ";
    public static final String NETEZZA_PREFIX = "Netezza ";
    public static final String JAVA_PREFIX = "Java ";
    public static final String CSHARP_PREFIX = "C# ";
    public static final String SSIS_PREFIX = "SSIS ";
    public static final String SSRS_PREFIX = "SSRS ";
    public static final String PIGLATIN_PREFIX = "PigLatin ";
    public static final String PGSQL_PREFIX = "PostgreSQL ";
    public static final String POWERQUERY_PREFIX = "PowerQuery ";
    public static final String TABLEAU_PREFIX = "Tableau ";
    public static final String SAPBO_PREFIX = "SAP BO ";
    public static final String TALEND_PREFIX = "Talend ";
    public static final String ODI_PREFIX = "ODI ";
    public static final String STREAMSETS_PREFIX = "StreamSets ";
    public static final String SQOOP_PREFIX = "Sqoop ";
    public static final String DATASTAGE_PREFIX = "DataStage ";
    public static final String COBOL_PREFIX = "Cobol ";
    public static final String JCL_PREFIX = "JCL ";
    public static final String CUSTOM_SCRIPT_PREFIX = "Custom ";
    public static final String SNOWFLAKE_PREFIX = "Snowflake ";
}

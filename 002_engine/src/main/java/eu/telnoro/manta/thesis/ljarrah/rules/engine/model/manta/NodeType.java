/*
 * Defines a fixed set of node kinds, each pairing a string id with one coarse Group category, laid
 * out in source by the technology it models: database objects, generic and dialect-specific SQL
 * script elements, ETL and reporting tools, and conceptual and logical models. Callers read a
 * constant's id and group through the getters, and format the one patterned id through the varargs
 * getId. They turn a string id back into its constant through getType, which builds a static
 * id-to-constant map on its first non-null call and reuses it afterwards. That map is the only
 * state shared across calls, and it is filled from values(), so it covers every declared constant.
 */
package eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta;

import java.util.HashMap;
import java.util.Map;

/**
 * Common node types.
 */
public enum NodeType {
    /**
     * CONNECTION, DIRECTORY and FILE open the FILESYSTEM group, which the dialect script constants
     * such as BTEQ_SCRIPT and PLSQL_SCRIPT join further down. Ids here are single capitalised
     * words, and getType matches them exactly, so "File" returns FILE while "file" or "FILE" makes
     * it throw.
     */
    CONNECTION("Connection", Group.FILESYSTEM),
    DIRECTORY("Directory", Group.FILESYSTEM),
    FILE("File", Group.FILESYSTEM),
    // Database:
    SERVER("Server", Group.DB),
    /**
     * From here to SYNONYM the database objects are Group.DB, with two exceptions below that
     * declare SCRIPT_ENTITY. A constant's group comes only from its constructor argument, never
     * from where it sits in the list, so moving a line does not change getGroup.
     */
    DATABASE("Database", Group.DB),
    SCHEMA("Schema", Group.DB),
    TABLE("Table", Group.DB),
    VIEW("View", Group.DB),
    COLUMN("Column", Group.DB),
    FUNCTION("Function", Group.DB),
    PROCEDURE("Procedure", Group.DB),
    PARAMETER("Parameter", Group.DB),
    /**
     * The id "ReturnValue" does not match the constant name, so getType needs that string;
     * getType("ROUTINE_RETURN_VALUE") throws, and lookup by constant name goes through valueOf
     * instead.
     */
    ROUTINE_RETURN_VALUE("ReturnValue", Group.DB),
    PACKAGE("Package", Group.DB),
    STRUCTURED_TYPE("StructuredType", Group.DB),
    TRIGGER("Trigger", Group.DB),
    MACRO("Macro", Group.DB),
    /**
     * Although it sits among the DB entries, TEMPORARY_MACRO passes Group.SCRIPT_ENTITY, so any
     * branch on getGroup puts it with variables and cursors rather than with MACRO.
     */
    TEMPORARY_MACRO("TemporaryMacro", Group.SCRIPT_ENTITY),
    SEQUENCE("Sequence", Group.DB),
    QUEUE("Queue", Group.DB),
    SYNONYM("Synonym", Group.DB),
    /**
     * PSEUDOCOLUMN is likewise SCRIPT_ENTITY while COLUMN is DB; the two ids also differ,
     * "Pseudocolumn" against "Column".
     */
    PSEUDOCOLUMN("Pseudocolumn", Group.SCRIPT_ENTITY),
    /**
     * APPLICATION and SERVICE are the only constants that pass Group.APPLICATION.
     * QLIK_SENSE_APPLICATION, despite its name, is SCRIPT_ENTITY.
     */
    APPLICATION("Application", Group.APPLICATION),
    SERVICE("Service", Group.APPLICATION),
    // Scripting
    ROUTINE_CALL("RoutineCall", Group.SCRIPT),
    /**
     * The id is "CallParameter", shorter than the constant name; lookups must use the id string.
     */
    CALL_ACTUAL_PARAMETER("CallParameter", Group.SCRIPT_ENTITY),
    CALL_RESULT("CallResult", Group.SCRIPT),
    CURSOR("Cursor", Group.SCRIPT_ENTITY),
    CURSOR_ROW("CursorRow", Group.SCRIPT_ENTITY),
    CURSOR_ATTRIBUTE("CursorAttribute", Group.SCRIPT_ENTITY),
    COLUMN_FLOW("ColumnFlow", Group.SCRIPT),
    VARIABLE("Variable", Group.SCRIPT_ENTITY),
    /**
     * STRUCTURE_ITEM and ARRAY_ITEM use Group.INHERIT, as do PLSQL_VARIABLE, PLSQL_RECORD_FIELD
     * and PLSQL_ARRAY_ITEM. Within this enum INHERIT carries no behaviour beyond being a distinct
     * value that getGroup returns.
     */
    STRUCTURE_ITEM("StructureItem", Group.INHERIT),
    ARRAY_ITEM("ArrayItem", Group.INHERIT),
    LITERAL("Literal", Group.SCRIPT),
    EXPRESSION("Expression", Group.SCRIPT),
    /**
     * Ids and names diverge here: MASTER_RESULTSET has id "Query" and RESULTSET has id "Subquery".
     * getType("Query") therefore returns MASTER_RESULTSET, and getType("RESULTSET") throws.
     */
    MASTER_RESULTSET("Query", Group.SCRIPT_ENTITY),
    RESULTSET("Subquery", Group.SCRIPT_ENTITY),
    RESULTSET_COLUMN("ResultSetColumn", Group.SCRIPT_ENTITY),
    /**
     * These ids contain spaces, "Common Query Input" and so on, unlike the camel-case ids around
     * them. Lookup does no normalising, so "CommonQueryInput" is rejected.
     */
    COMMON_QUERY_INPUT("Common Query Input", Group.SCRIPT_ENTITY),
    COMMON_QUERY("Common Query", Group.SCRIPT_ENTITY),
    COMMON_QUERY_COLUMN("Common Query Column", Group.SCRIPT_ENTITY),
    /**
     * The id is the bare word "Window"; the word "Analytical" in the constant name does not appear
     * in it.
     */
    ANALYTICAL_WINDOW("Window", Group.SCRIPT_ENTITY),
    STATEMENT_PARAMETER("StatementParameter", Group.SCRIPT_ENTITY),
    /**
     * From INSERT to TRIGGER_CONDITION every constant is Group.SCRIPT. The data-holding constants
     * just above, such as RESULTSET_COLUMN and VARIABLE, are SCRIPT_ENTITY, except LITERAL and
     * EXPRESSION, which are also SCRIPT.
     */
    INSERT("Insert", Group.SCRIPT),
    MULTITABLE_INSERT("MultiTableInsert", Group.SCRIPT),
    UPDATE("Update", Group.SCRIPT),
    DELETE("Delete", Group.SCRIPT),
    MERGE("Merge", Group.SCRIPT),
    MERGE_INSERT("MergeInsert", Group.SCRIPT),
    MERGE_UPDATE("MergeUpdate", Group.SCRIPT),
    MERGE_DELETE("MergeDelete", Group.SCRIPT),
    CREATE_TABLE("CreateTable", Group.SCRIPT),
    CREATE_VIEW("CreateView", Group.SCRIPT),
    /**
     * The id "DropTableOrView" spells out what the constant name abbreviates.
     */
    DROP_TABLE_VIEW("DropTableOrView", Group.SCRIPT),
    RENAME("Rename", Group.SCRIPT),
    TRUNCATE_TABLE("TruncateTable", Group.SCRIPT),
    VARIABLE_ASSIGNMENT("VariableAssignment", Group.SCRIPT),
    ARRAY_ACCESS("ArrayAccess", Group.SCRIPT),
    SELECT_INTO("SelectInto", Group.SCRIPT),
    DML_OUTPUT("DmlOutput", Group.SCRIPT),
    /**
     * The cursor ids put the verb first, "DeclareCursor", "OpenCursor" and "FetchCursor", which is
     * the reverse of the constant names.
     */
    CURSOR_DECLARATION("DeclareCursor", Group.SCRIPT),
    CURSOR_OPEN("OpenCursor", Group.SCRIPT),
    CURSOR_FETCH("FetchCursor", Group.SCRIPT),
    RETURN("Return", Group.SCRIPT),
    IF("If", Group.SCRIPT),
    CASE("Case", Group.SCRIPT),
    FOR("For", Group.SCRIPT),
    BREAK_LOOP("BreakLoop", Group.SCRIPT),
    CONTINUE_LOOP("ContinueLoop", Group.SCRIPT),
    TRIGGER_FLOW("TriggerFlow", Group.SCRIPT),
    CONSOLE_OUTPUT("ConsoleOutput", Group.SCRIPT),
    /**
     * EXEC_DYNAMIC ("ExecuteDynamicSql") and DYNAMIC_SQL ("DynamicSql") are separate constants
     * with separate ids, so each resolves on its own.
     */
    EXEC_DYNAMIC("ExecuteDynamicSql", Group.SCRIPT),
    DYNAMIC_SQL("DynamicSql", Group.SCRIPT),
    EXCHANGE_PARTITION("ExchangePartition", Group.SCRIPT),
    EXPORT("Export", Group.SCRIPT),
    IMPORT("Import", Group.SCRIPT),
    FILESYSTEM_OPERATION("FilesystemOperation", Group.SCRIPT),
    BLOCK("Block", Group.SCRIPT),
    LOOP("Loop", Group.SCRIPT),
    /**
     * The FILTER_ prefix is dropped from these ids: FILTER_WHERE is "Where" and FILTER_JOIN is
     * "Join". A lookup for "FilterWhere" throws.
     */
    FILTER_WHERE("Where", Group.SCRIPT),
    FILTER_GROUP_BY("GroupBy", Group.SCRIPT),
    FILTER_HAVING("Having", Group.SCRIPT),
    FILTER_ORDER_BY("OrderBy", Group.SCRIPT),
    FILTER_CLUSTER_BY("ClusterBy", Group.SCRIPT),
    FILTER_JOIN("Join", Group.SCRIPT),
    FILTER_MERGE_ON("MergeOn", Group.SCRIPT),
    FILTER_LIMIT("Limit", Group.SCRIPT),
    FILTER_SAMPLE("Sample", Group.SCRIPT),
    FILTER_TEMPORAL("TemporalCondition", Group.SCRIPT),
    FILTER_DISTINCT("Distinct", Group.SCRIPT),
    CONDITION_BRANCH("ConditionBranch", Group.SCRIPT),
    WHILE_CONDITION("WhileCondition", Group.SCRIPT),
    TRIGGER_CONDITION("TriggerCondition", Group.SCRIPT),

    // Informatica
    IFPC_REPOSITORY("IFPC Repository", Group.SCRIPT),
    /**
     * All IFPC constants, including folder, workflow and repository, are Group.SCRIPT, not
     * FILESYSTEM or SCRIPT_ENTITY.
     */
    IFPC_FOLDER("IFPC Folder", Group.SCRIPT),
    IFPC_WORKFLOW("IFPC Workflow", Group.SCRIPT),
    IFPC_SESSION("IFPC Session", Group.SCRIPT),
    IFPC_COMMAND_TASK("IFPC Command Task", Group.SCRIPT),
    /**
     * Only this id holds a format specifier. getId("Router") returns "IFPC Router", but
     * getType("IFPC Router") throws because the map is keyed by the raw pattern. getType("IFPC
     * %s") returns this constant, and the no-argument getId() returns "IFPC %s" unformatted.
     */
    IFPC_TRANSFORMATION("IFPC %s", Group.SCRIPT),
    IFPC_SOURCE_DEFINITION("IFPC Source Definition", Group.SCRIPT),
    IFPC_TARGET_DEFINITION("IFPC Target Definition", Group.SCRIPT),
    IFPC_PORT("IFPC Port", Group.SCRIPT),
    IFPC_CALL("IFPC Call", Group.SCRIPT),
    // Teradata:
    BTEQ_SCRIPT("BTEQ Script", Group.FILESYSTEM),
    /**
     * BTEQ_SCALAR has the id "BTEQ Literal", not "BTEQ Scalar"; TPT_SCALAR further down keeps "TPT
     * Scalar".
     */
    BTEQ_SCALAR("BTEQ Literal", Group.SCRIPT_ENTITY),
    BTEQ_DERIVED_TABLE("BTEQ DerivedTable", Group.SCRIPT_ENTITY),
    BTEQ_DERIVED_COLUMN("BTEQ DerivedColumn", Group.SCRIPT_ENTITY),
    BTEQ_VARIABLE("BTEQ Variable", Group.SCRIPT_ENTITY),
    BTEQ_STATEMENT("BTEQ Statement", Group.SCRIPT),
    /**
     * BTEQ_EXPRESION is SCRIPT_ENTITY with the id "BTEQ Expresion", spelled as in the name.
     * EXPRESSION and PLSQL_EXPRESSION are SCRIPT, so expressions do not share one group across
     * dialects.
     */
    BTEQ_EXPRESION("BTEQ Expresion", Group.SCRIPT_ENTITY),
    BTEQ_ALIAS("BTEQ Alias", Group.SCRIPT),
    BTEQ_MASTER_SELECT("BTEQ MasterSelect", Group.SCRIPT),
    BTEQ_SELECT("BTEQ Select", Group.SCRIPT),
    BTEQ_COLUMN_FLOW("BTEQ ColumnFlow", Group.SCRIPT),
    BTEQ_INSERT("BTEQ Insert", Group.SCRIPT),
    BTEQ_UPDATE("BTEQ Update", Group.SCRIPT),
    BTEQ_DELETE("BTEQ Delete", Group.SCRIPT),
    BTEQ_MERGE("BTEQ Merge", Group.SCRIPT),
    BTEQ_SELECT_INTO("BTEQ SelectInto", Group.SCRIPT),
    BTEQ_CREATE_TABLE("BTEQ CreateTable", Group.SCRIPT),
    BTEQ_CREATE_VIEW("BTEQ CreateView", Group.SCRIPT),
    BTEQ_DROP_TABLE_VIEW("BTEQ DropTableOrView", Group.SCRIPT),
    BTEQ_RENAME("BTEQ Rename", Group.SCRIPT),
    BTEQ_CURSOR_DECLARATION("BTEQ DeclareCursor", Group.SCRIPT),
    /**
     * The id is "BTEQ Fetch", not "BTEQ FetchCursor"; ids in this block follow their own wording
     * rather than the generic ones.
     */
    BTEQ_FETCH("BTEQ Fetch", Group.SCRIPT),
    BTEQ_EXECUTE_IMMEDIATE("BTEQ ExecuteImmediate", Group.SCRIPT),
    BTEQ_ECHO("BTEQ Echo", Group.SCRIPT),
    /**
     * These call ids put the callee kind first, "BTEQ ProcedureCall", "BTEQ MacroCall" and "BTEQ
     * FunctionCall", while the constant names put CALL first.
     */
    BTEQ_CALL_PROCEDURE("BTEQ ProcedureCall", Group.SCRIPT),
    BTEQ_CALL_MACRO("BTEQ MacroCall", Group.SCRIPT),
    BTEQ_CALL_FUNCTION("BTEQ FunctionCall", Group.SCRIPT),
    BTEQ_ASSIGNMENT("BTEQ Assignment", Group.SCRIPT),
    BTEQ_ROLLBACK("BTEQ Rollback", Group.SCRIPT),
    BTEQ_CONDITION("BTEQ Condition", Group.SCRIPT),
    BTEQ_FILTER_WHERE("BTEQ Where", Group.SCRIPT),
    BTEQ_FILTER_GROUP_BY("BTEQ GroupBy", Group.SCRIPT),
    BTEQ_FILTER_HAVING("BTEQ Having", Group.SCRIPT),
    BTEQ_FILTER_ORDER_BY("BTEQ OrderBy", Group.SCRIPT),
    BTEQ_FILTER_JOIN("BTEQ Join", Group.SCRIPT),
    BTEQ_FILTER_QUALIFY("BTEQ Qualify", Group.SCRIPT),
    BTEQ_FILTER_SAMPLE("BTEQ Sample", Group.SCRIPT),
    BTEQ_FILTER_TEMPORAL("BTEQ Temporal", Group.SCRIPT),
    BTEQ_FILTER_MERGE_ON("BTEQ MergeOn", Group.SCRIPT),
    /**
     * TPT_SCRIPT, like BTEQ_SCRIPT, is FILESYSTEM, while the other TPT constants are SCRIPT or
     * SCRIPT_ENTITY.
     */
    TPT_SCRIPT("TPT Script", Group.FILESYSTEM),
    TPT_APPLY("TPT Apply", Group.SCRIPT),
    TPT_APPLY_COLUMN("TPT ApplyColumn", Group.SCRIPT),
    TPT_JOIN("TPT Join", Group.SCRIPT),
    /**
     * TPT_EXPRESSION, TPT_VARIABLE and TPT_SCALAR are SCRIPT_ENTITY. TPT_ALIAS and TPT_CONDITION
     * are SCRIPT.
     */
    TPT_EXPRESSION("TPT Expression", Group.SCRIPT_ENTITY),
    TPT_CONDITION("TPT Condition", Group.SCRIPT),
    TPT_VARIABLE("TPT Variable", Group.SCRIPT_ENTITY),
    TPT_SCALAR("TPT Scalar", Group.SCRIPT_ENTITY),
    TPT_ALIAS("TPT Alias", Group.SCRIPT),
    TPT_COLUMN_FLOW("TPT ColumnFlow", Group.SCRIPT),
    // Unix script:
    CMD_SCRIPT("CMD Script", Group.FILESYSTEM),
    /**
     * CMD_SCRIPT above is FILESYSTEM; the flow, column-flow and special entries here are SCRIPT.
     */
    CMD_FLOW("CMD Flow", Group.SCRIPT),
    CMD_COLUMN_FLOW("CMD ColumnFlow", Group.SCRIPT),
    CMD_SPECIAL("CMD Special", Group.SCRIPT),
    // Oracle:
    PLSQL_SCRIPT("PLSQL Script", Group.FILESYSTEM),
    /**
     * The PLSQL block mirrors the generic script constants with a "PLSQL " id prefix, but several
     * ids are worded differently, so each one has to be looked up exactly as written.
     */
    PLSQL_BLOCK("PLSQL Block", Group.SCRIPT),
    PLSQL_PACKAGE_INITIALIZATION("PLSQL PackageInitialization", Group.SCRIPT),
    PLSQL_EXCEPTION_BLOCK("PLSQL ExceptionBlock", Group.SCRIPT),
    PLSQL_LOOP("PLSQL Loop", Group.SCRIPT),
    PLSQL_STATEMENT("PLSQL Statement", Group.SCRIPT),
    PLSQL_COLUMN_FLOW("PLSQL ColumnFlow", Group.SCRIPT),
    /**
     * PLSQL_PACKAGE, PLSQL_OBJECT, PLSQL_SEQUENCE, PLSQL_SYNONYM and PLSQL_PARAMETER are Group.DB
     * even though they sit among script constants.
     */
    PLSQL_PACKAGE("PLSQL Package", Group.DB),
    PLSQL_OBJECT("PLSQL Object", Group.DB),
    PLSQL_SEQUENCE("PLSQL Sequence", Group.DB),
    /**
     * PLSQL_VARIABLE is INHERIT, while VARIABLE, BTEQ_VARIABLE and TPT_VARIABLE are SCRIPT_ENTITY,
     * so grouping variables by getGroup splits them by dialect.
     */
    PLSQL_VARIABLE("PLSQL Variable", Group.INHERIT),
    PLSQL_RECORD_FIELD("PLSQL RecordField", Group.INHERIT),
    PLSQL_ARRAY_ITEM("PLSQL ArrayItem", Group.INHERIT),
    PLSQL_ARRAY_ACCESS("PLSQL ArrayAccess", Group.SCRIPT),
    PLSQL_SYNONYM("PLSQL Synonym", Group.DB),
    PLSQL_PARAMETER("PLSQL Parameter", Group.DB),
    PLSQL_CURSOR("PLSQL Cursor", Group.SCRIPT_ENTITY),
    PLSQL_CURSOR_ATTRIBUTE("PLSQL CursorAttribute", Group.SCRIPT_ENTITY),
    PLSQL_CURSOR_ROW("PLSQL CursorRow", Group.SCRIPT_ENTITY),
    PLSQL_ALIAS("PLSQL Alias", Group.SCRIPT),
    /**
     * PLSQL_EXPRESSION and PLSQL_LITERAL are SCRIPT, matching EXPRESSION and LITERAL rather than
     * the SCRIPT_ENTITY result-set entries below them.
     */
    PLSQL_EXPRESSION("PLSQL Expression", Group.SCRIPT),
    PLSQL_LITERAL("PLSQL Literal", Group.SCRIPT),
    PLSQL_MASTER_RESULTSET("PLSQL Query", Group.SCRIPT_ENTITY),
    PLSQL_RESULTSET("PLSQL Subquery", Group.SCRIPT_ENTITY),
    /**
     * The id spells out "PLSQL ResultSetColumn" although the constant name abbreviates it to
     * RS_COLUMN.
     */
    PLSQL_RS_COLUMN("PLSQL ResultSetColumn", Group.SCRIPT_ENTITY),
    PLSQL_INSERT("PLSQL Insert", Group.SCRIPT),
    /**
     * The name orders the words INSERT_MULTITABLE, but the id is "PLSQL MultiTableInsert", the
     * same wording as MULTITABLE_INSERT with a prefix.
     */
    PLSQL_INSERT_MULTITABLE("PLSQL MultiTableInsert", Group.SCRIPT),
    PLSQL_UPDATE("PLSQL Update", Group.SCRIPT),
    PLSQL_DELETE("PLSQL Delete", Group.SCRIPT),
    PLSQL_MERGE("PLSQL Merge", Group.SCRIPT),
    PLSQL_MERGE_INSERT("PLSQL MergeInsert", Group.SCRIPT),
    PLSQL_MERGE_UPDATE("PLSQL MergeUpdate", Group.SCRIPT),
    PLSQL_MERGE_DELETE("PLSQL MergeDelete", Group.SCRIPT),
    PLSQL_SELECT_INTO("PLSQL SelectInto", Group.SCRIPT),
    PLSQL_CREATE_VIEW("PLSQL CreateView", Group.SCRIPT),
    PLSQL_CREATE_TABLE("PLSQL CreateTable", Group.SCRIPT),
    PLSQL_DROP_TABLE_VIEW("PLSQL DropTableOrView", Group.SCRIPT),
    PLSQL_RENAME("PLSQL Rename", Group.SCRIPT),
    PLSQL_TRUNCATE_TABLE("PLSQL TruncateTable", Group.SCRIPT),
    /**
     * The id is "PLSQL VarAssignment", while VARIABLE_ASSIGNMENT uses "VariableAssignment"; the
     * two are not interchangeable in getType.
     */
    PLSQL_VAR_ASSIGNMENT("PLSQL VarAssignment", Group.SCRIPT),
    PLSQL_TRIGGER_FLOW("PLSQL TriggerFlow", Group.SCRIPT),
    PLSQL_CURSOR_DECLARATION("PLSQL DeclareCursor", Group.SCRIPT),
    PLSQL_CURSOR_OPEN("PLSQL OpenCursor", Group.SCRIPT),
    PLSQL_FETCH("PLSQL Fetch", Group.SCRIPT),
    PLSQL_RETURNING_CLAUSE("PLSQL Returning", Group.SCRIPT),
    PLSQL_RETURN("PLSQL Return", Group.SCRIPT),
    PLSQL_PIPE_ROW("PLSQL PipeRow", Group.SCRIPT),
    PLSQL_EXECUTE_IMMEDIATE("PLSQL ExecuteImmediate", Group.SCRIPT),
    PLSQL_EXEC_INTO("PLSQL ExecInto", Group.SCRIPT),
    PLSQL_EXEC_USING("PLSQL ExecUsing", Group.SCRIPT),
    PLSQL_IF("PLSQL If", Group.SCRIPT),
    PLSQL_CASE("PLSQL Case", Group.SCRIPT),
    PLSQL_FOR("PLSQL For", Group.SCRIPT),
    /**
     * PLSQL_EXIT ("PLSQL Exit") and PLSQL_CONTINUE correspond in wording to BREAK_LOOP and
     * CONTINUE_LOOP but have their own ids.
     */
    PLSQL_EXIT("PLSQL Exit", Group.SCRIPT),
    PLSQL_CONTINUE("PLSQL Continue", Group.SCRIPT),
    PLSQL_FORALL("PLSQL Forall", Group.SCRIPT),
    PLSQL_FILTER_WHERE("PLSQL Where", Group.SCRIPT),
    PLSQL_FILTER_CONNECT_BY("PLSQL ConnectBy", Group.SCRIPT),
    /**
     * The id shortens START_WITH to "PLSQL ConnectByStart".
     */
    PLSQL_FILTER_CONNECT_BY_START_WITH("PLSQL ConnectByStart", Group.SCRIPT),
    PLSQL_FILTER_GROUP_BY("PLSQL GroupBy", Group.SCRIPT),
    PLSQL_FILTER_HAVING("PLSQL Having", Group.SCRIPT),
    PLSQL_FILTER_ORDER_BY("PLSQL OrderBy", Group.SCRIPT),
    PLSQL_FILTER_JOIN("PLSQL Join", Group.SCRIPT),
    PLSQL_FILTER_MERGE_ON("PLSQL MergeOn", Group.SCRIPT),
    PLSQL_FILTER_LIMIT("PLSQL Limit", Group.SCRIPT),
    PLSQL_CONDITION_BRANCH("PLSQL ConditionBranch", Group.SCRIPT),
    PLSQL_WHILE_CONDITION("PLSQL WhileCondition", Group.SCRIPT),
    PLSQL_TRIGGER_CONDITION("PLSQL TriggerCondition", Group.SCRIPT),
    PLSQL_MULTIINSERT_CONDITION("PLSQL MultiTableInsertCondition", Group.SCRIPT),
    // Microsoft
    MSSQL_SCRIPT("MSSQL Script", Group.FILESYSTEM),
    // Hadoop | Hive
    HIVE_SCRIPT("Hive Script", Group.FILESYSTEM),
    /**
     * HIVE_BLOCK is SCRIPT, while HIVE_SCRIPT just above is FILESYSTEM.
     */
    HIVE_BLOCK("Hive Block", Group.SCRIPT),
    // DB2
    DB2_SCRIPT("DB2 Script", Group.FILESYSTEM),
    // SAS
    SAS_PROGRAM("SAS Program", Group.FILESYSTEM),
    /**
     * SAS_LIBRARY is SCRIPT_ENTITY, while SAS_DIRECTORY and SAS_DATASET are DB and SAS_PROGRAM is
     * FILESYSTEM, so one technology spans three groups.
     */
    SAS_LIBRARY("SAS Library", Group.SCRIPT_ENTITY),
    SAS_DIRECTORY("SAS Directory", Group.DB),
    SAS_DATASET("SAS Dataset", Group.DB),
    // Netezza
    NETEZZA_SCRIPT("Netezza Script", Group.FILESYSTEM),
    /**
     * PGSQL_SCRIPT sits under the Netezza heading but has its own id "PostgreSQL Script", so
     * getType separates it from NETEZZA_SCRIPT.
     */
    PGSQL_SCRIPT("PostgreSQL Script", Group.FILESYSTEM),
    // Snowflake
    SNOWFLAKE_SCRIPT("Snowflake Script", Group.FILESYSTEM),
    /**
     * SNOWFLAKE_STAGE, SNOWFLAKE_DIRECTORY and SNOWFLAKE_FILE are DB, while
     * SNOWFLAKE_PARTITIONED_FILE below is SCRIPT.
     */
    SNOWFLAKE_STAGE("Snowflake Stage", Group.DB),
    SNOWFLAKE_DIRECTORY("Snowflake Directory", Group.DB),
    SNOWFLAKE_FILE("Snowflake File", Group.DB),
    SNOWFLAKE_PARTITIONED_FILE("Snowflake PartitionedFile", Group.SCRIPT),
    // Application
    JAVA_PACKAGE("Java Package", Group.SCRIPT_ENTITY),
    /**
     * CLASS and METHOD have unprefixed ids "Class" and "Method", unlike "Java Package" and "Java
     * Program" around them.
     */
    CLASS("Class", Group.SCRIPT_ENTITY),
    METHOD("Method", Group.SCRIPT_ENTITY),
    TABLE_FLOW("TableFlow", Group.SCRIPT_ENTITY), // AuxiliaryFlow
    AUXILIARY_TABLE_FLOW("AuxiliaryTableFlow", Group.SCRIPT_ENTITY), // AuxiliaryFlow
    AUXILIARY_PARAMETER_FLOW("AuxiliaryParameterFlow", Group.SCRIPT_ENTITY), // AuxiliaryFlow
    AUXILIARY_COLUMN_FLOW("AuxiliaryColumnFlow", Group.SCRIPT_ENTITY), // AuxiliaryFlow
    ENTRYPOINT_FLOW("EntrypointFlow", Group.SCRIPT_ENTITY), // AuxiliaryFlow
    ENTRYPOINT_ELEMENT_SPEC("EntrypointElementSpec", Group.SCRIPT_ENTITY), // AuxiliaryFlow
    JAVA_PROGRAM("Java Program", Group.SCRIPT_ENTITY),
    JAVA_VARIABLE("Java Variable", Group.SCRIPT_ENTITY),
    /**
     * The '#' in the C# ids is plain text to String.format because no '%' precedes it, so
     * getId(Object...) returns these ids unchanged.
     */
    CSHARP_VARIABLE("C# Variable", Group.SCRIPT_ENTITY),
    CSHARP_PROGRAM("C# Program", Group.SCRIPT_ENTITY),
    CSHARP_NAMESPACE("C# Namespace", Group.SCRIPT_ENTITY),
    CSHARP_FILESTREAM("C# Filestream", Group.SCRIPT_ENTITY),
    CSHARP_FILESTREAM_OPERATION("C# Filestream Operation", Group.SCRIPT_ENTITY),
    // SSIS
    SSIS_FOLDER("SSIS Folder", Group.SCRIPT_ENTITY),
    /**
     * Every SSIS constant, tasks and transforms included, is SCRIPT_ENTITY, unlike the generic
     * statements, which are SCRIPT.
     */
    SSIS_PROJECT("SSIS Project", Group.SCRIPT_ENTITY),
    SSIS_PACKAGE("SSIS Package", Group.SCRIPT_ENTITY),
    SSIS_HANDLER("SSIS Handler", Group.SCRIPT_ENTITY),
    SSIS_SEQUENCE("SSIS Sequence", Group.SCRIPT_ENTITY),
    SSIS_LOOP("SSIS Loop", Group.SCRIPT_ENTITY),
    SSIS_SQL_TASK("SSIS SqlTask", Group.SCRIPT_ENTITY),
    SSIS_BULK_INSERT_TASK("SSIS BulkInsertTask", Group.SCRIPT_ENTITY),
    SSIS_FILE_SYSTEM_TASK("SSIS FileSystemTask", Group.SCRIPT_ENTITY),
    SSIS_DATA_FLOW_TASK("SSIS DataFlowTask", Group.SCRIPT_ENTITY),
    SSIS_FLAT_FILE_SOURCE("SSIS FlatFileSource", Group.SCRIPT_ENTITY),
    SSIS_RAW_FILE_SOURCE("SSIS RawFileSource", Group.SCRIPT_ENTITY),
    SSIS_DB_SOURCE("SSIS DatabaseSource", Group.SCRIPT_ENTITY),
    SSIS_FLAT_FILE_DESTINATION("SSIS FlatFileDestination", Group.SCRIPT_ENTITY),
    SSIS_RAW_FILE_DESTINATION("SSIS RawFileDestination", Group.SCRIPT_ENTITY),
    SSIS_DB_DESTINATION("SSIS DatabaseDestination", Group.SCRIPT_ENTITY),
    SSIS_EXCEL_DESTINATION("SSIS ExcelDestination", Group.SCRIPT_ENTITY),
    SSIS_EXCEL_SOURCE("SSIS ExcelSource", Group.SCRIPT_ENTITY),
    SSIS_XML_SOURCE("SSIS XmlSource", Group.SCRIPT_ENTITY),
    SSIS_RECORDSET_DESTINATION("SSIS RecordSetDestination", Group.SCRIPT_ENTITY),
    SSIS_TERADATA_DESTINATION("SSIS TeradataDestination", Group.SCRIPT_ENTITY),
    SSIS_TERADATA_SOURCE("SSIS TeradataSource", Group.SCRIPT_ENTITY),
    SSIS_CONVERSION_TRANSFORM("SSIS DataConversion", Group.SCRIPT_ENTITY),
    SSIS_DERIVED_COLUMN_TRANSFORM("SSIS DerivedColumn", Group.SCRIPT_ENTITY),
    SSIS_SORT_TRANSFORM("SSIS Sort", Group.SCRIPT_ENTITY),
    SSIS_SPLIT_TRANSFORM("SSIS ConditionalSplit", Group.SCRIPT_ENTITY),
    /**
     * The id "SSIS Merge" is distinct from "Merge" (MERGE) and "PLSQL Merge", so each resolves to
     * its own constant.
     */
    SSIS_MERGE_TRANSFORM("SSIS Merge", Group.SCRIPT_ENTITY),
    SSIS_MERGE_JOIN_TRANSFORM("SSIS MergeJoin", Group.SCRIPT_ENTITY),
    SSIS_AGGREGATE_TRANSFORM("SSIS Aggregate", Group.SCRIPT_ENTITY),
    SSIS_UNION_TRANSFORM("SSIS UnionAll", Group.SCRIPT_ENTITY),
    SSIS_SAMPLING_TRANSFORM("SSIS Sampling", Group.SCRIPT_ENTITY),
    SSIS_BALANCED_DISTRIBUTOR_TRANSFORM("SSIS BalancedDataDistributor", Group.SCRIPT_ENTITY),
    SSIS_ROW_COUNT_TRANSFORM("SSIS RowCount", Group.SCRIPT_ENTITY),
    SSIS_COPY_COLUMN_TRANSFORM("SSIS CopyColumn", Group.SCRIPT_ENTITY),
    SSIS_CHARMAP_TRANSFORM("SSIS CharacterMap", Group.SCRIPT_ENTITY),
    SSIS_TERM_EXTRACTION_TRANSFORM("SSIS TermExtraction", Group.SCRIPT_ENTITY),
    SSIS_AUDIT_TRANSFORM("SSIS Audit", Group.SCRIPT_ENTITY),
    SSIS_LOOKUP_TRANSFORM("SSIS Lookup", Group.SCRIPT_ENTITY),
    SSIS_FUZZY_GROUPING_TRANSFORM("SSIS FuzzyGrouping", Group.SCRIPT_ENTITY),
    SSIS_OLE_DB_COMMAND_TRANSFORM("SSIS OleDbCommand", Group.SCRIPT_ENTITY),
    SSIS_PIVOT_TRANSFORM("SSIS Pivot", Group.SCRIPT_ENTITY),
    SSIS_UNPIVOT_TRANSFORM("SSIS Unpivot", Group.SCRIPT_ENTITY),
    SSIS_SLOWLY_CHANGING_DIMENSION("SSIS SlowlyChangingDimension", Group.SCRIPT_ENTITY),
    SSIS_CACHE_TRANSFORM("SSIS CacheTransform", Group.SCRIPT_ENTITY),
    SSIS_UNPACK_DECIMAL_TRANSFORM("SSIS UnpackDecimal", Group.SCRIPT_ENTITY),
    SSIS_OUTPUT("SSIS Output", Group.SCRIPT_ENTITY),
    SSIS_INPUT("SSIS Input", Group.SCRIPT_ENTITY),
    SSIS_INPUT_COLUMN("SSIS InputColumn", Group.SCRIPT_ENTITY),
    SSIS_SCRIPT_COMPONENT("SSIS ScriptComponent", Group.SCRIPT_ENTITY),
    // SSAS - nodetypes for more specific entities
    CUBE("Cube", Group.SCRIPT_ENTITY),
    /**
     * DIMENSION has the id "Dimension", separate from "ODI Dimension", "Relational Dimension" and
     * "Dimension Definition"; only the exact string "Dimension" returns it.
     */
    DIMENSION("Dimension", Group.SCRIPT_ENTITY),
    MEASURE_GROUP("Measure Group", Group.SCRIPT_ENTITY),
    ATTRIBUTE("Attribute", Group.SCRIPT_ENTITY),
    DATA_SOURCE_VIEW("Data Source View", Group.SCRIPT_ENTITY),
    DATA_TABLE("Data Table", Group.SCRIPT_ENTITY),
    DATA_COLUMN("Data Column", Group.SCRIPT_ENTITY),
    MEASURE("Measure", Group.SCRIPT_ENTITY),
    GROUP_MEASURE("Group Measure", Group.SCRIPT_ENTITY),
    CALCULATED_MEMBER("Calculated Member", Group.SCRIPT_ENTITY),
    HIERARCHY("Hierarchy", Group.SCRIPT_ENTITY),
    LEVEL("Level", Group.SCRIPT_ENTITY),
    /**
     * SET's id is the single word "Set"; ODI_SET uses "ODI Set".
     */
    SET("Set", Group.SCRIPT_ENTITY),
    KPI("KPI", Group.SCRIPT_ENTITY),
    TABULAR_MODEL("Tabular Model", Group.SCRIPT_ENTITY),
    PROPERTY("Property", Group.SCRIPT_ENTITY),
    // SSRS
    SSRS_COLLECTION("SSRS Collection", Group.SCRIPT_ENTITY),
    /**
     * The SSRS ids carry an "SSRS " prefix, while the report constants further down (REPORT,
     * TEXTBOX, TABLIX) have unprefixed ids.
     */
    SSRS_OBJECT("SSRS Object", Group.SCRIPT_ENTITY),
    SSRS_DIRECTORY("SSRS Directory", Group.SCRIPT_ENTITY),
    // Pig
    PIGLATIN_COMMAND("PigLatin Command", Group.SCRIPT),
    /**
     * The Pig relation, tuple, bag and map constants are SCRIPT_ENTITY, while command, script and
     * macro are SCRIPT.
     */
    PIGLATIN_RELATION("PigLatin Relation", Group.SCRIPT_ENTITY),
    PIGLATIN_TUPLE("PigLatin Tuple", Group.SCRIPT_ENTITY),
    PIGLATIN_BAG("PigLatin Bag", Group.SCRIPT_ENTITY),
    PIGLATIN_MAP("PigLatin Map", Group.SCRIPT_ENTITY),
    /**
     * PIGLATIN_SCRIPT is SCRIPT, not FILESYSTEM like BTEQ_SCRIPT or HIVE_SCRIPT.
     * POWERQUERY_SCRIPT, SQOOP_SCRIPT and CUSTOM_SCRIPT_SCRIPT are also SCRIPT.
     */
    PIGLATIN_SCRIPT("PigLatin Script", Group.SCRIPT),
    PIGLATIN_MACRO("PigLatin Macro", Group.SCRIPT),
    // PowerQuery
    POWERQUERY_TABLE("PowerQuery Table", Group.SCRIPT_ENTITY),
    /**
     * POWERQUERY_TABLE, POWERQUERY_RECORD and POWERQUERY_LIST are SCRIPT_ENTITY, while
     * POWERQUERY_SCRIPT is SCRIPT.
     */
    POWERQUERY_RECORD("PowerQuery Record", Group.SCRIPT_ENTITY),
    POWERQUERY_LIST("PowerQuery List", Group.SCRIPT_ENTITY),
    POWERQUERY_SCRIPT("PowerQuery Script", Group.SCRIPT),
    // XLSX
    WORKBOOK("Workbook", Group.SCRIPT_ENTITY),
    /**
     * The spreadsheet ids are unprefixed ("Sheet", "Slicer"), so getType("Workbook") returns
     * WORKBOOK, not TABLEAU_WORKBOOK.
     */
    SHEET("Sheet", Group.SCRIPT_ENTITY),
    DEFINED_NAME("Defined Name", Group.SCRIPT_ENTITY),
    QUERY_TABLE("Query Table", Group.SCRIPT_ENTITY),
    PIVOT_CACHE("Pivot Cache", Group.SCRIPT_ENTITY),
    PIVOT_TABLE("Pivot Table", Group.SCRIPT_ENTITY),
    PIVOT_TABLE_FIELD("Pivot Table Field", Group.SCRIPT_ENTITY),
    CELL_TABLE("Cell Table", Group.SCRIPT_ENTITY),
    TABLE_FIELD("Table Field", Group.SCRIPT_ENTITY),
    SLICER("Slicer", Group.SCRIPT_ENTITY),
    // Tableau
    TABLEAU_SITE("Tableau Site", Group.SCRIPT_ENTITY),
    /**
     * The Tableau ids all begin with "Tableau ", which keeps "Tableau Workbook" apart from
     * "Workbook".
     */
    TABLEAU_PROJECT("Tableau Project", Group.SCRIPT_ENTITY),
    TABLEAU_WORKBOOK("Tableau Workbook", Group.SCRIPT_ENTITY),
    TABLEAU_DATA_SOURCE("Tableau Data Source", Group.SCRIPT_ENTITY),
    TABLEAU_RELATION("Tableau Relation", Group.SCRIPT_ENTITY),
    // Talend
    TALEND_ARCHIVE_FILE("Talend Archive File", Group.SCRIPT),
    /**
     * Every Talend constant is SCRIPT, including project, job and file inputs and outputs.
     */
    TALEND_PROJECT("Talend Project", Group.SCRIPT),
    TALEND_JOB("Talend Job", Group.SCRIPT),
    TALEND_SCHEMA("Talend Schema", Group.SCRIPT),
    TALEND_COMPONENT("Talend Component", Group.SCRIPT),
    TALEND_AGGREGATE_ROW("Talend AggregateRow", Group.SCRIPT),
    TALEND_CONVERT_TYPE("Talend ConvertType", Group.SCRIPT),
    TALEND_FILTER_COLUMNS("Talend FilterColumns", Group.SCRIPT),
    TALEND_FILTER_ROW("Talend FilterRow", Group.SCRIPT),
    TALEND_REPLACE("Talend Replace", Group.SCRIPT),
    TALEND_REPLICATE("Talend Replicate", Group.SCRIPT),
    TALEND_SAMPLE_ROW("Talend SampleRow", Group.SCRIPT),
    TALEND_SORT_ROW("Talend SortRow", Group.SCRIPT),
    TALEND_SPLIT_ROW("Talend SplitRow", Group.SCRIPT),
    TALEND_FILE_INPUT("Talend FileInput", Group.SCRIPT),
    TALEND_FILE_OUTPUT("Talend FileOutput", Group.SCRIPT),
    TALEND_DB_CONNECTION("Talend DbConnection", Group.SCRIPT),
    TALEND_DB_INPUT("Talend DbInput", Group.SCRIPT),
    TALEND_DB_OUTPUT("Talend DbOutput", Group.SCRIPT),
    TALEND_UNITE("Talend Unite", Group.SCRIPT),
    TALEND_JOIN("Talend Join", Group.SCRIPT),
    TALEND_DENORMALIZE_SORTED_ROW("Talend DenormalizeSortedRow", Group.SCRIPT),
    TALEND_ROW_GENERATOR("Talend RowGenerator", Group.SCRIPT),
    TALEND_LOG_ROW("Talend LogRow", Group.SCRIPT),
    TALEND_FIXED_FLOW_INPUT("Talend FixedFlowInput", Group.SCRIPT),
    /**
     * The id is "Talend Filelist" with a lower-case l, while FileInput and FileOutput are
     * camel-cased; lookup is case-sensitive, so "Talend FileList" throws.
     */
    TALEND_FILE_LIST("Talend Filelist", Group.SCRIPT),
    TALEND_MAP("Talend Map", Group.SCRIPT),
    TALEND_BUFFER_INPUT("Talend BufferInput", Group.SCRIPT),
    TALEND_BUFFER_OUTPUT("Talend BufferOutput", Group.SCRIPT),
    TALEND_DB_ROW("Talend DBRow", Group.SCRIPT),
    TALEND_EXCEL_INPUT_FILE("Talend FileInputExcel", Group.SCRIPT),
    TALEND_EXCEL_OUTPUT_FILE("Talend FileOutputExcel", Group.SCRIPT),
    TALEND_ELT_OUTPUT("Talend ELTOutput", Group.SCRIPT),
    // Sqoop
    SQOOP_SCRIPT("Sqoop Script", Group.SCRIPT),
    /**
     * The Sqoop constants, the script included, are all SCRIPT.
     */
    SQOOP_IMPORT("Sqoop Import", Group.SCRIPT),
    SQOOP_EXPORT("Sqoop Export", Group.SCRIPT),
    SQOOP_IMPORT_ALL("Sqoop ImportAll", Group.SCRIPT),
    SQOOP_EVAL("Sqoop Eval", Group.SCRIPT),
    SQOOP_CREATE_HIVE_TABLE("Sqoop CreateHiveTable", Group.SCRIPT),

    // Oracle Data Integrator
    ODI_REPOSITORY("ODI Repository", Group.SCRIPT_ENTITY),
    /**
     * Every ODI constant is SCRIPT_ENTITY, whether container, mapping component or attribute.
     */
    ODI_PACKAGE("ODI Package", Group.SCRIPT_ENTITY),
    ODI_SCENARIO("ODI Scenario", Group.SCRIPT_ENTITY),
    ODI_SCENARIO_FOLDER("ODI Scenario Folder", Group.SCRIPT_ENTITY),
    ODI_VARIABLE("ODI Variable", Group.SCRIPT_ENTITY),
    ODI_PROJECT("ODI Project", Group.SCRIPT_ENTITY),
    ODI_FOLDER("ODI Folder", Group.SCRIPT_ENTITY),
    ODI_MAPPING("ODI Mapping", Group.SCRIPT_ENTITY),
    ODI_MAP_COMPONENT("ODI Map Component", Group.SCRIPT_ENTITY),
    ODI_CONNECTOR_POINT("ODI Connector Point", Group.SCRIPT_ENTITY),
    ODI_ATTRIBUTE("ODI Attribute", Group.SCRIPT_ENTITY),
    ODI_LOOKUP("ODI Lookup", Group.SCRIPT_ENTITY),
    ODI_PIVOT("ODI Pivot", Group.SCRIPT_ENTITY),
    ODI_UNPIVOT("ODI Unpivot", Group.SCRIPT_ENTITY),
    ODI_SUBQUERY_FILTER("ODI Subquery Filter", Group.SCRIPT_ENTITY),
    ODI_SPLIT("ODI Split", Group.SCRIPT_ENTITY),
    ODI_SET("ODI Set", Group.SCRIPT_ENTITY),
    ODI_TABLE_FUNCTION("ODI Table Function", Group.SCRIPT_ENTITY),
    ODI_JOIN("ODI Join", Group.SCRIPT_ENTITY),
    ODI_AGGREGATE("ODI Aggregate", Group.SCRIPT_ENTITY),
    ODI_DATASTORE("ODI Datastore", Group.SCRIPT_ENTITY),
    ODI_DIMENSION("ODI Dimension", Group.SCRIPT_ENTITY),
    ODI_CUBE("ODI Cube", Group.SCRIPT_ENTITY),
    ODI_EXPRESSION("ODI Expression", Group.SCRIPT_ENTITY),
    ODI_DISTINCT("ODI Distinct", Group.SCRIPT_ENTITY),
    ODI_FILTER("ODI Filter", Group.SCRIPT_ENTITY),
    ODI_SORT("ODI Sort", Group.SCRIPT_ENTITY),
    ODI_JAGGED("ODI Jagged", Group.SCRIPT_ENTITY),
    ODI_FLATTEN("ODI Flatten", Group.SCRIPT_ENTITY),
    ODI_REUSABLE_MAPPING_COMPONENT("ODI Reusable Mapping Component", Group.SCRIPT_ENTITY),
    // Conceptual and logical models
    CONCEPTUAL_SYSTEM("Conceptual System", Group.CONCEPTUAL),
    /**
     * The name says MODELS_FILE but the id is singular, "Conceptual Model File";
     * LOGICAL_MODELS_FILE follows the same pattern.
     */
    CONCEPTUAL_MODELS_FILE("Conceptual Model File", Group.CONCEPTUAL),
    CONCEPTUAL_MODEL("Conceptual Model", Group.CONCEPTUAL),
    CONCEPTUAL_OWNER("Conceptual Owner", Group.CONCEPTUAL),
    CONCEPTUAL_ENTITY("Conceptual Entity", Group.CONCEPTUAL),
    CONCEPTUAL_ATTRIBUTE("Conceptual Attribute", Group.CONCEPTUAL),

    /**
     * The LOGICAL constants are the only members of Group.LOGICAL, just as the CONCEPTUAL ones
     * above are the only members of Group.CONCEPTUAL.
     */
    LOGICAL_SYSTEM("Logical System", Group.LOGICAL),
    LOGICAL_MODELS_FILE("Logical Model File", Group.LOGICAL),
    LOGICAL_MODEL("Logical Model", Group.LOGICAL),
    LOGICAL_OWNER("Logical Owner", Group.LOGICAL),
    LOGICAL_ENTITY("Logical Entity", Group.LOGICAL),
    LOGICAL_ATTRIBUTE("Logical Attribute", Group.LOGICAL),
    // IBM DataStage
    DATASTAGE_PROJECT("DataStage Project", Group.SCRIPT_ENTITY),
    /**
     * The DataStage ids carry a "DataStage " prefix, and the stage ids drop the word "Stage" that
     * the constant names end with.
     */
    DATASTAGE_FOLDER("DataStage Folder", Group.SCRIPT_ENTITY),
    DATASTAGE_JOB_RUN("DataStage Job Run", Group.SCRIPT_ENTITY),
    DATASTAGE_JOB_DESIGN("DataStage Job Design", Group.SCRIPT_ENTITY),
    DATASTAGE_PARALLEL_JOB("DataStage Parallel Job", Group.SCRIPT_ENTITY),
    DATASTAGE_SEQUENCE_JOB("DataStage Sequence Job", Group.SCRIPT_ENTITY),
    DATASTAGE_SERVER_JOB("DataStage Server Job", Group.SCRIPT_ENTITY),
    DATASTAGE_PARALLEL_LOCAL_CONTAINER("DataStage Parallel Local Container", Group.SCRIPT_ENTITY),
    DATASTAGE_PARALLEL_SHARED_CONTAINER("DataStage Parallel Shared Container", Group.SCRIPT_ENTITY),

    DATASTAGE_AGGREGATOR_STAGE("DataStage Aggregator", Group.SCRIPT_ENTITY),
    DATASTAGE_BLOOMFILTER_STAGE("DataStage Bloomfilter", Group.SCRIPT_ENTITY),
    DATASTAGE_CHANGE_APPLY_STAGE("DataStage Change Apply", Group.SCRIPT_ENTITY),
    DATASTAGE_CHANGE_CAPTURE_STAGE("DataStage Change Capture", Group.SCRIPT_ENTITY),
    DATASTAGE_CHECKSUM_STAGE("DataStage Checksum", Group.SCRIPT_ENTITY),
    DATASTAGE_COMPARE_STAGE("DataStage Compare", Group.SCRIPT_ENTITY),
    DATASTAGE_COMPRESS_STAGE("DataStage Compress", Group.SCRIPT_ENTITY),
    DATASTAGE_COPY_STAGE("DataStage Copy", Group.SCRIPT_ENTITY),
    DATASTAGE_DATA_MASKING_STAGE("DataStage Data Masking", Group.SCRIPT_ENTITY),
    DATASTAGE_DECODE_STAGE("DataStage Decode", Group.SCRIPT_ENTITY),
    DATASTAGE_DIFFERENCE_STAGE("DataStage Difference", Group.SCRIPT_ENTITY),
    DATASTAGE_ENCODE_STAGE("DataStage Encode", Group.SCRIPT_ENTITY),
    DATASTAGE_EXPAND_STAGE("DataStage Expand", Group.SCRIPT_ENTITY),
    DATASTAGE_EXTERNAL_FILTER_STAGE("DataStage External Filter", Group.SCRIPT_ENTITY),
    DATASTAGE_FILTER_STAGE("DataStage Filter", Group.SCRIPT_ENTITY),
    DATASTAGE_FTP_ENTERPRISE_STAGE("DataStage FTP Enterprise", Group.SCRIPT_ENTITY),
    DATASTAGE_FTP_PLUGIN_STAGE("DataStage FTP Plugin", Group.SCRIPT_ENTITY),
    DATASTAGE_FUNNEL_STAGE("DataStage Funnel", Group.SCRIPT_ENTITY),
    DATASTAGE_GENERIC_STAGE("DataStage Generic", Group.SCRIPT_ENTITY),
    DATASTAGE_JOIN_STAGE("DataStage Join", Group.SCRIPT_ENTITY),
    DATASTAGE_LOOKUP_STAGE("DataStage Lookup", Group.SCRIPT_ENTITY),
    DATASTAGE_MERGE_STAGE("DataStage Merge", Group.SCRIPT_ENTITY),
    DATASTAGE_MODIFY_STAGE("DataStage Modify", Group.SCRIPT_ENTITY),
    DATASTAGE_PIVOT_STAGE("DataStage Pivot", Group.SCRIPT_ENTITY),
    DATASTAGE_PIVOT_ENTERPRISE_STAGE("DataStage Pivot Enterprise", Group.SCRIPT_ENTITY),
    DATASTAGE_REMOVE_DUPLICATES_STAGE("DataStage Remove Duplicates", Group.SCRIPT_ENTITY),
    DATASTAGE_SLOWLY_CHANGING_DIMENSION_STAGE("DataStage Slowly Changing Dimension", Group.SCRIPT_ENTITY),
    DATASTAGE_SORT_STAGE("DataStage Sort", Group.SCRIPT_ENTITY),
    DATASTAGE_SURROGATE_KEY_GENERATOR_STAGE("DataStage Surrogate Key Generator", Group.SCRIPT_ENTITY),
    DATASTAGE_SWITCH_STAGE("DataStage Switch", Group.SCRIPT_ENTITY),
    DATASTAGE_TRANSFORMER_STAGE("DataStage Transformer", Group.SCRIPT_ENTITY),
    DATASTAGE_TRANSFORMER_STAGE_VARIABLES("DataStage Transformer Stage Variables", Group.SCRIPT_ENTITY),
    DATASTAGE_TRANSFORMER_LOOP_VARIABLES("DataStage Transformer Loop Variables", Group.SCRIPT_ENTITY),
    DATASTAGE_WAVE_GENERATOR_STAGE("DataStage Wave Generator", Group.SCRIPT_ENTITY),

    DATASTAGE_AMAZON_S3_STAGE("DataStage Amazon S3", Group.SCRIPT_ENTITY),
    DATASTAGE_COMPLEX_FLAT_FILE_STAGE("DataStage Complex Flat File", Group.SCRIPT_ENTITY),
    DATASTAGE_DATA_SET_STAGE("DataStage Data Set", Group.SCRIPT_ENTITY),
    DATASTAGE_EXTERNAL_SOURCE_STAGE("DataStage External Source", Group.SCRIPT_ENTITY),
    DATASTAGE_EXTERNAL_TARGET_STAGE("DataStage External Target", Group.SCRIPT_ENTITY),
    DATASTAGE_FILE_CONNECTOR_STAGE("DataStage File Connector", Group.SCRIPT_ENTITY),
    DATASTAGE_FILE_SET_STAGE("DataStage File Set", Group.SCRIPT_ENTITY),
    DATASTAGE_LOOKUP_FILE_SET_STAGE("DataStage Lookup File Set", Group.SCRIPT_ENTITY),
    DATASTAGE_SEQUENTIAL_FILE_STAGE("DataStage Sequential File", Group.SCRIPT_ENTITY),
    DATASTAGE_UNSTRUCTURED_DATA_STAGE("DataStage Unstructured Data", Group.SCRIPT_ENTITY),
    DATASTAGE_ZOSFILE_STAGE("DataStage zOS File", Group.SCRIPT_ENTITY),

    DATASTAGE_DATABASE_CONNECTOR("DataStage Database Connector", Group.SCRIPT_ENTITY),
    /**
     * LINK_TABLE's id is "DataStage Link", so the constant name alone does not reveal the string
     * that getType needs.
     */
    LINK_TABLE("DataStage Link", Group.SCRIPT_ENTITY),
    // OBIEE
    OBIEE_CATALOG_FOLDER("Catalog Folder", Group.SCRIPT_ENTITY),
    /**
     * The OBIEE ids have no prefix: getType("Data Model") returns OBIEE_DATA_MODEL, while
     * "Datamodel", which differs by case and a space, returns DATAMODEL.
     */
    OBIEE_DATA_MODEL("Data Model", Group.SCRIPT_ENTITY),
    OBIEE_DATA_SET_GROUP("Data Set Group", Group.SCRIPT_ENTITY),
    OBIEE_DATA_SET_ELEMENT("Data Set Element", Group.SCRIPT_ENTITY),
    OBIEE_VALUE_SET("Value Set", Group.SCRIPT_ENTITY),
    OBIEE_DATA_STRUCTURE("Data Structure", Group.SCRIPT_ENTITY),
    OBIEE_DATA_STRUCTURE_GROUP("Data Structure Group", Group.SCRIPT_ENTITY),
    OBIEE_DATA_STRUCTURE_ELEMENT("Data Structure Element", Group.SCRIPT_ENTITY),
    OBIEE_XPT_LAYOUT("BI Publisher Layout", Group.SCRIPT_ENTITY),
    OBIEE_BUSINESS_VIEW("Business View", Group.SCRIPT_ENTITY),
    OBIEE_BUSINESS_VIEW_GROUP("Business View Group", Group.SCRIPT_ENTITY),
    OBIEE_BUSINESS_VIEW_ELEMENT("Business View Element", Group.SCRIPT_ENTITY),
    OBIEE_REPEAT_SECTION("Repeating Section", Group.SCRIPT_ENTITY),
    OBIEE_LAYOUT_GRID("Layout Grid", Group.SCRIPT_ENTITY),
    OBIEE_REPORT_ITEM_COMPONENT("Report Item Component", Group.SCRIPT_ENTITY),
    OBIEE_DATA_FIELD("Data Field", Group.SCRIPT_ENTITY),
    OBIEE_DASHBOARD_PAGE("Dashboard Page", Group.SCRIPT_ENTITY),
    OBIEE_DASHBOARD_SECTION("Dashboard Section", Group.SCRIPT_ENTITY),
    OBIEE_DASHBOARD_COLUMN("Dashboard Column", Group.SCRIPT_ENTITY),
    OBIEE_SUBJECT_AREA("Subject Area", Group.SCRIPT_ENTITY),
    OBIEE_SUBJECT_AREA_TABLE("Subject Area Table", Group.SCRIPT_ENTITY),
    OBIEE_SUBJECT_AREA_COLUMN("Subject Area Column", Group.SCRIPT_ENTITY),
    OBIEE_ANALYSIS("Analysis", Group.SCRIPT_ENTITY),
    OBIEE_ANALYSIS_CRITERIA("Criteria", Group.SCRIPT_ENTITY),
    OBIEE_ANALYSIS_COMPOUND_VIEW("Compound View", Group.SCRIPT_ENTITY),
    OBIEE_ANALYSIS_REGULAR_VIEW("Analysis View", Group.SCRIPT_ENTITY),
    OBIEE_ANALYSIS_VIEW_COMPONENT("View Component", Group.SCRIPT_ENTITY),

    WORKSPACE("Workspace", Group.SCRIPT_ENTITY),
    /**
     * DATAMODEL ("Datamodel") and OBIEE_DATA_MODEL ("Data Model") stay distinct only because the
     * HashMap compares strings exactly.
     */
    DATAMODEL("Datamodel", Group.SCRIPT_ENTITY),
    AGGREGATION("Aggregation", Group.SCRIPT_ENTITY),
    /**
     * SELECT is SCRIPT_ENTITY with id "Select", while BTEQ_SELECT is SCRIPT with "BTEQ Select".
     */
    SELECT("Select", Group.SCRIPT_ENTITY),
    // SAP BO
    SAPBO_SERVER_FOLDER("SAP BO Folder", Group.SCRIPT_ENTITY),
    /**
     * Each SAP BO id starts with "SAP BO ", then a short item word, such as "SAP BO Cell", without
     * the REPORT_ITEM part of the name.
     */
    SAPBO_REPORT_ITEM_CELL("SAP BO Cell", Group.SCRIPT_ENTITY),
    SAPBO_REPORT_ITEM_VISUALIZATION("SAP BO Visualization", Group.SCRIPT_ENTITY),
    SAPBO_REPORT_ITEM_FORM("SAP BO Form", Group.SCRIPT_ENTITY),
    SAPBO_REPORT_ITEM_HTABLE("SAP BO HTable", Group.SCRIPT_ENTITY),
    SAPBO_REPORT_ITEM_VTABLE("SAP BO VTable", Group.SCRIPT_ENTITY),
    SAPBO_REPORT_ITEM_XTABLE("SAP BO XTable", Group.SCRIPT_ENTITY),
    SAPBO_REPORT_ITEM_SECTION("SAP BO Section", Group.SCRIPT_ENTITY),
    SAPBO_REPORT_ITEM_SECTION_EXPRESSION("SAP BO Section Expression", Group.SCRIPT_ENTITY),
    SAPBO_REPORT_ITEM_VISUALIZATION_PLOT_AREA("SAP BO Plot Area", Group.SCRIPT_ENTITY),
    SAPBO_REPORT_ITEM_TILE_SERIES("SAP BO Tile Series", Group.SCRIPT_ENTITY),
    SAPBO_REPORT_ITEM_AXIS("SAP BO Axis", Group.SCRIPT_ENTITY),
    SAPBO_REPORT_ITEM_RANKING("SAP BO Ranking", Group.SCRIPT_ENTITY),
    SAPBO_REPORT_ITEM_CUSTOM("SAP BO Custom", Group.SCRIPT_ENTITY),

    SAPBO_HIDE("SAP BO Hide", Group.SCRIPT_ENTITY),
    SAPBO_UNIVERSE("SAP BO Universe", Group.SCRIPT_ENTITY),
    SAPBO_UNIVERSE_FOLDER("SAP BO Universe Folder", Group.SCRIPT_ENTITY),
    SAPBO_BUSINESS_OBJECT("SAP BO Business Object", Group.SCRIPT_ENTITY),
    SAPBO_DATA_FOUNDATION("SAP BO Data Foundation", Group.SCRIPT_ENTITY),
    SAPBO_DATA_FOUNDATION_TABLE("SAP BO Data Foundation Table", Group.SCRIPT_ENTITY),
    SAPBO_DATA_FOUNDATION_TABLE_COLUMN("SAP BO Data Foundation Table Column", Group.SCRIPT_ENTITY),
    SAPBO_DATA_PROVIDER("SAP BO Data Provider", Group.SCRIPT_ENTITY),
    SAPBO_DATA_PROVIDER_DICTIONARY("SAP BO Data Provider Dictionary", Group.SCRIPT_ENTITY),
    SAPBO_DATA_PROVIDER_EXPRESSION("SAP BO Data Provider Expression", Group.SCRIPT_ENTITY),
    SAPBO_DOCUMENT_VARIABLE("SAP BO Document Variable", Group.SCRIPT_ENTITY),
    SAPBO_DOCUMENT_VARIABLE_CONTAINER("SAP BO Variable Container", Group.SCRIPT_ENTITY),
    SAPBO_LOCAL_FILE_SOURCE("SAP BO Local File Source", Group.SCRIPT_ENTITY),
    // StreamSets
    STREAMSETS_TOPOLOGY("StreamSets Topology", Group.SCRIPT_ENTITY),
    /**
     * Every StreamSets constant is SCRIPT_ENTITY.
     */
    STREAMSETS_PIPELINE("StreamSets Pipeline", Group.SCRIPT_ENTITY),
    STREAMSETS_STAGE("StreamSets Default Stage", Group.SCRIPT_ENTITY),
    STREAMSETS_GROUP_FIELD("StreamSets Group Field", Group.SCRIPT_ENTITY),
    STREAMSETS_JDBC_QUERY_CONSUMER("StreamSets JDBC Query Consumer Stage", Group.SCRIPT_ENTITY),
    STREAMSETS_DIRECTORY("StreamSets Directory Stage", Group.SCRIPT_ENTITY),
    STREAMSETS_SALESFORCE("StreamSets Salesforce Stage", Group.SCRIPT_ENTITY),
    STREAMSETS_HADOOP_FS_STANDALONE("StreamSets Hadoop FS Standalone Stage", Group.SCRIPT_ENTITY),
    STREAMSETS_KAFKA_MULTITOPIC_CONSUMER("StreamSets Kafka Multitopic Consumer Stage", Group.SCRIPT_ENTITY),
    STREAMSETS_ORACLE_CDC_CLIENT("StreamSets Oracle CDC Client Stage", Group.SCRIPT_ENTITY),
    /**
     * This id ends without the " Stage" suffix that most neighbouring StreamSets ids carry, so a
     * lookup must omit it.
     */
    STREAMSETS_POSTGRESQL_CDC_CLIENT("StreamSets PostgreSQL CDC Client", Group.SCRIPT_ENTITY),
    STREAMSETS_EXPRESSION_EVALUATOR("StreamSets Expression Evaluator Stage", Group.SCRIPT_ENTITY),
    STREAMSETS_FIELD_SPLITTER("StreamSets Field Splitter Stage", Group.SCRIPT_ENTITY),
    STREAMSETS_FIELD_REPLACER("StreamSets Field Replacer Stage", Group.SCRIPT_ENTITY),
    STREAMSETS_FIELD_RENAMER("StreamSets Field Renamer Stage", Group.SCRIPT_ENTITY),
    STREAMSETS_SCHEMA_GENERATOR("StreamSets Schema Generator Stage", Group.SCRIPT_ENTITY),
    STREAMSETS_FIELD_REMOVER("StreamSets Field Remover Stage", Group.SCRIPT_ENTITY),
    STREAMSETS_STREAM_SELECTOR("StreamSets Stream Selector Stage", Group.SCRIPT_ENTITY),
    STREAMSETS_FIELD_MASKER("StreamSets Field Masker Stage", Group.SCRIPT_ENTITY),
    STREAMSETS_HIVE_METADATA("StreamSets Hive Metadata Stage", Group.SCRIPT_ENTITY),
    STREAMSETS_FIELD_ORDER("StreamSets Field Order Stage", Group.SCRIPT_ENTITY),
    STREAMSETS_FIELD_HASHER("StreamSets Field Hasher Stage", Group.SCRIPT_ENTITY),
    STREAMSETS_FIELD_TYPE_CONVERTER("StreamSets Field Type Converter Stage", Group.SCRIPT_ENTITY),
    STREAMSETS_FIELD_PIVOTER("StreamSets Field Pivoter Stage", Group.SCRIPT_ENTITY),
    STREAMSETS_DATA_PARSER("StreamSets Data Parser Stage", Group.SCRIPT_ENTITY),
    STREAMSETS_TRASH("StreamSets Trash Stage", Group.SCRIPT_ENTITY),
    STREAMSETS_LOCAL_FS("StreamSets Local FS Stage", Group.SCRIPT_ENTITY),
    STREAMSETS_KAFKA_PRODUCER("StreamSets Kafka Producer Stage", Group.SCRIPT_ENTITY),
    STREAMSETS_HTTP_CLIENT("StreamSets HTTP Client Stage", Group.SCRIPT_ENTITY),
    STREAMSETS_HIVE_METASTORE("StreamSets Hive Metastore Stage", Group.SCRIPT_ENTITY),
    STREAMSETS_HADOOP_FS("StreamSets Hadoop FS Stage", Group.SCRIPT_ENTITY),
    STREAMSETS_JDBC_PRODUCER("StreamSets JDBC Producer Stage", Group.SCRIPT_ENTITY),
    STREAMSETS_SHELL("StreamSets Shell Stage", Group.SCRIPT_ENTITY),
    // Qlik
    QLIK_SENSE_LOAD_SCRIPT("Load Script", Group.SCRIPT),
    /**
     * The Qlik load-script statements, expressions and report definitions are SCRIPT, while the
     * tables and fields below are SCRIPT_ENTITY.
     */
    QLIK_SENSE_LOAD_SCRIPT_STATEMENT("Load Script Statement", Group.SCRIPT),
    QLIK_SENSE_LOAD_SCRIPT_STATEMENT_EXPRESSION("Load Script Statement Expression", Group.SCRIPT),
    QLIK_SENSE_PROPERTY_CONTAINER("Property Container", Group.SCRIPT),
    QLIK_SENSE_CONTAINER_REPORT_ITEM("Container Report Item", Group.SCRIPT),
    QLIK_SENSE_MEASURE_DEFINITION("Measure Definition", Group.SCRIPT),
    QLIK_SENSE_DIMENSION_DEFINITION("Dimension Definition", Group.SCRIPT),
    QLIK_SENSE_LOAD_SCRIPT_TABLE("Load Script Table", Group.SCRIPT_ENTITY),
    QLIK_SENSE_LOAD_SCRIPT_FIELD("Load Script Field", Group.SCRIPT_ENTITY),
    /**
     * The parentheses and hyphen are part of the id, so getType needs "Qlik System-provided
     * Field(s)" verbatim. It contains no '%', so getId(Object...) leaves it unchanged.
     */
    QLIK_SYSTEM_FIELDS("Qlik System-provided Field(s)", Group.SCRIPT_ENTITY),
    QLIK_SENSE_APPLICATION("Qlik Sense Application", Group.SCRIPT_ENTITY),
    QLIK_SENSE_APPLICATION_TABLES_CONTAINER("Application Tables", Group.SCRIPT_ENTITY),
    QLIK_SENSE_APPLICATION_TABLE("Application Table", Group.SCRIPT_ENTITY),
    QLIK_SENSE_APPLICATION_FIELD("Application Field", Group.SCRIPT_ENTITY),
    /**
     * The name says TEMPORARY_LOAD_TABLE, but the id is "Qlik Sense Temporary Table".
     */
    TEMPORARY_LOAD_TABLE("Qlik Sense Temporary Table", Group.SCRIPT_ENTITY),
    SLIDE("Slide", Group.SCRIPT_ENTITY),
    STORY_SLIDE_ITEM("Story Slide Item", Group.SCRIPT_ENTITY),
    SNAPSHOT("Snapshot", Group.SCRIPT_ENTITY),
    STORY_IMAGE("Story Image", Group.SCRIPT_ENTITY),
    // MicroStrategy
    MICROSTRATEGY_DOSSIER("Dossier", Group.SCRIPT_ENTITY),
    /**
     * The MicroStrategy ids here ("Chapter", "Filter", "Metrics", "Attributes") have no prefix.
     * "Attributes" is plural, so it does not collide with ATTRIBUTE's "Attribute".
     */
    MICROSTRATEGY_CHAPTER("Chapter", Group.SCRIPT_ENTITY),
    MICROSTRATEGY_FILTER("Filter", Group.SCRIPT_ENTITY),
    MICROSTRATEGY_VISUALIZATION("MicroStrategy Visualization", Group.SCRIPT_ENTITY),
    MICROSTRATEGY_METRICS("Metrics", Group.SCRIPT_ENTITY),
    MICROSTRATEGY_ATTRIBUTES("Attributes", Group.SCRIPT_ENTITY),
    MICROSTRATEGY_LEAF_ITEM("MicroStrategy Leaf Item", Group.SCRIPT_ENTITY),
    MICROSTRATEGY_FOLDER("MicroStrategy Folder", Group.SCRIPT_ENTITY),
    // Cobol
    COBOL_PROGRAM("Cobol Program", Group.SCRIPT),
    COBOL_PROGRAM_PARAMETER("Cobol Program Parameter", Group.SCRIPT_ENTITY),
    COBOL_GROUP_ITEM("Cobol Group Data Item", Group.SCRIPT_ENTITY),
    COBOL_ELEMENTARY_ITEM("Cobol Elementary Data Item", Group.SCRIPT_ENTITY),
    /**
     * The digits belong to the id, "Cobol Level 77 Data Item", and must be matched as written.
     */
    COBOL_LEVEL_77_ITEM("Cobol Level 77 Data Item", Group.SCRIPT_ENTITY),
    COBOL_FILE_ITEM("Cobol File Item", Group.SCRIPT_ENTITY),
    COBOL_INDEX_VAR("Cobol Index Variable", Group.SCRIPT_ENTITY),
    COBOL_ARRAY_ITEM("Cobol Array Data Item", Group.SCRIPT_ENTITY),
    COBOL_ADD_STATEMENT("Cobol ADD Statement", Group.SCRIPT),
    COBOL_COMPUTE_STATEMENT("Cobol COMPUTE Statement", Group.SCRIPT),
    COBOL_SUBTRACT_STATEMENT("Cobol SUBTRACT Statement", Group.SCRIPT),
    COBOL_MULTIPLY_STATEMENT("Cobol MULTIPLY Statement", Group.SCRIPT),
    COBOL_DIVIDE_STATEMENT("Cobol DIVIDE Statement", Group.SCRIPT),
    COBOL_MOVE_STATEMENT("Cobol MOVE Statement", Group.SCRIPT),
    COBOL_INSPECT_STATEMENT("Cobol INSPECT Statement", Group.SCRIPT),
    COBOL_INITIALIZE_STATEMENT("Cobol INITIALIZE Statement", Group.SCRIPT),
    COBOL_ACCEPT_STATEMENT("Cobol ACCEPT Statement", Group.SCRIPT),
    COBOL_READ_STATEMENT("Cobol READ Statement", Group.SCRIPT),
    COBOL_DELETE_STATEMENT("Cobol DELETE Statement", Group.SCRIPT),
    COBOL_WRITE_STATEMENT("Cobol WRITE Statement", Group.SCRIPT),
    COBOL_REWRITE_STATEMENT("Cobol REWRITE Statement", Group.SCRIPT),
    COBOL_STRING_STATEMENT("Cobol STRING Statement", Group.SCRIPT),
    COBOL_UNSTRING_STATEMENT("Cobol UNSTRING Statement", Group.SCRIPT),
    COBOL_CALL_STATEMENT("Cobol CALL Statement", Group.SCRIPT),
    COBOL_SORT_STATEMENT("Cobol SORT Statement", Group.SCRIPT),
    COBOL_MERGE_STATEMENT("Cobol MERGE Statement", Group.SCRIPT),
    COBOL_SEARCH_STATEMENT("Cobol SEARCH Statement", Group.SCRIPT),
    COBOL_STATEMENT_CONDITION("Cobol Statement Condition", Group.SCRIPT),
    COBOL_PROCEDURE_SECTION("Cobol Procedure Section", Group.SCRIPT),
    COBOL_PARAGRAPH("Cobol Paragraph", Group.SCRIPT),
    // JCL
    JCL_JOB("JCL Job", Group.SCRIPT_ENTITY),
    /**
     * JCL_PROC has the id "JCL Procedure", and JCL_DD has "JCL Defined dataset" with a lower-case
     * d.
     */
    JCL_PROC("JCL Procedure", Group.SCRIPT_ENTITY),
    JCL_EXEC("JCL Execution", Group.SCRIPT_ENTITY),
    JCL_DD("JCL Defined dataset", Group.SCRIPT_ENTITY),
    // CustomScript
    CUSTOM_SCRIPT_QUERY("Custom Query", Group.SCRIPT_ENTITY),
    /**
     * CUSTOM_SCRIPT_QUERY and CUSTOM_SCRIPT_TRANSFORMATION are SCRIPT_ENTITY, while
     * CUSTOM_SCRIPT_SCRIPT is SCRIPT.
     */
    CUSTOM_SCRIPT_TRANSFORMATION("Custom Transformation", Group.SCRIPT_ENTITY),
    CUSTOM_SCRIPT_SCRIPT("Custom Script", Group.SCRIPT),
    // IBM Cognos
    EXPRESSION_CONTAINER("Expression Container", Group.SCRIPT_ENTITY),
    /**
     * The report and model constants from here to PAGE use plain unprefixed ids and are all
     * SCRIPT_ENTITY.
     */
    REPORT("Report", Group.SCRIPT_ENTITY),
    REPORT_ITEM("Report Item", Group.SCRIPT_ENTITY),
    DASHBOARD("Dashboard", Group.SCRIPT_ENTITY),
    STORY("Story", Group.SCRIPT_ENTITY),
    DATA_SET("Data Set", Group.SCRIPT_ENTITY),
    SHARED_DATA_SET("Shared Data Set", Group.SCRIPT_ENTITY),
    FIELD("Field", Group.SCRIPT_ENTITY),
    TEXTBOX("Textbox", Group.SCRIPT_ENTITY),
    TABLIX("Tablix", Group.SCRIPT_ENTITY),
    CHART("Chart", Group.SCRIPT_ENTITY),
    DATA_SERIES("Data Series", Group.SCRIPT_ENTITY),
    DATA_POINT("Data Point", Group.SCRIPT_ENTITY),
    GAUGE_PANEL("Gauge Panel", Group.SCRIPT_ENTITY),
    GAUGE("Gauge", Group.SCRIPT_ENTITY),
    GAUGE_SCALE("Gauge Scale", Group.SCRIPT_ENTITY),
    GAUGE_POINTER("Gauge Pointer", Group.SCRIPT_ENTITY),
    GAUGE_LABEL("Gauge Label", Group.SCRIPT_ENTITY),
    STATE_INDICATOR("State Indicator", Group.SCRIPT_ENTITY),
    LABEL("Label", Group.SCRIPT_ENTITY),
    /**
     * VALUE's id is "Value"; getType resolves it like any other id, with no special handling.
     */
    VALUE("Value", Group.SCRIPT_ENTITY),
    TOOLTIP("Tooltip", Group.SCRIPT_ENTITY),
    MAP("Map", Group.SCRIPT_ENTITY),
    MAP_LAYER("Map Layer", Group.SCRIPT_ENTITY),
    MAP_FIELD("Map Field", Group.SCRIPT_ENTITY),
    SUBREPORT("Subreport", Group.SCRIPT_ENTITY),
    CONTENT_STORE_FOLDER("Content Store Folder", Group.SCRIPT_ENTITY),
    REPORT_QUERY("Report Query", Group.SCRIPT_ENTITY),
    DATA_ITEM("Data Item", Group.SCRIPT_ENTITY),
    CUBE_DESIGNER_PROJECT("Cube Designer Project", Group.SCRIPT_ENTITY),
    RELATIONAL_DIMENSION("Relational Dimension", Group.SCRIPT_ENTITY),
    MEASURE_DIMENSION("Measure Dimension", Group.SCRIPT_ENTITY),
    FRAMEWORK_MANAGER_MODEL("Framework Manager Model", Group.SCRIPT_ENTITY),
    DATA_MODULE("Data Module", Group.SCRIPT_ENTITY),
    DIMENSIONAL_NAMESPACE("Dimensional Namespace", Group.SCRIPT_ENTITY),
    TABULAR_NAMESPACE("Tabular Namespace", Group.SCRIPT_ENTITY),
    CALCULATION_LIST("Calculation List", Group.SCRIPT_ENTITY),
    CALCULATION("Calculation", Group.SCRIPT_ENTITY),
    QUERY_SUBJECT("Query Subject", Group.SCRIPT_ENTITY),
    QUERY_ITEM("Query Item", Group.SCRIPT_ENTITY),
    LAYOUT("Layout", Group.SCRIPT_ENTITY),
    PAGE("Page", Group.SCRIPT_ENTITY),
    // Generic
    UNKNOWN("Unknown", Group.SCRIPT);

    /** Enumeration that groups the types into several groups */
    public enum Group {DB, LOGICAL, CONCEPTUAL, SCRIPT_ENTITY, SCRIPT, FILESYSTEM, APPLICATION, INHERIT}

    /**
     * The key that getType indexes and getId returns. For one constant it is a String.format
     * pattern, not a finished name, and it is assigned once per constant and never changes.
     */
    private final String id;
    /**
     * Every constant passes a Group literal, so getGroup never returns null.
     */
    private final Group group;

    /**
     * Null until the first getType call with a non-null id, then assigned once and never cleared.
     * Being static, it is shared by all callers.
     */
    private static Map<String, NodeType> idToTypes = null;

    /**
     * Our basic node types.
     *
     * @param id    ID of the type
     * @param group group that type belongs to
     */
    NodeType(String id, Group group) {
        // Runs once per constant while the enum class initialises, so every id and group is set
        // before any static method can read them.
        this.id = id;
        this.group = group;
    }

    /**
     * Gets the string ID of this type
     *
     * @return the string id
     */
    public String getId() {
        // Returns the stored id with no formatting; for IFPC_TRANSFORMATION that is the pattern
        // "IFPC %s". A call with no arguments binds to this overload, not to the varargs one.
        return this.id;
    }

    /**
     * Gets the node type group
     *
     * @return group of this type.
     */
    public Group getGroup() {
        // Returns the category fixed in the constructor; no other member writes it.
        return this.group;
    }

    /**
     * Gets the parametrized id. Format it according to {@link String#format(String, Object...)}.
     *
     * @param part any object that the pattern will be filled with
     * @return the parametrised ID.
     */
    public String getId(Object... part) {
        // Formats with String.format and the default locale. Ids without a '%' come back unchanged
        // and extra arguments are ignored. Example: IFPC_TRANSFORMATION.getId("Filter") gives
        // "IFPC Filter". Passing an empty array to that constant throws
        // MissingFormatArgumentException.
        return String.format(this.id, part);
    }

    /**
     * Returns the NodeType from the provided String id
     *
     * @param id the string id
     * @return the NodeType
     */
    public static NodeType getType(String id) {
        // A null id returns null before the map is touched, so only non-null lookups trigger its
        // construction, and null never reaches the exception below.
        if (id == null) {
            return null;
        }
        // initialize for the first time to make the lookup more efficient.
        if (idToTypes == null) {
            // Sizes the map by the number of constants. HashMap rounds this up to a power of two
            // and resizes past a 0.75 load factor, so whether a resize happens depends on that
            // count.
            final HashMap<String, NodeType> map = new HashMap<>(NodeType.values().length);
            // values() yields constants in declaration order, and put replaces an existing key. If
            // two constants ever shared an id, getType would return the one declared later.
            for (final NodeType value : NodeType.values()) {
                // Keys are the raw ids, so a patterned id is stored as its pattern, never in a
                // formatted form.
                map.put(value.getId(), value);
            }
            // The map is filled in a local variable and stored in the field only once it is
            // complete. Every later call skips the build and reuses the same map.
            idToTypes = map;
        }
        // An exact, case-sensitive HashMap lookup with no trimming, so " Table" or "table" does
        // not match "Table".
        final NodeType type = idToTypes.get(id);
        // Map values are always constants, so null here can only mean the id is not a key.
        if (type == null) {
            // An unrecognised id throws with the id in the message; the UNKNOWN constant is
            // returned only for the exact id "Unknown", never as a fallback.
            throw new IllegalArgumentException("Unknown type ID: " + id);
        }
        // The same constant instance is returned on every call with the same id, since the map
        // stores enum singletons.
        return type;
    }
}

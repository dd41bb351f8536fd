package eu.telnoro.manta.connector.java.resolver.analysis;

import cz.cuni.mff.d3s.manta.Utils;
import cz.cuni.mff.d3s.manta.common.ProgramPoint;

/**
 * Record for identification of a specified result set object in the code.
 */
public class ResultSetID {
	
	/** SQL query string the associated ResultSet contains results for. */
	public String sqlQuery;
	
	/** Program point where the result set was actually retrieved from database. */
	public ProgramPoint ppQueryExec;

	/**
	 * Both fields must be non-null, because equals, hashCode and toString dereference them without
	 * checks.
	 */
	public ResultSetID(String query, ProgramPoint pp) {
		sqlQuery = query;
		ppQueryExec = pp;
	}

	/**
	 * Two records are equal when both the query text and the execution point are equal, and
	 * hashCode uses the same two fields.
	 */
	public boolean equals(Object obj) {
		if (obj == null) return false;
		if (!(obj instanceof ResultSetID)) return false;
		
		ResultSetID other = (ResultSetID) obj;
		if (!this.sqlQuery.equals(other.sqlQuery)) return false;
		if (!this.ppQueryExec.equals(other.ppQueryExec)) return false;
		
		return true;
	}
	
	/**
	 * The fields are public and mutable, so they must not change while the record is held in a
	 * hash set or map.
	 */
	public int hashCode() {
		int hc = 0;
		
		hc = (hc * 31) + this.sqlQuery.hashCode();
		hc = (hc * 31) + this.ppQueryExec.hashCode();
		
		return hc;
	}
	
	public String toString() {
		return "sqlquery=" + this.sqlQuery.toString()
				+ ", ppexec=" + this.ppQueryExec.toString();
	}
	
	/**
	 * Prints the record to the standard output with explicit whitespace indentation.
	 * @param numTabs number of tab characters to be printed to the output before the name.
	 */
	public void printWithTabs(int numTabs) {
		Utils.printTabs(numTabs);
		System.out.println("sql query = " + this.sqlQuery.toString());
		Utils.printTabs(numTabs + 1);
		System.out.println("pp exec = " + this.ppQueryExec.toString());
	}
}

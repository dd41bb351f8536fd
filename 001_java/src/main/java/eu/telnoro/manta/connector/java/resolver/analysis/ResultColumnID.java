/*
 * Identifies one column value read from a result set by pairing the result-set ID with a column
 * identifier and the set of program points where it was retrieved. equals and hashCode cover all
 * three fields, so the same column retrieved at different program points gives unequal IDs.
 * resultObjID must be non-null, while columnID may be null.
 */
package eu.telnoro.manta.connector.java.resolver.analysis;

import cz.cuni.mff.d3s.manta.Utils;
import cz.cuni.mff.d3s.manta.common.ProgramPoint;

import java.util.HashSet;
import java.util.Set;

/**
 * a representation of a database table/view column 
 */
public class ResultColumnID implements FlowDataSourceID{

	public ResultSetID resultObjID;
	public String columnID; // can be database column name, column index etc.
	
	/**
	 * Part of equals and hashCode, so adding a program point after the ID is put in a hash set or
	 * used as a map key changes its hash.
	 */
	public Set<ProgramPoint> retrievedAtPPs; // program points where the value of the column has been first retrieved
	
	public ResultColumnID(ResultSetID rsID, String colID){
		this.resultObjID = rsID;
		this.columnID = colID;
		this.retrievedAtPPs = new HashSet<ProgramPoint>();
	}
	
	@Override
	public boolean equals(Object obj){
		if(obj == null) return false;
		if(!(obj instanceof ResultColumnID)) return false;
		
		ResultColumnID other = (ResultColumnID)obj;
		
		if(!this.resultObjID.equals(other.resultObjID)) return false;
		// Two null columnIDs pass both checks and count as equal; a null on only one side fails
		// one check or the other.
		if(this.columnID == null && other.columnID != null) return false;
		if(this.columnID != null && !this.columnID.equals(other.columnID)) return false;
		
		if(!this.retrievedAtPPs.equals(other.retrievedAtPPs)) return false;
		
		return true;
	}
	
	@Override
	public int hashCode(){
		// Starting at 0 makes the first step just resultObjID's hash; a null columnID adds 0.
		int hc = 0;
		hc = hc * 31 + this.resultObjID.hashCode();
		hc = hc * 31 + (this.columnID != null ? this.columnID.hashCode() : 0);
		hc = hc * 31 + this.retrievedAtPPs.hashCode();
		return hc;
	}
	
	@Override
	public String toString(){
		return "rs=(" + this.resultObjID.toString() + "), colid=" + this.columnID + ", retrievedatpps=(" + this.retrievedAtPPs.toString() + ")"; 
	}
	
	public void printWithTabs(int numTabs){
		Utils.printTabs(numTabs);
		System.out.println("result set:");
		this.resultObjID.printWithTabs(numTabs+1);
		Utils.printTabs(numTabs);
		System.out.println("col ID = " + this.columnID);
		Utils.printTabs(numTabs);
		System.out.println("retrieved at PPs = " + this.retrievedAtPPs);
	}

} //class ResultColumnID

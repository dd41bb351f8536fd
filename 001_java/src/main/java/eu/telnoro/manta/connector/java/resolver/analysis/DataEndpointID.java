/*
 * Identifies a data endpoint by the data source representation, the program point of the action
 * execution and a set of permitted field names; equality and hashing use all three, and a null
 * data source is allowed.
 */
package eu.telnoro.manta.connector.java.resolver.analysis;

import cz.cuni.mff.d3s.manta.Utils;
import cz.cuni.mff.d3s.manta.common.ProgramPoint;

import java.util.HashSet;
import java.util.Set;

public class DataEndpointID
{
	public Object dataSourceRep;
	public ProgramPoint ppActionExec;
	
	/**
	 * Starts empty; as it feeds equals and hashCode, it must not change while the object is a key
	 * in a hash set or map.
	 */
	public Set<String> permittedFieldNames;
	
	public DataEndpointID(Object dataSource, ProgramPoint ppExec)
	{
		this.dataSourceRep = dataSource;
		this.ppActionExec = ppExec;
		this.permittedFieldNames = new HashSet<String>();
	}

	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		
		if (!(obj instanceof DataEndpointID))
			return false;
		
		DataEndpointID other = (DataEndpointID)obj;
		
		// Two null data sources count as equal, while a null on only one side makes the objects
		// unequal through one of these two checks.
		if (this.dataSourceRep == null && other.dataSourceRep != null)
			return false;
		
		if (this.dataSourceRep != null && !this.dataSourceRep.equals(other.dataSourceRep))
			return false;
		
		if (!this.ppActionExec.equals(other.ppActionExec))
			return false;
		
		if (!this.permittedFieldNames.equals(other.permittedFieldNames))
			return false;
		
		return true;
	}
	
	public int hashCode()
	{
		int hc = 0;
		
		hc = hc * 31 + (this.dataSourceRep != null ? this.dataSourceRep.hashCode() : 0);
		hc = hc * 31 + this.ppActionExec.hashCode();
		hc = hc * 31 + this.permittedFieldNames.hashCode();
		
		return hc;
	}
	
	public String toString()
	{
	    return "datasource=" + this.dataSourceRep + ", ppexec=" + this.ppActionExec.toString() + 
	        ", permfields=" + this.permittedFieldNames.toString();
	}

    public void printWithTabs(int numTabs)
    {
        Utils.printTabs(numTabs);
        System.out.println("data source = " + this.dataSourceRep);

        // Only the heading line sits at numTabs; the two detail lines are indented one level
        // deeper.
        Utils.printTabs(numTabs + 1);
        System.out.println("pp exec = " + this.ppActionExec.toString());

        Utils.printTabs(numTabs + 1);
        System.out.println("perm fields = " + this.permittedFieldNames.toString());
    }
}

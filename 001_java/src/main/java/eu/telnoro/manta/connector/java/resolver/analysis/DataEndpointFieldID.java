/*
 * Identifies one field of a data endpoint by pairing a DataEndpointID with a field identifier and
 * the set of program points where the field was retrieved; all three take part in equality and
 * hashing, and the class serves as a FlowDataSourceID.
 */
package eu.telnoro.manta.connector.java.resolver.analysis;

import cz.cuni.mff.d3s.manta.Utils;
import cz.cuni.mff.d3s.manta.common.ProgramPoint;

import java.util.HashSet;
import java.util.Set;

public class DataEndpointFieldID implements FlowDataSourceID
{
	public DataEndpointID dataObjID;
	public String fieldID;
	
	/**
	 * Starts empty and is filled by callers; because equals and hashCode read it, it must not
	 * change while the object is a key in a hash set or map.
	 */
	public Set<ProgramPoint> retrievedAtPPs;
	
	public DataEndpointFieldID(DataEndpointID dataObj, String fieldIdentifier)
	{
		this.dataObjID = dataObj;
		this.fieldID = fieldIdentifier;
		this.retrievedAtPPs = new HashSet<ProgramPoint>();
	}

	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		
		if (!(obj instanceof DataEndpointFieldID))
			return false;
		
		DataEndpointFieldID other = (DataEndpointFieldID)obj;
		
		if (!this.dataObjID.equals(other.dataObjID))
			return false;
		
		if (this.fieldID == null && other.fieldID != null)
			return false;
		
		if (this.fieldID != null && !this.fieldID.equals(other.fieldID))
			return false;
		
		if (!this.retrievedAtPPs.equals(other.retrievedAtPPs))
			return false;
		
		return true;		
	}
	
	/**
	 * Yields ((31*h(dataObj)) + h(field))*31 + h(pps); with a null fieldID and an empty set (hash
	 * 0) the result is 961 times the endpoint's hash.
	 */
	public int hashCode()
	{
		int hc = 0;
		
		hc = hc * 31 + this.dataObjID.hashCode();
		hc = hc * 31 + (this.fieldID != null ? this.fieldID.hashCode() : 0);
		hc = hc * 31 + this.retrievedAtPPs.hashCode();
		
		return hc;
	}
	
	public String toString()
	{
		return "dataobj=(" + this.dataObjID.toString() + "), fieldid=" + this.fieldID + 
			", retrievedatpps=(" + this.retrievedAtPPs.toString() + ")";
	}

	public void printWithTabs(int numTabs)
	{
		Utils.printTabs(numTabs);
		System.out.println("data object:");
		this.dataObjID.printWithTabs(numTabs + 1);
		
		Utils.printTabs(numTabs);
		System.out.println("field ID = " + this.fieldID);
		
		Utils.printTabs(numTabs);
		System.out.println("retrieved at PPs = " + this.retrievedAtPPs);
	}

}

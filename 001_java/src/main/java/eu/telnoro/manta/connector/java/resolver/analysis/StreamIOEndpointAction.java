package eu.telnoro.manta.connector.java.resolver.analysis;

import cz.cuni.mff.d3s.manta.common.ProgramPoint;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Representation of one I/O action at a stream endpoint.
 */
public class StreamIOEndpointAction implements FlowDataSourceID {

	/** Name of the attribute with description of an I/O action on file stream. */
	public static final String ATTR_NAME = "io:epa";

	/** Set of recognised locations of the endpoint (filename, URL) as a string. */
	public Set<String> locations;
	
	/** 
	 * Additional attributes of the locations of the current endpoint.
	 * Attribute name -> concrete values.
	 */
	public Map<String, Set<Object>> locationAttributes;
	
	/** Set of the recognised content strings. */
	public Set<String> contentStrings;
	
	/** Whether this action reads from the endpoint. */
	public boolean isRead;
	
	/** Whether this action writes to the endpoint. */
	public boolean isWrite;
	
	/** Whether this action opens the endpoint and returns a handle to the stream. */
	public boolean isOpen;
	
	/** Whether this action creates the corresponding stream endpoint. */
	public boolean isCreateLoc;
	
	/** Program points where this action was executed and recorded. */
	public Set<ProgramPoint> actionExecutedAtPPs;
	
	/** Program points for stream factory calls where the corresponding stream was created. */
	public Set<ProgramPoint> tgtStreamOpenedAtPPs;
	
	/** Flow data describing the argument sources that were used to construct the target stream endpoint. */
	public Set<VarFlowData> inputFlowData;
	
	/**
	 * Every collection starts empty and non-null, so other methods can add to them without null
	 * checks.
	 */
	public StreamIOEndpointAction() {
		this.locations = new HashSet<String>();
		this.locationAttributes = new HashMap<String, Set<Object>>();
		this.contentStrings = new HashSet<String>();
		
		this.actionExecutedAtPPs = new HashSet<ProgramPoint>();
		this.tgtStreamOpenedAtPPs = new HashSet<ProgramPoint>();
		
		this.inputFlowData = new HashSet<VarFlowData>();
	}
	
	/**
	 * This compares every field, and hashCode combines the same fields, so any new field must be
	 * added to both.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		if (!(obj instanceof StreamIOEndpointAction)) return false;
		
		StreamIOEndpointAction other = (StreamIOEndpointAction) obj;
		
		if (!this.locations.equals(other.locations)) return false;
		if (!this.locationAttributes.equals(other.locationAttributes)) return false;
		if (!this.contentStrings.equals(other.contentStrings)) return false;
		
		if (this.isRead != other.isRead) return false;
		if (this.isWrite != other.isWrite) return false;
		if (this.isOpen != other.isOpen) return false;
		if (this.isCreateLoc != other.isCreateLoc) return false;
		
		if (!this.actionExecutedAtPPs.equals(other.actionExecutedAtPPs)) return false;
		if (!this.tgtStreamOpenedAtPPs.equals(other.tgtStreamOpenedAtPPs)) return false;
		if (!this.inputFlowData.equals(other.inputFlowData)) return false;
		
		return true;
	}

	/**
	 * Each flag adds 1 or 0 before the next multiply by 31, so two actions that differ only in
	 * isOpen get different hash codes.
	 */
	@Override
	public int hashCode() {
		int hc = 0;
		
		hc = (hc * 31) + this.locations.hashCode();
		hc = (hc * 31) + this.locationAttributes.hashCode();
		hc = (hc * 31) + this.contentStrings.hashCode();

		hc = (hc * 31) + (this.isRead ? 1 : 0);
		hc = (hc * 31) + (this.isWrite ? 1 : 0);
		hc = (hc * 31) + (this.isOpen ? 1 : 0);
		hc = (hc * 31) + (this.isCreateLoc ? 1 : 0);
		
		hc = (hc * 31) + this.actionExecutedAtPPs.hashCode();
		hc = (hc * 31) + this.tgtStreamOpenedAtPPs.hashCode();
		hc = (hc * 31) + this.inputFlowData.hashCode();
		
		return hc;
	}
	
	/**
	 * @return shallow copy of this endpoint action.
	 */
	public StreamIOEndpointAction copy() {
		StreamIOEndpointAction epa = new StreamIOEndpointAction();
		
		epa.locations.addAll(this.locations);
		epa.locationAttributes.putAll(this.locationAttributes);
		epa.contentStrings.addAll(this.contentStrings);
		
		epa.isRead = this.isRead;
		epa.isWrite = this.isWrite;
		epa.isOpen = this.isOpen;
		epa.isCreateLoc = this.isCreateLoc;
		
		epa.actionExecutedAtPPs.addAll(this.actionExecutedAtPPs);
		epa.tgtStreamOpenedAtPPs.addAll(this.tgtStreamOpenedAtPPs);
		epa.inputFlowData.addAll(this.inputFlowData);
		
		return epa;
	}
	
	@Override
	public String toString() {
		return "locations=(" + this.locations.toString() + ")"
				+ ", locationattrs=(" + this.locationAttributes.toString() + ")"
			   + ", contentstrings=(" + this.contentStrings.toString() + ")" 
			   + ", isread=" + this.isRead + ", iswrite=" + this.isWrite + ", isopen=" + this.isOpen + ", iscreateloc=" + this.isCreateLoc
			   + ", actionexecutedatpps=(" + this.actionExecutedAtPPs.toString() + ")"
			   + ", tgtstreamopenedatpps=(" + this.tgtStreamOpenedAtPPs.toString() + ")"
			   + ", inputflowdata=(" + this.inputFlowData.toString() + ")";
	}
	
	/**
	 * Adds the specified set of values to attribute with the given name.
	 * @param attrName human-readable attribute name.
	 * @param attrValues set of Object values for the attribute in this context.
	 */
	public void addLocationAttributeValues(String attrName, Set<Object> attrValues) {
		// If the set passed in is empty, an empty entry is still created. That entry makes this
		// object unequal to one that has no key for the attribute.
		Set<Object> locAttrValues = this.locationAttributes.get(attrName);
		if (locAttrValues == null) {
			locAttrValues = new HashSet<Object>();
			this.locationAttributes.put(attrName, locAttrValues);
		}
		locAttrValues.addAll(attrValues);
	}
}

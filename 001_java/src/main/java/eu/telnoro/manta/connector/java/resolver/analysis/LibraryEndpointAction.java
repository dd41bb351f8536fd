package eu.telnoro.manta.connector.java.resolver.analysis;

import cz.cuni.mff.d3s.manta.common.ProgramPoint;

/**
 * Library method representing the source or sink of information,
 * i.e. endpoint in java code.
 * Can group together multiple library methods which perform the same data action.
 * (e.g. writing to file - multiple variations of methods along a creation chain).
 */
public class LibraryEndpointAction {
	/**
	 * Point in program control flow graph where this action is executed.
	 */
	public ProgramPoint execPP;
	
	public boolean isJDBCQuery;
	public boolean isJDBCUpdate;
	public boolean isJDBCStmt;
	public boolean isStreamAction;
	
	/**
	 * Method-specific data for library endpoint.
	 * (e.g. method call signature, file location from program control flow graph, etc.).
	 */
	public Object actionData;
	
	/**
	 * All flags start false; each factory method sets exactly one. Changing a flag or actionData
	 * while the object sits in a hash collection changes its hash code.
	 */
	public LibraryEndpointAction(ProgramPoint pp, Object data) {
		this.execPP = pp;
		this.actionData = data;
	}
	
	public static LibraryEndpointAction makeJDBCQuery(ProgramPoint pp, Object data) {
		LibraryEndpointAction libEPA = new LibraryEndpointAction(pp, data);
		libEPA.isJDBCQuery = true;
		return libEPA;
	}
	
	public static LibraryEndpointAction makeJDBCUpdate(ProgramPoint pp, Object data) {
		LibraryEndpointAction libEPA = new LibraryEndpointAction(pp, data);
		libEPA.isJDBCUpdate = true;
		return libEPA;
	}
	
	public static LibraryEndpointAction makeJDBCStmt(ProgramPoint pp, Object data) {
		LibraryEndpointAction libEPA = new LibraryEndpointAction(pp, data);
		libEPA.isJDBCStmt = true;
		return libEPA;
	}
	
	public static LibraryEndpointAction makeStreamAction(ProgramPoint pp, Object data) {
		LibraryEndpointAction libEPA = new LibraryEndpointAction(pp, data);
		libEPA.isStreamAction = true;
		return libEPA;
	}

	/**
	 * execPP is left out, so actions at different program points with the same flags and data are
	 * equal, which lets one action group several calls.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (!(obj instanceof LibraryEndpointAction))
			return false;
		LibraryEndpointAction other = (LibraryEndpointAction)obj;
		if (this.isJDBCQuery != other.isJDBCQuery)
			return false;
		if (this.isJDBCUpdate != other.isJDBCUpdate)
			return false;
		if (this.isJDBCStmt != other.isJDBCStmt)
			return false;
		if (this.isStreamAction != other.isStreamAction)
			return false;
		if ((this.actionData == null) && (other.actionData != null))
			return false;
		if ((this.actionData != null) && (!this.actionData.equals(other.actionData)))
			return false;
		return true;
	}

	/**
	 * Uses the same fields as equals, execPP excluded, so the two stay consistent. E.g. only
	 * isJDBCQuery set and null data: 1, 31, 961, 29791, then 923521; overflow just wraps.
	 */
	@Override
	public int hashCode() {
		int hc = 0;
		hc = hc * 31 + (this.isJDBCQuery ? 1 : 0);
		hc = hc * 31 + (this.isJDBCUpdate ? 1 : 0);
		hc = hc * 31 + (this.isJDBCStmt ? 1 : 0);
		hc = hc * 31 + (this.isStreamAction ? 1 : 0);
		hc = hc * 31 + ((this.actionData != null) ? this.actionData.hashCode() : 0);
		return hc;
	}
}

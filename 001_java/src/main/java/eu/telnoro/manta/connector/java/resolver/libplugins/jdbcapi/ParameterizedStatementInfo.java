package eu.telnoro.manta.connector.java.resolver.libplugins.jdbcapi;

import cz.cuni.mff.d3s.manta.common.ProgramPoint;

import eu.telnoro.manta.connector.java.resolver.analysis.VarFlowData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Information about parameter setter calls for a particular object.
 * The instance of this class can be attached to values (VarFlowData) containing arbitrary types,
 * and it holds information about which variable flow is set (at what positions) as arguments of the respective object. 
 * Setter calls recognized by this class representation include (but are not limited to) methods of the respective POJOs
 * such as {@code PreparedStatement} or {@code CallableStatement}.
 * 
 * @see VarFlowData
 * @see VarFlowData#copy()
 * @see VarFlowData#getAttributes()
 * @see ConnectionAssociations
 *
 */
public class ParameterizedStatementInfo {
	
	/**
	 * Identifier for this data type used in VarFlowData attributes map
	 * @see VarFlowData
	 * @see VarFlowData#getAttributes()
	 */
	public static final String ATTR_NAME = "jdbc:psi";

	/**
	 * Type of parameterized statement determining setter methods and the object for which this info exists
	 */
	public static enum Type {Unknown, Prepared, Callable}; 

	/**
	 * Type of the Java object for which this info exists
	 */
	public Type stmtType;
	
	/**
	 * Set of SQL commands passed to the respective Java object
	 * when the object was created (for instance by calling {@code Connection.prepareStatement(...)})
	 */
	public Set<String> sqlCommands;
	
	/**
	 * Map of current parameter values: maps parameter indexes (or names) that have already been defined
	 * to the variable flow data being passed as that values. Indexes are using for prepared statements and names for callable statements.
	 */
	public Map<String, VarFlowData> paramIdx2FlowData;
	
	/**
	 * Map of set of program points where the object this instance is attached to has had changed a particular parameter.<br/>
	 * Indexes are using for prepared statements and names for callable statements.
	 */
	public Map<String, Set<ProgramPoint>> paramIdx2ChangedAtPPs;
	
	/**
	 * Constructor for creating an instance the object this instance is attached to does not have
	 * any parameters set at the beginning (prepared, callable).
	 * 
	 * @see #makePrepared()
	 * @see #makeCallable()
	 * 
	 * @param type the actual type of the object of this instance
	 */
	public ParameterizedStatementInfo(Type type) {
		// type must not be null, because hashCode and toString call methods on stmtType. All
		// collections start empty, meaning no parameter has been set yet.
		this.stmtType = type;
		this.sqlCommands = new HashSet<>();
		this.paramIdx2FlowData = new HashMap<>();
		this.paramIdx2ChangedAtPPs = new HashMap<>();
	}
	
	/**
	 * @return a new instance of this class attached to an object,
	 * type of which is Unknown and cannot be determined (because not prepared nor callable).
	 * Useful when only flow data associated with setter calls are important, irrespective of
	 * to what type of object they rebate to.
	 */
	public static ParameterizedStatementInfo makeUnknown() {
		return new ParameterizedStatementInfo(Type.Unknown);
	}
	
	/**
	 * @return a new instance of this class attached to an object of type java.sql.PreparedStatement
	 */
	public static ParameterizedStatementInfo makePrepared() {
		return new ParameterizedStatementInfo(Type.Prepared);
	}
	
	/**
	 * @return a new instance of this class attached to an object of type java.sql.CallableStatement
	 */
	public static ParameterizedStatementInfo makeCallable() {
		return new ParameterizedStatementInfo(Type.Callable);
	}
	
	/**
	 * Deep equals -- parameters, flow data and the history (program points) are compared by their values, not references.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj == null)
			return false;
		if(!(obj instanceof ParameterizedStatementInfo))
			return false;
		
		// otherwise check parameters ...
		ParameterizedStatementInfo other = (ParameterizedStatementInfo)obj;
		// Enum constants are singletons, so comparing them by reference is exact.
		if(this.stmtType != other.stmtType)
			return false;
		if(!this.sqlCommands.equals(other.sqlCommands))
			return false;
		if(!this.paramIdx2FlowData.equals(other.paramIdx2FlowData))
			return false;
		if(!this.paramIdx2ChangedAtPPs.equals(other.paramIdx2ChangedAtPPs))
			return false;
		
		//everything match -> equality
		return true;
	}
	
	/**
	 * based on all the parameters/fields of this instance (including all collection elements)
	 */
	@Override
	public int hashCode() {
		// This uses the same four fields in the same order as equals, so equal instances hash
		// alike.
		int hc = 0;
		
		// stmtType
		hc *= 31;
		// Enum.hashCode is identity-based, so fixed numbers are used instead to keep the hash the
		// same across runs. Unknown gives 0, Prepared 1 and Callable 2.
		hc += (this.stmtType.equals(Type.Prepared) ? 1 : (this.stmtType.equals(Type.Callable) ? 2 : 0 ));
		
		// sqlCommands
		hc *= 31;
		hc += this.sqlCommands.hashCode();
		
		// paramIdx2FlowData
		hc *= 31;
		hc += this.paramIdx2FlowData.hashCode();
		
		// paramIdx2ChangedAtPPs
		hc *= 31;
		hc += this.paramIdx2ChangedAtPPs.hashCode();
		
		return hc;
	}
	
	/**
	 * Returns a copy of this ParameterizedStatementInfo instance with new collections.<br/>
	 * VarFlowData and ProgramPoint instances are reused (not cloned).
	 * 
	 * @see VarFlowData#copy()
	 */
	public ParameterizedStatementInfo copy() {
		ParameterizedStatementInfo psi = new ParameterizedStatementInfo(stmtType);
		
		// copy sets/maps
		psi.sqlCommands.addAll(this.sqlCommands);
		// The map is new, but the VarFlowData values are shared with this instance.
		psi.paramIdx2FlowData.putAll(this.paramIdx2FlowData);
		// Each per-parameter set is copied, so recording a new program point on the copy does not
		// add it to this instance's history.
		for(Map.Entry<String, Set<ProgramPoint>> me : this.paramIdx2ChangedAtPPs.entrySet()) {
			String paramIdx = me.getKey();
			Set<ProgramPoint> thisChangedPPs = me.getValue();
			Set<ProgramPoint> copyChangedPPs = new HashSet<>(thisChangedPPs);
			psi.paramIdx2ChangedAtPPs.put(paramIdx, copyChangedPPs);
		}
		
		return psi;
	}
	
	/**
	 * @return String describing the state of this object including all fields/parameters and collection elements (maps, sets, ...).
	 */
	@Override
	public String toString() {
		return "type=" + stmtType.toString() + ", sqlcmds=(" + sqlCommands.toString() + "), paramsflowdata=(" + paramIdx2FlowData.toString() + "), paramschangedatpps=(" + paramIdx2ChangedAtPPs.toString() + ")";
	}
}

package eu.telnoro.manta.connector.java.resolver.libplugins.jdbcapi;

import cz.cuni.mff.d3s.manta.common.ProgramPoint;

import eu.telnoro.manta.connector.java.resolver.analysis.ResultSetID;

import java.util.HashSet;
import java.util.Set;

/**
 * Connection associations of a VarFlowData instance over a java.sql.Connection value.<br/>
 * Holds information about datasources and database sessions a database connection is related to.
 * 
 * @see VarFlowData
 * @see VarFlowData#copy()
 * @see VarFlowData#getAttributes()
 * 
 */
public class ConnectionAssociations {
	/**
	 * Identifier for this data type used in VarFlowData attributes map
	 * @see VarFlowData
	 * @see VarFlowData#getAttributes()
	 */
	public static final String ATTR_NAME = "jdbc:cna";
	
	/**
	 * Datasource configuration strings, such as DB names, endpoint URLs, JNDI names, etc.
	 * Example:  {@code jdbcTemplate.setDataSource(someDS); someDS.setUrl("jdbc:postgresql://db.example:5432/my_db");} will result in<br/>
	 * {@code this.configStrings} containing the string {@code jdbc:postgresql://db.example:5432/my_db}.
	 */
	public Set<String> configStrings = new HashSet<>();  
	
	/**
	 * Session user username names; such as DB usernames, API usernames, etc.<br/>
	 * (Example:  {@code someBasicDS.setUsername("testuser");} will result in {@code this.userNames} containing a single string {@code testuser})
	 */
	public Set<String> userNames = new HashSet<>();
	
	/**
	 * Set of program points where the variable this instance is attached to has been initialized.<br/>
	 * (Example: preparedStatement= connection.createStatement(); will result in {@code this.createdAtPPs} containing the program point of that statement).
	 */
	public Set<ProgramPoint> createdAtPPs = new HashSet<>();
	
	/**
	 * Set of SQL commands (such as SELECT, UPDATE, MERGE, ...) executed (via this connection DB session).<br/>
	 * Example: {@code stmt.executeQuery("SELECT last_name, first_name FROM employees");} will result in {@code this.sqlCommands} containing {SELECT}.
	 */
	public Set<String> sqlCommands = new HashSet<>();
	
	/**
	 * Set of IDs of the ResultSet objects created with this connection (by executeQuery(...) for instance).
	 */
	public Set<ResultSetID> queryResults = new HashSet<>();
	
	/**
	 * Equality covers all five sets by content. The sets are public and mutable, so an instance
	 * must not be changed while it is a key in a hash map or an element of a hash set.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj == null)
			return false;
		if(!(obj instanceof ConnectionAssociations))
			return false;
		
		//else
		ConnectionAssociations other = (ConnectionAssociations)obj;
		if(!this.configStrings.equals(other.configStrings))
			return false;
		if(!this.userNames.equals(other.userNames))
			return false;
		if(!this.createdAtPPs.equals(other.createdAtPPs))
			return false;
		if(!this.sqlCommands.equals(other.sqlCommands))
			return false;
		if(!this.queryResults.equals(other.queryResults))
			return false;
		
		//else
		return true;
	}
	
	@Override
	public int hashCode() {
		// This combines the same five sets in the same order as equals, so equal instances get
		// equal hashes. Update equals and this method together when adding a field. With all sets
		// empty, each set hash is 0, so the result is 0.
		int hc = 0;
		
		// configStrings
		hc *= 31;
		hc += this.configStrings.hashCode();
		
		// userNames
		hc *= 31;
		hc += this.userNames.hashCode();
		
		//createdAtPPs
		hc *= 31;
		hc += this.createdAtPPs.hashCode();
		
		//sqlCommands
		hc *= 31;
		hc += this.sqlCommands.hashCode();
		
		//queryResults
		hc *= 31;
		hc += this.queryResults.hashCode();
		
		return hc;
	}
	
	/**
	 * Makes a deep copy of this ConnectionAssociations instance (including all the collection properties, which are copied not referenced).
	 */
	public ConnectionAssociations copy() {
		// Each set of the copy is new, so adding to or removing from the copy leaves this instance
		// unchanged. The elements are added as they are, so ProgramPoint and ResultSetID objects
		// are shared between both instances.
		ConnectionAssociations cna = new ConnectionAssociations();
		cna.configStrings.addAll(this.configStrings);
		cna.userNames.addAll(this.userNames);
		cna.createdAtPPs.addAll(this.createdAtPPs);
		cna.sqlCommands.addAll(this.sqlCommands);
		cna.queryResults.addAll(this.queryResults);
		return cna;
	}
	
	/**
	 * @return String describing the fields and parameters of this object including all the collection elements.
	 */
	@Override
	public String toString() {
		return "cfgstrings=(" + this.configStrings.toString() + "), usernames=(" + this.userNames.toString() + "), createdatpps=(" + this.createdAtPPs.toString() + "), sqlcommands=(" + this.sqlCommands.toString() + "), queryresults=(" + this.queryResults.toString() + ")";
	}

}

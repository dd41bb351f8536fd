/*
 * Accumulates what a data-flow analysis found for one method, keyed by program point: return
 * expressions, flow data for variable/table/column names, executed JDBC statements, queries and
 * updates, stream actions, framework selects and updates, plus library callbacks run and points
 * where local variables leave scope. A summary starts empty from its signature, and callers fill
 * the public collections directly. joinWith folds another summary into this one. copy gives new
 * collections that still hold the same value objects. updateMethodSigsForLocalVars rewrites
 * local-variable method signatures inside return expressions and flow-data keys. equals, hashCode
 * and printDifferences all compare the same nine collections, and equals and hashCode also compare
 * methodSig.
 */
package eu.telnoro.manta.connector.java.resolver.analysis;

import cz.cuni.mff.d3s.manta.Utils;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.Expression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ExpressionUtils;
import cz.cuni.mff.d3s.manta.common.ProgramPoint;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class MethodFlowSummary {
	 
	/**
	 * Must be non-null, because equals, hashCode and copy dereference it; joinWith and
	 * updateMethodSigsForLocalVars never change it.
	 */
	public String methodSig; // signature of method which data-flow summary
							        // contains
	
	public boolean isEntrypointMethod; // true, if the summarized method is an entry-point method
									   // false otherwise	
	
	public Map<ProgramPoint, Expression> returnLoc2Expr; // program point --> return expression
	
	/**
	 * copy and joinWith build new inner maps per program point but share the VarFlowData objects,
	 * so an in-place change to one VarFlowData shows through every summary holding it.
	 */
	public Map<ProgramPoint, Map<Expression, VarFlowData>> pp2VarNamesFlowData; // program point --> (expression --> "variable/table/column names" flow data)
	public Map<ProgramPoint, Expression> pp2ExecutedJDBCStmts; // program point -> executed JDBC statement(s)
	public Map<ProgramPoint, Expression> pp2ExecutedJDBCQueries; // program point -> executed JDBC query/queries
	public Map<ProgramPoint, Expression> pp2ExecutedJDBCUpdates; // program point -> executed JDBC update command(s)
	public Map<ProgramPoint, StreamIOEndpointAction> pp2ExecutedStreamActions; // program point -> executed stream actions
	/**
	 * Unlike pp2VarNamesFlowData, joinWith merges these two maps with putAll, so on a shared
	 * program point the other summary's VarFlowData replaces this one rather than being joined
	 * into it.
	 */
	public Map<ProgramPoint, VarFlowData> pp2FrameworkQueries; // program point -> executed framework select command(s)
	public Map<ProgramPoint, VarFlowData> pp2FrameworkUpdates; // program point -> executed framework update command(s)
	
	public Set<String> libraryCallbacks; // signatures of library callback methods executed
	
	/**
	 * Kept by copy, joinWith, toString and printWithTabs, but left out of equals, hashCode and
	 * printDifferences, so two summaries differing only here compare equal.
	 */
	public Set<ProgramPoint> varScopeEndPPs; // a set of program points where a local variable loses its scope
	
	/**
	 * Every collection starts empty and mutable; there are no adder methods, so analyses put
	 * entries straight into these fields.
	 */
	public MethodFlowSummary(String mthSig){
		this.methodSig = mthSig;
		this.isEntrypointMethod = false;
		
		this.returnLoc2Expr = new HashMap<ProgramPoint, Expression>();

		this.pp2VarNamesFlowData = new HashMap<ProgramPoint, Map<Expression, VarFlowData>>();
		this.pp2ExecutedJDBCStmts = new HashMap<ProgramPoint, Expression>();
		this.pp2ExecutedJDBCQueries = new HashMap<ProgramPoint, Expression>();
		this.pp2ExecutedJDBCUpdates = new HashMap<ProgramPoint, Expression>();
		this.pp2ExecutedStreamActions = new HashMap<ProgramPoint, StreamIOEndpointAction>();
		this.pp2FrameworkQueries = new HashMap<ProgramPoint, VarFlowData>();
		this.pp2FrameworkUpdates = new HashMap<ProgramPoint, VarFlowData>();
		
		this.libraryCallbacks = new HashSet<String>();
		
		this.varScopeEndPPs = new HashSet<ProgramPoint>();
	}
	
	/**
	 * Checks the signature first, then each collection with its own equals; isEntrypointMethod and
	 * varScopeEndPPs are not compared.
	 */
	@Override
	public boolean equals(Object obj){
		if(obj == null) return false;
		if(!(obj instanceof MethodFlowSummary)) return false;
		
		MethodFlowSummary other = (MethodFlowSummary)obj;
		
		if(!this.methodSig.equals(other.methodSig)) return false;
		
		if(!this.returnLoc2Expr.equals(other.returnLoc2Expr)) return false;
		
		if(!this.pp2VarNamesFlowData.equals(other.pp2VarNamesFlowData)) return false;
		if(!this.pp2ExecutedJDBCStmts.equals(other.pp2ExecutedJDBCStmts)) return false;
		if(!this.pp2ExecutedJDBCQueries.equals(other.pp2ExecutedJDBCQueries)) return false;
		if(!this.pp2ExecutedJDBCUpdates.equals(other.pp2ExecutedJDBCUpdates)) return false;
		if(!this.pp2ExecutedStreamActions.equals(other.pp2ExecutedStreamActions)) return false;
		if(!this.pp2FrameworkQueries.equals(other.pp2FrameworkQueries)) return false;
		if(!this.pp2FrameworkUpdates.equals(other.pp2FrameworkUpdates)) return false;
		
		if(!this.libraryCallbacks.equals(other.libraryCallbacks)) return false;
		
		return true;
	}
	
	/**
	 * Folds the same fields as equals with multiplier 31, letting int overflow wrap; because the
	 * collections are mutable, the hash changes as entries are added, so a summary must not be
	 * changed while it is a key in a hash map or set.
	 */
	@Override
	public int hashCode(){
		int hc = this.methodSig.hashCode();
		
		hc = hc * 31 + this.returnLoc2Expr.hashCode();
		
		hc = hc * 31 + this.pp2VarNamesFlowData.hashCode();
		hc = hc * 31 + this.pp2ExecutedJDBCStmts.hashCode();
		hc = hc * 31 + this.pp2ExecutedJDBCQueries.hashCode();
		hc = hc * 31 + this.pp2ExecutedJDBCUpdates.hashCode();
		hc = hc * 31 + this.pp2ExecutedStreamActions.hashCode();
		hc = hc * 31 + this.pp2FrameworkQueries.hashCode();
		hc = hc * 31 + this.pp2FrameworkUpdates.hashCode();
		
		hc = hc * 31 + this.libraryCallbacks.hashCode();
		
		return hc;
	}
	
	/**
	 * Top-level collections are new, so adding or removing entries on the copy leaves the source
	 * untouched, while keys and values stay the same objects.
	 */
	public MethodFlowSummary copy(){
		MethodFlowSummary mthSumm = new MethodFlowSummary(this.methodSig);
		
		mthSumm.returnLoc2Expr.putAll(this.returnLoc2Expr);
		
		// copy the "pp to expr to var flow data" entries
		for(Entry<ProgramPoint, Map<Expression, VarFlowData>> mePP2FD : this.pp2VarNamesFlowData.entrySet()){
			ProgramPoint pp = mePP2FD.getKey();
			Map<Expression, VarFlowData> expr2vfd = mePP2FD.getValue();
			
			// A fresh inner map per program point lets updateMethodSigsForLocalVars remove and add
			// keys on the copy without altering the source's inner map.
			Map<Expression, VarFlowData> copyExpr2VFD = new HashMap<Expression, VarFlowData>();
			
			for(Entry<Expression, VarFlowData> meE2V : expr2vfd.entrySet()){
				Expression expr = meE2V.getKey();
				VarFlowData vfd = meE2V.getValue();
				
				copyExpr2VFD.put(expr, vfd); // no need to copy the vars-flow-data objects
			}
			
			mthSumm.pp2VarNamesFlowData.put(pp, copyExpr2VFD);
		}
		
		mthSumm.pp2ExecutedJDBCStmts.putAll(this.pp2ExecutedJDBCStmts);
		mthSumm.pp2ExecutedJDBCQueries.putAll(this.pp2ExecutedJDBCQueries);
		mthSumm.pp2ExecutedJDBCUpdates.putAll(this.pp2ExecutedJDBCUpdates);
		mthSumm.pp2ExecutedStreamActions.putAll(this.pp2ExecutedStreamActions);
		mthSumm.pp2FrameworkQueries.putAll(this.pp2FrameworkQueries);
		mthSumm.pp2FrameworkUpdates.putAll(this.pp2FrameworkUpdates);
		
		mthSumm.libraryCallbacks.addAll(this.libraryCallbacks);
		
		mthSumm.varScopeEndPPs.addAll(this.varScopeEndPPs);
		mthSumm.isEntrypointMethod = this.isEntrypointMethod;

		return mthSumm;
	}
	
	/**
	 * Merges other into this; a null argument is a no-op, and methodSig and isEntrypointMethod
	 * keep this summary's values.
	 */
	public void joinWith(MethodFlowSummary other){
		if(other == null) return;
		
		// the return locations shouldn't collide - expression can just be "overwritten"
		this.returnLoc2Expr.putAll(other.returnLoc2Expr);
		
		for(Entry<ProgramPoint, Map<Expression, VarFlowData>> mePP2VFD : other.pp2VarNamesFlowData.entrySet()){
			ProgramPoint otherPP = mePP2VFD.getKey();
			Map<Expression, VarFlowData> otherExpr2VFD = mePP2VFD.getValue();
			
			// Example: this holds pp1 -> {e1: A} and other holds pp1 -> {e1: B, e2: C}, pp2 ->
			// {e3: D}; the result is pp1 -> {e1: A joined with B, e2: C} and pp2 -> {e3: D}.
			Map<Expression, VarFlowData> thisExpr2VFD = this.pp2VarNamesFlowData.get(otherPP);
			
			if(thisExpr2VFD == null){
				// A new inner map, so later additions here never land in other's map.
				Map<Expression, VarFlowData> copyExpr2VFD = new HashMap<Expression, VarFlowData>();
				
				for(Entry<Expression, VarFlowData> me : otherExpr2VFD.entrySet()){
					Expression expr = me.getKey();
					VarFlowData vfd = me.getValue();
					
					copyExpr2VFD.put(expr, vfd);
				}
				
				this.pp2VarNamesFlowData.put(otherPP, copyExpr2VFD);
				continue;
			}
			else{
				for(Entry<Expression, VarFlowData> meOE2V : otherExpr2VFD.entrySet()){
					Expression otherExpr = meOE2V.getKey();
					VarFlowData otherVFD = meOE2V.getValue();
					
					VarFlowData thisVFD = thisExpr2VFD.get(otherExpr);
					
					if(thisVFD == null){
						// Inserts other's own VarFlowData object, so afterwards both summaries
						// refer to it.
						thisExpr2VFD.put(otherExpr, otherVFD);
					}
					else{
						// Present in both, so other's data is joined into this entry's existing
						// object.
						thisVFD.joinWith(otherVFD);
					}
				}
			}
		}
		
		// On a program point present in both, other's value overwrites this one.
		this.pp2ExecutedJDBCStmts.putAll(other.pp2ExecutedJDBCStmts);
		this.pp2ExecutedJDBCQueries.putAll(other.pp2ExecutedJDBCQueries);
		this.pp2ExecutedJDBCUpdates.putAll(other.pp2ExecutedJDBCUpdates);
		this.pp2ExecutedStreamActions.putAll(other.pp2ExecutedStreamActions);
		this.pp2FrameworkQueries.putAll(other.pp2FrameworkQueries);
		this.pp2FrameworkUpdates.putAll(other.pp2FrameworkUpdates);
		
		// Set union, so duplicates collapse.
		this.libraryCallbacks.addAll(other.libraryCallbacks);
		
		this.varScopeEndPPs.addAll(other.varScopeEndPPs);
	}
	
	/**
	 * Only return expressions and the expression keys of pp2VarNamesFlowData are rewritten; the
	 * JDBC, stream and framework maps, the VarFlowData values and methodSig are left as they are.
	 */
	public void updateMethodSigsForLocalVars(String oldMethodSig, String newMethodSig){
		// Identical signatures would rewrite nothing, so the scan is skipped.
		if(oldMethodSig.equals(newMethodSig)) return;
		
		// update the return locations expressions
		Map<ProgramPoint, Expression> newLoc2Expr = new HashMap<ProgramPoint, Expression>();
		for(Entry<ProgramPoint, Expression> me : this.returnLoc2Expr.entrySet()){
			ProgramPoint pp = me.getKey();
			Expression expr = me.getValue();
			
			Expression newExpr = ExpressionUtils.updateMethodSigsForLocalVars(expr, oldMethodSig, newMethodSig);
			
			if(newExpr != null){ // local-var method sigs updated for this expression
				newLoc2Expr.put(pp, newExpr);
			}
		}
		// putAll on the same program points swaps in the rewritten expressions; entries whose
		// rewrite returned null keep their old expression.
		this.returnLoc2Expr.putAll(newLoc2Expr);
		
		// update local-var method signatures in expressions with the new method signature (i.e. signature of an "exiting" callee method)
		for(Entry<ProgramPoint, Map<Expression, VarFlowData>> me : this.pp2VarNamesFlowData.entrySet()){
			ProgramPoint pp = me.getKey();
			Map<Expression, VarFlowData> expr2vfd = me.getValue();
			
			Map<Expression, VarFlowData> newExpr2VFD = new HashMap<Expression, VarFlowData>(); 
			
			// An explicit iterator is needed because changed keys are removed while the entry set
			// is traversed.
			Iterator<Entry<Expression, VarFlowData>> itE2V = expr2vfd.entrySet().iterator();
			
			while(itE2V.hasNext()){
				Entry<Expression, VarFlowData> meE2V = itE2V.next();
				
				Expression expr = meE2V.getKey();
				Expression newExpr = ExpressionUtils.updateMethodSigsForLocalVars(expr, oldMethodSig, newMethodSig);
				
				if(newExpr != null){ // local-var method sigs updated for this expression
					// Gathered in a separate map, since putting into expr2vfd during iteration
					// would break the iterator.
					newExpr2VFD.put(newExpr, meE2V.getValue());
					
					itE2V.remove();
				}
			}
			
			// Added after the loop; if a rewritten expression equals a key that was not removed,
			// its VarFlowData replaces that key's value instead of being joined.
			expr2vfd.putAll(newExpr2VFD);
		}
	} //updateMethodSigsForLocalVars
	
	/**
	 * Includes varScopeEndPPs but not isEntrypointMethod; entry order follows the hash maps, so it
	 * can differ between runs.
	 */
	@Override
	public String toString(){
		StringBuffer sbuf = new StringBuffer();
		
		sbuf.append("summary for method: " + this.methodSig + "\n");
		sbuf.append("\t return locs expr: " + this.returnLoc2Expr.toString() + "\n");
		
		sbuf.append("\t pp var names flow data: " +this.pp2VarNamesFlowData.toString() + "\n");
		sbuf.append("\t executed jdbc stmts: " +this.pp2ExecutedJDBCStmts.toString() + "\n");
		sbuf.append("\t executed jdbc queries: " +this.pp2ExecutedJDBCQueries.toString() + "\n");
		sbuf.append("\t executed jdbc updates: " +this.pp2ExecutedJDBCUpdates.toString() + "\n");
		sbuf.append("\t executed stream actions: " +this.pp2ExecutedStreamActions.toString() + "\n");
		sbuf.append("\t framework queries: " +this.pp2FrameworkQueries.toString() + "\n");
		sbuf.append("\t framework updates: " +this.pp2FrameworkUpdates.toString() + "\n");
		
		sbuf.append("\t lib callbacks: " +this.libraryCallbacks.toString() + "\n");
		
		sbuf.append("\t var scope end pps: " +this.varScopeEndPPs.toString() + "\n");
		
		return sbuf.toString();
	}
	
	/**
	 * Indents by nesting depth: with numTabs 1 the header gets one tab, section titles two,
	 * program points three, expressions four and each VarFlowData prints itself at five.
	 */
	public void printWithTabs(int numTabs){
		Utils.printTabs(numTabs);
		System.out.println("summary for method: " + this.methodSig);
		
		Utils.printTabs(numTabs+1);
		System.out.println("return locs expr:");
		for(Entry<ProgramPoint, Expression> me : this.returnLoc2Expr.entrySet()){
			ProgramPoint retPP = me.getKey();
			Expression retExpr = me.getValue();
			
			Utils.printTabs(numTabs+2);
			System.out.println("pp: " + retPP);
			Utils.printTabs(numTabs+3);
			System.out.println("expr: " + retExpr);
		}
		
		Utils.printTabs(numTabs+1);
		System.out.println("var names flow data:");
		for(Entry<ProgramPoint, Map<Expression, VarFlowData>> mePP2FD : this.pp2VarNamesFlowData.entrySet()){
			ProgramPoint pp = mePP2FD.getKey();
			Map<Expression, VarFlowData> e2vfd = mePP2FD.getValue();
			
			Utils.printTabs(numTabs+2);
			System.out.println("pp: " + pp);
			for(Entry<Expression, VarFlowData> meE2V : e2vfd.entrySet()){
				Expression expr = meE2V.getKey();
				VarFlowData vfd = meE2V.getValue();
				
				Utils.printTabs(numTabs+3);
				System.out.println("expr: " + expr);
				vfd.printWithTabs(numTabs+4);
			}
		}
		
		Utils.printTabs(numTabs+1);
		System.out.println("executed jdbc statements:");
		for(Entry<ProgramPoint, Expression> me : this.pp2ExecutedJDBCStmts.entrySet()){
			ProgramPoint pp = me.getKey();
			Expression stmt = me.getValue();
			
			Utils.printTabs(numTabs+2);
			System.out.println("pp: " + pp);
			Utils.printTabs(numTabs+3);
			System.out.println(stmt);
		}
		
		Utils.printTabs(numTabs+1);
		System.out.println("executed jdbc queries:");
		for(Entry<ProgramPoint, Expression> me : this.pp2ExecutedJDBCQueries.entrySet()){
			ProgramPoint pp = me.getKey();
			Expression query = me.getValue();
			
			Utils.printTabs(numTabs+2);
			System.out.println("pp: " + pp);
			Utils.printTabs(numTabs+3);
			System.out.println(query);
		}
		
		Utils.printTabs(numTabs+1);
		System.out.println("executed jdbc updates:");
		for(Entry<ProgramPoint, Expression> me : this.pp2ExecutedJDBCUpdates.entrySet()){
			ProgramPoint pp = me.getKey();
			Expression updateCmd = me.getValue();
			
			Utils.printTabs(numTabs+2);
			System.out.println("pp: " + pp);
			Utils.printTabs(numTabs+3);
			System.out.println(updateCmd);
		}
		
		Utils.printTabs(numTabs+1);
		System.out.println("executed stream actions:");
		for(Entry<ProgramPoint, StreamIOEndpointAction> me : this.pp2ExecutedStreamActions.entrySet()){
			ProgramPoint pp = me.getKey();
			StreamIOEndpointAction streamEPA = me.getValue();
			
			Utils.printTabs(numTabs+2);
			System.out.println("pp: " + pp);
			Utils.printTabs(numTabs+3);
			System.out.println(streamEPA);
		}
		
		Utils.printTabs(numTabs+1);
		System.out.println("framework queries:");
		for(Entry<ProgramPoint, VarFlowData> me : this.pp2FrameworkQueries.entrySet()){
			ProgramPoint pp = me.getKey();
			VarFlowData queryVFD = me.getValue();
			
			Utils.printTabs(numTabs+2);
			System.out.println("pp: " + pp);
			Utils.printTabs(numTabs+3);
			System.out.println(queryVFD);
		}
		
		Utils.printTabs(numTabs+1);
		System.out.println("framework updates:");
		for(Entry<ProgramPoint, VarFlowData> me : this.pp2FrameworkUpdates.entrySet()){
			ProgramPoint pp = me.getKey();
			VarFlowData updateVFD = me.getValue();
			
			Utils.printTabs(numTabs+2);
			System.out.println("pp: " + pp);
			Utils.printTabs(numTabs+3);
			System.out.println(updateVFD);
		}
		
		Utils.printTabs(numTabs+1);
		System.out.println("library callbacks:");
		for(String cb : this.libraryCallbacks){
			Utils.printTabs(numTabs+2);
			System.out.println(cb);
		}
		
		Utils.printTabs(numTabs+1);
		System.out.println("local var scope end pps:");
		for(ProgramPoint pp : this.varScopeEndPPs){
			Utils.printTabs(numTabs+2);
			System.out.println(pp);
		}
	}
	
	/**
	 * Prints one line, prefix plus the category name, for each of the nine collections that
	 * differ, and nothing if all match; methodSig, isEntrypointMethod and varScopeEndPPs are not
	 * compared, and both summaries must be non-null.
	 */
	public static void printDifferences(MethodFlowSummary summ1, MethodFlowSummary summ2, String prefix){
		if(!summ1.returnLoc2Expr.equals(summ2.returnLoc2Expr)){
			System.out.println(prefix + " return locs expr");
		}
		
		if(!summ1.pp2VarNamesFlowData.equals(summ2.pp2VarNamesFlowData)){
			System.out.println(prefix + " var names flow data");
		}
		
		if(!summ1.pp2ExecutedJDBCStmts.equals(summ2.pp2ExecutedJDBCStmts)){
			System.out.println(prefix + " executed jdbc statements");
		}
		
		if(!summ1.pp2ExecutedJDBCQueries.equals(summ2.pp2ExecutedJDBCQueries)){
			System.out.println(prefix + " executed jdbc queries");
		}
		
		if(!summ1.pp2ExecutedJDBCUpdates.equals(summ2.pp2ExecutedJDBCUpdates)){
			System.out.println(prefix + " executed jdbc updates");
		}
		
		if(!summ1.pp2ExecutedStreamActions.equals(summ2.pp2ExecutedStreamActions)){
			System.out.println(prefix + " executed stream actions");
		}
		
		if(!summ1.pp2FrameworkQueries.equals(summ2.pp2FrameworkQueries)){
			System.out.println(prefix + " framework queries");
		}
		
		if(!summ1.pp2FrameworkUpdates.equals(summ2.pp2FrameworkUpdates)){
			System.out.println(prefix + " framework updates");
		}
		
		if(!summ1.libraryCallbacks.equals(summ2.libraryCallbacks)){
			System.out.println(prefix + " library callbacks");
		}
	}
	
} //class MethodFlowSummary

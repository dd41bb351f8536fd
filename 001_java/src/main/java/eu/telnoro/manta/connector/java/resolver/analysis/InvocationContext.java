/*
 * Records, for one method call, a map per argument from accessor expressions to their VarFlowData,
 * and compares such records. Equality and hashing use the argument count and the whole list of
 * maps. copy builds new maps but shares the VarFlowData values. subsumes and subsumesArguments
 * delegate each entry to VarFlowData.subsumes. The list starts empty, so callers must add one map
 * per argument before any method that indexes it by argument.
 */
package eu.telnoro.manta.connector.java.resolver.analysis;

import cz.cuni.mff.d3s.manta.Utils;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.Expression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ExpressionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class InvocationContext
{
	/**
	 * Fixed at construction; subsumes and subsumesArguments loop up to this count, not to the list
	 * size.
	 */
	public int argumentsCount;
	/**
	 * Mapping of method call's arguments (expressions identifying objects) to flow data.
	 */
	public ArrayList<Map<Expression,VarFlowData>> argsFlowData;	

	public InvocationContext(int argsCount)
	{
		this.argumentsCount = argsCount;
		this.argsFlowData = new ArrayList<Map<Expression,VarFlowData>>();
	}
	
	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		
		if (!(obj instanceof InvocationContext))
			return false;
		
		InvocationContext other = (InvocationContext)obj;
		
		if (this.argumentsCount != other.argumentsCount)
			return false;
		
		if (!this.argsFlowData.equals(other.argsFlowData))
			return false;
		
		return true;		
	}
	
	public int hashCode()
	{
		int hc = 0;
		
		hc = hc * 31 + this.argumentsCount;
		hc = hc * 31 + this.argsFlowData.hashCode();
		
		return hc;
	}
	
	public void clear()
	{
		this.argsFlowData.clear();
	}
	
	/**
	 * Each argument gets a fresh HashMap, so adding or removing keys in the copy leaves this
	 * context alone, while the VarFlowData objects themselves stay shared.
	 */
	public InvocationContext copy()
	{
		InvocationContext copyCtx = new InvocationContext(this.argumentsCount);
		
		for (Map<Expression,VarFlowData> thisArgExpr2FD : this.argsFlowData)
		{
			Map<Expression,VarFlowData> copyArgExpr2FD = new HashMap<Expression,VarFlowData>();
			copyArgExpr2FD.putAll(thisArgExpr2FD);
			
			copyCtx.argsFlowData.add(copyArgExpr2FD);
		}
		
		return copyCtx;
	}
	
	/**
	 * Returns a copy of the mapping of accessor expressions to their flow data for a 
	 * particular argument, so that callers can modify it without affecting this context.
	 * 
	 * @param argIdx index of the argument for which the mapping should be returned
	 * @return copy of accessor expressions and their flow data for the given argument
	 */
	public Map<Expression, VarFlowData> getArgFlowDataCopy(int argIdx) {
	    // Throws IndexOutOfBoundsException when argIdx is not below the number of maps added so
	    // far.
	    Map<Expression,VarFlowData> expr2vfd = this.argsFlowData.get(argIdx);
	    
	    Map<Expression, VarFlowData> copyE2V = new HashMap<Expression, VarFlowData>();
	    
	    for (Map.Entry<Expression,VarFlowData> me : expr2vfd.entrySet()) {
	        Expression expr = me.getKey();
	        VarFlowData vfd = me.getValue();
	        
	        copyE2V.put(expr, vfd);
	    }
	    
	    return copyE2V;
	}
	
	/**
	 * @return true if this contexts subsumes the other one
	 */
	public boolean subsumes(InvocationContext other)
	{
		// Every entry of the other context must have a matching key here whose flow data subsumes
		// it, and extra keys here are allowed. For example, if this holds {a, b} for argument 0
		// and other holds {a}, the result rests only on whether this context's flow data for a
		// subsumes the other's.
		if (this.argumentsCount != other.argumentsCount)
			return false;
		
		for (int argIdx = 0; argIdx < this.argumentsCount; argIdx++)
		{
			Map<Expression,VarFlowData> thisExpr2VFD = this.argsFlowData.get(argIdx);
			Map<Expression,VarFlowData> otherExpr2VFD = other.argsFlowData.get(argIdx);
			
			for (Map.Entry<Expression,VarFlowData> me : otherExpr2VFD.entrySet())
			{
				Expression accExpr = me.getKey();
				
				VarFlowData thisVFD = thisExpr2VFD.get(accExpr);				
				VarFlowData otherVFD = me.getValue();
				
				if (thisVFD == null)
					return false;
				
				if (!thisVFD.subsumes(otherVFD))
					return false;
			}			
		}
		
		return true;		
	}
	
	/**
	 * Works in the opposite direction from subsumes: every expression keyed under any of this
	 * context's arguments must appear in the single shared map otherExpr2FlowData with flow data
	 * that this entry subsumes. Only the size of otherArguments is used.
	 */
	public boolean subsumesArguments(List<Expression> otherArguments, Map<Expression,VarFlowData> otherExpr2FlowData)
	{
		if (this.argumentsCount != otherArguments.size())
			return false;
		
		for (int argIdx = 0; argIdx < this.argumentsCount; argIdx++)
		{
			Map<Expression,VarFlowData> thisArgExpr2FlowData = this.argsFlowData.get(argIdx);
			
			for (Map.Entry<Expression,VarFlowData> me : thisArgExpr2FlowData.entrySet())
			{
				Expression thisArgExpr = me.getKey();
				VarFlowData thisArgExprVFD = me.getValue();
				
				VarFlowData otherArgExprVFD = otherExpr2FlowData.get(thisArgExpr);
				// A stored null value matches only a missing or null value in the other map.
				if (thisArgExprVFD == null)
				{
					if (otherArgExprVFD == null)
						continue;
					else
						return false;
				}
				
				if (!thisArgExprVFD.subsumes(otherArgExprVFD))
					return false;
			}			
		}
		
		return true;		
	}
	
	/**
	 * Rewrites all local variable expressions defined in the old method signature
	 * to the new signature.
	 */
	public void updateMethodSigsForLocalVars(String oldMethodSig, String newMethodSig)
	{
		// Nothing needs renaming when both signatures match.
		if (oldMethodSig.equals(newMethodSig))
			return;
		
		for (Map<Expression, VarFlowData> argExpr2FD : this.argsFlowData)
		{
			Map<Expression, VarFlowData> newExpr2FD = new HashMap<Expression, VarFlowData>();
			
			Iterator<Map.Entry<Expression, VarFlowData>> meIt = argExpr2FD.entrySet().iterator();
			while (meIt.hasNext())
			{
				Map.Entry<Expression, VarFlowData> me = meIt.next();
	
				Expression expr = me.getKey();
				
				Expression newExpr = ExpressionUtils.updateMethodSigsForLocalVars(expr, oldMethodSig, newMethodSig);
				if (newExpr != null)
				{
					newExpr2FD.put(newExpr, me.getValue());
					// Renamed entries collect in a side map, and the old entry is removed through
					// the iterator, because putting into argExpr2FD during iteration would throw
					// ConcurrentModificationException; entries with a null rewrite stay as they
					// are.
					meIt.remove();
				}
			}
			
			// If a renamed key equals a key already present, the renamed entry's flow data
			// replaces it.
			argExpr2FD.putAll(newExpr2FD);
		}
	}
	
	public String toString()
	{
		return "argscount=" + this.argumentsCount + ", flowdata=(" + this.argsFlowData.toString() + ")";
	}

    public void printWithTabs(int numTabs)
    {
        Utils.printTabs(numTabs);
        System.out.println("args count = " + this.argumentsCount);

        Utils.printTabs(numTabs);
        System.out.println("flow data:");

        for (int j = 0; j < this.argsFlowData.size(); j++)
        {
            Map<Expression, VarFlowData> e2vfd = this.argsFlowData.get(j);
            for (Map.Entry<Expression, VarFlowData> me : e2vfd.entrySet())
            {
                Expression expr = me.getKey();
                VarFlowData vfd = me.getValue();

                Utils.printTabs(numTabs + 1);
                System.out.println(expr.toString());

                vfd.printWithTabs(numTabs + 2);
            }
        }
    }

}

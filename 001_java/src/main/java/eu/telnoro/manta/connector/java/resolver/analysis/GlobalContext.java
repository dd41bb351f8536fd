/*
 * Holds flow data for static expressions in one map that callers fill directly through the public
 * field; clear empties it for reuse, and printWithTabs writes every expression with its flow data
 * nested two levels deeper.
 */
package eu.telnoro.manta.connector.java.resolver.analysis;

import cz.cuni.mff.d3s.manta.Utils;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.Expression;

import java.util.HashMap;
import java.util.Map;

public class GlobalContext
{
	public Map<Expression,VarFlowData> staticExpr2FlowData;
	
	public GlobalContext()
	{
		this.staticExpr2FlowData = new HashMap<Expression,VarFlowData>();
	}
	
	public void clear()
	{
		this.staticExpr2FlowData.clear();
	}
	
	public String toString()
	{
		return "staticexpr2flowdata=(" + this.staticExpr2FlowData.toString() + ")";
	}

    public void printWithTabs(int numTabs)
    {
        Utils.printTabs(numTabs);
        System.out.println("flow data:");

        // Entries print in HashMap iteration order, which is unspecified.
        for (Map.Entry<Expression, VarFlowData> me : this.staticExpr2FlowData.entrySet())
        {
            Expression expr = me.getKey();
            VarFlowData vfd = me.getValue();

            Utils.printTabs(numTabs + 1);
            System.out.println(expr.toString());

            vfd.printWithTabs(numTabs + 2);
        }
    }
}

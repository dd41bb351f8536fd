/*
 * Wraps a single NumericConstantsAnalysis reference so it can be handed around as one context
 * object.
 */
package eu.telnoro.manta.connector.java.resolver.analysis;

public class EvaluationContext
{
	public NumericConstantsAnalysis numAnalysis;
	
	public EvaluationContext(NumericConstantsAnalysis numericAnalysis)
	{
		this.numAnalysis = numericAnalysis;
	}
}

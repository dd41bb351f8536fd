/*
 * Records the numeric literals that the symbolic bytecode interpreter sees stored into arrays,
 * fields or locals, passed as call arguments or returned, so that a later query can test whether a
 * number appears in the analyzed methods. analyzeProgram hands an inner visitor to
 * SymbolicByteCodeInterpreter.processReachableMethods. The visitor writes into the enclosing
 * instance's set, and existsConstantInSourceCode reads that set, so it returns false for
 * everything until analyzeProgram has run.
 */
package eu.telnoro.manta.connector.java.resolver.analysis;

import cz.cuni.mff.d3s.manta.Configuration;
import cz.cuni.mff.d3s.manta.Utils;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ConstantExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ExecutionVisitor;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.Expression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.LocalVarExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.NewObjectExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ReturnValueExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.SymbolicByteCodeInterpreter;
import cz.cuni.mff.d3s.manta.common.ProgramPoint;
import cz.cuni.mff.d3s.manta.wala.StaticAnalysisContext;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NumericConstantsAnalysis {

	private Configuration config;
	
	private StaticAnalysisContext staCtx; 
	
	/**
	 * Holds Long values for integer numbers and Double values for floating-point numbers; it is
	 * never cleared, so repeated analyzeProgram calls accumulate.
	 */
	private Set<Number> numericConstants;
	
	public NumericConstantsAnalysis(Configuration cfg, StaticAnalysisContext ctx){
		this.config = cfg;
		this.staCtx = ctx;
		
		this.numericConstants = new HashSet<Number>();
	}
	
	/**
	 * Exceptions from the interpreter propagate to the caller, and constants collected before the
	 * failure stay in the set.
	 */
	public void analyzeProgram(Set<String> relevantMethodSignatures) throws Exception{
		NumericConstantsCollector numCollector = new NumericConstantsCollector();
		
		SymbolicByteCodeInterpreter.processReachableMethods(config, this.staCtx, numCollector, relevantMethodSignatures);
	}
	
	/**
	 * Lookup uses equals, so the boxed type matters: Long 5L is found after an int literal 5 was
	 * stored, but Integer 5 is not, and Double 5.0 does not match Long 5L.
	 */
	public boolean existsConstantInSourceCode(Number num){
	   return this.numericConstants.contains(num);	
	}
	
	/**
	 * A non-static inner class, so saveConstantNumericExpr adds straight into the outer instance's
	 * numericConstants.
	 */
	class NumericConstantsCollector implements ExecutionVisitor{

		@Override
		public void visitArrayLoadInsn(ProgramPoint pp, Expression arrayObj, String arrayClassName, 
				Expression elementIndex, String elementType) {
			// nothing to do here
		}

		@Override
		public void visitArrayStoreInsn(ProgramPoint pp, Expression arrayObj, String arrayClassName, 
				Expression elementIndex, String elementType, Expression newValue) {
			this.saveConstantNumericExpr(newValue);
		}

		@Override
		public void visitGetInsn(ProgramPoint pp, Expression obj, String className, String fieldName, String fieldType, boolean isStatic) {
			// nothing to do here
		}

		@Override
		public void visitInvokeInsn(ProgramPoint pp, String methodSig, boolean isStaticCall, boolean isInterfaceCall, boolean isAbstractCall,
				Expression obj, List<Expression> arguments, ReturnValueExpression retValue) throws Exception {
			
			// Only argument values are examined; the receiver and the return value are not.
			for(Expression argValue : arguments){
				this.saveConstantNumericExpr(argValue);
			}
		}

		@Override
		public void visitLoadInsn(ProgramPoint pp, LocalVarExpression localVar) {
			// nothing to do here
		}

		@Override
		public void visitNewInsn(ProgramPoint pp, NewObjectExpression newObj) {
			// nothing to do here
		}

		@Override
		public void visitPutInsn(ProgramPoint pp, Expression obj,
				String className, String fieldName, String fieldType,
				boolean isStatic, Expression newValue) {
			this.saveConstantNumericExpr(newValue);
		}

		@Override
		public void visitReturnInsn(ProgramPoint pp, Expression retValue) {
			this.saveConstantNumericExpr(retValue);
		}

		@Override
		public void visitStoreInsn(ProgramPoint pp, LocalVarExpression localVar, Expression newValue) {
			this.saveConstantNumericExpr(newValue);
		}

		@Override
		public void visitLocalVarScopeEnd(ProgramPoint pp, Set<LocalVarExpression> leavingVars) {
			// nothing to do here
		}

		@Override
		public void visitNewActiveBranch(int oldBranchID, int newBranchID,	Set<Integer> mergedBranchIDs) {
			// nothing to do here
		}
		
		/**
		 * Only an expression that is itself a ConstantExpression counts; null fails instanceof,
		 * and constants nested inside composite expressions are not searched.
		 */
		private void saveConstantNumericExpr(Expression expr){
			if(expr instanceof ConstantExpression){
				ConstantExpression constExpr = (ConstantExpression) expr;
				
				if(constExpr.value instanceof Number){
					Number num = (Number) constExpr.value;
					
					// Normalizes the boxed type so that equal numbers of different widths share
					// one entry; a number that passes neither Utils check is dropped.
					if(Utils.isIntegerNumericValue(num)) numericConstants.add(num.longValue());
					if(Utils.isFloatingPointNumericValue(num)) numericConstants.add(num.doubleValue());
				}
			}
		}
		
	} //class NumericConstantsCollector
}

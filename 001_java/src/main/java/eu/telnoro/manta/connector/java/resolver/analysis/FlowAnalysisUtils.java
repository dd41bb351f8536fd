package eu.telnoro.manta.connector.java.resolver.analysis;

import com.ibm.wala.classLoader.IMethod;

import cz.cuni.mff.d3s.manta.Utils;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ArithmeticExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ArrayAccessExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ClassNameExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ConstantExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.Expression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ExpressionUtils;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.FieldAccessExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.LocalVarExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.SpecialExpression;
import cz.cuni.mff.d3s.manta.common.ProgramPoint;
import cz.cuni.mff.d3s.manta.wala.StaticAnalysisContext;
import cz.cuni.mff.d3s.manta.wala.WALAUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Some helper methods for intra- and inter-procedural flow analysis
 * which take an instance of variable flow data as a parameter,
 * do some work using the instance and return results - either again
 * variable flow data or some flow data analysis-specific results.
 */
public class FlowAnalysisUtils
{
    /**
     * Takes an expression and checks whether variable flow data for this
     * expression exists. This is done by checking whether the input
     * variable flow data parameter is null or not. In case it is null,
     * this means that the analysis did not propagate variable flow data
     * towards this expression. For constant expressions flow data holding
     * the constant value is created, for arithmetic expressions the flow data
     * of the operands is merged, otherwise new flow data created with
     * the unknown flag is returned.
     *
     * If the variable flow data for the expression was not null then
     * there is nothing to be done here - the data is already there
     * to be used.
     *
     * @param expr current expression which we need to check whether
     *      variable flow data for it exists
     * @param vfd current variable flow data for this expression
     * @param mthExpr2FlowData set of variable flow data corresponding
     *      to the current expressions existing for the beginning of
     *      the current program statement
     * @param evalCtx context used during expression analysis
     * @return variable flow data either corresponding to the expression
     *      or a newly created flow data in case it is not defined
     */
    public static VarFlowData createMissingFlowData(Expression expr, VarFlowData vfd,
        Map<Expression, VarFlowData> mthExpr2FlowData, EvaluationContext evalCtx)
    {
        // The constant check runs before the arithmetic check. Anything else gets fresh flow data
        // built with the true flag, so the return value is never null.
        if (vfd == null)
        {        
            // Number/string constants (or the expression used in an arithmetic operator) may appear directly
            // in the byte-code so no flow-data exists for them
            if (isConstantExpression(expr))
            {
                return createFlowDataForConstantExpr(expr);
            }
            if (expr instanceof ArithmeticExpression)
            {
                ArithmeticExpression arithmExpr = (ArithmeticExpression) expr;
                // A null evalCtx passed down here turns every computed number into the unknown
                // marker.
                return mergeFlowDataForOperands(arithmExpr, mthExpr2FlowData, evalCtx);
            }

            // Some other expression for which there is no flow data
            return new VarFlowData(true);
        }

        // Existing flow data is returned as it is, not copied, so changing it changes the object
        // the caller passed in.
        return vfd;
    }
    
    /**
     * Returns true if the input expression is a constant expression.
     * 
     * @param expr expression to check
     * @return true if the input expression is a constant expression,
     *      false otherwise
     */
    public static boolean isConstantExpression(Expression expr)
    {
        // SpecialExpression.NULL is compared by identity, so only that shared instance counts as
        // the null constant.
        if (expr == SpecialExpression.NULL)
        {
            return true;
        }
        if (expr instanceof ConstantExpression)
        {
            return true;
        }
        return false;
    }

    /**
     * Creates a variable flow data for a constant expression.
     * The flow data is created according to the parameter type so that
     * for String constants, string flag is set and the contained string
     * value is included in the set of possible values.
     * If the constant expression is of number type (e.g. Integer or BigInteger)
     * then the contained number value is included in the set of possible values.
     *
     * @param expr a constant expression
     * @return variable flow data created for the given constant expression
     */
    public static VarFlowData createFlowDataForConstantExpr(Expression expr)
    {
        VarFlowData vfd = new VarFlowData(true);
        // SpecialExpression.NULL passes isConstantExpression but is not a ConstantExpression, so
        // its flow data carries no concrete value. Constants whose value is neither a String nor a
        // Number, such as a Character or Boolean, also add nothing.
        if (expr instanceof ConstantExpression)
        {
            ConstantExpression constExpr = (ConstantExpression) expr;
            if (constExpr.value instanceof String)
            {
                vfd.addConcreteStringValues(extractConcreteStringValues(constExpr));
                // Only string constants set the maybe string flag. Numeric constants leave it as
                // the constructor set it.
                vfd.setMaybeStringFlag(true);
            }
            if (constExpr.value instanceof Number)
            {
                vfd.addConcreteNumberValues(extractConcreteNumberValues(constExpr));
            }
        }

        return vfd;
    }

    /**
     * Returns a set containing the string value of the given input expression, if it has one.
     *
     * @param constExpr an expression
     * @return set containing the string value of this expression or an empty set
     */
    public static Set<String> extractConcreteStringValues(ConstantExpression constExpr)
    {
        Set<String> possibleStrValues = new HashSet<String>();
        if (constExpr.value instanceof String)
        {
            // Always a new set of zero or one element, so callers may add to it.
            possibleStrValues.add((String) constExpr.value);
        }

        return possibleStrValues;
    }

    /**
     * Returns a set containing the numeric value of the given input expression, if it has one.
     *
     * @param constExpr an expression
     * @return set containing the numeric value of this expression or an empty set
     */
    public static Set<Number> extractConcreteNumberValues(ConstantExpression constExpr)
    {
        Set<Number> possibleNumValues = new HashSet<Number>();
        if (constExpr.value instanceof Number)
        {
            possibleNumValues.add((Number) constExpr.value);
        }

        return possibleNumValues;
    }

    /**
     * Merges the variable flow data corresponding to the two given operands
     * of the given arithmetic operation expression. The method also mathematically
     * evaluates the arithmetic operation if the operands are either number
     * constants or variables containing number values.
     *
     * @param arithmExpr arithmetic operation expression to process
     * @param mthExpr2FlowData variable flow data at the beginning of the current 
     * 		program statement (may contain missing flow data to be created here if it is undefined)
     * @param evalCtx evaluation context used for analysis (if null then no computed
     *      result is confirmed and the results are unknown numbers)
     * @return merged variable flow data for the two operands of the arithmetic operation
     *      as well as the result of evaluating the arithmetic operation
     */
    public static VarFlowData mergeFlowDataForOperands(ArithmeticExpression arithmExpr,
        Map<Expression, VarFlowData> mthExpr2FlowData, EvaluationContext evalCtx)
    {
        // 1. Retrieve variable flow data for operand 1
        VarFlowData vfd1 = null;

        // In case operand 1 refers to an arithmetic expression then first recursively evaluate this operand
        if (arithmExpr.value1 instanceof ArithmeticExpression)
        {
            // Recursion follows the nesting of the operand tree, so a chain like ((a + 1) * 2) - b
            // is evaluated bottom up.
            vfd1 = mergeFlowDataForOperands((ArithmeticExpression) arithmExpr.value1, mthExpr2FlowData, evalCtx);
        }

        // The number/string constants may appear directly in the byte-code so check this
        if (arithmExpr.value1 instanceof ConstantExpression)
        {
            // Literals have no map entry, so their flow data is built directly. A constant operand
            // never reaches the map lookup below.
            vfd1 = createFlowDataForConstantExpr(arithmExpr.value1);
        }

        // Now try to retrieve the value1 variable flow data from the variable flow data set
        // which was prepared for the current statement
        if (vfd1 == null)
        {
            // The statement's map is consulted only when neither rule above produced flow data.
            vfd1 = mthExpr2FlowData.get(arithmExpr.value1);
        }

        // For some reason there is no flow data so create flow data describing this situation
        if (vfd1 == null)
        {
            vfd1 = new VarFlowData(true);
        }

        // 2. Retrieve variable flow data for operand 2
        VarFlowData vfd2 = null;

        // In case operand 2 refers to an arithmetic expression then first recursively evaluate this operand
        if (arithmExpr.value2 instanceof ArithmeticExpression)
        {
            vfd2 = mergeFlowDataForOperands((ArithmeticExpression) arithmExpr.value2, mthExpr2FlowData, evalCtx);
        }

        // The number/string constants may appear directly in the byte-code so check this
        if (arithmExpr.value2 instanceof ConstantExpression)
        {
            vfd2 = createFlowDataForConstantExpr(arithmExpr.value2);
        }

        // Now try to retrieve the value2 variable flow data from the variable flow data set
        // which was prepared for the current statement
        if (vfd2 == null)
        {
            vfd2 = mthExpr2FlowData.get(arithmExpr.value2);
        }

        // For some reason there is no flow data so create flow data describing this situation
        if (vfd2 == null)
        {
            vfd2 = new VarFlowData(true);
        }

        // 3. Merge variable flow data for the two operands
        VarFlowData vfdMerged = new VarFlowData();
        // Joining into a new object keeps vfd1 and vfd2 out of the receiver position. String
        // values are only joined here, never concatenated.
        vfdMerged.joinWith(vfd1);
        vfdMerged.joinWith(vfd2);

        // 4. Try to interpret the arithmetic operation mathematically
        Set<Number> resNumValues = evaluateArithmeticOperation(arithmExpr.operator,
            vfd1.getConcreteNumberValues(), vfd2.getConcreteNumberValues(), evalCtx);
        // The operands' joined number values are replaced, not extended, by the evaluated results.
        // An operand with no concrete numbers therefore leaves the result's number set empty.
        vfdMerged.setConcreteNumberValues(resNumValues);

        return vfdMerged;
    }

    /**
     * Returns the string concatenation of values from the first set with the values
     * from the second input set.
     *
     * @param values1 first set of string values to be concatenated
     * @param values2 second set of string values to be concatenated
     * @return string concatenation of values from the first set with the values
     * 		from the second set
     */
    public static Set<String> evaluateStringConcatenation(Set<String> values1, Set<String> values2)
    {
        // The empty separator makes this plain concatenation.
        return evaluateStringConcatenation(values1, values2, "");
    }
    
    /**
     * Returns the string concatenation of values from the first and second input set
     * together with input separator.
     *
     * @param values1 first set of string values to be concatenated
     * @param values2 second set of string values to be concatenated
     * @param separator string separator which is used during concatenation
     * @return string concatenation of values from the first and second set
     *      together with input separator
     */
    public static Set<String> evaluateStringConcatenation(Set<String> values1, Set<String> values2, String separator)
    {
        Set<String> concatValues = new HashSet<String>();
        for (String str1 : values1)
        {
            for (String str2 : values2)
            {
                // Every ordered pair is joined, with the value from values1 first. Example: {"a",
                // "b"} and {"x"} with separator "." give {"a.x", "b.x"}. An empty set on either
                // side gives an empty result, and pairs yielding the same text collapse, so {"a",
                // "ab"} and {"bc", "c"} give only three strings.
                concatValues.add(str1 + separator + str2);
            }
        }

        return concatValues;
    }

    /**
     * In case of supported string constructor call (e.g. 'new String("jdbc")'),
     * permitted fragments of the concatenated string are passed as variable flow data.
     * This method carries out concatenation of the fragments. In case the number of
     * fragments is one, then a copy of the variable flow data for this one fragment is returned.
     * In case there are two or more fragments then the resulting flow data corresponds
     * to the value created by evaluation of string concatenations of these fragments.
     * In all described cases, the resulting flow data has maybe string flag set to true.
     * In case of less than one fragment, new variable flow data created with the
     * unknown flag is returned.
     *
     * @param fragmentVFDs list of variable flow data corresponding to individual
     *      fragments of the concatenated string value (fragments may result from
     *      nested string constructor calls or string concatenation)
     * @return variable flow data corresponding to results of concatenation over the
     *      fragments (either a flagged copy of the flow data of a single fragment or
     *      merged flow data with strings created by concatenating values of two
     *      or more fragments)
     */
    public static VarFlowData mergeStringConstrFragments(List<VarFlowData> fragmentVFDs)
    {
        VarFlowData resultStrVFD = null;

        // 1. Merge string fragments for string constructor calls containing one string fragment
        if (fragmentVFDs.size() == 1)
        {
            resultStrVFD = fragmentVFDs.get(0);
            // The copy keeps the caller's fragment flow data unchanged when the flag is set below.
            resultStrVFD = resultStrVFD.copy();
            resultStrVFD.setMaybeStringFlag(true);
        }

        // 2. For two or more input variable flow data corresponding to string fragments
        // the string values resulting from their concatenation are created and added to
        // the merged variable flow data describing the resulting string
        if (fragmentVFDs.size() >= 2)
        {            
            Set<String> curResultStrConcat = null;           
            VarFlowData curMergedVFD = new VarFlowData();

            // 2.1. Concatenate string values of the first two fragments
            VarFlowData firstVFD = fragmentVFDs.get(0);
            VarFlowData secondVFD = fragmentVFDs.get(1);
            // Fragments are folded left to right, so list order is text order. Example: {"jdbc:"},
            // {"a", "b"}, {"/db"} give {"jdbc:a/db", "jdbc:b/db"}. A fragment without known
            // strings empties the result.
            curResultStrConcat = evaluateStringConcatenation(firstVFD.getConcreteStringValues(),
                secondVFD.getConcreteStringValues());                    
            curMergedVFD.joinWith(firstVFD);
            curMergedVFD.joinWith(secondVFD);

            // 2.2. Concatenate string values of the remaining fragments
            for (int pos = 2; pos < fragmentVFDs.size(); pos++)
            {
                VarFlowData nextVFD = fragmentVFDs.get(pos);
                curResultStrConcat = evaluateStringConcatenation(curResultStrConcat,
                    nextVFD.getConcreteStringValues());
                curMergedVFD.joinWith(nextVFD);
            }

            // 2.3. String concatenation of all string fragment values was carried out
            // so now we can set the result string value and corresponding maybe string flag
            curMergedVFD.setConcreteStringValues(curResultStrConcat);
            curMergedVFD.setMaybeStringFlag(true);
            // The string values gathered by the joins were replaced by the concatenated set, so
            // single fragment strings do not remain as possible values.
            resultStrVFD = curMergedVFD;
        }

        // 3. Fallback
        // There were no fragments at all, so the string is not statically analyzable
        // and we return variable flow data accordingly.
        if (resultStrVFD == null)
        {
            // Only an empty list gets here, since the two size checks above cover every other
            // size.
            resultStrVFD = new VarFlowData(true);
        }

        return resultStrVFD;
    }

    /**
     * Some string expressions have no string values contained explicitly in the
     * corresponding variable flow data.
     * For such empty-string variable flow data the method introduces the string
     * constant '__UNDEFINED__' into the set of possible string values.
     * This way it is declared that the string value of this expressions is statically
     * non-analyzable.
     *
     * @param strExprVFD variable flow data corresponding to a static string expression
     */
    public static void checkForEmptyStringsMakeUndefined(VarFlowData strExprVFD)
    {
        // If no string values are known, add the '__UNDEFINED__' string constant
        // into the set of possible string values to make it explicit that the
        // string value is not analyzable and set the maybe string flag
        if (strExprVFD.getConcreteStringValues().isEmpty())
        {
            // Changes the given flow data in place. Flow data that already holds strings is left
            // as it is, flag included.
            strExprVFD.addConcreteStringValue("__UNDEFINED__");
            strExprVFD.setMaybeStringFlag(true);
        }
    }

    /**
     * Evaluates the given arithmetic operation mathematically.
     * It does so by taking all combinations of values from the two input
     * value sets and evaluating the arithmetic operation for each value
     * combination.
     *
     * In case some value pair can not be safely evaluated to a single
     * value (for example, values are not of a supported numeric type, the result
     * is not confirmed as a constant in the source code or no evaluation
     * context is given) then the special value of UNKNOWN_NUMBER is added
     * to the set of results.
     *
     * @param opStr operation as a string id (e.g. "+", "-", "*" etc.)
     * @param values1 first set of values for the arithmetic operation
     * @param values2 second set of values for the arithmetic operation
     * @param evalCtx evaluation context used for the arithmetic operation evaluation (may be null)
     * @return set of results for all possible value combinations
     */
    public static Set<Number> evaluateArithmeticOperation(String opStr,
        Set<Number> values1, Set<Number> values2, EvaluationContext evalCtx)
    {
        Set<Number> computedValues = new HashSet<Number>();
        // Every pair of operands adds exactly one element, either the computed value or the
        // unknown marker. The result is therefore empty when either input set is empty, and holds
        // at most |values1| * |values2| elements, fewer when results coincide.
        for (Number num1 : values1)
        {
            for (Number num2 : values2)
            {
                boolean unknownRes = true;

                // 1. In case both values are integer values execute an integer-based operation
                if (Utils.isIntegerNumericValue(num1) && Utils.isIntegerNumericValue(num2))
                {
                    // Integer-valued operands of any width are widened to long, so the stored
                    // result is always a Long, even for two Integer operands. A Long 5 and an
                    // Integer 5 are different HashSet elements.
                    long lVal1 = num1.longValue();
                    long lVal2 = num2.longValue();
                    // A division or remainder by zero has no value: the pair stays unknown
                    boolean byZero = (lVal2 == 0) && (opStr.equals("/") || opStr.equals("%"));
                    Long lRes = byZero ? null : evaluateArithmeticOperationForLong(opStr, lVal1, lVal2);

                    // If the result is part of the source code then update the resulting value set
                    // Note that in case of evalCtx == null the result stays unknown
                    if (evalCtx != null && !byZero)
                    {
                        // A computed value is kept only when the number analysis reports it as a
                        // constant in the analysed source code, which keeps value sets limited to
                        // constants of the program. Example: {2, 3} + {10} gives {12, 13} if both
                        // occur in the source, and {12, UNKNOWN_NUMBER_OBJ} if only 12 does.
                        if (evalCtx.numAnalysis.existsConstantInSourceCode(lRes))
                        {
                            computedValues.add(lRes);
                            unknownRes = false;
                        }
                    }
                }

                // 2. In case at least one of the values is a float number execute a float-based operation
                else if (Utils.isFloatingPointNumericValue(num1) || Utils.isFloatingPointNumericValue(num2))
                {
                    // Reached only when the pair is not both integer-valued and at least one
                    // operand is floating point. The other operand is widened to double, so 1 +
                    // 0.5 evaluates to 1.5.
                    double dVal1 = num1.doubleValue();
                    double dVal2 = num2.doubleValue();
                    Double dRes = new Double(evaluateArithmeticOperationForDouble(opStr, dVal1, dVal2));

                    // If the result is part of the source code then update the resulting value set
                    // Note that in case of evalCtx == null the result stays unknown
                    if (evalCtx != null)
                    {
                        if (evalCtx.numAnalysis.existsConstantInSourceCode(dRes))
                        {
                            computedValues.add(dRes);
                            unknownRes = false;
                        }
                    }
                }

                // For other types of number values we cannot safely simulate the arithmetic operation.
                // And also in case when the resulting value according to computation is not part of the source code
                // or when no evaluation context is given.
                // For all such cases we add an UNKNOWN_NUMBER special value to the resulting value set
                if (unknownRes)
                {
                    // Reached for a pair that is neither both integer-valued nor has a floating
                    // point member, for every pair when evalCtx is null, for an integer division by
                    // zero and for unconfirmed results. The marker appears at most once, since the
                    // result is a set.
                    computedValues.add(SpecialValues.UNKNOWN_NUMBER_OBJ);
                }
            }
        }

        return computedValues;
    }

    /**
     * Evaluates the given arithmetic operation mathematically.
     * Simulates this evaluation over the input long values.
     * In case the operation is not supported the value
     * of Integer.MIN_VALUE is returned.
     *
     * @param op operation as a string id (e.g. "+", "-", "*" etc.)
     * @param val1 first value for the arithmetic operation
     * @param val2 second value for the arithmetic operation
     * @return the first value evaluated with value number 2 with
     *      regard to the given operation
     */
    public static long evaluateArithmeticOperationForLong(String op, long val1, long val2)
    {
        if (op.equals("+"))
        {
            // Results wrap on overflow as Java long arithmetic does, e.g. Long.MAX_VALUE + 1 gives
            // Long.MIN_VALUE. op must be non-null, since equals is called on it.
            return val1 + val2;
        }
        if (op.equals("-"))
        {
            return val1 - val2;
        }
        if (op.equals("*"))
        {
            return val1 * val2;
        }
        if (op.equals("/"))
        {
            // A zero val2 throws ArithmeticException here and for "%"; evaluateArithmeticOperation
            // does not call this for such a pair. Division truncates toward zero: -7 / 2 is -3,
            // and -7 % 2 is -1.
            return val1 / val2;
        }
        if (op.equals("%"))
        {
            return val1 % val2;
        }
        if (op.equals("<<"))
        {
            // Java uses only the low six bits of a long shift count, so 1 << 65 gives 2, and a
            // count of -1 shifts by 63.
            return val1 << val2;
        }
        if (op.equals(">>"))
        {
            // This is the sign-propagating shift, so -8 >> 1 gives -4. The string ">>>" is not
            // matched by any branch.
            return val1 >> val2;
        }

        // Any other operator string, such as ">>>", "&" or "|", returns -2147483648 widened to
        // long. evaluateArithmeticOperation passes it through the same source-constant check as
        // any other result.
        return Integer.MIN_VALUE;
    }

    /**
     * Evaluates the given arithmetic operation mathematically.
     * Simulates this evaluation over the input double values.
     * In case the operation is not supported the value
     * of Integer.MIN_VALUE is returned.
     *
     * @param op operation as a string id (e.g. "+", "-", "*" etc.)
     * @param val1 first value for the arithmetic operation
     * @param val2 second value for the arithmetic operation
     * @return the first value evaluated with value number 2 with
     *      regard to the given operation
     */
    public static double evaluateArithmeticOperationForDouble(String op, double val1, double val2)
    {
        if (op.equals("+"))
        {
            return val1 + val2;
        }
        if (op.equals("-"))
        {
            return val1 - val2;
        }
        if (op.equals("*"))
        {
            return val1 * val2;
        }
        if (op.equals("/"))
        {
            // Floating point division never throws: 1.0 / 0.0 gives Infinity and 0.0 / 0.0 gives
            // NaN.
            return val1 / val2;
        }

        // "%" and the shift operators have no branch for doubles and return -2147483648.0.
        return Integer.MIN_VALUE;
    }

    /**
     * For the given inputExpr tries to find some covered expressions (but recursively
     * covered too) which are contained in the candidateExprs set.
     *
     * Some differences between the kinds of expressions:
     *      - field access expressions - covered expressions are created from the covered
     *      expressions of the field access target while everything else stays equal
     *      (this is recursive)
     *      - array access expressions - to check whether some candidate expression
     *      is covered by this input expression, two things need to be checked:
     *      (1) its target array object is covered by the input's target array object,
     *      (2) its index expression is covered by the input's index expression
     *      - arithmetic expressions - covered expressions are created for each
     *      combination of covered operands
     *
     * In other cases a singleton set containing only the basis inputExpr is returned.
     *
     * @param inputExpr expression which we wish to match with some candidate
     *      expressions and possibly cover
     * @param candidateExprs set of other expressions (typically being part of the live set)
     * 		which are used to find matching expressions for inputExpr
     * @return set of covered expressions
     */
    public static Set<Expression> resolveCoveredExpressions(Expression inputExpr, Set<Expression> candidateExprs)
    {
        // Array access - check for both the target object and index
        if (inputExpr instanceof ArrayAccessExpression)
        {
            ArrayAccessExpression inputArrExpr = (ArrayAccessExpression) inputExpr;
            return resolveCoveredExpressionsForArrayAccesses(inputArrExpr, candidateExprs);
        }

        // Field access - check only for the target object but preserve the field
        if (inputExpr instanceof FieldAccessExpression)
        {
            FieldAccessExpression faExpr = (FieldAccessExpression) inputExpr;

            // The target object of the field access is an arbitrary expression - typically
            // also an array access or field access, etc., and thus potentially live, so we
            // try to search for more matching expressions related to this target object
            Set<Expression> coveredTargetObjExprs = resolveCoveredExpressions(faExpr.targetObj, candidateExprs);
            // Each covered target gives one rebuilt field access. The target's covered set
            // contains the target itself, so one rebuilt access keeps the unchanged target.
            Set<Expression> coveredFieldExprs = new HashSet<Expression>();

            for (Expression covTgtObj : coveredTargetObjExprs)
            {
                // Now we combine every covered expression for target
                // with the basis field access (i.e. name, type, etc. is same plus target equal to covered target object)
                FieldAccessExpression covFA = new FieldAccessExpression(
                    covTgtObj, faExpr.className, faExpr.fieldName, faExpr.fieldType, faExpr.isStatic);
                coveredFieldExprs.add(covFA);
            }

            return coveredFieldExprs;
        }

        // Arithmetic expression - check for both the first and second operand
        // and create a new arithmetic expression for each combination of operand matches
        // this way we allow to match complex arithmetic expressions (e.g. (param0 + 23 - localY))
        if (inputExpr instanceof ArithmeticExpression)
        {
            ArithmeticExpression arithmExpr = (ArithmeticExpression) inputExpr;
            Set<Expression> coveredValueExprs1 = resolveCoveredExpressions(arithmExpr.value1, candidateExprs);
            Set<Expression> coveredValueExprs2 = resolveCoveredExpressions(arithmExpr.value2, candidateExprs);
            // The result is the cross product of the operand sets, so sizes multiply with each
            // nesting level. Each operand set contains its own operand, so the unchanged
            // combination is always present.
            Set<Expression> coveredArithmExprs = new HashSet<Expression>();

            for (Expression covExpr1 : coveredValueExprs1)
            {
                for (Expression covExpr2 : coveredValueExprs2)
                {
                    ArithmeticExpression covArithmExpr =
                        new ArithmeticExpression(arithmExpr.operator, covExpr1, covExpr2);
                    coveredArithmExprs.add(covArithmExpr);
                }
            }

            return coveredArithmExprs;
        }

        // Covered expressions = singleton set containing only the input expression
        Set<Expression> coveredExprs = new HashSet<Expression>();
        // Any other expression, such as a local, a constant or a class name, covers only itself.
        // The recursion ends here, as every other branch descends into a strict sub-expression.
        coveredExprs.add(inputExpr);

        return coveredExprs;
    }
    
    /**
     * Resolves covered expressions for the case when input expression is an array access
     * expression.
     * 
     * @param inputArrExpr an array access expression input for which covered expressions
     *      are extracted
     * @param candidateExprs candidate expressions which have to match with the input
     *      array access expression or some of its sub-expressions in order to constitute
     *      the result
     * @return covered expressions for the input array access expression
     */
    public static Set<Expression> resolveCoveredExpressionsForArrayAccesses(ArrayAccessExpression inputArrExpr,
        Set<Expression> candidateExprs)
    {
        Set<Expression> coveredExprs = new HashSet<Expression>();

        // The array access expression itself is a covered expression but further processing can discover
        // some other covered expressions
        coveredExprs.add(inputArrExpr);

        // Get covered expressions of the target array object and element index sub-expressions
        // Candidate array accesses matching both of them are covered too
        Set<Expression> coveredSubArrayExprs = resolveCoveredExpressions(inputArrExpr.targetArrayObj, candidateExprs);
        Set<Expression> coveredIndexExprs =
            resolveCoveredExpressionsForArrayElementIndexes(inputArrExpr.elementIndex, candidateExprs);

        for (Expression cndExpr : candidateExprs)
        {
            if (cndExpr instanceof ArrayAccessExpression)
            {
                ArrayAccessExpression cndArrExpr = (ArrayAccessExpression) cndExpr;
                // A candidate array access is covered only when both its target array and its
                // index are covered. Example: for input a[0] and candidate a[i], the target set is
                // {a} and the index set is {0, i}, so a[i] is covered. For input a[i], candidate
                // a[0] is covered too, because a non-constant index covers every candidate index.
                if (coveredSubArrayExprs.contains(cndArrExpr.targetArrayObj))
                {
                    if (coveredIndexExprs.contains(cndArrExpr.elementIndex))
                    {
                        coveredExprs.add(cndExpr);
                    }
                }
            }
        }

        return coveredExprs;
    }
    
    /**
     * Resolves covered expressions for the case when input expression is an array element
     * index evaluation expression.
     * A constant index covers the non-constant element indexes of the candidate array
     * accesses, a non-constant index covers the element indexes of all candidate
     * array accesses.
     * 
     * @param inputExpr an expression input for which covered expressions
     *      are extracted
     * @param candidateExprs candidate expressions which have to match with the input
     *      index expression in order to constitute the result
     * @return covered expressions for the input index expression
     */
    public static Set<Expression> resolveCoveredExpressionsForArrayElementIndexes(Expression inputExpr,
        Set<Expression> candidateExprs)
    {
        Set<Expression> coveredExprs = new HashSet<Expression>();

        // The input expression is the most basic covered expression but further processing can discover
        // some other covered expressions
        coveredExprs.add(inputExpr);

        // In case the input expression is a constant, then we can consider replacement of the constant
        // expression by another expression which is used as an index of some candidate array access
        if (inputExpr instanceof ConstantExpression)
        {
            for (Expression cndExpr : candidateExprs)
            {
                if (cndExpr instanceof ArrayAccessExpression)
                {
                    ArrayAccessExpression cndArrExpr = (ArrayAccessExpression) cndExpr;
                    // A constant index is widened only to local, field, array and arithmetic
                    // candidate indexes. Constant, class name and special expression indexes are
                    // skipped.
                    Expression cndIndexExpr = cndArrExpr.elementIndex;

                    // Any valid expressions (but not again a constant since then
                    // we would only replace one constant by another)
                    if (cndIndexExpr instanceof LocalVarExpression
                        || cndIndexExpr instanceof FieldAccessExpression
                        || cndIndexExpr instanceof ArrayAccessExpression
                        || cndIndexExpr instanceof ArithmeticExpression)
                    {
                        coveredExprs.add(cndIndexExpr);
                    }
                }
            }
        }

        // In case the input expression is a non-constant expression then it covers
        // the element indexes of all candidate array accesses
        if (inputExpr instanceof LocalVarExpression
            || inputExpr instanceof FieldAccessExpression
            || inputExpr instanceof ArrayAccessExpression
            || inputExpr instanceof ArithmeticExpression)
        {
            // The two branches exclude each other by type. An index of any other kind, such as
            // SpecialExpression.NULL, covers only itself. A non-constant index also covers
            // constant candidate indexes, so i covers 0, while 0 covers i only through the branch
            // above.
            for (Expression cndExpr : candidateExprs)
            {
                if (cndExpr instanceof ArrayAccessExpression)
                {
                    ArrayAccessExpression cndArrExpr = (ArrayAccessExpression) cndExpr;
                    coveredExprs.add(cndArrExpr.elementIndex);
                }
            }
        }

        return coveredExprs;
    }

    /**
     * Checks whether the target expression is covered by the source expression.
     * For the meaning and usage see resolveCoveredExpressions method.
     *
     * @param sourceExpr source expression for the covers relation
     * @param targetExpr target expression for the covers relation
     * @param trackedExprs set of tracked expressions which are used for
     *      finding the specific form of the covers relation
     * @return true if the targetExpr is covered by the sourceExpr
     *      or false otherwise
     */
    public static boolean existsCoveringRelationBetweenExpressions(Expression sourceExpr, Expression targetExpr,
        Set<Expression> trackedExprs)
    {
        // The covered set is recomputed on every call, so many checks against one source repeat
        // the whole recursion.
        Set<Expression> coveredExprs = resolveCoveredExpressions(sourceExpr, trackedExprs);
        return coveredExprs.contains(targetExpr);
    }

    /**
     * From the input expression gradually strips parts of the access path
     * and returns these in a summarized form. For array accesses the target
     * array object (and its own summaries) summarizes the access, field accesses
     * and arithmetic expressions are rebuilt over the summaries of their
     * sub-expressions.
     *
     * @param inputExpr input expression for which the summary expression(s)
     *      need to be extracted
     * @return summary expressions derived from the input expression
     */
    public static Set<Expression> resolveSummaryExpressions(Expression inputExpr)
    {
        // Array access - derive the summary from the array access
        if (inputExpr instanceof ArrayAccessExpression)
        {
            ArrayAccessExpression arrExpr = (ArrayAccessExpression) inputExpr;
            return resolveSummaryExpressionsForArrayAccesses(arrExpr);
        }

        // Field access - check only for the target object but preserve the field
        if (inputExpr instanceof FieldAccessExpression)
        {
            FieldAccessExpression faExpr = (FieldAccessExpression) inputExpr;

            // The target object of the field access is an arbitrary expression - typically
            // also an array access or field access, etc., so we try to search for
            // more summary expressions related to this target object
            Set<Expression> summaryTargetObjExprs = resolveSummaryExpressions(faExpr.targetObj);
            Set<Expression> summaryFieldExprs = new HashSet<Expression>();

            for (Expression sumTgtObj : summaryTargetObjExprs)
            {
                // Now we combine every summary expression for target
                // with the basis field access (i.e. name, type, etc. is same plus target equal to summary target object)
                FieldAccessExpression sumFA = new FieldAccessExpression(
                    sumTgtObj, faExpr.className, faExpr.fieldName, faExpr.fieldType, faExpr.isStatic);
                summaryFieldExprs.add(sumFA);
            }

            return summaryFieldExprs;
        }

        // Arithmetic expression - check for both the first and second operand
        // and create a new arithmetic expression for each combination of operand summaries
        // this way we gain more access path summaries regarding complex arithmetic expressions
        if (inputExpr instanceof ArithmeticExpression)
        {
            ArithmeticExpression arithmExpr = (ArithmeticExpression) inputExpr;
            Set<Expression> summaryValueExprs1 = resolveSummaryExpressions(arithmExpr.value1);
            Set<Expression> summaryValueExprs2 = resolveSummaryExpressions(arithmExpr.value2);
            Set<Expression> summaryArithmExprs = new HashSet<Expression>();

            for (Expression sumExpr1 : summaryValueExprs1)
            {
                for (Expression sumExpr2 : summaryValueExprs2)
                {
                    ArithmeticExpression sumArithmExpr =
                        new ArithmeticExpression(arithmExpr.operator, sumExpr1, sumExpr2);
                    summaryArithmExprs.add(sumArithmExpr);
                }
            }

            return summaryArithmExprs;
        }

        // Other expressions have no summary expressions
        // Unlike the covered set, the base case is empty. A local variable summarizes nothing, and
        // a field access or arithmetic expression whose parts have no summaries yields none
        // either.
        return new HashSet<Expression>();
    }

    /**
     * Resolves summary expressions for the case when input expression is an array access
     * expression.
     *
     * @param inputArrExpr an array access expression input for which summary expressions
     *      are extracted
     * @return summary expressions for the input array access expression
     */
    public static Set<Expression> resolveSummaryExpressionsForArrayAccesses(ArrayAccessExpression inputArrExpr)
    {
        Set<Expression> summaryExprs = new HashSet<Expression>();

        // The target array object summarizes the array access
        summaryExprs.add(inputArrExpr.targetArrayObj);

        // Next cope with the array sub-expressions
        // computes the summary expressions for the array
        Set<Expression> summarySubArrayExprs = resolveSummaryExpressions(inputArrExpr.targetArrayObj);
        summaryExprs.addAll(summarySubArrayExprs);

        return summaryExprs;
    }

    /**
     * Checks whether the source expression forms a summary with the target expression
     * from which it is derived as stated by resolveSummaryExpressions method.
     *
     * @param sourceExpr source expression for the summary relation
     * @param targetExpr target expression for the summary relation
     * @return true if the sourceExpr is summarized from the targetExpr
     *      or false otherwise
     */
    public static boolean existsSummaryRelationBetweenExpressions(Expression sourceExpr, Expression targetExpr)
    {
        // The arguments are used the other way round from
        // existsCoveringRelationBetweenExpressions: summaries are taken from targetExpr, and
        // sourceExpr is looked up among them.
        Set<Expression> summaryExprs = resolveSummaryExpressions(targetExpr);
        return summaryExprs.contains(sourceExpr);
    }

    /**
     * For the given rootObjExpr, merges all attributes of the possible
     * objects which can be reached recursively through the object's fields.
     * The extraction of attributes is done by taking all access paths
     * which are prefixed by the given rootObjExpr, any other access paths
     * are skipped. The resulting set of attributes is merged into a single
     * map regardless of the concrete data access path.
     *
     * @param curExpr2FlowData flow data at the beginning of
     *      the current program statement
     * @param rootObjExpr expression of the root object which is
     *      an initial state for the gather process
     * @return merged attributes from all reachable objects
     *      for the given root object
     */
    public static Map<String, Set<Object>> mergeAttributesForAccessPathsOverExpr(
        Map<Expression, VarFlowData> curExpr2FlowData, Expression rootObjExpr)
    {
        Map<String, Set<Object>> mergedAttrs = new HashMap<String, Set<Object>>();

        // Create flow-data with the attributes from the rootObjExpr itself
        VarFlowData rootObjVFD = curExpr2FlowData.get(rootObjExpr);
        // Missing root flow data is created as for any expression, with a null evaluation context,
        // so the root's attributes are never read from a null entry.
        rootObjVFD = createMissingFlowData(rootObjExpr, rootObjVFD, curExpr2FlowData, null);
        for (String attrName : rootObjVFD.getAttributeNames())
        {
            // A copy is stored because later steps add into these sets, and adding into the root's
            // own set would change the root flow data.
            mergedAttrs.put(attrName, rootObjVFD.getAttributeValuesCopy(attrName));
        }

        // Create flow-data with the attributes from all other expressions derived from the rootObjExpr
        for (Map.Entry<Expression, VarFlowData> me : curExpr2FlowData.entrySet())
        {
            Expression accExpr = me.getKey();
            if (ExpressionUtils.containsPrefix(accExpr, rootObjExpr))
            {
                VarFlowData accVFD = me.getValue();
                for (String attrName : accVFD.getAttributeNames())
                {
                    Set<Object> attrValues = mergedAttrs.get(attrName);
                    if (attrValues == null)
                    {
                        attrValues = new HashSet<Object>();
                        mergedAttrs.put(attrName, attrValues);
                    }

                    // Sets for names first seen in this loop are new, so these additions never
                    // reach a flow data object. Values are unioned, so an expression matched twice
                    // adds nothing twice.
                    attrValues.addAll(accVFD.getAttributeValues(attrName));
                }
            }
        }

        return mergedAttrs;
    }

    /**
     * For the given VFD extracts the IDs of all concrete data sources
     * associated with this VFD and returns their representative objects
     * based on their type.
     *
     * @param vfd VFD of the compound expression for which the representative
     *      objects of data sources should be extracted
     * @return representative data objects for all concrete data sources
     *      associated with the given VFD
     */
    public static Set<Object> extractDataSourceRepsFromVFD(VarFlowData vfd)
    {
        Set<Object> dsObjs = new HashSet<Object>();
        for (FlowDataSourceID dsID : vfd.getDataSources())
        {
            // Unsupported data source IDs map to null, so the result may hold a single null
            // element.
            dsObjs.add(extractDataSourceRepFromID(dsID));
        }

        return dsObjs;
    }

    /**
     * For the given data source ID object returns the representative object
     * for this concrete data source object. For each type of data source ID
     * there is some known representative object type (e.g. results from ResultSet
     * method calls come from an SQL query string representable by a String object).
     *
     * @param dsID data source ID
     * @return representative data source object of the given data source ID,
     *      or null for unsupported data source ID types
     */
    public static Object extractDataSourceRepFromID(FlowDataSourceID dsID)
    {
        // Result column IDs are represented by their SQL query strings
        if (dsID instanceof ResultColumnID)
        {
            ResultColumnID rcID = (ResultColumnID) dsID;
            return rcID.resultObjID.sqlQuery;
        }

        // Data object field IDs are represented by the representative of their data object
        if (dsID instanceof DataEndpointFieldID)
        {
            DataEndpointFieldID defID = (DataEndpointFieldID) dsID;
            return defID.dataObjID.dataSourceRep;
        }
        
        // Stream IOEndpoint actions are represented by their locations
        if (dsID instanceof StreamIOEndpointAction)
        {
            StreamIOEndpointAction epa = (StreamIOEndpointAction) dsID;
            return epa.locations;
        }

        // Unsupported data source ID type
        return null;
    }

    /**
     * Finds all field names which are defined or modified by analysis of
     * the framework data source methods (callee may create/modify
     * field names in return object, argument object or receiver object).
     *
     * Here the information from the framework methods' flow info is used
     * and the known field names are added to the permitted field names
     * of the corresponding DataEndpointID instance.
     *
     * @param deID data endpoint of the data object which fields have to be resolved
     * @param dfi flow info of the framework data source method which creates
     *      the deID data object instance
     */
    public static void setFieldNamesPermittedByFrameworkDataSource(DataEndpointID deID,
        DataEndpointFlowInfo dfi)
    {
        // Return object
        if (dfi.getReturnObjectFieldsMapping() != null)
        {
            // Only the mapping keys, the field names, are used, and the mapped values are ignored.
            // Each mapping may be null on its own and is then skipped. Names accumulate in
            // deID.permittedFieldNames across calls, and nothing is removed.
            for (String retFieldName : dfi.getReturnObjectFieldsMapping().keySet())
            {
                deID.permittedFieldNames.add(retFieldName);
            }
        }

        // Receiver object
        if (dfi.getReceiverObjectFieldsMapping() != null)
        {
            for (String rcvFieldName : dfi.getReceiverObjectFieldsMapping().keySet())
            {
                deID.permittedFieldNames.add(rcvFieldName);
            }
        }

        // Output argument objects
        if (dfi.getOutputArgumentFieldsMapping() != null)
        {
            for (Map<String, Set<Object>> argMappings : dfi.getOutputArgumentFieldsMapping())
            {
                for (String argFieldName : argMappings.keySet())
                {
                    deID.permittedFieldNames.add(argFieldName);
                }
            }
        }
    }

    /**
     * Creates an empty set of views and links it to the given expression record
     * in the given mthExpr2AllViews map if such views don't already exist.
     *
     * @param expr expression for which the view should be created
     * @param views existing view record which may be null and thus the method
     *      needs to create an empty set of views
     * @param mthExpr2AllViews map containing all associations of views for all
     *      local expressions for the current flow analysis level
     * @return the views container associated to the given expression
     */
    public static Set<Expression> createMissingExprViews(Expression expr, Set<Expression> views,
        Map<Expression, Set<Expression>> mthExpr2AllViews)
    {
        if (views == null)
        {
            views = new HashSet<Expression>();
            // The same set is stored and returned, so later additions by the caller show up in the
            // map. A non-null views is returned without being stored, so callers must pass the set
            // currently mapped to expr.
            mthExpr2AllViews.put(expr, views);
        }

        return views;
    }

    /**
     * For the given method flow summary merges all variable flow data which are associated with
     * method result locations. The method returns the merged variable flow data merged according
     * to their corresponding expressions.
     *
     * @param mthSumm flow summary for the method of an analyzed result object instance
     * @param staCtx current static analysis context
     * @return variable flow data associated with the method return locations
     * @throws Exception an exception
     */
    public static Map<Expression, VarFlowData> createMethodResultFlowDataFromSummary(MethodFlowSummary mthSumm,
        StaticAnalysisContext staCtx) throws Exception
    {
        Map<Expression, VarFlowData> mthResExpr2FlowData = new HashMap<Expression, VarFlowData>();

        // For each return location of the method
        for (Map.Entry<ProgramPoint, Expression> meRL : mthSumm.returnLoc2Expr.entrySet())
        {
            ProgramPoint msRetPP = meRL.getKey();
            
            // The whole flow data map of each return point is merged, not only the returned
            // expression. The result holds every expression known at any return point, joined
            // across return points.
            Map<Expression, VarFlowData> expr2vfd = mthSumm.pp2VarNamesFlowData.get(msRetPP);

            // Merge all flow data known at the return location
            mergeSetsOfExprFlowData(mthResExpr2FlowData, expr2vfd);
        }

        return mthResExpr2FlowData;
    }

    /**
     * For the given target relevant expressions, propagates flow data of the source
     * expressions having the same types (and of their access paths) to the flow data
     * of the relevant expressions and their corresponding access paths.
     * 
     * @param tgtRelevantExprs relevant expressions as extracted from
     *      the current target of analysis
     * @param tgtExpr2FlowData variable-flow-data mapping stated for
     *      the target statement of analysis
     * @param srcExpr2FlowData variable-flow-data mapping for the flow level
     *      which is propagated to tgtExpr2FlowData
     */
    public static void propagateFlowDataToExprsWithMatchingTypes(
        Set<Expression> tgtRelevantExprs, Map<Expression, VarFlowData> tgtExpr2FlowData,
        Map<Expression, VarFlowData> srcExpr2FlowData)
    {
        // Get all relevant types of the relevant expressions (duplicates are removed)
        Set<String> relevantTypes = new HashSet<String>();
        for (Expression expr : tgtRelevantExprs)
        {
            String exprType = ExpressionUtils.getAccessExprTypeName(expr);

            // Do not consider expressions of unresolvable type
            if (exprType == null)
            {
                // Targets of unresolvable type never receive flow data.
                continue;
            }

            relevantTypes.add(exprType);
        }

        // For all types of tgtRelevantExprs, propagate flow data of relevant
        // source expressions to corresponding relevant target expressions
        for (String curType : relevantTypes)
        {
            // Find all source expressions of the current type
            for (Map.Entry<Expression, VarFlowData> me : srcExpr2FlowData.entrySet())
            {
                Expression srcExpr = me.getKey();
                // Source expressions with a null type name are skipped too, since curType is never
                // null.
                if (!curType.equals(ExpressionUtils.getAccessExprTypeName(srcExpr)))
                {
                    continue;
                }

                VarFlowData srcExprVFD = me.getValue();

                // Process for both the expression itself and its access paths
                for (Expression tgtExpr : tgtRelevantExprs)
                {
                    // Target must have the current type too
                    if (!curType.equals(ExpressionUtils.getAccessExprTypeName(tgtExpr)))
                    {
                        continue;
                    }

                    // Direct propagation to the expression
                    propagateFlowDataToExpr(tgtExpr, tgtExpr2FlowData, srcExprVFD);

                    // Process of all other access paths of the srcExpr
                    for (Map.Entry<Expression, VarFlowData> me2 : srcExpr2FlowData.entrySet())
                    {
                        Expression srcAccExpr = me2.getKey();
                        // Each access path of srcExpr is moved onto tgtExpr with its flow data.
                        // For example, a source path src.f.g becomes tgt.f.g and receives the flow
                        // data of src.f.g.
                        if (ExpressionUtils.containsPrefix(srcAccExpr, srcExpr))
                        {
                            Expression tgtAccExpr =
                                ExpressionUtils.checkForPrefixAndReplace(srcAccExpr, srcExpr, tgtExpr);
                            VarFlowData srcAccExprVFD = me2.getValue();
                            // tgtExpr2FlowData is written while srcExpr2FlowData is iterated. The
                            // two must be different maps whenever a new key can be added, or the
                            // iteration throws ConcurrentModificationException. The work grows
                            // with the number of types, times the targets, times the square of the
                            // source map size.
                            propagateFlowDataToExpr(tgtAccExpr, tgtExpr2FlowData, srcAccExprVFD);
                        }
                    }
                }
            }
        }
    }

    /**
     * Propagates flow data of an input variable flow data to the flow data
     * of the target expression.
     *
     * @param tgtExpr target expression to which the source flow data should be propagated
     * @param tgtExpr2FlowData variable-flow-data mapping stated for
     *      the target statement of analysis
     * @param srcVFD flow data which is propagated to tgtExpr (its flow data)
     */
    public static void propagateFlowDataToExpr(Expression tgtExpr,
        Map<Expression, VarFlowData> tgtExpr2FlowData, VarFlowData srcVFD)
    {
        VarFlowData tgtVFD = tgtExpr2FlowData.get(tgtExpr);

        // No flow data is associated with the target expression so far, so start with new flow data
        if (tgtVFD == null)
        {
            // A missing target starts from flow data built with the true flag, as other
            // expressions without flow data do, before the source is joined in.
            tgtVFD = new VarFlowData(true);
        }
        // Otherwise work on a copy of the existing flow data
        else
        {
            // The copy is joined instead of the stored object, so flow data shared with another
            // map or statement is never changed. The joined copy replaces the entry.
            tgtVFD = tgtVFD.copy();
        }

        // Update the variable flow data and reflect changes in the target variable flow data map
        tgtVFD.joinWith(srcVFD);
        tgtExpr2FlowData.put(tgtExpr, tgtVFD);
    }

    /**
     * Creates a list of receiver/argument objects of the given method.
     * The objects are expressions matching the names of the receiver
     * and argument objects of the given method.
     * The first expression in the list is always the receiver expression,
     * which is a class name expression if the method is static.
     * The formal argument expressions follow.
     *
     * @param mth a known method for which the receiver and arguments
     *      list is constructed
     * @param staCtx current static analysis context (note: this can be
     *      the context for either application scope or whole code scope)
     * @return list of receiver and argument expressions of the method
     */
    public static List<Expression> createMethodReceiverArgumentList(IMethod mth, StaticAnalysisContext staCtx)
    {
        String mthSig = mth.getSignature();
        List<Expression> mthRcvArgList = new ArrayList<Expression>();

        // Build the receiver argument for non-static methods
        int argStartIndex = 0;
        int argSlot = 0;

        // Static method =>> class name variable expression is the receiver so static fields can be referenced
        Expression rcvObj = null;
        if (mth.isStatic())
        {
            // A static method has no receiver slot, so a class name expression stands at list
            // position 0 and both the parameter index and the slot start at 0. List position 0 is
            // thus the receiver for every kind of method.
            rcvObj = new ClassNameExpression(Utils.extractClassName(mthSig));
        }

        // Non-static method =>> receiver processed as a regular argument at the position 0
        else
        {
            // WALA counts the implicit receiver of an instance method as parameter 0, so
            // getParameterType(0) gives the receiver type and the formal arguments start at index
            // 1. The receiver also occupies local slot 0, which is why both counters start at 1
            // here.
            rcvObj = createMethodFormalArgumentExpr(mth, 0, 0, staCtx);
            argStartIndex = 1;
            argSlot = 1;
        }
        mthRcvArgList.add(rcvObj);

        // Build the regular (formal) argument objects
        for (int argIndex = argStartIndex; argIndex < mth.getNumberOfParameters(); argIndex++)
        {
            LocalVarExpression argExpr = createMethodFormalArgumentExpr(mth, argIndex, argSlot, staCtx);
            mthRcvArgList.add(argExpr);

            // Keep the correct slot index according to the current variable size
            if (Utils.isTypeWithSizeTwoWords(argExpr.varType))
            {
                // long and double take two local variable slots, so the next argument's slot skips
                // one. Example: an instance method taking (long, int) gives local0 for the
                // receiver, local1 for the long and local3 for the int. A static method taking
                // (int, long) gives local0 and local1.
                argSlot += 2;
            }
            else
            {
                argSlot++;
            }
        }

        return mthRcvArgList;
    }

    /**
     * Creates a local variable expression corresponding to some method
     * formal argument or receiver object with argument/ receiver position
     * varIndex and a signature of the given method mth.
     *
     * @param mth method which owns the formal argument or receiver
     * @param varIndex index of the argument or receiver
     * @param varSlot slot in the local values array which corresponds
     * 		to the formal argument or receiver
     * @param staCtx current static analysis context (note: this can be
     *      the context for either application scope or whole code scope)
     * @return local variable expression describing the formal argument
     *      with the given varIndex and corresponding to some local
     *      variable slot varSlot for the given method
     */
    public static LocalVarExpression createMethodFormalArgumentExpr(IMethod mth, int varIndex, int varSlot,
        StaticAnalysisContext staCtx)
    {
        // The name follows the slot, not the parameter index, so it lines up with local variable
        // expressions numbered by byte-code slots. The index is used only to look up the type.
        String varName = "local" + varSlot;
        String varTypeStr = WALAUtils.getTypeNameStr(mth.getParameterType(varIndex), staCtx);
        return new LocalVarExpression(mth.getSignature(), varSlot, varName, varTypeStr);
    }

    /**
     * Takes all source expressions in the source flow data set and merges
     * their flow data into the target flow data set tgtExpr2FlowData.
     * For each source expression, its flow data is joined into a copy of the
     * flow data associated with the same expression in the target set.
     *
     * @param tgtExpr2FlowData target flow data set into which the
     *      source flow data is merged
     * @param srcExpr2FlowData source flow data set containing flow
     *      data about one or multiple expressions which are added
     *      to the target flow data set
     */
    public static void mergeSetsOfExprFlowData(Map<Expression, VarFlowData> tgtExpr2FlowData,
        Map<Expression, VarFlowData> srcExpr2FlowData)
    {
        for (Map.Entry<Expression, VarFlowData> me : srcExpr2FlowData.entrySet())
        {
            Expression srcExpr = me.getKey();
            VarFlowData srcVFD = me.getValue();
            // Each source entry is joined into a copy of the matching target entry. Target keys
            // absent from the source are left untouched.
            propagateFlowDataToExpr(srcExpr, tgtExpr2FlowData, srcVFD);
        }
    }

    /**
     * For the given method signature returns the signatures of its concrete implementations.
     * For a concrete method these are the methods of its subclasses, for an abstract or
     * interface method the implementing methods are gathered.
     *
     * @param inputMthSig signature of the method for which the concrete implementations need to be returned
     * @param addInputMth whether to add the original inputMth method into the set of
     *      all concrete implementations of this method
     * @param staCtx current static analyses context for accessing analyzed application
     *      (note: this can be either whole code scope or application scope context)
     * @return set of concrete method implementations for the given inputMth
     * @throws Exception an exception
     */
    public static Set<String> getAllConcreteImplMethods(String inputMthSig, boolean addInputMth, StaticAnalysisContext staCtx) throws Exception
    {
        IMethod inputMth = WALAUtils.findMethod(inputMthSig, staCtx);
        Set<String> concreteImplMethodSigs = new HashSet<String>();

        if (addInputMth)
        {
            // The input signature is added without checking that the method is concrete, so an
            // abstract input still appears when addInputMth is true.
            concreteImplMethodSigs.add(inputMthSig);
        }

        // The inputMth method is concrete - add the methods of its subclasses
        if (!inputMth.getDeclaringClass().isInterface() && !inputMth.isAbstract())
        {
            // A concrete method gets the overriding methods of subclasses. An abstract method, or
            // any method declared in an interface, goes to the implementation search instead.
            concreteImplMethodSigs.addAll(WALAUtils.getMethodSigsForSubclasses(inputMthSig, staCtx));
        }

        // The inputMth method can also be abstract/itf. - in which case we have to search for its concrete implementations
        else
        {
            concreteImplMethodSigs.addAll(WALAUtils.gatherAllImplementingMethodsForAbsItf(inputMthSig, staCtx));
        }

        return concreteImplMethodSigs;
    }

    /**
     * For the input method's signature inputMthSig, extracts all method
     * signatures in all super classes and super interfaces. In case any of
     * the extracted method signatures does not exist in the actually analyzed
     * application, it is omitted and not added to the final set of results.
     * In case the addInputMth flag is set to true, the inputMthSig is added
     * into the resulting set.
     * The existence of the extracted methods is checked via calls of the
     * WALAUtils.existsMethod static method.
     *
     * @param inputMthSig signature of the method for which the signatures of
     *      super class and super interface methods should be extracted
     * @param addInputMth flag which specifies whether the inputMth should be
     *      part of the resulting set of extracted method signatures
     * @param staCtx current static analyses context for accessing analyzed application
     *      (note: this can be either whole code scope or application scope context)
     * @return set of signatures of the super class methods and super interface methods of
     *      the inputMthSig method
     * @throws Exception an exception
     */
    public static Set<String> getAllSuperAbsItfMethods(String inputMthSig, boolean addInputMth,
        StaticAnalysisContext staCtx) throws Exception
    {
        Set<String> allMethodSigs = new HashSet<String>();

        if (addInputMth)
        {
            // Unlike the super methods below, the input signature is added without the existence
            // check.
            allMethodSigs.add(inputMthSig);
        }

        // Superclass methods
        List<String> supMthSigs = WALAUtils.getMethodSigsForSuperclasses(inputMthSig, staCtx);
        for (String mthSig : supMthSigs)
        {
            // Add only those methods which exist in the analyzed application
            if (WALAUtils.existsMethod(mthSig, staCtx))
            {
                allMethodSigs.add(mthSig);
            }
        }

        // Interface methods
        List<String> itfMthSigs = WALAUtils.getMethodSigsForInterfaces(inputMthSig, staCtx);
        for (String mthSig : itfMthSigs)
        {
            // Add only those methods which exist in the analyzed application
            if (WALAUtils.existsMethod(mthSig, staCtx))
            {
                allMethodSigs.add(mthSig);
            }
        }

        return allMethodSigs;
    }
}

package eu.telnoro.manta.connector.java.resolver.analysis;

import com.ibm.wala.classLoader.IBytecodeMethod;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ssa.IR;
import com.ibm.wala.types.MethodReference;
import com.ibm.wala.types.TypeReference;

import cz.cuni.mff.d3s.manta.Configuration;
import cz.cuni.mff.d3s.manta.Utils;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ArrayAccessExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ExecutionSimulator;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ExecutionVisitor;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.Expression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.FieldAccessExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.InterpretationContext;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.LocalVarExpression;
import cz.cuni.mff.d3s.manta.common.ProgramPoint;
import cz.cuni.mff.d3s.manta.wala.StaticAnalysisContext;
import cz.cuni.mff.d3s.manta.wala.WALAUtils;
import eu.telnoro.manta.connector.java.resolver.FrameworkAnalysisPlugin;
import eu.telnoro.manta.connector.java.resolver.LibraryFlowAnalysisPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Computes per-method flow summaries, one per invocation context, by symbolic execution of method
 * bodies; plugins add framework and library data at callback entries.
 */
public class SymbolicFlowInfoAnalysis {

  /** Reference to the configuration for the analyzer. */
  private Configuration config;

  /** Context of the static call graph analysis. */
  private StaticAnalysisContext staCtx;

  /** Map from signatures of analyzed methods to their references. */
  private Map<String,MethodReference> analyzedMthSig2Ref;

  /** Method signature -> InvocationCtx -> Method flow summary */
  private Map<String,Map<InvocationContext,MethodFlowSummary>> mthSig2InvokeCtxSummary;
  /** Map with all known invocation contexts for given method signatures. */
  private Map<String,Set<InvocationContext>> mthSig2InvokeCtxs;

  /** Map from method signatures to tracked access paths. */
  private Map<String,Set<Expression>> mthSig2TrackedAccessExprs;
  /** Map from method signatures to all possible views of accessed paths.
   * The views map the method's expressions to sets of expressions that might
   * point to the same objects. */
  private Map<String,Map<Expression,Set<Expression>>> mthSig2ExprAllViews;

  /** Framework and library analysis plugins. */
  private List<FrameworkAnalysisPlugin> frameworkPlugins;
  private List<LibraryFlowAnalysisPlugin> libraryPlugins;

  /** Numeric constants analysis used for evaluation contexts. */
  private NumericConstantsAnalysis numAnalysis;


  /** Updates the method flow summary for an entrypoint method. */
  private void updateSummaryForEntrypointMethod(String entryMthSig, IMethod entryMth) {
    // 1) Update the return value flow data for all invocation contexts.
    Map<InvocationContext,MethodFlowSummary> entryMthSummaries = getSummariesForMethod(entryMthSig);
    // Void methods have no return value to describe, but step 2 still flags their summaries.
    if (entryMth.getReturnType() != TypeReference.Void) {
      String entryReturnTypeStr = WALAUtils.getTypeNameStr(entryMth.getReturnType(), staCtx);
      for (MethodFlowSummary entrySumm : entryMthSummaries.values()) {
        for (Map.Entry<ProgramPoint,Expression> retME : entrySumm.returnLoc2Expr.entrySet()) {
          ProgramPoint entryRetPP = retME.getKey();
          Expression entryRetExpr = retME.getValue();
          // Each return program point must have a map in pp2VarNamesFlowData; a missing one fails
          // with a NullPointerException here.
          Map<Expression,VarFlowData> entryRetE2V = entrySumm.pp2VarNamesFlowData.get(entryRetPP);
          VarFlowData entryRetVFD = entryRetE2V.get(entryRetExpr);
          if (entryRetVFD != null) {
            // Attributes are added to a copy, and the copy replaces the entry, so the previous
            // VarFlowData object stays unchanged.
            entryRetVFD = entryRetVFD.copy();
          } else {
            entryRetVFD = new VarFlowData(true);
          }
          // Value format "__ENTRYPOINT_RETURN_VAL__~<signature>~return". For signature
          // "a.B.get()I" this gives "__ENTRYPOINT_RETURN_VAL__~a.B.get()I~return".
          entryRetVFD.addAttributeValue("entrypoint_desc","__ENTRYPOINT_RETURN_VAL__~" + entryMthSig + "~return");
          entryRetVFD.addAttributeValue("entrypoint_data_desc",Utils.getInternalTypeName(entryReturnTypeStr));
          entryRetE2V.put(entryRetExpr,entryRetVFD);
        }
      }
    }

    // 2) Mark the summaries with a flag.
    for (MethodFlowSummary entrySumm : entryMthSummaries.values()) {
      entrySumm.isEntrypointMethod = true;
    }
  }

  /** Returns the map with all method's flow summaries based on invocation context.
   *
   * @param mthSig signature of a method */
  private Map<InvocationContext,MethodFlowSummary> getSummariesForMethod(String mthSig) {
    Map<InvocationContext,MethodFlowSummary> mthSummaries = mthSig2InvokeCtxSummary.get(mthSig);
    // The empty map is stored before returning, so entries a caller adds persist. This never
    // returns null.
    if (mthSummaries == null) {
      mthSummaries = new HashMap<InvocationContext,MethodFlowSummary>();
      mthSig2InvokeCtxSummary.put(mthSig, mthSummaries);
    }
    return mthSummaries;
  }

  /** Creates a new method summary. */
  private static MethodFlowSummary createEmptySummaryForMethod(String methodSig) {
    return new MethodFlowSummary(methodSig);
  }

  /** Computes the flow summary for a method's body from the symbolic execution
   * point of view.
   * @param mthSig method signature
   * @param mth method to analyse
   * @param mthIR WALA intermediate representation of the method body
   * @param mthCtx invocation context of the method
   * @param globCtx global context for the method */
  private MethodFlowSummary computeSummaryForMethod(String mthSig, IMethod mth, IR mthIR, InvocationContext mthCtx, GlobalContext globCtx) throws Exception {
    MethodFlowSummary mthSumm = createEmptySummaryForMethod(mthSig);
    Set<Expression> mthTrackedExprs = mthSig2TrackedAccessExprs.get(mthSig);
    Map<Expression,Set<Expression>> mthExprViews = mthSig2ExprAllViews.get(mthSig);

    // Prepare a new interpretation context.
    InterpretationContext iptCtx = new InterpretationContext();
    iptCtx.reset();

    // The collector writes its results into mthSumm, which is returned unchanged in identity at
    // the end.
    FlowInformationCollector flowCollector = new FlowInformationCollector(config,staCtx,mthSumm,mthTrackedExprs,mthExprViews);

    // Now set initial values for the method's arguments.
    if (mthCtx != null) {
      // Slot numbers follow JVM local variable layout, where long and double take two slots. For
      // arguments (long, int, String) the slots are 0, 2 and 3; each argument gets the slot value
      // from before the increment.
      int varSlot = 0;
      for (int varIndex=0; varIndex < mthCtx.argumentsCount; varIndex++) {
        LocalVarExpression paramExpr = createMethodFormalArgumentExpr(mth, varIndex, varSlot);
        if (Utils.isTypeWithSizeTwoWords(paramExpr.varType)) {
          varSlot += 2;
        } else {
          varSlot++;
        }
        // Later putAll calls replace entries with equal keys, so the order matters: arguments
        // first, then static fields, then callback data.
        flowCollector.currentFlowState.curExpr2FlowData.putAll(mthCtx.getArgFlowDataCopy(varIndex));
      }
    }

    // Set static fields from the global context.
    flowCollector.currentFlowState.curExpr2FlowData.putAll(globCtx.staticExpr2FlowData);

    // Check whether this method is a subject of callback from the framework. If so, try to extend
    // the flow data of callback's arguments with additional framework flow data.
    extendFlowDataFromCallbackInvocations(mthSig, mthTrackedExprs, flowCollector.currentFlowState.curExpr2FlowData);

    // Start the symbolic execution of the method's body
    IBytecodeMethod bcMth = (IBytecodeMethod)mth;
    // The cast requires a bytecode-backed method; any other IMethod throws ClassCastException.
    ExecutionSimulator.processMethod(bcMth, iptCtx, flowCollector, config, staCtx);

    // Update the global context with written values.
    flowCollector.propagateFlowDataToGlobalContext(flowCollector.currentFlowState.curExpr2FlowData, globCtx);

    return mthSumm;
  }

  /** Extends the method's expression to flow data map with information from
   * data sources provided by callback sources.
   *
   * @param mthSig signature of the method
   * @param mthTrackedExprs tracked method access expressions
   * @param mthExpr2FlowData flow data to be extended */
  protected void extendFlowDataFromCallbackInvocations(String mthSig, Set<Expression> mthTrackedExprs, Map<Expression,VarFlowData> mthExpr2FlowData) throws Exception {
    IMethod mth = WALAUtils.findMethod(mthSig, staCtx);
    // Get the list of method's receiver and arguments; the receiver comes first
    List<Expression> mthRcvArgList = FlowAnalysisUtils.createMethodReceiverArgumentList(mth, staCtx);
    // The receiver is element 0, so cbArgIdx 0 is the first real argument. An empty list makes
    // both subList and get(0) throw.
    List<Expression> arguments = mthRcvArgList.subList(1, mthRcvArgList.size());
    Expression rcvObj = mthRcvArgList.get(0);


    // STAGE 1: Extend the flow information of callback's arguments from framework plugins.
    for (int cbArgIdx=0; cbArgIdx < arguments.size(); cbArgIdx++) {
      Expression cbArg = arguments.get(cbArgIdx);
      // Get the flow data for this expression
      VarFlowData cbArgVFD = mthExpr2FlowData.get(cbArg);
      if (cbArgVFD == null) {
        cbArgVFD = FlowAnalysisUtils.createMissingFlowData(cbArg, cbArgVFD, mthExpr2FlowData, new EvaluationContext(numAnalysis));
      } else {
        // Copy the flow info to avoid accidental pollution of the mthExpr2FlowData during iteration.
        cbArgVFD = cbArgVFD.copy();
      }
      // The map must hold the same object that is extended below; otherwise plugin data added to
      // cbArgVFD would be lost.
      mthExpr2FlowData.put(cbArg, cbArgVFD); // Backpropagate the changes into the map

      // Iterate over all plugins and check whether they are able to provide a flow information for this method
      for (FrameworkAnalysisPlugin fwPlugin : frameworkPlugins) {
        // Plugins are queried with the supertypes' abstract and interface declarations of the
        // method, not just the method itself.
        Set<String> superMethodSigs = FlowAnalysisUtils.getAllSuperAbsItfMethods(mthSig, true, staCtx);
        for (String supMthSig : superMethodSigs) {
          IMethod supMth = WALAUtils.findMethod(supMthSig, staCtx);
          if (fwPlugin.canProvideArgument(supMth, cbArgIdx)) {
            // Get flow information for this callback argument
            List<DataEndpointFlowInfo> argDFIs = fwPlugin.getArgumentFlowInformation(supMth, cbArgIdx);
            for (DataEndpointFlowInfo dfi : argDFIs) {
              // 1) Add the new data source without the precise information which exact fields are used.
              DataEndpointID deID = new DataEndpointID(dfi.getDataSourceRep(), ProgramPoint.UNKNOWN);
              FlowAnalysisUtils.setFieldNamesPermittedByFrameworkDataSource(deID, dfi);
              DataEndpointFieldID defID = new DataEndpointFieldID(deID, "__UNDEFINED__");
              cbArgVFD.addDataSource(defID);

              // 2) Copy all the attributes of the flow information as they are without any change
              if (dfi.getDataSourceAttributes() != null) {
                for (Map.Entry<String,Set<Object>> me : dfi.getDataSourceAttributes().entrySet()) {
                  String attrName = me.getKey();
                  Set<Object> attrValues = me.getValue();
                  cbArgVFD.addAttributeValues(attrName, attrValues);
                }
              }
            }
          }
        }
      }
    }

    // STAGE 2: Extend the flow information using library plugins 'getCallbackEntryFlowInformation'.
    final List<Map<Expression,VarFlowData>> libPluginsCbExpr2FlowData = new ArrayList<Map<Expression,VarFlowData>>();
    for (LibraryFlowAnalysisPlugin libPlugin : libraryPlugins) {
      Map<Expression,VarFlowData> cbExpr2FlowData = libPlugin.getCallbackEntryFlowInformation(mthSig);
      libPluginsCbExpr2FlowData.add(cbExpr2FlowData);
    }

    // Only if some plugins provided additional flow information
    if (!libPluginsCbExpr2FlowData.isEmpty()) {
      Set<Expression> relevantMthExprs = new HashSet<Expression>();
      relevantMthExprs.add(rcvObj);
      relevantMthExprs.addAll(arguments);
      // Iterate over all results of library plugins and merge them to the method's flow data. Only types
      // compatible with the relevantMthExprs set elements are used in the merge operation.
      for (Map<Expression,VarFlowData> cbExpr2FlowData : libPluginsCbExpr2FlowData) {
        // Each plugin result is merged in list order, and only into the receiver and argument
        // expressions.
        FlowAnalysisUtils.propagateFlowDataToExprsWithMatchingTypes(relevantMthExprs, mthExpr2FlowData, cbExpr2FlowData);
      }
    }
  }

  /** Stores in one data structure all invocation contexts of methods called within loaded method's body.
   * This data structure is necessary for collecting actual arguments for method calls.
   * @param curMthSig signature of a currently analyzed method
   * @return map from signatures of called methods to copies of their invocation contexts */
  protected Map<String,Set<InvocationContext>> getCalleeMethodsInvocationContexts(String curMthSig) {
    Map<String,Set<InvocationContext>> calleeMth2InvCtxs = new HashMap<String,Set<InvocationContext>>();

    // A method may have several call graph nodes, one per context; the callees of all of them are
    // combined.
    for (CGNode curMthNode : staCtx.clGraph.getNodes(analyzedMthSig2Ref.get(curMthSig))) {
      Iterator<CGNode> calleeNodesIt = staCtx.clGraph.getSuccNodes(curMthNode);
      while (calleeNodesIt.hasNext()) {
        CGNode calleeNode = calleeNodesIt.next();
        IMethod calleeMth = calleeNode.getMethod();
        String calleeMthSig = calleeMth.getSignature();
        Set<InvocationContext> calleeMthCtxsCopy = calleeMth2InvCtxs.get(calleeMthSig);
        // Every callee gets a key, even if it has no known invocation contexts yet.
        if (calleeMthCtxsCopy == null) {
          calleeMthCtxsCopy = new HashSet<InvocationContext>();
          calleeMth2InvCtxs.put(calleeMthSig,calleeMthCtxsCopy);
        }
        Set<InvocationContext> calleeMthCtxs = mthSig2InvokeCtxs.get(calleeMthSig);
        if (calleeMthCtxs != null) {
          for (InvocationContext ctx : calleeMthCtxs) {
            // Contexts are copied so callers can change them without altering mthSig2InvokeCtxs.
            calleeMthCtxsCopy.add(ctx.copy());
          }
        }
      }
    }

    return calleeMth2InvCtxs;
  }

  /** Returns true if the given method is a known string manipulation method.
   *
   * @param methodSig signature of a method */
  protected static boolean isStringMethod(String methodSig) {
    // The later prefixes include a dot after "String", so StringBuilder and StringBuffer methods
    // always return false here.
    if (!methodSig.startsWith("java.lang.String")) {
      return false;
    }

    if (methodSig.startsWith("java.lang.String.trim")) {
      return true;
    }

    if (methodSig.startsWith("java.lang.String.charAt")) {
      return true;
    }

    if (methodSig.startsWith("java.lang.String.getChars")) {
      return true;
    }

    return false;
  }

  /** Returns true if the given method is a known string construction or building method
   * of String, StringBuilder or StringBuffer.
   *
   * @param methodSig signature of a method */
  protected static boolean isStringBuildingMethod(String methodSig) {
    // The prefix "java.lang.String" also matches "java.lang.StringBuilder" and
    // "java.lang.StringBuffer", so this early exit still lets the StringBuilder and StringBuffer
    // checks below run; only other classes are rejected here.
    if (!methodSig.startsWith("java.lang.String")) {
      return false;
    }

    if (methodSig.startsWith("java.lang.String.<init>()")) {
      return true;
    }

    // Matches only constructors whose first parameter type is in a java.lang package, for example
    // "<init>(Ljava/lang/String;)"; "<init>()" covers the no-argument constructor separately.
    if (methodSig.startsWith("java.lang.String.<init>(Ljava/lang")) {
      return true;
    }

    // StringBuilder -------------
    if (methodSig.startsWith("java.lang.StringBuilder.<init>()")) {
      return true;
    }

    if (methodSig.startsWith("java.lang.StringBuilder.<init>(Ljava/lang")) {
      return true;
    }

    if (methodSig.startsWith("java.lang.StringBuilder.append")) {
      return true;
    }

    if (methodSig.startsWith("java.lang.StringBuilder.toString")) {
      return true;
    }

    // StringBuffer --------------
    if (methodSig.startsWith("java.lang.StringBuffer.<init>()")) {
      return true;
    }

    if (methodSig.startsWith("java.lang.StringBuffer.<init>(Ljava/lang")) {
      return true;
    }

    if (methodSig.startsWith("java.lang.StringBuffer.append")) {
      return true;
    }

    if (methodSig.startsWith("java.lang.StringBuffer.toString")) {
      return true;
    }

    return false;
  }

  /** The method's expression flow data for one specific branch
   * of control flow during data flow processing of a method's body. */
  static class FlowInformationState {
    /** Expression to flow data map for the current branch. */
    private Map<Expression,VarFlowData> curExpr2FlowData;

    /** Constructs a new flow information state. */
    public FlowInformationState() {
      curExpr2FlowData = new HashMap<Expression,VarFlowData>();
    }

    /** Creates a complete copy of this flow information state. */
    public FlowInformationState copy() {
      FlowInformationState fs = new FlowInformationState();
      for (Map.Entry<Expression,VarFlowData> me : curExpr2FlowData.entrySet()) {
        Expression expr = me.getKey();
        VarFlowData vfd = me.getValue();
        // Each VarFlowData is copied so branches never share mutable flow data; the expression
        // keys are shared.
        fs.curExpr2FlowData.put(expr,vfd.copy());
      }
      return fs;
    }

    /** Joins the flow data of the other flow state into this flow state.
     * @param other other flow state to be merged */
    public void joinWith(FlowInformationState other) {
      // A null state is a no-op join.
      if (other == null) {
        return;
      }

      // Join the current flow data sets
      for (Map.Entry<Expression,VarFlowData> me : other.curExpr2FlowData.entrySet()) {
        Expression expr = me.getKey();
        VarFlowData otherVFD = me.getValue();
        VarFlowData thisVFD = this.curExpr2FlowData.get(expr);
        // An expression known only to the other state starts empty and then takes the other's
        // data. Expressions known only to this state are kept as they are.
        if (thisVFD == null) {
          // Create a new empty flow data
          thisVFD = new VarFlowData();
          this.curExpr2FlowData.put(expr, thisVFD);
        }
        thisVFD.joinWith(otherVFD);
      }
    }
  }

  /** Visitor over the symbolic execution of a code fragment that collects all necessary
   * information from bytecode statements. These information will be stored in the method
   * summary associated with the visited method and invocation context. */
  class FlowInformationCollector implements ExecutionVisitor {

    /** Reference to the configuration for the analyzer. */
    private Configuration config;

    /** Context of the static call graph analysis. */
    private StaticAnalysisContext staCtx;

    /** A method flow summary to be computed. */
    private MethodFlowSummary mthSumm;

    /** Set of tracked expressions for the currently analyzed method. */
    private Set<Expression> mthTrackedAccessExprs;

    /** Map from tracked expressions for the currently analyzed method to their views. */
    private Map<Expression,Set<Expression>> mthExpr2AllViews;

    /** Information state for all control flow branches, map from branch number to state. */
    private Map<Integer,FlowInformationState> branch2FlowState;
    /** Identifier of the current branch in the control flow graph. */
    private int currentBranchID;
    /** Currently used flow information state. */
    private FlowInformationState currentFlowState;


    /** Creates a new flow collector visitor.
     *
     * @param cfg analysis configuration
     * @param ctx static analysis context
     * @param mfs method flow summary for storing results
     * @param mtae method's tracked access expressions
     * @param me2av method's expression views */
    public FlowInformationCollector(Configuration cfg, StaticAnalysisContext ctx, MethodFlowSummary mfs, Set<Expression> mtae, Map<Expression,Set<Expression>> me2av) {
      config = cfg;
      staCtx = ctx;
      mthSumm = mfs;
      mthTrackedAccessExprs = mtae;
      mthExpr2AllViews = me2av;
      branch2FlowState = new HashMap<Integer,FlowInformationState>();
      // Branch 0 is the entry branch. currentFlowState is the same object stored in the map, so
      // updates through either reference are visible in both.
      currentBranchID = 0;
      currentFlowState = new FlowInformationState();
      branch2FlowState.put(currentBranchID, currentFlowState);
    }

    /** Fundamental call for array load operations. It expresses a semantics of
     * assignment of an array element to a local variable on the stack: var = array[index].
     *
     * @param pp program point of the operation
     * @param arrayObj variable expression for the array object type
     * @param arrayClassName internal class name
     * @param elementIndex element offset in the array
     * @param elementType internal class name of the element or its primitive type. */
    public void visitArrayLoadInsn(ProgramPoint pp, Expression arrayObj, String arrayClassName, Expression elementIndex, String elementType) {
      Expression arrayExpr = new ArrayAccessExpression(arrayObj, arrayClassName, elementIndex, elementType);
      updateTrackedExpressions(pp, arrayExpr);
      // Ensures the loaded element has an entry before the state at this program point is saved.
      checkForEmptyFlowDataInit(arrayExpr);
      saveCurrentFlowData(pp);
    }

    /** Fundamental call for array store operations. This operation sets an array
     * element to the new value. In Java source code, this effectively means statements
     * array[index] = newValue.
     *
     * @param pp program point of the operation
     * @param arrayObj variable expression for the array object type
     * @param arrayClassName internal class name
     * @param elementIndex element offset in the array
     * @param elementType internal class name of the element or its primitive type.
     * @param newValue new value to be set into the array */
    public void visitArrayStoreInsn(ProgramPoint pp, Expression arrayObj, String arrayClassName, Expression elementIndex, String elementType, Expression newValue) {
      Expression tgtArrayExpr = new ArrayAccessExpression(arrayObj, arrayClassName, elementIndex, elementType);
      updateTrackedExpressions(pp, tgtArrayExpr);
      propagateTrackedAccessPathsOverLocalAssignment(pp, tgtArrayExpr, newValue);
      propagateFlowDataOverLocalAssignment(pp, tgtArrayExpr, newValue);
      propagateViewsRelationOverLocalAssignment(pp, tgtArrayExpr, newValue);
    }

    /** Notifies the visitor about reading a value from a field. The source is given
     * by a field expression that is assigned to the resulting local variable.
     *
     * Example: name = person.name
     *
     * @param pp program point of the operation
     * @param obj expression of the object whose field is read
     * @param className class in whose context the field is read
     * @param fieldName name of the accessed field
     * @param fieldType type name of the field
     * @param isStatic true if the field is a static member */
    public void visitGetInsn(ProgramPoint pp, Expression obj, String className, String fieldName, String fieldType, boolean isStatic) throws Exception {
      FieldAccessExpression tgtFieldExpr = new FieldAccessExpression(obj, className, fieldName, fieldType, isStatic);
      updateTrackedExpressions(pp, tgtFieldExpr);

      // The field must have an entry before framework data sources are copied into it.
      checkForEmptyFlowDataInit(tgtFieldExpr);
      // Pass framework data sources of the object to the accessed field.
      propagateFrameworkDataSourcesFromObjectToField(pp, obj, tgtFieldExpr);

      // Propagate "static" enum data to their "instance" fields. This is used to fix the missing relation
      // between an enum constant static final field and the same field of an enum instance.
      if (WALAUtils.existsSubtypeRelationBetweenClasses(tgtFieldExpr.className, "java.lang.Enum", staCtx)) {
        VarFlowData mergedVFD = new VarFlowData(true);
        // Search for all matching static fields and merge them
        for (Expression curExpr : currentFlowState.curExpr2FlowData.keySet()) {
          if (curExpr instanceof FieldAccessExpression) {
            FieldAccessExpression curFieldExpr = (FieldAccessExpression)curExpr;
            // Only static fields declared under the same class as the accessed field contribute.
            // The instance field built below uses the static field expression as its base object.
            if (curFieldExpr.className.equals(tgtFieldExpr.className) && curFieldExpr.isStatic) {
              FieldAccessExpression staticEnumFieldExpr = curFieldExpr;
              FieldAccessExpression instanceEnumFieldExpr = new FieldAccessExpression(staticEnumFieldExpr, className, tgtFieldExpr.fieldName, tgtFieldExpr.fieldType, false);
              VarFlowData instanceEnumFieldVFD = currentFlowState.curExpr2FlowData.get(instanceEnumFieldExpr);
              if (instanceEnumFieldVFD != null) {
                mergedVFD.joinWith(instanceEnumFieldVFD);
              }
            }
          }
        }

        // Set the new empty or merged flow data to the field
        currentFlowState.curExpr2FlowData.put(tgtFieldExpr, mergedVFD);
      }

      saveCurrentFlowData(pp);
    }

  }

}

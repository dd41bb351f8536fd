package eu.telnoro.manta.connector.java.resolver.analysis;

import com.ibm.wala.classLoader.IBytecodeMethod;
import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.IField;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ssa.IR;
import com.ibm.wala.types.MethodReference;
import com.ibm.wala.types.TypeReference;
import cz.cuni.mff.d3s.manta.Configuration;
import cz.cuni.mff.d3s.manta.Utils;
import cz.cuni.mff.d3s.manta.analysis.SymbolicAliasingAnalysis;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ArithmeticExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ArrayAccessExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ClassNameExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ConstantExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ExecutionSimulator;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ExecutionVisitor;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.Expression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ExpressionUtils;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.FieldAccessExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.InterpretationContext;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.LocalVarExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.NewObjectExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ReturnValueExpression;
import cz.cuni.mff.d3s.manta.common.ProgramPoint;
import cz.cuni.mff.d3s.manta.wala.StaticAnalysisContext;
import cz.cuni.mff.d3s.manta.wala.WALAUtils;
import eu.telnoro.manta.connector.java.model.flowgraph.Attributes;
import eu.telnoro.manta.connector.java.resolver.FrameworkAnalysisPlugin;
import eu.telnoro.manta.connector.java.resolver.LibraryFlowAnalysisPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes per-method flow summaries, one per invocation context, by symbolic execution of method
 * bodies; plugins add framework and library data at callback entries.
 *
 * Collects flow information per method by symbolic execution, combining framework and library
 * plug-ins, built-in string handling and summaries of called methods under their invocation
 * contexts.
 *
 * Tracked access expression sets are kept per method signature. A call site reads both the
 * caller's set and the callee's set, and extends both.
 *
 * Per-method state keyed by method signature. Entries are also created for target methods first
 * reached across a call.
 *
 * Collects flow information for expressions during symbolic execution and builds call-site
 * descriptions for framework analysis plugins. It consults the aliasing and numeric constant
 * analyses along the way.
 *
 * Holds the maps that the flow collector fills while it applies the flow effects of framework
 * calls.
 *
 * Holds flow summaries per method signature and invocation context, plus the callbacks for which
 * plug-ins request flow data on each library method.
 */
public class SymbolicFlowInfoAnalysis {
	// Logger for this class.
	private static final Logger LOGGER = LoggerFactory.getLogger(SymbolicFlowInfoAnalysis.class);
	
	// Analysis configuration and static analysis context.
  /** Reference to the configuration for the analyzer. */
	private Configuration config = null;
  /** Context of the static call graph analysis. */
    /** Underlying static analysis context. */
	/**
	 * Context for doing static analysis.
	 */
	private StaticAnalysisContext staCtx = null;
	// Method signature (descriptor) -> IMethod object mapping.
    /**
     * Methods whose calls are resolved through summaries, keyed by method signature.
     */
	private Map<String, IMethod> analyzedMthSig2Obj = null;
	// Method signature (descriptor) -> MethodReference object mapping.
  /** Map from signatures of analyzed methods to their references. */
	private Map<String, MethodReference> analyzedMthSig2Ref = null;
	// Method signature (descriptor) -> Method intermediate representation (IR) object mapping.
	private Map<String, IR> analyzedMthSig2IR = null;
	// Method signature (descriptor) -> InvocationContext -> MethodFlowSummary mapping.
  /** Method signature -> InvocationCtx -> Method flow summary */
	/**
	 * Method signature x calling context to summary mapping.
	 */	
	private Map<String, Map<InvocationContext, MethodFlowSummary>> mthSig2InvokeCtxSummary = null;
	// Method signature (descriptor) -> Set of InvocationContexts mapping.
  /** Map with all known invocation contexts for given method signatures. */
    /**
     * Invocation contexts under which each method signature has been called.
     */
	private Map<String, Set<InvocationContext>> mthSig2InvokeCtxs = null;
	// Method signature (descriptor) -> Set of tracked access expression mapping.
  /** Map from method signatures to tracked access paths. */
	// Tracked access expressions per method signature:
    /** Identifiers of all the heap access expressions for each method. */
	private Map<String, Set<Expression>> mthSig2TrackedAccessExprs = null;
	// Method signature (descriptor) -> (access expression -> All possible views of expressions by different means) mapping.
  /** Map from method signatures to all possible views of accessed paths.
   * The views map the method's expressions to sets of expressions that might
   * point to the same objects. */
    /** View relations between access expressions for each method. */
	private Map<String, Map<Expression, Set<Expression>>> mthSig2ExprAllViews = null;
	// List of all available framework plugins.
  /** Framework and library analysis plugins. */
	private List<FrameworkAnalysisPlugin> frameworkPlugins = null;
	// List of all available library flow data analysis plugins.
	private List<LibraryFlowAnalysisPlugin> libraryPlugins = null;
	// Set of all names of attributes that can be generated by library plugins. 
	private Set<String> libraryPluginAttributes = null;
	// Plugin method signature (descriptor) -> flow information requests mapping. 
    /**
     * Callback method signatures requested by library plug-ins, keyed by the called library method
     * signature.
     */
	/**
	 * Maps a called method signature to the callback method signatures whose flow information
	 * plugins request at its call sites.
	 */
	/**
	 * Framework method signature mapped to the callback signatures requested for it, merged over
	 * all calls.
	 */
	/**
	 * For library method calling signatures string, set of signatures of callback methods
	 * for which the plug-in requests flow information.
	 */
	private Map<String, Set<String>> pluginsMthSig2FlowInfoRequests = null;
	// Set of all method signatures required for analysis by the framework plugins.
	private Set<String> pluginsMthSigAnalysisRequests = null;
	// (Library methods) Map of callback methods -> application methods which registered these callbacks (callback method sig. to application method sig.)
    /**
     * For each callback implementation signature, the signatures of analyzed methods whose library
     * calls may trigger it.
     */
	/**
	 * Concrete callback signature mapped to the signatures of the application methods whose
	 * framework calls request it.
	 */
	private Map<String, Set<String>> libCallback2TriggerAppMthSigs = null;
	// Symbolic aliasing analysis.
	private SymbolicAliasingAnalysis aliasAnalysis = null;
	// Numeric constant propagation analysis.
  /** Numeric constants analysis used for evaluation contexts. */
    /** Analysis of numeric constants. */
	private NumericConstantsAnalysis numAnalysis = null; 
	// Library methods that were ignored (signature descriptors of these methods).
    /**
     * Library methods given identity effects because no plug-in handles them.
     */
	private Set<String> ignoredLibraryMethods = null;
	
	/**
	 * Constructs a new instance of this class based on a given static analysis context.
	 * @param cfg Configuration object for the analysis.
	 * @param ctx Static code analysis context providing already computed basic static analysis data.
	 */
	public SymbolicFlowInfoAnalysis(Configuration cfg, StaticAnalysisContext ctx) {
		config = cfg;
		staCtx = ctx;
		
		analyzedMthSig2Obj = new HashMap<String, IMethod>();
		analyzedMthSig2Ref = new HashMap<String, MethodReference>();
		analyzedMthSig2IR = new HashMap<String, IR>();
		mthSig2InvokeCtxSummary = new HashMap<String, Map<InvocationContext, MethodFlowSummary>>();
		mthSig2InvokeCtxs = new HashMap<String, Set<InvocationContext>>();
		mthSig2TrackedAccessExprs = new HashMap<String, Set<Expression>>();
		mthSig2ExprAllViews = new HashMap<String, Map<Expression, Set<Expression>>>();
		
		frameworkPlugins = new ArrayList<FrameworkAnalysisPlugin>();
		libraryPlugins = new ArrayList<LibraryFlowAnalysisPlugin>();
		libraryPluginAttributes = new HashSet<String>();
		pluginsMthSig2FlowInfoRequests = new HashMap<String, Set<String>>();
		pluginsMthSigAnalysisRequests = new HashSet<String>();
		libCallback2TriggerAppMthSigs = new HashMap<String, Set<String>>();
		
		aliasAnalysis = new SymbolicAliasingAnalysis(config, staCtx);
		numAnalysis = new NumericConstantsAnalysis(config, staCtx);
		
		ignoredLibraryMethods = new HashSet<String>();
	}

	/**
	 * Performs the symbolic semantic analysis of the program and computes method-flow data summaries for the analyzed methods.
	 * @return Pair of (methodSignature -> InvocationContext -> MethodFlowSummary) mapping and the set of ignored library methods.
	 * @throws Exception Any exception (that has not been handled inside) may be thrown by this method.
	 */
	public ImmutablePair<Map<String, Map<InvocationContext, MethodFlowSummary>>, Set<String>> analyzeProgram() throws Exception {
		// Clear all repositories.
		mthSig2InvokeCtxSummary.clear();
		mthSig2InvokeCtxs.clear();
		mthSig2TrackedAccessExprs.clear();
		mthSig2ExprAllViews.clear();
		
		// Load and initialize all available plugins that can extend the core analysis and call the analysis on them.
		loadAllRegisteredPlugins();
		for (FrameworkAnalysisPlugin fwPlugin : frameworkPlugins) {
			// Initialize the plugin. 
			fwPlugin.initialize(staCtx.cha, staCtx.clGraph);
			
			// Analyze the program with plugin.
			fwPlugin.analyzeProgram();
			
			// Get all methods required for analysis from plugin and add those present in the call graph to the requested methods.
			Set<String> fwAdditionalMethods = fwPlugin.getAdditionalMethodsRequiredForAnalysis();
			for (String fwMthSig : fwAdditionalMethods) {
				IMethod fwMth = WALAUtils.findMethod(fwMthSig, staCtx);
				if (fwPlugin.canHandleMethod(fwMth)) {
					// Methods handled by the plugin itself are skipped.
					continue;
				}
				
				Set<CGNode> fwMthNodes = staCtx.clGraph.getNodes(fwMth.getReference());
				// Only methods with a call graph node are requested, because their IR comes from
				// those nodes.
				if (fwMthNodes != null && fwMthNodes.size() > 0) {
					pluginsMthSigAnalysisRequests.add(fwMthSig);
				}
			}
		
		}
		// Initialize library flow data analysis plugins.
		for (LibraryFlowAnalysisPlugin libPlugin : libraryPlugins) {
			// Initialize the plugin.
			libPlugin.initialize(config.externalFlowSpecFilePath, staCtx, numAnalysis);
			libraryPluginAttributes.addAll(libPlugin.getAttributeNames());
		}
		
		// Worklist of methods that have yet to be analyzed.
		List<String> mthWorklist = new LinkedList<String>();
		
		// Populate the analyzed methods with non-ignored application methods from the call graph.
		Iterator<CGNode> cgnIt = staCtx.clGraph.iterator();
		while (cgnIt.hasNext()) {
			CGNode cgn = cgnIt.next();
			
			// Get relevant method data.
			IMethod mth = cgn.getMethod();
			String methodSig = mth.getSignature();
			
			// Is this an ignored method?
			if (isIgnoredMethod(mth, methodSig)) {
				continue;
			} 
			
			// Is this a library method?
			if (!config.isExplicitApplicationMethod(methodSig)) {
				// Register application callbacks in the flow specification of every plugin that handles this method.
				for (LibraryFlowAnalysisPlugin libPlugin : libraryPlugins) {
					if (libPlugin.canHandleMethod(methodSig)) {
						LibMethodFlowSpec mthFlowSpec = libPlugin.getLibraryMethodExternalFlowSpec(methodSig);
						// Find all methods (recursively) called from this library method whose name starts with one of the
						// application package prefixes.
						Set<String> callbackMthSigs = WALAUtils.gatherNestedMethodCallsWithPrefix(methodSig, config.applicationPackagePrefixes, staCtx);
						for (String cbMthSig : callbackMthSigs) {
							// Register outgoing callback methods to the flow specification.
							mthFlowSpec.addCallbackMethod(cbMthSig);
						}
					}
				}
				continue; // Do not add library methods to the analyzed methods.
			}
			
			// Put it into the known instructions of the program.
			if (Configuration.TEST) {
				WALAUtils.printMethodInstructions(mth, System.err);
			}
			
			analyzedMthSig2Obj.put(methodSig, mth);
			analyzedMthSig2Ref.put(methodSig, mth.getReference());
			analyzedMthSig2IR.put(methodSig, cgn.getIR());
			
			// Put the method into the worklist only once.
			if (!mthWorklist.contains(methodSig)) {
				mthWorklist.add(methodSig);
			}
			
			// Created before the worklist runs so the lookups at the top of the loop always find a
			// set and a map.
			mthSig2InvokeCtxs.put(methodSig, new HashSet<InvocationContext>());
			mthSig2TrackedAccessExprs.put(methodSig, new HashSet<Expression>());
			mthSig2ExprAllViews.put(methodSig, new HashMap<Expression, Set<Expression>>());
		}
		
		// Register the invocation context of the entry method.
		String entryMthSig = config.targetMainClassName + "." + config.targetEntryMethodNameDesc;
		IMethod entryMth = WALAUtils.findMethod(entryMthSig, staCtx);
		// Prepare the known context for entrypoint method.
		InvocationContext entryMthInvCtx = prepareContextForEntrypointMethod(entryMthSig, entryMth);
		// The entry method must have been registered in the loop above as a non-ignored
		// application method; otherwise this lookup returns null.
		Set<InvocationContext> entryMthCtxs = mthSig2InvokeCtxs.get(entryMthSig);
		entryMthCtxs.add(entryMthInvCtx);
		
		// Add all method signatures requested by plugins.
		for (String reqMthSig : pluginsMthSigAnalysisRequests) {
			IMethod reqMth = WALAUtils.findMethod(reqMthSig, staCtx);
			// Put it into the known instructions of the program.
			if (Configuration.TEST) {
				WALAUtils.printMethodInstructions(reqMth, System.err);
			}

			analyzedMthSig2Obj.put(reqMthSig, reqMth);
			analyzedMthSig2Ref.put(reqMthSig, reqMth.getReference());
			// IR for the method signature may not be available.
			Set<CGNode> reqMthNodes = staCtx.clGraph.getNodes(analyzedMthSig2Ref.get(reqMthSig));
			if (reqMthNodes != null && reqMthNodes.size() > 0) {
				analyzedMthSig2IR.put(reqMthSig, reqMthNodes.iterator().next().getIR());
			}
			// Put the method into the worklist only once.
			if (!mthWorklist.contains(reqMthSig)) {
				mthWorklist.add(reqMthSig);
			}
			
			// An already registered method, such as the entry method, keeps its contexts.
			mthSig2InvokeCtxs.putIfAbsent(reqMthSig, new HashSet<InvocationContext>());
			mthSig2TrackedAccessExprs.put(reqMthSig, new HashSet<Expression>());
			mthSig2ExprAllViews.put(reqMthSig, new HashMap<Expression, Set<Expression>>());
		}
		
		// Perform the symbolic aliasing analysis.
		aliasAnalysis.analyzeProgram(analyzedMthSig2Obj.keySet());
		
		// Perform the numeric constants analysis.
		numAnalysis.analyzeProgram(analyzedMthSig2Obj.keySet());
		
		// Create the global context object that will be used for summary building across all methods for global flow data.
		GlobalContext globCtx = new GlobalContext();
		
		// Initialize the global context's flow data objects
		for (LibraryFlowAnalysisPlugin libPlugin : libraryPlugins) {
			Map<Expression, VarFlowData> globExpr2VFD = libPlugin.createGlobalStaticObjectsWithFlowData();
			// If two plugins supply the same expression, the later plugin's flow data replaces the
			// earlier one.
			globCtx.staticExpr2FlowData.putAll(globExpr2VFD);
		}
		
		while (!mthWorklist.isEmpty()) {
			// Get a new method for analysis.
			String curMthSig = mthWorklist.remove(0);
			IMethod curMth = analyzedMthSig2Obj.get(curMthSig);
			IR curMthIR = analyzedMthSig2IR.get(curMthSig);
			Set<InvocationContext> curMthInvCtxs = mthSig2InvokeCtxs.get(curMthSig);
			Map<InvocationContext, MethodFlowSummary> curMthSummaries = getSummariesForMethod(curMthSig);
			
			Set<InvocationContext> curMthContexts = new HashSet<InvocationContext>();
			// With no recorded invocation context the method is analyzed once under the null
			// context. HashMap accepts null as a key, so that summary is stored and looked up
			// under null.
			if (curMthInvCtxs.isEmpty()) {
				// The method can be analyzed only separately without any context.
				curMthContexts.add(null);
			} else {
				curMthContexts.addAll(curMthInvCtxs);
			}
			
			for (InvocationContext curMthCtx : curMthContexts) {
				// Compute the new summary.
				MethodFlowSummary curMthOrigSumm = null;
				// This may be the first pass...
				curMthOrigSumm = curMthSummaries.get(curMthCtx);
				if (curMthOrigSumm == null) {
					// First pass through the method without any prior computation.
					// Assign to original summary a new empty one.
					curMthOrigSumm = createEmptySummaryForMethod(curMthSig);
				}
				
				// Snapshot of the tracked access expressions taken before the pass. The map keeps
				// the live set, which is read again afterwards, so without this copy the
				// before/after check would compare a set with itself and never see a change.
				Set<Expression> origTrackedAccExprs = new HashSet<Expression>();
				origTrackedAccExprs.addAll(mthSig2TrackedAccessExprs.get(curMthSig));
				Map<String, Set<InvocationContext>> origCalleesInvCtxs = getCalleeMethodsInvocationContexts(curMthSig);
				MethodFlowSummary curMthNewSumm = computeSummaryForMethod(curMthSig, curMth, curMthIR, curMthCtx, globCtx);
				Set<Expression> newTrackedAccExprs = mthSig2TrackedAccessExprs.get(curMthSig);
				Map<String, Set<InvocationContext>> newCalleesInvCtxs = getCalleeMethodsInvocationContexts(curMthSig);				
				
				// Has the summary changed as a result of this step?
				if (!curMthOrigSumm.equals(curMthNewSumm) ||
						!origTrackedAccExprs.equals(newTrackedAccExprs) || 
						!origCalleesInvCtxs.equals(newCalleesInvCtxs)) {
					// Schedule all callees and callers for re-analysis.
					for (CGNode curMthNode : staCtx.clGraph.getNodes(analyzedMthSig2Ref.get(curMthSig))) {
						// Add only application methods and methods requested by plugins to the worklist.
						Iterator<CGNode> calleeNodesIt = staCtx.clGraph.getSuccNodes(curMthNode);
						while (calleeNodesIt.hasNext()) {
							CGNode calleeNode = calleeNodesIt.next();
							IMethod calleeMth = calleeNode.getMethod();
							String calleeMthSig = calleeMth.getSignature();
							// Only methods with repository entries may be queued. Anything else
							// would make the lookups at the top of the loop return null.
							if (!isApplicationMethodToBeAnalyzed(calleeMth, calleeMthSig) 
									&& !pluginsMthSigAnalysisRequests.contains(calleeMthSig)) {
								continue;
							}
							// contains() on a LinkedList is a linear scan; it keeps each signature
							// in the queue at most once.
							if (mthWorklist.contains(calleeMthSig)) {
								continue;
							}
							mthWorklist.add(calleeMthSig);
						}
					}
					for (CGNode curMthNode : staCtx.clGraph.getNodes(analyzedMthSig2Ref.get(curMthSig))) {
						// Add only application methods and methods requested by plugins to the worklist.
						Iterator<CGNode> callerNodesIt = staCtx.clGraph.getPredNodes(curMthNode);
						while (callerNodesIt.hasNext()) {
							CGNode callerNode = callerNodesIt.next();
							IMethod callerMth = callerNode.getMethod();
							String callerMthSig = callerMth.getSignature();
							if (!isApplicationMethodToBeAnalyzed(callerMth, callerMthSig) 
									&& !pluginsMthSigAnalysisRequests.contains(callerMthSig)) {
								continue;
							}
							if (mthWorklist.contains(callerMthSig)) {
								continue;
							}
							mthWorklist.add(callerMthSig);
						}
					}
					// Schedule all application callback methods registered from the current method for re-analysis.
					for (String cbMthSig : curMthNewSumm.libraryCallbacks) {
						IMethod cbMth = WALAUtils.findMethod(cbMthSig, staCtx);
						if (!isApplicationMethodToBeAnalyzed(cbMth, cbMthSig)) {
							continue;
						}
						if (mthWorklist.contains(cbMthSig)) {
							continue;
						}
						mthWorklist.add(cbMthSig);
					}
					// Schedule all application methods that registered the current method as a callback.
					Set<String> triggerMthSigs = libCallback2TriggerAppMthSigs.get(curMthSig);
					if (triggerMthSigs != null) {
						for (String trigMthSig : triggerMthSigs) {
							IMethod trigMth = analyzedMthSig2Obj.get(trigMthSig);
							if (!isApplicationMethodToBeAnalyzed(trigMth, trigMthSig)) {
								continue;
							}
							if (mthWorklist.contains(trigMthSig)) {
								continue;
							}
							mthWorklist.add(trigMthSig);
						}
					}
				}
				
				// Stored only after the change check, so the next pass over this method compares
				// against this pass's result. The worklist drains once no method changes its
				// summary, its tracked access expressions or its callee contexts.
				curMthSummaries.put(curMthCtx, curMthNewSumm);
			}
		}
		
		// Update the summary of the entry method.
		updateSummaryForEntrypointMethod(entryMthSig, entryMth);
		
		// Keep only summaries for invocation contexts that are not subsumed by other contexts of the same method.
		cgnIt = staCtx.clGraph.iterator();
		while (cgnIt.hasNext()) {
			CGNode cgn = cgnIt.next();
			IMethod mth = cgn.getMethod();
			String methodSig = mth.getSignature();
			// Same filter as the worklist uses, so only methods that could have been analyzed are
			// visited.
			if (!isApplicationMethodToBeAnalyzed(mth, methodSig) && !pluginsMthSigAnalysisRequests.contains(methodSig)) {
				// Only analyzed methods have summaries to filter.
				continue;
			}
			Set<InvocationContext> allInvCtxs = mthSig2InvokeCtxs.get(methodSig);
			Set<InvocationContext> filteredInvCtxs = new HashSet<InvocationContext>();
			// The null-context summary survives only while the method has no real contexts. Once
			// any exist, null is not in the filtered set and that summary is removed below.
			if (allInvCtxs.isEmpty()) {
				// Keep the summary computed without any context.
				filteredInvCtxs.add(null);
			}
			// Filter out subsumed contexts.
			for (InvocationContext ctx : allInvCtxs) {
				boolean keep = true;
				Iterator<InvocationContext> filteredCtxIt = filteredInvCtxs.iterator(); 
				while (filteredCtxIt.hasNext()) {
					InvocationContext filteredCtx = filteredCtxIt.next();
					if (filteredCtx.subsumes(ctx)) {
						// The invocation context is subsumed by an already registered context.
						keep = false;
					}
					// An equal context is never evicted, so a duplicate cannot remove the copy
					// already kept.
					if (ctx.equals(filteredCtx) || !ctx.subsumes(filteredCtx)) {
						continue;
					}
					// The tested context subsumes the registered context. Remove the registered one. 
					filteredCtxIt.remove();
				}
				if (keep) {
					filteredInvCtxs.add(ctx);
				}
			}
			
			// Remove all obsolete (subsumed) method flow summaries.
			Map<InvocationContext, MethodFlowSummary> mthSummaries = getSummariesForMethod(methodSig);
			// Go through all summaries for the current method.
			Iterator<Map.Entry<InvocationContext, MethodFlowSummary>> meIt = mthSummaries.entrySet().iterator();
			while (meIt.hasNext()) {
				Map.Entry<InvocationContext, MethodFlowSummary> me = meIt.next();
				InvocationContext ctx = me.getKey();
				if (!filteredInvCtxs.contains(ctx)) {
					// The invocation context is not among the filtered contexts, remove its summary.
					meIt.remove();
				}
			}
		}

		// Destroy all loaded framework plugins.
		for (FrameworkAnalysisPlugin fwPlugin : frameworkPlugins) {
			fwPlugin.destroy();
		}
		
		// Destroy all loaded library plugins.
		for (LibraryFlowAnalysisPlugin libPlugin : libraryPlugins) {
			libPlugin.destroy();
		}
		
		// Return the final results.
		return new ImmutablePair<Map<String, Map<InvocationContext, MethodFlowSummary>>, Set<String>>(mthSig2InvokeCtxSummary, ignoredLibraryMethods);
	}
	
	/**
	 * Ignored methods are rejected first, then library methods with special handling and methods
	 * owned by framework plugins. Only explicit application methods pass the last check.
	 */
	private boolean isApplicationMethodToBeAnalyzed(IMethod mth, String methodSig) throws Exception {
		if (isIgnoredMethod(mth, methodSig)) {
			return false;
		}
		if (isSpecialLibraryMethod(mth, methodSig)) {
			return false;
		}
		if (isMethodHandledByFrameworkPlugin(mth, methodSig)) {
			return false;
		}
		if (!config.isExplicitApplicationMethod(methodSig)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Both lists are cleared first, so calling this again does not duplicate plugins.
	 */
	private void loadAllRegisteredPlugins() throws Exception {
		frameworkPlugins.clear();
		libraryPlugins.clear();
		
		for (Map.Entry<String, String> me : config.pluginName2MainClass.entrySet()) {
			String pluginMainClassName = me.getValue();
			
			// Try to instantiate the plugin.
			Class pluginCls = Class.forName(pluginMainClassName);
			// Needs an accessible no-argument constructor. Any reflection failure propagates out
			// of analyzeProgram.
			Object pluginObj = pluginCls.newInstance();
			
			// Put it into appropriate location.
			if (pluginObj instanceof FrameworkAnalysisPlugin) {
				FrameworkAnalysisPlugin fwPluginObj = (FrameworkAnalysisPlugin) pluginObj;
				frameworkPlugins.add(fwPluginObj);
			}
			// Not an else branch: a class implementing both interfaces is registered in both
			// lists.
			if (pluginObj instanceof LibraryFlowAnalysisPlugin) {
				LibraryFlowAnalysisPlugin libPluginObj = (LibraryFlowAnalysisPlugin) pluginObj;
				libraryPlugins.add(libPluginObj);
			}
		}
	}
	
	private boolean isIgnoredMethod(IMethod mth, String mthSig) {
		// Native and abstract methods have no bytecode to analyze, so they are ignored even when
		// they are application methods.
		if (mth.isNative() || mth.isAbstract()) {
			return true;
		}
		// Explicit application methods are exempt from the synthetic and ignore-list checks below.
		if (config.isExplicitApplicationMethod(mthSig)) {
			return false;
		}
		if (mth.isSynthetic() || mth.isWalaSynthetic()) {
			return true;
		}
		if (config.isExplicitlyIgnoredLibraryMethod(mthSig)) {
			return true;
		}
		return false;
	}
	
	private boolean isSpecialLibraryMethod(IMethod mth, String mthSig) throws Exception {
		// Special library methods are library methods with an external flow specification, string (building) methods
		// and Java standard library methods.
		if (isLibraryMethodWithExternalFlowSpec(mthSig, mth)) {
			return true;
		}
		if (isStringMethod(mthSig) || 
				isStringBuildingMethod(mthSig)) {
			return true;
		}
		if (Utils.isJavaStandardLibraryMethod(mthSig)) {
			return true;
		}
		return false;
	}
	
	private boolean isLibraryMethodWithExternalFlowSpec(String mthSig, IMethod mth) throws Exception {
		// An explicit application method never counts as a library method, even if a library
		// plugin claims it.
		if (config.isExplicitApplicationMethod(mthSig)) {
			return false;
		}
		if (isMethodHandledByLibraryPlugin(mthSig)) {
			return true;
		}
		return false;
	}
	
	private boolean isMethodHandledByFrameworkPlugin(IMethod mth, String mthSig) {
		for (FrameworkAnalysisPlugin fwPlugin : frameworkPlugins) {
			if (fwPlugin.canHandleMethod(mth)) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isMethodHandledByLibraryPlugin(String mthSig) throws Exception  {
		for (LibraryFlowAnalysisPlugin libPlugin : libraryPlugins) {
			// Try to find some library plugin that is capable of handling this method.
			if (libPlugin.canHandleMethod(mthSig)) {
				return true;
			}
		}
		return false;
	}
	
	private InvocationContext prepareContextForEntrypointMethod(String entryMthSig, IMethod entryMth) throws Exception {
		int entryParamCount = entryMth.getNumberOfParameters();
		int entryParamIndex = 0;
		int entryParamSlot = 0;
		int entryParamStartIndex = 0;
		
		// Create a new invocation context.
		InvocationContext entryMthInvCtx = new InvocationContext(entryParamCount);
		
		// For an instance method WALA counts the receiver as parameter 0, so getParameterType(0)
		// is its class and the count above includes it.
		if (!entryMth.isStatic()) {
			// Instance method: prepare flow data for the "this" parameter.
			Map<Expression, VarFlowData> entryThisE2V = new HashMap<Expression, VarFlowData>();
			String entryThisClsName = WALAUtils.getTypeNameStr(entryMth.getParameterType(0), staCtx);
			LocalVarExpression entryThisExpr = createMethodFormalArgumentExpr(entryMth, 0, 0);
			
			// Initialize with flow data for "this" argument.
			VarFlowData entryThisVFD = new VarFlowData(true);
			entryThisVFD.addAttributeValue("entrypoint_desc", "__ENTRYPOINT_THIS__~" + entryMthSig);
			entryThisE2V.put(entryThisExpr, entryThisVFD);
			
			// Initialize flow data for all instance fields accessible from this parameter.
			IClass entryThisCls = WALAUtils.findClass(entryThisClsName, staCtx);
			for (IField entryThisField : entryThisCls.getAllInstanceFields()) {
				String entryThisFieldName = entryThisField.getName().toUnicodeString();
				String entryThisFieldType = WALAUtils.getTypeNameStr(entryThisField.getFieldTypeReference(), staCtx);
				FieldAccessExpression entryThisFieldExpr = new FieldAccessExpression(entryThisExpr, entryThisClsName, entryThisFieldName, entryThisFieldType, false);
				
				VarFlowData entryThisFieldVFD = new VarFlowData(true);
				entryThisFieldVFD.addAttributeValue("entrypoint_desc", "__ENTRYPOINT_FIELD__~" + entryMthSig + "~" + entryThisClsName + "~" + entryThisFieldName);
				
				entryThisE2V.put(entryThisFieldExpr, entryThisFieldVFD);
			}
			
			// Add this argument to method's invocation context.
			entryMthInvCtx.argsFlowData.add(entryThisE2V);
			
			entryParamIndex = 1;
			entryParamSlot = 1;
			entryParamStartIndex = 1;
		}
	
		// Worked example: an instance method (long, int) has 3 parameters counting this. this
		// takes index 0 slot 0, the long index 1 slot 1, the int index 2 slot 3. They are labelled
		// param0 and param1.
		while (entryParamIndex < entryParamCount) {
			String entryParamTypeStr = WALAUtils.getTypeNameStr(entryMth.getParameterType(entryParamIndex), staCtx);
			LocalVarExpression entryParamExpr = createMethodFormalArgumentExpr(entryMth, entryParamIndex, entryParamSlot);
			// Initialize flow data object for this parameter.
			VarFlowData entryParamVFD = new VarFlowData(true);
			// Subtracting the start index makes the labels count only declared arguments, starting
			// at param0 for both static and instance methods.
			entryParamVFD.addAttributeValue("entrypoint_desc", "__ENTRYPOINT_ARGUMENT__~" + entryMthSig + "~param" + String.valueOf(entryParamIndex - entryParamStartIndex));
			entryParamVFD.addAttributeValue("entrypoint_data_desc", Utils.getInternalTypeName(entryParamTypeStr));
			
			Map<Expression, VarFlowData> entryParamE2V = new HashMap<Expression, VarFlowData>();
			entryParamE2V.put(entryParamExpr, entryParamVFD);
			// Add this entrypoint parameter (with new flow data object) to invocation context.
			entryMthInvCtx.argsFlowData.add(entryParamE2V);
			
			entryParamIndex++;
			// Two-word types (long, double) occupy two local variable slots.
			if (Utils.isTypeWithSizeTwoWords(entryParamExpr.varType)) {
				entryParamSlot += 2;
			} else {
				entryParamSlot++;
			}
		}
		
		return entryMthInvCtx;
	}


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
    /**
     * Visitor that collects flow information during symbolic execution of a method.
     */
	/**
	 * Symbolic execution visitor handler aimed to collect flow summary data.
	 */
    /**
     * Reads and writes the outer per-method maps directly. Its own staCtx field shadows the outer
     * one, so staCtx inside refers to the collector's field. mthTrackedAccessExprs and
     * mthExpr2AllViews hold the current method's sets, while the boundary methods look up other
     * methods by signature.
     */
	/**
	 * Visitor that fills one method's flow summary. Every helper reads and updates
	 * currentFlowState, so that state must be set before any helper is called.
	 */
	// Visitor that applies the flow effects of framework methods to the flow data of their receiver,
	// arguments and results.
	/**
	 * Class used to collect flow information when walking the program in a symbolic manner.
	 */
  class FlowInformationCollector implements ExecutionVisitor {

    /** Reference to the configuration for the analyzer. */
    private Configuration config;

    /** Context of the static call graph analysis. */
        /** Underlying static analysis context. */
		/** Static analysis context for the currently processed class. */
		/**
		 * Context for doing static analysis.
		 */
    private StaticAnalysisContext staCtx;

    /** A method flow summary to be computed. */
		// Method flow summary collected in one symbolic execution analysis run
		// of one method:
		/** Flow summary to fill while analyzing a method. */
    private MethodFlowSummary mthSumm;

    /** Set of tracked expressions for the currently analyzed method. */
		// List of tracked expressions of method, collected by CDFG builder / Symbolic Flow Info Analysis:
        /** Identifiers of all the heap access expressions for current method. */
		/** Access expressions to track in the current method. */
    private Set<Expression> mthTrackedAccessExprs;

    /** Map from tracked expressions for the currently analyzed method to their views. */
        /** Identifiers of all heap access expressions with their current views. */
    private Map<Expression,Set<Expression>> mthExpr2AllViews;

    /** Information state for all control flow branches, map from branch number to state. */
		// Map from branch ID's to flow information stored at the branch nodes:
    private Map<Integer,FlowInformationState> branch2FlowState;
    /** Identifier of the current branch in the control flow graph. */
		// ID of current active branch:
    private int currentBranchID;
    /** Currently used flow information state. */
		// Current view of flow information state at the program point where analysis is currently waiting:
        /** Current flow information state. */
		/** Current execution state of the analysis. All methods operate with this variable. */
		/**
		 * Carries flow information collected so far on the execution across the program.
		 */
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
        // The field keeps its own flow data, framework data sources included
        mergedVFD.joinWith(currentFlowState.curExpr2FlowData.get(tgtFieldExpr));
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

        // Set the merged flow data to the field
        currentFlowState.curExpr2FlowData.put(tgtFieldExpr, mergedVFD);
      }

      saveCurrentFlowData(pp);
    }


        /**
         * Applies the effects of one call instruction to the current flow state. Plug-ins and
         * string handling run first. Otherwise the call gets identity effects or is resolved
         * through summaries of all possible targets, with flow data mapped between actual
         * arguments and formal parameters in both directions.
         */
        @Override
        public void visitInvokeInsn(ProgramPoint pp, String methodSig, boolean isStaticCall,
                boolean isInterfaceCall, boolean isAbstractCall, Expression rcvObj,
                List<Expression> arguments, ReturnValueExpression retValue) throws Exception {

            // Updates tracked expressions
            updateTrackedExpressions(pp, rcvObj);

            for(Expression arg: arguments){
                updateTrackedExpressions(pp, arg);
            }

            if(retValue != null){
                updateTrackedExpressions(pp, retValue);
            }

            boolean alreadyProcessedMethod = false;

            IMethod mth = WALAUtils.findMethod(methodSig, staCtx);

            // Iterates over used framework plug-ins
            for(FrameworkAnalysisPlugin fwPlugin: frameworkPlugins){
                if(fwPlugin.canHandleMethod(mth)){
                    alreadyProcessedMethod = true;
                    FrameworkAnalysisPlugin.MethodCallDescription mthCallDesc =
                        prepareFrameworkMethodCallDescription(pp, methodSig, rcvObj, arguments, retValue);
                    FrameworkAnalysisPlugin.MethodEffectsDescription mthEffectsDesc =
                            fwPlugin.processMethodCall(mthCallDesc);
                    processFrameworkMethodFlowEffects(pp, methodSig, rcvObj, arguments, retValue,
                            mthEffectsDesc);
                }
            }

            // Iterates over used library plug-ins
            for(LibraryFlowAnalysisPlugin libPlugin: libraryPlugins){
                if(libPlugin.canHandleMethod(methodSig)){
                    alreadyProcessedMethod = true;
                    LibMethodFlowSpec mthFlowSpec = libPlugin.getLibraryMethodExternalFlowSpec(methodSig);
                    // An explicit identity specification replaces this plug-in's processing of the
                    // call. The continue skips only this plug-in, and the others are still
                    // consulted.
                    if (mthFlowSpec.isExplicitIdentity()) {
                        processLibraryMethodWithIdentityEffects(rcvObj, arguments, retValue, isStaticCall);
                        continue;
                    }

                    LibraryFlowAnalysisPlugin.LibraryMethodCallDescription mthCallDesc =
                            prepareLibraryMethodCallDescription(pp, methodSig, rcvObj, arguments, retValue);
                    LibraryFlowAnalysisPlugin.LibraryMethodFlowEffectsInfo mthEffectsInfo =
                            libPlugin.processMethodCall(mthCallDesc, currentFlowState.curExpr2FlowData,
                                    mthSig2ExprAllViews.get(pp.methodSig));

                    // Joins new expression flow data
                    for(Expression expr: mthEffectsInfo.newExpr2FlowData.keySet()){
                        VarFlowData newVFD = mthEffectsInfo.newExpr2FlowData.get(expr);
                        VarFlowData oldVFD = currentFlowState.curExpr2FlowData.get(expr);
                        // New flow data is joined with the existing data, not put in its place, so
                        // flow collected earlier for the expression is kept.
                        newVFD.joinWith(oldVFD);
                        currentFlowState.curExpr2FlowData.put(expr, newVFD);
                    }

                    // Updates of executed actions
                    for(LibraryEndpointAction libEPA: mthEffectsInfo.executedActions){

                        // One action can set several flags and is then recorded in several maps. A
                        // later action at the same program point overwrites an earlier one.
                        if(libEPA.isJDBCQuery){
                            mthSumm.pp2ExecutedJDBCQueries.put(libEPA.execPP, (Expression) libEPA.actionData);
                        }

                        if(libEPA.isJDBCUpdate){
                            mthSumm.pp2ExecutedJDBCUpdates.put(libEPA.execPP, (Expression) libEPA.actionData);
                        }

                        if(libEPA.isJDBCStmt){
                            mthSumm.pp2ExecutedJDBCStmts.put(libEPA.execPP, (Expression) libEPA.actionData);
                        }

                        if(libEPA.isStreamAction){
                            mthSumm.pp2ExecutedStreamActions.put(libEPA.execPP, (StreamIOEndpointAction) libEPA.actionData);
                        }
                    }

                    for(Map.Entry<ImmutableTriple<ImmutablePair<Expression, String>, Set<String>, ImmutablePair<Expression, String>>,
                            LinkedHashSet<Expression>> me: mthEffectsInfo.propagationFromToExprsWithAccessPaths.entrySet()){
                        ImmutableTriple<ImmutablePair<Expression, String>, Set<String>, ImmutablePair<Expression, String>> srcTriple =
                                me.getKey();
                        Expression fromExpr = srcTriple.getLeft().getLeft();
                        String fromBox = srcTriple.getLeft().getRight();
                        Set<String> propagatedBoxes = srcTriple.getMiddle();
                        Expression relationKeyExpr = srcTriple.getRight().getLeft();
                        String relationKeyBoxName = srcTriple.getRight().getRight();
                        LinkedHashSet<Expression> toExprs = me.getValue();
                        for(Expression tgtExpr: toExprs){
                            // Propagates boxed flow data from the source expression to the target expression
                            propagateBoxedFlowDataBetweenExpressionsWithAccessPaths(fromExpr, tgtExpr, fromBox,
                                    propagatedBoxes, relationKeyExpr, relationKeyBoxName);
                        }
                    }

                    // Propagates the whole flow data of a boxed expression to relevant expressions including
                    // all of their boxes
                    for(Map.Entry<VarFlowData, LinkedHashSet<Expression>> me: mthEffectsInfo.propagationFlowDataToExprsWithAccessPaths.entrySet()){
                        VarFlowData srcVFD = me.getKey();
                        LinkedHashSet<Expression> toExprs = me.getValue();
                        for (Expression tgtExpr : toExprs) {
                            // Propagates the whole flow data including all relevant boxes to the target expression
                            propagateFlowDataToExpressionWithAccessPaths(srcVFD, tgtExpr);
                        }
                    }

                    // Updates views information available in library method call
                    for(Expression expr: mthEffectsInfo.newExpr2AllViews.keySet()){
                        Set<Expression> newAV = mthEffectsInfo.newExpr2AllViews.get(expr);
                        // Views reported by the plug-in replace the stored views for the
                        // expression rather than being merged with them.
                        mthExpr2AllViews.put(expr, newAV);
                    }

                    // Propagates flow information to the new views of relevant expressions
                    for(Expression expr: mthEffectsInfo.updateViewsForExprs){
                        Set<Expression> views = mthExpr2AllViews.get(expr);
                        // The stored views may be absent, so missing views are created before flow
                        // data is propagated to them.
                        views = createMissingExprViews(expr, views);
                        for(Expression tgtView: views){
                            propagateExpressionFlowDataToView(expr, tgtView);
                        }
                    }

                    // Processes application implementations of the library method when the plug-in allows them
                    if(libPlugin.allowsClientAppImplementationsForLibraryMethods()){
                        // Obtains all concrete implementations of the library method
                        Set<String> implAppMethods = FlowAnalysisUtils.getAllConcreteImplMethods(methodSig,
                                false, staCtx);

                        for(String implMthSig: implAppMethods){
                            if(config.isExplicitApplicationMethod(implMthSig)){
                                // Collects the actual arguments of the library method call
                                List<Expression> libMthCallActualArgs = new ArrayList<>();
                                // The receiver goes first, before the declared arguments, and only
                                // for instance calls. This is the order checked by
                                // subsumesArguments.
                                if(!isStaticCall){
                                    libMthCallActualArgs.add(rcvObj);
                                }

                                libMthCallActualArgs.addAll(arguments);

                                Map<InvocationContext, MethodFlowSummary> implMthSummaries =
                                        getSummariesForMethod(implMthSig);
                                for(Map.Entry<InvocationContext, MethodFlowSummary> me: implMthSummaries.entrySet()){
                                    InvocationContext implMthInvCtx = me.getKey();
                                    MethodFlowSummary implMthSumm = me.getValue();
                                    // Null contexts are skipped. Only contexts that subsume the
                                    // current actual arguments contribute flow data.
                                    if(implMthInvCtx != null && implMthInvCtx.subsumesArguments(libMthCallActualArgs,
                                            currentFlowState.curExpr2FlowData)){
                                        // Flow data from every return point of a matching
                                        // implementation is propagated, so all exit paths reach
                                        // the caller.
                                        for(ProgramPoint implMthRetPP: implMthSumm.returnLoc2Expr.keySet()){
                                            // Propagates flow information from the final version of the
                                            // receiver object in the implementation
                                            Map<Expression, VarFlowData> implMthExpr2FlowData =
                                                    implMthSumm.pp2VarNamesFlowData.get(implMthRetPP);
                                            if(implMthExpr2FlowData == null){
                                                continue;
                                            }
                                            VarFlowData implMthRcvObjVFD = implMthExpr2FlowData.get(rcvObj);
                                            FlowAnalysisUtils.propagateFlowDataToExpr(rcvObj,
                                                    currentFlowState.curExpr2FlowData, implMthRcvObjVFD);

                                            // Propagates flow information from the return expression
                                            Expression implMthRetExpr = implMthSumm.returnLoc2Expr.get(implMthRetPP);
                                            VarFlowData implMthRetExprVFD = implMthExpr2FlowData.get(implMthRetExpr);
                                            FlowAnalysisUtils.propagateFlowDataToExpr(retValue,
                                                    currentFlowState.curExpr2FlowData, implMthRetExprVFD);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Processes callbacks implemented in client application
                    for(String cbMthSig: mthEffectsInfo.callbackMethodsToAnalyze ){
                        Set<String> implCallbackMethodSigs =
                                FlowAnalysisUtils.getAllConcreteImplMethods(cbMthSig, true, staCtx);
                        // Adds found implementing methods of the provided callback
                        mthSumm.libraryCallbacks.addAll(implCallbackMethodSigs);
                    }

                    // Updates information on all found callback method sigs that should be analyzed
                    Set<String> reqs = pluginsMthSig2FlowInfoRequests.get(methodSig);
                    // An entry for methodSig is created even when the plug-in reports no
                    // callbacks.
                    if(reqs == null){
                        reqs = new HashSet<>();
                        pluginsMthSig2FlowInfoRequests.put(methodSig, reqs);
                    }
                    reqs.addAll(mthEffectsInfo.callbackMethodsToAnalyze);

                    // Updates information on callback methods called by the currently processed method
                    for(String cbMthSig: mthEffectsInfo.callbackMethodsToAnalyze){
                        Set<String> implCallbackMethodSigs =
                                FlowAnalysisUtils.getAllConcreteImplMethods(cbMthSig, true, staCtx);
                        for(String implCbMthSig: implCallbackMethodSigs){
                            Set<String> triggerMthSigs = libCallback2TriggerAppMthSigs.get(implCbMthSig);
                            if(triggerMthSigs == null){
                                triggerMthSigs = new HashSet<>();
                                libCallback2TriggerAppMthSigs.put(implCbMthSig, triggerMthSigs);
                            }
                            // Marks that the currently processed method might trigger the given callback
                            triggerMthSigs.add(pp.methodSig);
                        }
                    }
                }
            }

            // Handles string methods using built-in knowledge
            if(isStringMethod(methodSig)) {
                alreadyProcessedMethod = true;
                processStringMethod(pp, methodSig, rcvObj, arguments, retValue);
            }

            // Handles string building methods using built-in knowledge
            if(isStringBuildingMethod(methodSig)) {
                alreadyProcessedMethod = true;
                processStringBuildingMethod(methodSig, rcvObj, arguments, retValue);
            }

            // Saves the current flow data at this program point
            saveCurrentFlowData(pp);

            // Operator precedence reads this as (concrete call) || (not an application method). A
            // call that is not handled above and not in analyzedMthSig2Obj gets identity effects
            // unless it is an interface or abstract call to an application method. That case falls
            // through to the summary-based branch below.
            if(!alreadyProcessedMethod &&
                    !analyzedMthSig2Obj.containsKey(methodSig) &&
                    (!isInterfaceCall && !isAbstractCall || !config.isExplicitApplicationMethod(methodSig))) {
                // Methods without other handling are processed with identity effects
                alreadyProcessedMethod = true;

                if(config.isExplicitApplicationMethod(methodSig)){
                    LOGGER.debug("application method '{}' implicitly processed using the identity function that computes new flow data (the method is not in the call graph and its symbolic analysis was not required by framework plugins)", methodSig);
                } else {
                    LOGGER.debug("library method '{}' implicitly processed using the identity function that computes new flow data (the method is not handled by registered framework plugins and library plugins)", methodSig);
                    // Only library methods are recorded as ignored. Application methods get
                    // identity effects without being recorded.
                    ignoredLibraryMethods.add(methodSig);
                }

                processLibraryMethodWithIdentityEffects(rcvObj, arguments, retValue, isStaticCall);
            }

            // This branch never runs after the identity branch, because that branch sets
            // alreadyProcessedMethod. It covers analyzed methods, plus interface or abstract calls
            // that the identity condition rejected.
            if(!alreadyProcessedMethod && (analyzedMthSig2Obj.containsKey(methodSig) || isInterfaceCall ||
                    isAbstractCall)){

                // Creates a new invocation context for the call's arguments
                int mthArgsCount = arguments.size();
                if(!isStaticCall){
                    mthArgsCount += 1;
                }

                InvocationContext invCtx = new InvocationContext(mthArgsCount);

                IMethod calleeMth = WALAUtils.findMethod(methodSig, staCtx);
                Map<Expression, Expression> trCallerActual2CalleeFormal = new HashMap<>();
                Map<Expression, Expression> trCalleeFormal2CallerActual = new HashMap<>();

                // Maps actual arguments to formal parameters and back
                int formalParamIndex = 0;
                int formalParamSlot = 0;

                // For instance calls 'this' takes index 0 and slot 0, so declared parameters start
                // at index 1 and slot 1.
                if(!isStaticCall){
                    // A method has an actual 'this' parameter
                    LocalVarExpression thisExpr = createMethodFormalArgumentExpr(calleeMth, 0, 0);
                    formalParamIndex = 1;
                    formalParamSlot = 1;
                    trCallerActual2CalleeFormal.put(rcvObj, thisExpr);
                    trCalleeFormal2CallerActual.put(thisExpr, rcvObj);
                }

                for (Expression actualArgExpr : arguments) {
                    LocalVarExpression paramExpr = createMethodFormalArgumentExpr(calleeMth, formalParamIndex, formalParamSlot);
                    formalParamIndex += 1;
                    // Long and double parameters take two local variable slots, so the slot moves
                    // by 2 while the index moves by 1. For an instance method m(long a, int b),
                    // 'this' is index 0 at slot 0, a is index 1 at slot 1, and b is index 2 at
                    // slot 3.
                    if (Utils.isTypeWithSizeTwoWords(paramExpr.varType)) {
                        formalParamSlot += 2;
                    } else {
                        formalParamSlot += 1;
                    }

                    trCallerActual2CalleeFormal.put(actualArgExpr, paramExpr);
                    trCalleeFormal2CallerActual.put(paramExpr, actualArgExpr);
                }

                // Copies flow data of actual arguments into an invocation context for the concrete method
                formalParamIndex = 0;
                formalParamSlot = 0;

                if(!isStaticCall){
                    // A method has an actual 'this' parameter
                    formalParamIndex = 1;
                    formalParamSlot = 1;
                    propagateFlowDataToInvokeCtx(pp, methodSig, invCtx, rcvObj, trCallerActual2CalleeFormal);
                }

                for (Expression actualArgExpr : arguments) {
                    LocalVarExpression paramExpr = createMethodFormalArgumentExpr(calleeMth, formalParamIndex, formalParamSlot);
                    formalParamIndex += 1;
                    if (Utils.isTypeWithSizeTwoWords(paramExpr.varType)) {
                        formalParamSlot += 2;
                    } else {
                        formalParamSlot += 1;
                    }

                    // A missing entry for an argument is created and stored before it is copied
                    // into the context, so later reads of the caller state find it. The receiver
                    // above is not given this treatment.
                    VarFlowData exprVFD = currentFlowState.curExpr2FlowData.get(actualArgExpr);
                    if(exprVFD == null){
                        exprVFD = createMissingFlowData(actualArgExpr, exprVFD);
                        currentFlowState.curExpr2FlowData.put(actualArgExpr, exprVFD);
                    }
                    propagateFlowDataToInvokeCtx(pp, methodSig, invCtx, actualArgExpr, trCallerActual2CalleeFormal);
                }


                // Finds all concrete methods that should be used as the method call's targets
                Map<String, InvocationContext> concreteTgtMethodSig2InvCtx = new HashMap<>();
                Set<String> calleeImplMethodSigs = new HashSet<>();

                // A concrete instance call may reach overriding methods in subclasses, so those
                // are targets too. Interface and abstract calls use only the implementing methods.
                if(!isInterfaceCall && !isAbstractCall) {
                    // The calling code expects a concrete method
                    if (isStaticCall) {
                        // Static methods are independent of any class hierarchy
                        calleeImplMethodSigs.add(methodSig);
                    } else {
                        // Non-static methods might be overridden in subclasses
                        calleeImplMethodSigs.add(methodSig);
                        calleeImplMethodSigs.addAll(WALAUtils.getMethodSigsForSubclasses(methodSig, staCtx));
                    }
                } else {
                    calleeImplMethodSigs.addAll(WALAUtils.gatherAllImplementingMethodsForAbsItf(methodSig, staCtx));
                }

                // Stores a copy of the invocation context for each target method
                for(String implMthSig: calleeImplMethodSigs){
                    Set<InvocationContext> mthInvCtxSet = mthSig2InvokeCtxs.get(implMthSig);
                    if(mthInvCtxSet == null){
                        mthInvCtxSet = new HashSet<>();
                        mthSig2InvokeCtxs.put(implMthSig, mthInvCtxSet);
                    }

                    // Each target method gets its own copy of the invocation context
                    InvocationContext implInvCtx = invCtx.copy();

                    // Updates context for tracked local variables
                    implInvCtx.updateMethodSigsForLocalVars(methodSig, implMthSig);

                    // Contexts are held in a set, so a context equal to an existing one for the
                    // same target is not added again.
                    mthInvCtxSet.add(implInvCtx);
                    concreteTgtMethodSig2InvCtx.put(implMthSig, implInvCtx);
                }

                // Propagates views relation flow data from the caller to each concrete target
                for (String concreteMthSig : concreteTgtMethodSig2InvCtx.keySet()) {
                    propagateViewsRelationFlowDataOverMethodCallBoundary(pp.methodSig, currentFlowState.curExpr2FlowData,
                            concreteMthSig, new HashMap<Expression, VarFlowData>(), trCallerActual2CalleeFormal);
                }

                // Joins summaries and tracked expressions of all concrete targets
                MethodFlowSummary tgtMthSumm = createEmptySummaryForMethod(methodSig);
                Set<Expression> tgtMthTrackedExprs = new HashSet<>();

                for(Map.Entry<String, InvocationContext> me: concreteTgtMethodSig2InvCtx.entrySet()){
                    String concreteMthSig = me.getKey();
                    InvocationContext concreteMthInvCtx = me.getValue();

                    // Obtains a summary for a target method, creates an empty one if the summary is not available
                    Map<InvocationContext, MethodFlowSummary> concreteMethodSummaries = getSummariesForMethod(concreteMthSig);
                    MethodFlowSummary concreteMthSumm = concreteMethodSummaries.get(concreteMthInvCtx);

                    // A target without a summary for this context still counts as a target. It
                    // adds an empty summary to the join.
                    if(concreteMthSumm == null){
                        concreteMthSumm = createEmptySummaryForMethod(concreteMthSig);
                    }

                    Set<Expression> concreteMthTrackedExprs = mthSig2TrackedAccessExprs.get(concreteMthSig);
                    if(concreteMthTrackedExprs == null){
                        concreteMthTrackedExprs = new HashSet<>();
                    }

                    if(!concreteMthSig.equals(methodSig)){

                        // Summaries of other targets are copied with local variables renamed to the called method signature
                        concreteMthSumm = concreteMthSumm.copy();
                        // Local variables of another target are renamed to the called signature.
                        // They then match the formal parameter expressions built from calleeMth,
                        // which is the method found for methodSig.
                        concreteMthSumm.updateMethodSigsForLocalVars(concreteMthSig, methodSig);

                        // Joins method call targets' summaries
                        tgtMthSumm.joinWith(concreteMthSumm);

                        for(Expression cmtExpr: concreteMthTrackedExprs){
                            Expression newExpr = ExpressionUtils.updateMethodSigsForLocalVars(cmtExpr,
                                    concreteMthSig, methodSig);
                            // A null result from the renaming keeps the original expression.
                            if(newExpr != null){
                                tgtMthTrackedExprs.add(newExpr);
                            } else {
                                tgtMthTrackedExprs.add(cmtExpr);
                            }
                        }
                    } else {
                        // Joins method call targets' summaries
                        tgtMthSumm.joinWith(concreteMthSumm);
                        tgtMthTrackedExprs.addAll(concreteMthTrackedExprs);
                    }
                }

                // Propagates tracked access paths over the method call boundary
                propagateTrackedAccessPathsOverMethodCallBoundary(pp, methodSig, tgtMthSumm, tgtMthTrackedExprs,
                        rcvObj, arguments, retValue,
                        WALAUtils.getMethodParamCount(methodSig, staCtx),
                        trCallerActual2CalleeFormal, trCalleeFormal2CallerActual);


                // When the called method itself is not a target, records for it the tracked expressions
                // that contain only its parameter local variables
                if(!concreteTgtMethodSig2InvCtx.keySet().contains(methodSig)){
                    Set<Expression> methodTrackedExprs = mthSig2TrackedAccessExprs.get(methodSig);
                    if(methodTrackedExprs == null){
                        methodTrackedExprs = new HashSet<>();
                        mthSig2TrackedAccessExprs.put(methodSig, methodTrackedExprs);
                    }

                    for(Expression trExpr: tgtMthTrackedExprs){
                        // The maximum parameter slot of methodSig sets which local variables count
                        // as parameters.
                        if(ExpressionUtils.containsJustParamLocalVarsForMethod(trExpr, methodSig,
                                WALAUtils.getMethodParamMaxSlot(methodSig, staCtx))){
                            methodTrackedExprs.add(trExpr);
                        }
                    }
                }

                // Records tracked expressions for each concrete target, renamed to the target's method signature
                for(String concreteMthSig: concreteTgtMethodSig2InvCtx.keySet()){
                    Set<Expression> concreteMthTrackedExprs = mthSig2TrackedAccessExprs.get(concreteMthSig);

                    if(concreteMthTrackedExprs == null){
                        concreteMthTrackedExprs = new HashSet<>();
                        mthSig2TrackedAccessExprs.put(concreteMthSig, concreteMthTrackedExprs);
                    }

                    for(Expression trExpr: tgtMthTrackedExprs){
                        if(ExpressionUtils.containsJustParamLocalVarsForMethod(trExpr, methodSig,
                                WALAUtils.getMethodParamMaxSlot(methodSig, staCtx))){
                            Expression newExpr = ExpressionUtils.updateMethodSigsForLocalVars(trExpr, methodSig, concreteMthSig);
                            if(newExpr != null){
                                concreteMthTrackedExprs.add(newExpr);
                            } else {
                                concreteMthTrackedExprs.add(trExpr);
                            }
                        }
                    }
                }

                // Propagate return value of the method call via the joined summaries of all concrete targets
                if(retValue != null){
                    propagateFlowDataFromReturnExpr(pp, tgtMthSumm, retValue);
                }


                // Now propagate actual args from joined flow information
                // to the current method flow data
                formalParamIndex = 0;
                formalParamSlot = 0;
                if(!isStaticCall){
                    // Creates a 'this' parameter expression
                    LocalVarExpression thisExpr = createMethodFormalArgumentExpr(calleeMth, 0, 0);
                    formalParamIndex = 1;
                    formalParamSlot = 1;
                    propagateFlowDataFromParamExpr(pp, tgtMthSumm, pp.methodSig, thisExpr, trCalleeFormal2CallerActual);
                }

                for (Expression actualArgExpr : arguments) {
                    LocalVarExpression paramExpr = createMethodFormalArgumentExpr(calleeMth, formalParamIndex, formalParamSlot);
                    formalParamIndex += 1;
                    if (Utils.isTypeWithSizeTwoWords(paramExpr.varType)) {
                        formalParamSlot += 2;
                    } else {
                        formalParamSlot += 1;
                    }

                    propagateFlowDataFromParamExpr(pp, tgtMthSumm, pp.methodSig, paramExpr, trCalleeFormal2CallerActual);
                }

                // Propagates views relation flow data at each return point of the joined target summary
                // back to the current method
                Set<ProgramPoint> tgtMthReturnPPs = tgtMthSumm.returnLoc2Expr.keySet();
                // Views relation flow data is propagated back from every return point of the
                // joined summary. Return points with no recorded flow data are skipped.
                for(ProgramPoint tgtMthRetPP: tgtMthReturnPPs){
                    Map<Expression, VarFlowData> tgtMthExpr2FlowData = tgtMthSumm.pp2VarNamesFlowData.get(tgtMthRetPP);
                    if(tgtMthExpr2FlowData == null){
                        continue;
                    }
                    propagateViewsRelationFlowDataOverMethodCallBoundary(tgtMthSumm.methodSig,
                            tgtMthExpr2FlowData, pp.methodSig,
                            currentFlowState.curExpr2FlowData,
                            trCalleeFormal2CallerActual);
                }
            }
        }


		// ====== Visit handlers ======
		/**
		 * Handle load instruction (variable/object/array loading). Would put new object local variable into state map.
		 */
		@Override
		public void visitLoadInsn(ProgramPoint pp, LocalVarExpression localVar) {
			updateTrackedExpressions(pp, localVar);

			// The loaded variable is given flow data before the state is saved, so the snapshot at
			// this point includes it.
			checkForEmptyFlowDataInit(localVar);
			saveCurrentFlowData(pp);
		}

		/**
		 * Handle object introduction such as DUP instruction for object in stack. Will introduce the object to
		 * map. Will initialize flow data for corresponding object.
		 */
		@Override
		public void visitNewInsn(ProgramPoint pp, NewObjectExpression newObj) {
			// A new object always gets fresh flow data, replacing any data already mapped to an
			// equal expression. No state is saved at this point.
			updateTrackedExpressions(pp, newObj);

			// New object expression: initialize flow data corresponding to the newly introduced object:
			VarFlowData newObjVFD = new VarFlowData(true);
			// TODO: additionally initialize new object's fields - the problem is that we don't
			// know which fields will be accessed and valued inside the treated new object.

			currentFlowState.curExpr2FlowData.put(newObj, newObjVFD);
		}

		/**
		 * Handle putfield instruction: update flow data for newly set field.
		 */
		@Override
		public void visitPutInsn(ProgramPoint pp, Expression obj, String className, String fieldName, String fieldType, boolean isStatic,
		                         Expression newValue) throws Exception {

			// A field store is handled as a local assignment whose target is the field access
			// expression.
			Expression tgtFieldExpr = new FieldAccessExpression(obj, className, fieldName, fieldType, isStatic);
			updateTrackedExpressions(pp, tgtFieldExpr);

			// Trigger flow data update like executing local assignment (since field assignment is basically assignment of
			// value to "local variable" which is only referenced from the outside through a "long handle"):
			propagateTrackedAccessPathsOverLocalAssignment(pp, tgtFieldExpr, newValue);
			// Tracked paths are extended first, then flow data, which also saves the state at this
			// point, then the views relation.
			propagateFlowDataOverLocalAssignment(pp, tgtFieldExpr, newValue);
			propagateViewsRelationOverLocalAssignment(pp, tgtFieldExpr, newValue);
		}

		/**
		 * Handle return instruction: update flow exit point set of method with this new point.
		 */
		@Override
		public void visitReturnInsn(ProgramPoint pp, Expression retExpr) {
			updateTrackedExpressions(pp, retExpr);

			// One entry is kept per return point. These entries are the return expressions used
			// when translating the result value across a call.
			mthSumm.returnLoc2Expr.put(pp, retExpr);
			saveCurrentFlowData(pp);
		}

		/**
		 * Handle store instruction (variable/object/array store): update tracked expressions and propagate
		 * flow information from original expression to corresponding target expression.
		 */
		@Override
		public void visitStoreInsn(ProgramPoint pp, LocalVarExpression localVar, Expression newValue) {
			updateTrackedExpressions(pp, localVar);

			propagateTrackedAccessPathsOverLocalAssignment(pp, localVar, newValue);
			propagateFlowDataOverLocalAssignment(pp, localVar, newValue);
			propagateViewsRelationOverLocalAssignment(pp, localVar, newValue);
		}

		/**
		 * Handle local variable scope end: update state information mapping by removing the flow information
		 * trace entries for leaving local variable.
		 */
		@Override
		public void visitLocalVarScopeEnd(ProgramPoint pp, Set<LocalVarExpression> leavingVars) {
			// Store information that variable scope ended at current program point:
			mthSumm.varScopeEndPPs.add(pp);

			// The state is saved before the leaving variables are removed, so the state recorded
			// at this point still contains them.
			saveCurrentFlowData(pp);

			// Every expression rooted at a leaving variable is dropped, including longer access
			// paths: leaving lv removes lv, lv.f and lv.f.g.
			for (LocalVarExpression lv : leavingVars) {
				Iterator<Map.Entry<Expression, VarFlowData>> meIt = currentFlowState.curExpr2FlowData.entrySet().iterator();
				while (meIt.hasNext()) {
					Map.Entry<Expression, VarFlowData> me = meIt.next();
					Expression expr = me.getKey();

					if (ExpressionUtils.containsPrefix(expr, lv)) {
						// Removal goes through the iterator, because removing from the map
						// directly during iteration would throw ConcurrentModificationException.
						meIt.remove();
					}
				}
			}
		}

		/**
		 * Handle new active branch: store information flow state to corresponding branch node and activate
		 * joined incoming branch.
		 */
		@Override
		public void visitNewActiveBranch(int oldBranchID, int newBranchID, Set<Integer> mergedBranchIDs) {
			// The current branch ID changes even when the old branch has no stored state.
			currentBranchID = newBranchID;

			// Continue evolving flow information here - fork branch information to new branch:
			FlowInformationState oldFlowState = branch2FlowState.get(oldBranchID);
			if (oldFlowState != null) {
				// The stored state is copied so that changes made on the new branch do not alter
				// the state kept for the old branch. If the old branch has no stored state, the
				// current state object is kept and shared.
				currentFlowState = oldFlowState.copy();
			}

			// If some branches were merged, join their flow information with
			// this new branch information:
			for (Integer branchID : mergedBranchIDs) {
				// Merged branches are joined into the state that is continuing on the new branch.
				FlowInformationState branchFlowState = branch2FlowState.get(branchID);

				// Merge flow state to branch state:
				currentFlowState.joinWith(branchFlowState);
			}

			// The map holds the same object as currentFlowState, so later visits on this branch
			// keep updating the stored state until the next branch switch.
			branch2FlowState.put(currentBranchID, currentFlowState);
		}

		/**
		 * Returns true if provided expression is one of the tracked access path expressions of the current method.
		 *
		 * @return true if expression is tracked
		 */
		private boolean isTrackedExpression(ProgramPoint pp, Expression expr) {
			// Local class / missing tracked access expressions information:
			if (mthTrackedAccessExprs == null) {
				// Without a tracked set, no expression counts as tracked.
				return false;
			}

			// Membership is by equals on the whole expression, not by prefix.
			return mthTrackedAccessExprs.contains(expr);

			// TODO: add support for some kind of clever structural analyzis for this decision,
			// since trivial only-corresponding-tracked-expression decision misses all "object"
			// expressions (read: target objects), which could have been assigned into therefore
			// the their access expressions were tracked...
		}

		/**
		 * Provided expression was encountered at given program point of processed method. Adds it
		 * to the set of tracked access expressions of the method, if that set is available.
		 */
		private void updateTrackedExpressions(ProgramPoint pp, Expression expr) {
			// Without a tracked set the visitors still run; nothing is recorded.
			if (mthTrackedAccessExprs == null) {
				return;
			}

			// Just add provided expression to set:
			mthTrackedAccessExprs.add(expr);
		}

		/**
		 * Update flow tracked access paths: All tracked access paths that have flow (assignment) relation
		 * to original expression are added to set of tracked access paths of current method under scrutiny.
		 * Thus while propagating the flow/assignment from original expression, also all tracked access paths
		 * will be replaced to target expression to set of actual tracked access paths of currently examined
		 * method and by this, new tracked access paths instances will be discovered.
		 */
		@SuppressWarnings("unused")
		private void propagateTrackedAccessPathsOverLocalAssignment(ProgramPoint currentMthPP, Expression tgtExpr, Expression srcExpr) {
			// The map must hold a set for the current method's signature, because the loop below
			// iterates it without a null check.
			Set<Expression> currentMthTrackedExprs = mthSig2TrackedAccessExprs.get(currentMthPP.methodSig);

			// New paths are gathered here and added only after the loops, because adding to
			// currentMthTrackedExprs while it is being iterated would throw
			// ConcurrentModificationException.
			Set<Expression> newTrackedExprs = new HashSet<Expression>();

			// Resolve all subexpressions of original expression that could influence flow to target expression:
			Set<Expression> coveredSourceExpressions = resolveCoveredExpressions(srcExpr);

			// Resolve all aliased target expressions of provided original target expression:
			Set<Expression> aliasedTargetExpressions = selectRelevantAliasedExpressions(currentMthPP, tgtExpr);

			// Propagate relation between all current method's tracked access paths
			// upon the considered flow/assignment:
			for (Expression cvdSrcExpr : coveredSourceExpressions) {
				for (Expression alsTgtExpr : aliasedTargetExpressions) {
					for (Expression accExpr : currentMthTrackedExprs) {
						// Suffixes corresponding to covered pairs (srcExpr -> tgtExpr):
						if (ExpressionUtils.containsPrefix(accExpr, alsTgtExpr)) {
							// Assignment a = b with tracked path a.f.g gives b.f.g: the target
							// prefix is replaced by the covered source.
							Expression srcAccExpr = ExpressionUtils.checkForPrefixAndReplace(accExpr, alsTgtExpr, cvdSrcExpr);

							// Only valid expressions not already tracked are registered; the mirror
							// case below is checked either way:
							if (!currentMthTrackedExprs.contains(srcAccExpr)
								&& ExpressionUtils.isValidExpression(srcAccExpr)
								&& !ExpressionUtils.containsDuplicateFieldAccessSubexpressions(srcAccExpr)
								&& !ExpressionUtils.containsDuplicateArithmeticSubexpressions(srcAccExpr)) {
								// Paths that fail validation, or that contain duplicate
								// field-access or arithmetic subexpressions, are never registered.
								// This keeps repeated assignments from adding ever longer paths.
								newTrackedExprs.add(srcAccExpr);

								// Resolve all summary subexpression of newly discovered tracked access expression
								// and add-register local summary versions corresponding to discovered
								// tracked access expression:
								Set<Expression> summarySrcAccExprs = FlowAnalysisUtils.resolveSummaryExpressions(srcAccExpr);
								newTrackedExprs.addAll(summarySrcAccExprs);
							}
						}
						// This is the mirror case: a tracked path under the source, b.f, yields
						// the target path a.f.
						if (ExpressionUtils.containsPrefix(accExpr, cvdSrcExpr)) {
							Expression tgtAccExpr = ExpressionUtils.checkForPrefixAndReplace(accExpr, cvdSrcExpr, alsTgtExpr);

							// Already tracked:
							if (currentMthTrackedExprs.contains(tgtAccExpr)) {
								continue;
							}

							// Only valid expressions are registered:
							if (!ExpressionUtils.isValidExpression(tgtAccExpr)
								|| ExpressionUtils.containsDuplicateFieldAccessSubexpressions(tgtAccExpr)
								|| ExpressionUtils.containsDuplicateArithmeticSubexpressions(tgtAccExpr)) {
								continue;
							}
							newTrackedExprs.add(tgtAccExpr);

							// Resolve all summary subexpression of newly discovered tracked access expression
							// and add-register local summary versions corresponding to discovered
							// tracked access expression:
							Set<Expression> summaryTgtAccExprs = FlowAnalysisUtils.resolveSummaryExpressions(tgtAccExpr);
							newTrackedExprs.addAll(summaryTgtAccExprs);
						}
					}
				}
			}

			// Add newly discovered tracked access paths into current method's tracked access paths:
			currentMthTrackedExprs.addAll(newTrackedExprs);
		}

		/**
		 * Propagate the known relation between all tracked access paths of invoked method and
		 * all tracked access paths of current method under scrutiny. Identify / discover
		 * all actually used tracked access path instances (according to observed actual
		 * invocation parameters). Add each such found translated access expression to
		 * tracked access paths of current method and to tracked access paths of invoked
		 * method.
		 *
		 * @param invokedMthSumm method flow summary of invoked method
		 */
		private void propagateTrackedAccessPathsOverMethodCallBoundary(ProgramPoint currentMthPP, String invokedMthSig,
		                                                               MethodFlowSummary invokedMthSumm, Set<Expression> invokedMthTrackedExprs,
		                                                               Expression callerActualRcvObj, List<Expression> callerActualArguments,
		                                                               Expression currentMthResultValue, int invokedMthParamCount,
		                                                               Map<Expression, Expression> translationCallerActual2CalleeFormal,
		                                                               Map<Expression, Expression> translationCalleeFormal2CallerActual) {
			// All tracked access expressions of current MTH:
			Set<Expression> currentMthTrackedExprs = mthSig2TrackedAccessExprs.get(currentMthPP.methodSig);

			// All program points of return instructions of invoked method:
			Set<ProgramPoint> invokedMthReturnPPs = invokedMthSumm.returnLoc2Expr.keySet();

			// Resolve all required versions of expressions for access expressions computation:
			Expression calleeFormalRcvObj = translationCallerActual2CalleeFormal.get(callerActualRcvObj);
			// The formal parameter set is taken from the keys of the formal-to-actual map, so it
			// holds every formal that has a caller counterpart.
			Set<Expression> calleeFormalParams = translationCalleeFormal2CallerActual.keySet();

			// Set of access expressions to be added:
			Set<Expression> newTrackedExprs = new HashSet<Expression>();

			// Propagate relation between all current method's tracked access paths
			// upon method invocation boundary:
			// 1. Over translation direction: callerMTH -> calleeMTH

			// Let's pass from access expressions in current method body representation
			// (taken from tracked access expressions of current method) over the boundary
			// to matching access expressions of invoked method's body representation.
			// Translated expressions are kept only if they contain local variables of the
			// invoked method only.
			newTrackedExprs.clear();
			// Direction 1 carries caller paths rooted at the receiver, at the arguments or at the
			// result into the callee's terms.
			for (Expression accExpr : currentMthTrackedExprs) {
				// 1.1 All prefix expressions corresponding to receiver object could translate into MTH body
				//     over receiver object prefix (this is/formal_0).
				if (ExpressionUtils.containsPrefix(accExpr, callerActualRcvObj)) {
					// The identity-hub rule: a path under the receiver is translated only if it is
					// the receiver itself or its type name differs from the receiver's. Longer
					// paths of the same type as the receiver are skipped.
					String accExprType = ExpressionUtils.getAccessExprTypeName(accExpr);
					String callerActualRcvObjType = ExpressionUtils.getAccessExprTypeName(callerActualRcvObj);
					// Check for identity expressions hub
					if (accExpr.equals(callerActualRcvObj) || !accExprType.equals(callerActualRcvObjType)) {
						// Every caller actual in the path is replaced by its callee formal. The
						// result is kept only if it uses only the callee's local variables.
						Expression calleeFormalAccExpr = ExpressionUtils.translateAllSubexpressions(accExpr,
							translationCallerActual2CalleeFormal);
						if (ExpressionUtils.containsLocalVarsOnlyFromMethod(calleeFormalAccExpr, invokedMthSig)
							&& !ExpressionUtils.containsDuplicateFieldAccessSubexpressions(calleeFormalAccExpr)
							&& !ExpressionUtils.containsDuplicateArithmeticSubexpressions(calleeFormalAccExpr)) {
							newTrackedExprs.add(calleeFormalAccExpr);
						}
					}
				}
				// 1.2 All prefix expressions corresponding to argument object could translate into MTH body
				//     over argument object prefix (formal_1..formal_n)
				for (Expression callerArgExpr : callerActualArguments) {
					if (ExpressionUtils.containsPrefix(accExpr, callerArgExpr)) {
						String accExprType = ExpressionUtils.getAccessExprTypeName(accExpr);
						String callerArgExprType = ExpressionUtils.getAccessExprTypeName(callerArgExpr);
						// Check for identity expressions hub
						if (accExpr.equals(callerArgExpr) || !accExprType.equals(callerArgExprType)) {
							Expression calleeParamAccExpr = ExpressionUtils.translateAllSubexpressions(accExpr,
								translationCallerActual2CalleeFormal);
							if (!ExpressionUtils.containsLocalVarsOnlyFromMethod(calleeParamAccExpr, invokedMthSig)) {
								continue;
							}
							if (ExpressionUtils.containsDuplicateFieldAccessSubexpressions(calleeParamAccExpr)
								|| ExpressionUtils.containsDuplicateArithmeticSubexpressions(calleeParamAccExpr)) {
								continue;
							}
							newTrackedExprs.add(calleeParamAccExpr);
						}
					}
				}
				// 1.3 All prefix expressions corresponding to result object could translate into MTH body
				//     over all return object expressions (disregarding index).
				if (currentMthResultValue != null) {
					// Each return point of the callee gives its own candidate, so a callee with
					// three returns can add up to three translations of one caller path.
					for (ProgramPoint retPP : invokedMthReturnPPs) {
						Expression invokedMthReturnExpr = invokedMthSumm.returnLoc2Expr.get(retPP);
						if (ExpressionUtils.containsPrefix(accExpr, currentMthResultValue)) {
							String accExprType = ExpressionUtils.getAccessExprTypeName(accExpr);
							String curMthResValueType = ExpressionUtils.getAccessExprTypeName(currentMthResultValue);
							// Check for identity expressions hub
							if (accExpr.equals(currentMthResultValue) || !accExprType.equals(curMthResValueType)) {
								// Result values are not in the translation maps, so the result
								// prefix is replaced directly by each return expression of the
								// callee.
								Expression calleeRetAccExpr = ExpressionUtils.checkForPrefixAndReplace(accExpr, currentMthResultValue,
									invokedMthReturnExpr);
								if (!ExpressionUtils.containsLocalVarsOnlyFromMethod(calleeRetAccExpr, invokedMthSig)) {
									continue;
								}
								if (ExpressionUtils.containsDuplicateFieldAccessSubexpressions(calleeRetAccExpr)
									|| ExpressionUtils.containsDuplicateArithmeticSubexpressions(calleeRetAccExpr)) {
									continue;
								}
								newTrackedExprs.add(calleeRetAccExpr);
							}
						}
					}
				}
			}

			// Store newly discovered tracked expression to callee method's tracked expressions:
			invokedMthTrackedExprs.addAll(newTrackedExprs);

			// 2. Over translation direction: calleeMTH -> callerMTH
			// Do the same process for callerMTH access path instances update (add missing translated access paths)
			// but over opposite direction.
			newTrackedExprs.clear();
			// This loop runs over the callee set after direction 1 has extended it, so paths just
			// carried into the callee are also translated back to the caller here.
			for (Expression accExpr : invokedMthTrackedExprs) {
				// 2.1 Translate back from receiver prefix
				if (ExpressionUtils.containsPrefix(accExpr, calleeFormalRcvObj)) {
					String accExprType = ExpressionUtils.getAccessExprTypeName(accExpr);
					String calleeFormalRcvObjType = ExpressionUtils.getAccessExprTypeName(calleeFormalRcvObj);
					// Check for identity expressions hub
					if (accExpr.equals(calleeFormalRcvObj) || !accExprType.equals(calleeFormalRcvObjType)) {
						Expression callerActualAccExpr = ExpressionUtils.translateAllSubexpressions(accExpr,
							translationCalleeFormal2CallerActual);
						if (ExpressionUtils.containsLocalVarsOnlyFromMethod(callerActualAccExpr, currentMthPP.methodSig)
							&& !ExpressionUtils.containsDuplicateFieldAccessSubexpressions(callerActualAccExpr)
							&& !ExpressionUtils.containsDuplicateArithmeticSubexpressions(callerActualAccExpr)) {
							newTrackedExprs.add(callerActualAccExpr);
						}
					}
				}

				// 2.2 Translate back from argument prefixes
				for (Expression calleeParamExpr : calleeFormalParams) {
					if (ExpressionUtils.containsPrefix(accExpr, calleeParamExpr)) {
						String accExprType = ExpressionUtils.getAccessExprTypeName(accExpr);
						String calleeParamExprType = ExpressionUtils.getAccessExprTypeName(calleeParamExpr);
						// Check for identity expressions hub
						if (!accExpr.equals(calleeParamExpr) && accExprType.equals(calleeParamExprType)) {
							continue;
						}

						Expression callerActualAccExpr = ExpressionUtils.translateAllSubexpressions(accExpr,
							translationCalleeFormal2CallerActual);
						if (ExpressionUtils.containsLocalVarsOnlyFromMethod(callerActualAccExpr, currentMthPP.methodSig)) {
							if (ExpressionUtils.containsDuplicateFieldAccessSubexpressions(callerActualAccExpr)
								|| ExpressionUtils.containsDuplicateArithmeticSubexpressions(callerActualAccExpr)) {
								continue;
							}
							newTrackedExprs.add(callerActualAccExpr);
						}
					}
				}
				// 2.3 Translate back from return expressions to the caller's result value
				if (currentMthResultValue != null) {
					for (ProgramPoint retPP : invokedMthReturnPPs) {
						Expression invokedMthReturnExpr = invokedMthSumm.returnLoc2Expr.get(retPP);
						if (ExpressionUtils.containsPrefix(accExpr, invokedMthReturnExpr)) {
							String accExprType = ExpressionUtils.getAccessExprTypeName(accExpr);
							String invMthRetExprType = ExpressionUtils.getAccessExprTypeName(invokedMthReturnExpr);
							// Check for identity expressions hub
							if (!accExpr.equals(invokedMthReturnExpr) && accExprType.equals(invMthRetExprType)) {
								continue;
							}

							Expression callerResAccExpr = ExpressionUtils.checkForPrefixAndReplace(accExpr, invokedMthReturnExpr,
								currentMthResultValue);
							if (!ExpressionUtils.containsLocalVarsOnlyFromMethod(callerResAccExpr, currentMthPP.methodSig)) {
								continue;
							}
							if (ExpressionUtils.containsDuplicateFieldAccessSubexpressions(callerResAccExpr)
								|| ExpressionUtils.containsDuplicateArithmeticSubexpressions(callerResAccExpr)) {
								continue;
							}
							newTrackedExprs.add(callerResAccExpr);
						}
					}
				}
			}
			// Finally, add newly discovered tracked expressions into caller's set of tracked access path expressions:
			currentMthTrackedExprs.addAll(newTrackedExprs);
		}


		/**
		 * Update flow information data: All flow information of the source of assignment
		 * is propagated to the aliased target expressions and to the access path
		 * expressions derived from them.
		 */
		private void propagateFlowDataOverLocalAssignment(ProgramPoint pp, Expression tgtExpr, Expression srcExpr) {
			// Resolve all covered subexpressions of processed assignment's expressions - these are the only
			// expressions to be updated:
			Set<Expression> coveredSourceExpressions = resolveCoveredExpressions(srcExpr);
			// Resolve summary subexpressions of source expression:
			Set<Expression> summarySrcExprs = FlowAnalysisUtils.resolveSummaryExpressions(srcExpr);
			// Resolve all summary VFDs of summary source expressions:
			List<VarFlowData> summarySrcVFDs = new ArrayList<VarFlowData>();
			// Summary data is looked up once per assignment and joined into every target and
			// derived path below.
			for (Expression summSrcExpr : summarySrcExprs) {
				summarySrcVFDs.add(currentFlowState.curExpr2FlowData.get(summSrcExpr));
			}

			// Resolve actually used aliased target expressions:
			Set<Expression> aliasedTargetExpressions = selectRelevantAliasedExpressions(pp, tgtExpr);

			// Propagate all flow data from source expression to all aliased expressions (access expressions
			// are propagated as well)
			for (Expression alsTgtExpr : aliasedTargetExpressions) {
				// Resolve aliased target expression value:
				VarFlowData alsTgtVFD = currentFlowState.curExpr2FlowData.get(alsTgtExpr);
				if (alsTgtVFD == null) {
					alsTgtVFD = new VarFlowData(true);
				} else {
					// The target data is copied before joining, so the object previously in the
					// map, which saved states may also reference, is left unchanged.
					alsTgtVFD = alsTgtVFD.copy();
				}

				for (Expression cvdSrcExpr : coveredSourceExpressions) {
					// Resolve covered source expression value:
					VarFlowData cvdSrcVFD = currentFlowState.curExpr2FlowData.get(cvdSrcExpr);
					// A covered source with no flow data gets it from createMissingFlowData before
					// it is joined.
					cvdSrcVFD = createMissingFlowData(cvdSrcExpr, cvdSrcVFD);

					// Join (propagate) all information from source expression to target expression again:
					alsTgtVFD.joinWith(cvdSrcVFD);

					// Join (propagate) all the summary information available to this VFD as well:
					for (VarFlowData summSrcVFD : summarySrcVFDs) {
						alsTgtVFD.joinWith(summSrcVFD);
					}

					// Update target expression:
					currentFlowState.curExpr2FlowData.put(alsTgtExpr, alsTgtVFD);

					// Resolve all summary subexpression of target expression and reflect the same flow information
					// (update all VFD mapped to all summary expressions):
					Set<Expression> summaryAlsTgtExprs = FlowAnalysisUtils.resolveSummaryExpressions(alsTgtExpr);
					for (Expression summAlsTgtExpr : summaryAlsTgtExprs) {
						// Summary subexpressions of the target get the same joined data, so a
						// summary view cannot lag behind its concrete expression.
						FlowAnalysisUtils.propagateFlowDataToExpr(summAlsTgtExpr, currentFlowState.curExpr2FlowData, alsTgtVFD);
					}

					// Without a tracked set there are no access paths to propagate.
					if (mthTrackedAccessExprs == null) {
						continue;
					}
					// Propagate flow information of tracked access paths prefixed by the covered source
					// expression to the corresponding access paths prefixed by the aliased target expression:
					for (Expression accExpr : mthTrackedAccessExprs) {
						if (ExpressionUtils.containsPrefix(accExpr, cvdSrcExpr)) {
							// With a = b and tracked path b.f, the path a.f receives b.f's flow
							// data joined with the source summaries.
							Expression alsTgtAccExpr = ExpressionUtils.checkForPrefixAndReplace(accExpr, cvdSrcExpr, alsTgtExpr);

							// Resolve aliased target access expression value:
							VarFlowData alsTgtAccVFD = currentFlowState.curExpr2FlowData.get(alsTgtAccExpr);
							if (alsTgtAccVFD == null) {
								alsTgtAccVFD = new VarFlowData(true);
							} else {
								// The access-path data is copied before joining, for the same
								// reason as the target data above.
								alsTgtAccVFD = alsTgtAccVFD.copy();
							}

							VarFlowData accVFD = currentFlowState.curExpr2FlowData.get(accExpr);
							accVFD = createMissingFlowData(accExpr, accVFD);
							// Join (propagate) all relevant information from access expression to expression:
							alsTgtAccVFD.joinWith(accVFD);

							// Join (propagate) all the summary information again
							for (VarFlowData summSrcVFD : summarySrcVFDs) {
								alsTgtAccVFD.joinWith(summSrcVFD);
							}

							// Update aliased target access expression value:
							currentFlowState.curExpr2FlowData.put(alsTgtAccExpr, alsTgtAccVFD);

							// Update the flow data of all summary subexpressions of the resolved
							// aliased target access expression as well:
							Set<Expression> summaryAlsTgtAccExprs = FlowAnalysisUtils.resolveSummaryExpressions(alsTgtAccExpr);
							for (Expression summAlsTgtAccExpr : summaryAlsTgtAccExprs) {
								FlowAnalysisUtils.propagateFlowDataToExpr(summAlsTgtAccExpr, currentFlowState.curExpr2FlowData, alsTgtAccVFD);
							}
						}
					} // End of for over all access paths
				} // End of for over all covered source expressions
			} // End of for over aliased target expressions

			// Store information flow data to corresponding branch node:
			saveCurrentFlowData(pp);
		}


        /**
         * Works in two phases. First, each source tracked expression that extends a covered form
         * of sourceExpr is rewritten to start with sourceExpr and translated into the target
         * context. For example, with covered form q, tracked q.f and p mapped to x, sourceExpr p
         * yields x.f. Second, each target tracked expression extending targetExpr, and each of its
         * relevant aliases, receives the join of all translated data that covers or summarizes it.
         */
        private void propagateFlowDataOverMethodCallBoundary(boolean invokeDirection, boolean returnDirection,
                                                             Expression sourceExpr, String sourceMthSig, Set<Expression> sourceMthTrackedExprs,
                                                             int sourceMthParamMaxSlot, Expression targetExpr, String targetMthSig, ProgramPoint targetMthCurPP,
                                                             Set<Expression> targetMthTrackedExprs, int targetMthParamMaxSlot, Map<Expression, Expression> translationSource2Target,
                                                             Map<Expression, VarFlowData> sourceMthExpr2FlowData, Map<Expression, VarFlowData> targetMthExpr2FlowData) {

            // A target method not seen before gets an empty tracked set registered in the shared
            // map. With that set empty, the second loop writes nothing in this call.
            if (targetMthTrackedExprs == null) {
                targetMthTrackedExprs = new HashSet<>();
                mthSig2TrackedAccessExprs.put(targetMthSig, targetMthTrackedExprs);
            }

            Map<Expression, VarFlowData> translatedExprs2FlowData = new HashMap<>();
            Set<Expression> coveredSourceExpressions = resolveCoveredExpressions(sourceExpr, sourceMthTrackedExprs);
            for (Expression cvdSrcExpr: coveredSourceExpressions) {
                for (Expression srcTrackedExpr: sourceMthTrackedExprs) {
                    if (ExpressionUtils.containsPrefix(srcTrackedExpr, cvdSrcExpr)) { // srcTrackedExpr covers cvdSrcExpr
                        // extract flow data
                        VarFlowData srcTrackedVFD = sourceMthExpr2FlowData.get(srcTrackedExpr);
                        srcTrackedVFD = FlowAnalysisUtils.createMissingFlowData(srcTrackedExpr, srcTrackedVFD, sourceMthExpr2FlowData,
                                new EvaluationContext(numAnalysis));
                        // replace the covered prefix in srcTrackedExpr by the source expression
                        Expression srcOrigAccExpr = ExpressionUtils.checkForPrefixAndReplace(srcTrackedExpr, cvdSrcExpr, sourceExpr);
                        // translate all subexpressions into the target method context
                        Expression trExpr = ExpressionUtils.translateAllSubexpressions(srcOrigAccExpr, translationSource2Target);
                        // copy conservatively to target method context
                        if (invokeDirection && !ExpressionUtils.containsJustParamLocalVarsForMethod(trExpr, targetMthSig, targetMthParamMaxSlot)) {
                            continue;
                        }
                        // Several source expressions can translate to the same target expression,
                        // so their data are joined rather than the last one winning.
                        VarFlowData trExprVFD = translatedExprs2FlowData.get(trExpr);
                        if (trExprVFD == null) {
                            trExprVFD = new VarFlowData(true);
                        }
                        trExprVFD.joinWith(srcTrackedVFD);
                        translatedExprs2FlowData.put(trExpr, trExprVFD);
                    }
                }
            }
            for (Expression tgtTrackedExpr: targetMthTrackedExprs) {
                if (ExpressionUtils.containsPrefix(tgtTrackedExpr, targetExpr)) { // tgtTrackedExpr covers targetExpr
                    Set<Expression> aliasedTargetExprs = selectRelevantAliasedExpressions(targetMthCurPP, tgtTrackedExpr);
                    for (Expression alsTgtExpr: aliasedTargetExprs) {
                        // compute joined VFD from translatedExprs2FlowData and current targetMthExpr2FlowData
                        VarFlowData alsTgtVFD = new VarFlowData(true);
                        // The join depends only on tgtTrackedExpr, so every alias of it receives
                        // the same translated data.
                        for (Map.Entry<Expression, VarFlowData> me: translatedExprs2FlowData.entrySet()) {
                            Expression transExpr = me.getKey();
                            VarFlowData transVFD = me.getValue();
                            if (FlowAnalysisUtils.existsCoveringRelationBetweenExpressions(transExpr, tgtTrackedExpr, targetMthTrackedExprs) || FlowAnalysisUtils.existsSummaryRelationBetweenExpressions(transExpr, tgtTrackedExpr)) {
                                // covering or summary relation -> join
                                alsTgtVFD.joinWith(transVFD);
                            }
                        }
                        // This is a weak update: the target's earlier data is joined in, not
                        // replaced, so crossing a boundary only adds facts.
                        VarFlowData prevAlsTgtVFD = targetMthExpr2FlowData.get(alsTgtExpr);
                        if (prevAlsTgtVFD != null) {
                            alsTgtVFD.joinWith(prevAlsTgtVFD);
                        }
                        targetMthExpr2FlowData.put(alsTgtExpr, alsTgtVFD);
                    }
                }
            }
        }

        private void propagateFlowDataToInvokeCtx(ProgramPoint srcCallerCurPP, String tgtCalleeMthSig, InvocationContext tgtCalleeInvCtx,
                                                  Expression srcCallerActualArgExpr, Map<Expression, Expression> trCallerActual2CalleeFormal) throws Exception {
            // SOURCE_CALLER
            String srcCallerMthSig = srcCallerCurPP.methodSig;
            Set<Expression> srcCallerTrackedExprs = mthSig2TrackedAccessExprs.get(srcCallerMthSig);
            int srcCallerParamMaxSlot = WALAUtils.getMethodParamMaxSlot(srcCallerMthSig, staCtx);
            // TARGET_CALLEE
            Expression tgtCalleeFormalParamExpr = trCallerActual2CalleeFormal.get(srcCallerActualArgExpr);
            Set<Expression> tgtCalleeTrackedExprs = mthSig2TrackedAccessExprs.get(tgtCalleeMthSig);
            int tgtCalleeParamMaxSlot = WALAUtils.getMethodParamMaxSlot(tgtCalleeMthSig, staCtx);
            // The target map starts empty, so the join with previous target data adds nothing. The
            // map then holds only data for this argument, and the callee's own state is left
            // untouched.
            Map<Expression, VarFlowData> tgtCalleeFormalParamE2V = new HashMap<>(); // contains just relevant new flow data to be transferred to invoke ctx
            // targetMthCurPP is passed as null here. invokeDirection true turns on the
            // parameter-only filter.
            propagateFlowDataOverMethodCallBoundary(true, false, srcCallerActualArgExpr, srcCallerMthSig, srcCallerTrackedExprs, srcCallerParamMaxSlot,
                    tgtCalleeFormalParamExpr, tgtCalleeMthSig, null, tgtCalleeTrackedExprs, tgtCalleeParamMaxSlot, trCallerActual2CalleeFormal,
                    currentFlowState.curExpr2FlowData, tgtCalleeFormalParamE2V);

            // Drops every key not rooted at this formal parameter, because the alias and covering
            // lookups in the boundary step can write other expressions. Iterator.remove is used
            // because the key set is changed while it is being walked.
            Iterator<Expression> exprIt = tgtCalleeFormalParamE2V.keySet().iterator();
            while (exprIt.hasNext()) {
                Expression expr = exprIt.next();
                if (!ExpressionUtils.containsPrefix(expr, tgtCalleeFormalParamExpr)) {
                    exprIt.remove();
                }
            }
            // Appends one map per call, so the list order follows the order of calls.
            tgtCalleeInvCtx.argsFlowData.add(tgtCalleeFormalParamE2V);
        }

        /**
         * tgtCallerCurPP is target context, summary is from source context (callee), expr belongs to callee context, relatives can be looked up in target caller context
         */
        private void propagateFlowDataFromParamExpr(ProgramPoint tgtCallerCurPP, MethodFlowSummary srcCalleeMthSumm,
                                                    String tgtCallerMthSig, Expression srcCalleeFormalParamExpr, Map<Expression, Expression> trCalleeFormal2CallerActual) throws Exception {
            // SOURCE_CALLEE
            String srcCalleeMthSig = srcCalleeMthSumm.methodSig;
            Set<Expression> srcCalleeTrackedExprs = mthSig2TrackedAccessExprs.get(srcCalleeMthSig);
            int srcCalleeParamMaxSlot = WALAUtils.getMethodParamMaxSlot(srcCalleeMthSig, staCtx);
            // TARGET_CALLER
            Expression tgtCallerActualArgExpr = trCalleeFormal2CallerActual.get(srcCalleeFormalParamExpr);
            Set<Expression> tgtCallerTrackedExprs = mthSig2TrackedAccessExprs.get(tgtCallerMthSig);
            int tgtCallerParamMaxSlot = WALAUtils.getMethodParamMaxSlot(tgtCallerMthSig, staCtx);
            Set<ProgramPoint> srcCalleeReturnPPs = srcCalleeMthSumm.returnLoc2Expr.keySet();
            // Data from every return point that has recorded flow data is joined into the caller
            // state, and points without a map are skipped. Because the boundary step only joins,
            // later points add to earlier ones.
            for (ProgramPoint calleeRetPP: srcCalleeReturnPPs) {
                Map<Expression, VarFlowData> srcCalleeExpr2FlowData = srcCalleeMthSumm.pp2VarNamesFlowData.get(calleeRetPP);
                if (srcCalleeExpr2FlowData == null) {
                    continue;
                }
                propagateFlowDataOverMethodCallBoundary(false, true, srcCalleeFormalParamExpr, srcCalleeMthSig, srcCalleeTrackedExprs, srcCalleeParamMaxSlot,
                        tgtCallerActualArgExpr, tgtCallerMthSig, tgtCallerCurPP, tgtCallerTrackedExprs, tgtCallerParamMaxSlot, trCalleeFormal2CallerActual,
                        srcCalleeExpr2FlowData, currentFlowState.curExpr2FlowData);
            }
        }

        /**
         * tgtCallerCurPP is target context, summary is from source context (callee), expr belongs to callee context, relatives can be looked up in target caller context
         */
        private void propagateFlowDataFromReturnExpr(ProgramPoint tgtCallerCurPP, MethodFlowSummary srcCalleeMthSumm,
                                                     Expression tgtCallerResultValue) throws Exception {
            // SOURCE_CALLEE
            String srcCalleeMthSig = srcCalleeMthSumm.methodSig;
            Set<Expression> srcCalleeTrackedExprs = mthSig2TrackedAccessExprs.get(srcCalleeMthSig);
            int srcCalleeParamMaxSlot = WALAUtils.getMethodParamMaxSlot(srcCalleeMthSig, staCtx);
            // TARGET_CALLER
            String tgtCallerMthSig = tgtCallerCurPP.methodSig;
            Set<Expression> tgtCallerTrackedExprs = mthSig2TrackedAccessExprs.get(tgtCallerMthSig);
            int tgtCallerParamMaxSlot = WALAUtils.getMethodParamMaxSlot(tgtCallerMthSig, staCtx);
            Set<ProgramPoint> srcCalleeReturnPPs = srcCalleeMthSumm.returnLoc2Expr.keySet();
            for (ProgramPoint calleeRetPP: srcCalleeReturnPPs) {
                Expression srcCalleeReturnExpr = srcCalleeMthSumm.returnLoc2Expr.get(calleeRetPP);
                Map<Expression, VarFlowData> srcCalleeExpr2FlowData = srcCalleeMthSumm.pp2VarNamesFlowData.get(calleeRetPP);
                if (srcCalleeExpr2FlowData == null) {
                    continue;
                }
                Map<Expression, Expression> trCalleeReturn2CallerResult = new HashMap<>();
                // The translation map holds only the callee's return expression, mapped to the
                // caller's result value. It is rebuilt per return point because each point can
                // return a different expression; other subexpressions stay as they are.
                trCalleeReturn2CallerResult.put(srcCalleeReturnExpr, tgtCallerResultValue);
                propagateFlowDataOverMethodCallBoundary(false, true, srcCalleeReturnExpr, srcCalleeMthSig, srcCalleeTrackedExprs, srcCalleeParamMaxSlot,
                        tgtCallerResultValue, tgtCallerMthSig, tgtCallerCurPP, tgtCallerTrackedExprs, tgtCallerParamMaxSlot, trCalleeReturn2CallerResult,
                        srcCalleeExpr2FlowData, currentFlowState.curExpr2FlowData);
            }
        }

        private void propagateFlowDataToGlobalContext(Map<Expression, VarFlowData> allExpr2FlowData, GlobalContext globCtx) {
            for (Expression expr: allExpr2FlowData.keySet()) {
                Set<Expression> coveredExpressions = resolveCoveredExpressions(expr);
                Set<Expression> summaryExprs = FlowAnalysisUtils.resolveSummaryExpressions(expr);
                List<VarFlowData> summaryVFDs = new ArrayList<>();
                // Summary data is gathered once per expression and joined into each of its
                // class-rooted covered expressions. A summary expression with no entry adds null
                // to the list.
                for (Expression summExpr: summaryExprs) {
                    summaryVFDs.add(allExpr2FlowData.get(summExpr));
                }
                for (Expression cvdExpr: coveredExpressions) {
                    Expression rootExpr = ExpressionUtils.extractRootObjectAccessPath(cvdExpr);
                    // Only covered expressions rooted at a class name go into the global context.
                    if (!(rootExpr instanceof ClassNameExpression)) {
                        continue;
                    }
                    // propagate to new VFD
                    VarFlowData cvdExprVFD = allExpr2FlowData.get(cvdExpr);
                    cvdExprVFD = FlowAnalysisUtils.createMissingFlowData(cvdExpr, cvdExprVFD, allExpr2FlowData,
                            new EvaluationContext(numAnalysis));
                    VarFlowData newExprVFD = globCtx.staticExpr2FlowData.get(cvdExpr);
                    if (newExprVFD == null) {
                        newExprVFD = new VarFlowData(true);
                    }
                    else {
                        // The object already held by the global context is never mutated in place.
                        // A joined copy replaces it.
                        newExprVFD = newExprVFD.copy();
                    }
                    newExprVFD.joinWith(cvdExprVFD);
                    for (VarFlowData summVFD: summaryVFDs) {
                        newExprVFD.joinWith(summVFD);
                    }
                    globCtx.staticExpr2FlowData.put(cvdExpr, newExprVFD);
                }
            }
        }

        private void propagateBoxedFlowDataBetweenExpressionsWithAccessPaths(Expression srcExpr, Expression tgtExpr, String srcBox,
                                                                             Set<String> preservedBoxes, Expression relKeyExpr, String relKeyBoxName) {
            // join source and target flow data (for each access path + the expression itself)
            VarFlowData srcVFD = currentFlowState.curExpr2FlowData.get(srcExpr);
            srcVFD = createMissingFlowData(srcExpr, srcVFD);
            VarFlowData tgtVFD = currentFlowState.curExpr2FlowData.get(tgtExpr);
            if (tgtVFD == null) {
                tgtVFD = new VarFlowData(true);
            }
            else {
                // The current state follows the same rule: existing flow data is copied before any
                // join and the copy is stored. Earlier holders of the old object therefore keep it
                // unchanged.
                tgtVFD = tgtVFD.copy();
            }
            currentFlowState.curExpr2FlowData.put(tgtExpr, tgtVFD);
            // compute concrete key value from relKeyExpr
            Object concreteRelKey = null;
            if (relKeyExpr != null) {
                if (relKeyExpr instanceof ConstantExpression) {
                    ConstantExpression constRelKeyExpr = (ConstantExpression)relKeyExpr;
                    // Only String and Number constants become a concrete key. Any other constant,
                    // or key data without a single constant value, leaves the key null.
                    if (constRelKeyExpr.value instanceof String || constRelKeyExpr.value instanceof Number) {
                        concreteRelKey = constRelKeyExpr.value;
                    }
                }
                else {
                    VarFlowData relKeyVFD = currentFlowState.curExpr2FlowData.get(relKeyExpr);
                    if (relKeyVFD != null) {
                        concreteRelKey = relKeyVFD.extractSingleConstantValueOrNull();
                    }
                }
            }
            if (srcBox != null) {
                // With srcBox set, source data goes into that box of the target, while preserved
                // boxes are joined in every case. Access paths below are joined with a null key,
                // so the key applies only to the expression itself.
                tgtVFD.joinIntoBox(srcVFD, srcBox, concreteRelKey, relKeyBoxName);
            }
            tgtVFD.joinWithBoxes(srcVFD, preservedBoxes, concreteRelKey, relKeyBoxName);
            // propagate the access paths of the source expression and their VFDs to the target expression
            Set<Expression> newTrackedExprs = new HashSet<>();
            for (Expression accExpr: mthTrackedAccessExprs) {
                if (accExpr == null || accExpr.equals(srcExpr)) {
                    continue;
                }
                if (ExpressionUtils.containsPrefix(accExpr, srcExpr)) {
                    VarFlowData accVFD = currentFlowState.curExpr2FlowData.get(accExpr);
                    accVFD = createMissingFlowData(accExpr, accVFD);
                    // For example, srcExpr a, tgtExpr b and tracked path a.f yield b.f, which
                    // receives a.f's data.
                    Expression tgtAccExpr = ExpressionUtils.checkForPrefixAndReplace(accExpr, srcExpr, tgtExpr);
                    VarFlowData tgtAccVFD = currentFlowState.curExpr2FlowData.get(tgtAccExpr);
                    if (tgtAccVFD == null) {
                        tgtAccVFD = new VarFlowData(true);
                    }
                    else {
                        tgtAccVFD = tgtAccVFD.copy();
                    }
                    if (srcBox != null) {
                        tgtAccVFD.joinIntoBox(accVFD, srcBox, null, null);
                    }
                    tgtAccVFD.joinWithBoxes(accVFD, preservedBoxes, null, null);
                    currentFlowState.curExpr2FlowData.put(tgtAccExpr, tgtAccVFD);
                    // Paths that repeat a field access still get the flow data written above, but
                    // they are not tracked. This keeps the tracked set from growing with such
                    // paths.
                    if (!ExpressionUtils.containsDuplicateFieldAccessSubexpressions(tgtAccExpr)) {
                        newTrackedExprs.add(tgtAccExpr);
                    }
                }
            }
            // New paths are collected first and added after the loop, because the loop walks
            // mthTrackedAccessExprs itself. Paths added here are not extended again within this
            // call.
            mthTrackedAccessExprs.addAll(newTrackedExprs);
        }

        private void propagateFlowDataToExpressionWithAccessPaths(VarFlowData srcVFD, Expression tgtExpr) {
            VarFlowData tgtVFD = currentFlowState.curExpr2FlowData.get(tgtExpr);
            if (tgtVFD == null) {
                tgtVFD = new VarFlowData(true);
            }
            else {
                tgtVFD = tgtVFD.copy();
            }
            currentFlowState.curExpr2FlowData.put(tgtExpr, tgtVFD);
            tgtVFD.joinWith(srcVFD);
            // This is a weak update: srcVFD is joined into tgtExpr and into every tracked path
            // extending it. Nothing is removed, and each entry is copied before the join.
            for (Expression accExpr: mthTrackedAccessExprs) {
                if (accExpr == null || accExpr.equals(tgtExpr)) {
                    continue;
                }
                if (ExpressionUtils.containsPrefix(accExpr, tgtExpr)) {
                    VarFlowData accVFD = currentFlowState.curExpr2FlowData.get(accExpr);
                    if (accVFD == null) {
                        accVFD = new VarFlowData(true);
                    }
                    else {
                        accVFD = accVFD.copy();
                    }
                    accVFD.joinWith(srcVFD);
                    currentFlowState.curExpr2FlowData.put(accExpr, accVFD);
                }
            }
        }

        private Set<Expression> createMissingExprViews(Expression expr, Set<Expression> views) {
            return FlowAnalysisUtils.createMissingExprViews(expr, views, mthExpr2AllViews);
        }

        /**
         * Propagates the views relation from temporary (srcExpr) to targetExpr (lhs of assignment). This is a strong update
         * and therefore there is a start from the new set of views from srcExpr.
         */
        private void propagateViewsRelationOverLocalAssignment(ProgramPoint pp, Expression tgtExpr, Expression srcExpr) {
            Set<Expression> srcViews = mthExpr2AllViews.get(srcExpr);
            srcViews = createMissingExprViews(srcExpr, srcViews);
            Set<Expression> tgtViews = mthExpr2AllViews.get(tgtExpr);
            tgtViews = createMissingExprViews(tgtExpr, tgtViews);

            // This is a strong update, also when the source has no views yet: replace the target's
            // views by the source's views and the source itself
            tgtViews.clear();
            tgtViews.addAll(srcViews);
            // An expression never lists itself as a view, and tgtExpr may be among the
            // source's views. srcExpr is added because after the assignment the target is a
            // view of the temporary.
            tgtViews.remove(tgtExpr);
            tgtViews.add(srcExpr);
            // propagate views relation for tgtExpr to all views (since his views could have been learned)
            for (Expression expr: tgtViews) {
                // Views are kept symmetric: every view of tgtExpr also lists tgtExpr. Views
                // dropped by the clear above are not updated and still list tgtExpr.
                Set<Expression> exprViews = mthExpr2AllViews.get(expr);
                exprViews = createMissingExprViews(expr, exprViews);
                exprViews.add(tgtExpr);
            }
        }

        private void propagateViewsRelationFlowDataOverMethodCallBoundary(String sourceMthSig, Map<Expression, VarFlowData> sourceMthExpr2FlowData,
                                                                          String targetMthSig, Map<Expression, VarFlowData> targetMthExpr2FlowData,
                                                                          Map<Expression, Expression> translationSource2Target) {
            Map<Expression, Set<Expression>> sourceMthExpr2AllViews = mthSig2ExprAllViews.get(sourceMthSig);
            Set<Expression> sourceMthTrackedExprs = mthSig2TrackedAccessExprs.get(sourceMthSig);
            Map<Expression, Set<Expression>> targetMthExpr2AllViews = mthSig2ExprAllViews.get(targetMthSig);
            Set<Expression> targetMthTrackedExprs = mthSig2TrackedAccessExprs.get(targetMthSig);
            if (targetMthExpr2AllViews == null) {
                targetMthExpr2AllViews = new HashMap<>();
                mthSig2ExprAllViews.put(targetMthSig, targetMthExpr2AllViews);
            }
            if (targetMthTrackedExprs == null) {
                targetMthTrackedExprs = new HashSet<>();
                mthSig2TrackedAccessExprs.put(targetMthSig, targetMthTrackedExprs);
            }
            // The signature of an interface or abstract call is no analysed method and has no views.
            if (sourceMthExpr2AllViews == null || sourceMthTrackedExprs == null) {
                return;
            }
            for (Expression srcTrackedExpr: sourceMthTrackedExprs) {
                Expression trTgtExpr = ExpressionUtils.translateAllSubexpressions(srcTrackedExpr, translationSource2Target);
                // Only expressions tracked on both sides are handled.
                if (targetMthTrackedExprs.contains(trTgtExpr) && sourceMthExpr2AllViews.containsKey(srcTrackedExpr)) {
                    Set<Expression> srcExprViews = sourceMthExpr2AllViews.get(srcTrackedExpr);
                    VarFlowData srcExprVFD = sourceMthExpr2FlowData.get(srcTrackedExpr);
                    Set<Expression> trTgtExprViews = targetMthExpr2AllViews.get(trTgtExpr);
                    trTgtExprViews = FlowAnalysisUtils.createMissingExprViews(trTgtExpr, trTgtExprViews, targetMthExpr2AllViews);
                    for (Expression srcView: srcExprViews) {
                        Expression trTgtView = ExpressionUtils.translateAllSubexpressions(srcView, translationSource2Target);
                        if (targetMthTrackedExprs.contains(trTgtView)) {
                            // update flow data and views
                            trTgtExprViews.add(trTgtView);
                            VarFlowData oldTrTgtViewVFD = targetMthExpr2FlowData.get(trTgtView);
                            VarFlowData newTrTgtViewVFD = new VarFlowData(true);
                            // Each view receives the data of the viewed source expression, joined
                            // with what the target already holds for that view.
                            newTrTgtViewVFD.joinWith(srcExprVFD);
                            newTrTgtViewVFD.joinWith(oldTrTgtViewVFD);
                            targetMthExpr2FlowData.put(trTgtView, newTrTgtViewVFD);
                        }
                    }
                    // propagate views relation for tgtExpr to all views (since his views could have been learned)
                    for (Expression expr: trTgtExprViews) {
                        Set<Expression> exprViews = targetMthExpr2AllViews.get(expr);
                        exprViews = FlowAnalysisUtils.createMissingExprViews(expr, exprViews, targetMthExpr2AllViews);
                        exprViews.add(trTgtExpr);
                    }
                }
            }
        }


		/**
		 * A dumb method just to propagate the flow information to the view of the assigned expression.
		 */
		private void propagateExpressionFlowDataToView(Expression srcExpr, Expression tgtViewExpr) {
			VarFlowData srcVFD = currentFlowState.curExpr2FlowData.get(srcExpr);
			// The target view gets the very same VarFlowData instance as the source, not a copy,
			// so anything later recorded in that object is visible under both expressions.
			currentFlowState.curExpr2FlowData.put(tgtViewExpr, srcVFD);
		}

		/**
		 * Stores the current execution state of the analysis.
		 * @param pp Program point where to store the information.
		 */
		private void saveCurrentFlowData(ProgramPoint pp) {
			// A fresh map is built so that later puts into curExpr2FlowData do not change what is
			// stored for this program point. The VarFlowData values themselves are shared with the
			// live state, not copied.
			Map<Expression, VarFlowData> copyE2V = new HashMap<Expression, VarFlowData>();
			for (Map.Entry<Expression, VarFlowData> me : currentFlowState.curExpr2FlowData.entrySet()) {
				Expression expr = me.getKey();
				VarFlowData vfd = me.getValue();
				copyE2V.put(expr, vfd);
			}
			mthSumm.pp2VarNamesFlowData.put(pp, copyE2V);
		}

		/**
		 * Makes sure that the current flow state knows about the given expression, and initializes the flow data if it does not.
		 * @param expr expression to check and initialize
		 */
		private void checkForEmptyFlowDataInit(Expression expr) {
			// Existing flow data is left untouched; only an expression not yet in the state gets a
			// fresh VarFlowData(true).
			if (!currentFlowState.curExpr2FlowData.containsKey(expr)) {
				VarFlowData exprVFD = new VarFlowData(true);
				currentFlowState.curExpr2FlowData.put(expr, exprVFD);
			}
		}

		/**
		 * Merges the flow data of an arithmetic expression based on the flow data of the operands.
		 * @param arithmExpr Arithmetic expression for which we want to create the flow data.
		 * @return Flow data for the expression, filled with information about its operands.
		 */
		private VarFlowData mergeFlowDataForOperands(ArithmeticExpression arithmExpr) {
			return FlowAnalysisUtils.mergeFlowDataForOperands(arithmExpr, currentFlowState.curExpr2FlowData, new EvaluationContext(
					numAnalysis));
		}

		/**
		 * Creates a missing flow data entry (if there is none) for a given expression.
		 *
		 * @param expr Expression that is expected to be represented in the flow map.
		 * @return Flow data linked to the expression.
		 */
		private VarFlowData createMissingFlowData(Expression expr) {
			return FlowAnalysisUtils.createMissingFlowData(expr, null, currentFlowState.curExpr2FlowData, new EvaluationContext(
					numAnalysis));
		}

		/**
		 * Creates a missing flow data entry (if there is none) for a given expression.
		 *
		 * @param expr Expression that is expected to be represented in the flow map.
		 * @param vfd Prefetched flow data for the expression.
		 * @return Flow data linked to the expression.
		 */
		private VarFlowData createMissingFlowData(Expression expr, VarFlowData vfd) {
			return FlowAnalysisUtils.createMissingFlowData(expr, vfd, currentFlowState.curExpr2FlowData, new EvaluationContext(
					numAnalysis));
		}

		/**
		 * Resolves all expressions that are somehow covered by the given expression.
		 * @param inputExpr Expression to search.
		 * @return Expressions that are covered by the input expression.
		 */
		private Set<Expression> resolveCoveredExpressions(Expression inputExpr) {
			// Candidates default to the access expressions tracked for the current method.
			return resolveCoveredExpressions(inputExpr, mthTrackedAccessExprs);
		}

		/**
		 * Resolves all expressions that are somehow covered by the given expression.
		 * @param inputExpr Expression to search.
		 * @return Expressions that are covered by the input expression.
		 */
		private Set<Expression> resolveCoveredExpressions(Expression inputExpr, Set<Expression> candidateExprs) {
			return FlowAnalysisUtils.resolveCoveredExpressions(inputExpr, candidateExprs);
		}

		/**
		 * Resolves a list of alias candidates for a given reference expression.
		 * @param pp program point where the original expression is accessed and we want to get its aliases
		 * @param origExpr expression that we want to crawl
		 * @return List of expressions associated with the original expression at the given program point. It is forced that
		 *         the original expression is going to be in the list.
		 */
		private Set<Expression> selectRelevantAliasedExpressions(ProgramPoint pp, Expression origExpr) {
			Set<Expression> aliasedExprs = new HashSet<Expression>();
			// The original expression is always part of the result, even when no program point is
			// given and no alias lookup happens.
			aliasedExprs.add(origExpr);

			if (pp == null) {
				return aliasedExprs;
			}

			// Let the aliasing analysis work to find the aliased expressions
			aliasedExprs.addAll(aliasAnalysis.getAliasesForExpression(pp, origExpr));

			if (origExpr instanceof FieldAccessExpression) {
				// Field accesses might be located on aliased target object
				FieldAccessExpression faOrigExpr = (FieldAccessExpression) origExpr;
				Set<Expression> aliasedTargetObjs = null;
				// Aliases defined directly for the target are used as they are. Otherwise the
				// target is resolved recursively, and that result always includes the target
				// itself. Each recursive call works on an inner expression, so recursion depth is
				// bounded by how deeply the expression is nested.
				if (aliasAnalysis.definesAliasesForExpression(pp, faOrigExpr.targetObj)) {
					aliasedTargetObjs = aliasAnalysis.getAliasesForExpression(pp, faOrigExpr.targetObj);
				} else {
					aliasedTargetObjs = selectRelevantAliasedExpressions(pp, faOrigExpr.targetObj);
				}

				for (Expression aliasTgtObj : aliasedTargetObjs) {
					String aliasTgtObjType = ExpressionUtils.getAccessExprTypeName(aliasTgtObj);

					// If the target object of the alias does not match, we cannot create such field anyway
					// Note that we accept local variable references of type Object as well
					if (!(faOrigExpr.className.equals(aliasTgtObjType)
							|| ((aliasTgtObj instanceof LocalVarExpression) && (aliasTgtObjType.equals("java.lang.Object"))))) {
						continue;
					}

					FieldAccessExpression faAliasExpr = new FieldAccessExpression(aliasTgtObj, faOrigExpr.className,
							faOrigExpr.fieldName, faOrigExpr.fieldType, faOrigExpr.isStatic);

					aliasedExprs.add(faAliasExpr);
				}
			}

			if (origExpr instanceof ArrayAccessExpression) {
				// The target object or the element index may be aliased
				ArrayAccessExpression arrOrigExpr = (ArrayAccessExpression) origExpr;
				Set<Expression> aliasedTargetArrayObjs = null, aliasedElementIndexes = null;

				if (aliasAnalysis.definesAliasesForExpression(pp, arrOrigExpr.targetArrayObj)) {
					aliasedTargetArrayObjs = aliasAnalysis.getAliasesForExpression(pp, arrOrigExpr.targetArrayObj);
				} else {
					aliasedTargetArrayObjs = selectRelevantAliasedExpressions(pp, arrOrigExpr.targetArrayObj);
				}

				if (aliasAnalysis.definesAliasesForExpression(pp, arrOrigExpr.elementIndex)) {
					aliasedElementIndexes = aliasAnalysis.getAliasesForExpression(pp, arrOrigExpr.elementIndex);
				} else {
					aliasedElementIndexes = selectRelevantAliasedExpressions(pp, arrOrigExpr.elementIndex);
				}

				for (Expression aliasTgtArrObj : aliasedTargetArrayObjs) {
					String aliasTgtArrObjType = ExpressionUtils.getAccessExprTypeName(aliasTgtArrObj);

					// If the array types do not match, we cannot create such field array access anyway
					if (!(arrOrigExpr.arrayClassName.equals(aliasTgtArrObjType))) {
						continue;
					}

					for (Expression aliasElemIdx : aliasedElementIndexes) {
						String aliasElemIdxType = ExpressionUtils.getAccessExprTypeName(aliasElemIdx);

						// Accept only constant, arithmetic or int-typed indexes
						if (!(aliasElemIdx instanceof ConstantExpression || aliasElemIdx instanceof ArithmeticExpression
								|| (aliasElemIdxType != null && aliasElemIdxType.equals("int")))) {
							continue;
						}

						ArrayAccessExpression arrAliasExpr = new ArrayAccessExpression(aliasTgtArrObj,
								arrOrigExpr.arrayClassName, aliasElemIdx, arrOrigExpr.elementType);
						aliasedExprs.add(arrAliasExpr);
					}
				}
			}

			// Partial propagation for arithmetic expressions
			if (origExpr instanceof ArithmeticExpression) {
				// Two operands of an arithmetic expression may be aliased, so simply replace them and generate all possibilities
				ArithmeticExpression arithmOrigExpr = (ArithmeticExpression) origExpr;
				Set<Expression> aliasedValues1 = null, aliasedValues2 = null;

				if (aliasAnalysis.definesAliasesForExpression(pp, arithmOrigExpr.value1)) {
					aliasedValues1 = aliasAnalysis.getAliasesForExpression(pp, arithmOrigExpr.value1);
				} else {
					aliasedValues1 = selectRelevantAliasedExpressions(pp, arithmOrigExpr.value1);
				}

				if (aliasAnalysis.definesAliasesForExpression(pp, arithmOrigExpr.value2)) {
					aliasedValues2 = aliasAnalysis.getAliasesForExpression(pp, arithmOrigExpr.value2);
				} else {
					aliasedValues2 = selectRelevantAliasedExpressions(pp, arithmOrigExpr.value2);
				}

				// All combinations of operand aliases are generated, so 3 aliases for value1 and 2
				// for value2 give 6 arithmetic expressions. A set produced by the recursive call
				// always contains the original operand.
				for (Expression aliasVal1 : aliasedValues1) {
					for (Expression aliasVal2 : aliasedValues2) {
						ArithmeticExpression arithmAliasExpr = new ArithmeticExpression(arithmOrigExpr.operator, aliasVal1, aliasVal2);
						aliasedExprs.add(arithmAliasExpr);
					}
				}
			}

			return aliasedExprs;
		}

		/**
		 * Searches the current execution state to find flow data related to the arguments and receiver object, and prepares a
		 * method call description to link the information with the framework processors.
		 * @param callerPP program point of the callsite
		 * @param methodSig signature of the called method
		 * @param rcvObj receiver object
		 * @param arguments list of arguments
		 * @param retValue return value expression
		 * @return filled method call description structure to pass to the framework processors through the analysis plugin
		 * @throws Exception in case of something unexpected happens
		 */
		private FrameworkAnalysisPlugin.MethodCallDescription prepareFrameworkMethodCallDescription(ProgramPoint callerPP, String methodSig,
				Expression rcvObj, List<Expression> arguments, Expression retValue) throws Exception {
			IMethod mth = WALAUtils.findMethod(methodSig, staCtx);

			FrameworkAnalysisPlugin.MethodCallDescription mthCallDesc = new FrameworkAnalysisPlugin.MethodCallDescription();
			mthCallDesc.callSiteLocation = callerPP;
			mthCallDesc.methodObj = mth;

			int paramIndex = 0;

			TypeReference rcvType = null;
			// In WALA a non-static method's parameter 0 is the receiver, so formal argument types
			// start at index 1. For an instance method m(String, int), arguments.get(0) is matched
			// with getParameterType(1) and arguments.get(1) with getParameterType(2). A static
			// method has no receiver slot, so matching starts at 0 and the declaring class is
			// reported as the receiver type.
			if (mth.isStatic()) {
				rcvType = mth.getDeclaringClass().getReference();
			} else {
				rcvType = mth.getParameterType(0);
				paramIndex = 1;
			}

			mthCallDesc.receiverObjTypeName = WALAUtils.getTypeNameStr(rcvType, staCtx);
			mthCallDesc.receiverAttrs = FlowAnalysisUtils.mergeAttributesForAccessPathsOverExpr(currentFlowState.curExpr2FlowData, rcvObj);

			//
			// Types and attributes of arguments
			//
			mthCallDesc.argumentTypeNames = new ArrayList<String>();
			mthCallDesc.argumentAttrs = new ArrayList<Map<String, Set<Object>>>();
			for (Expression arg : arguments) {
				// Function arguments matching - get the type of formal function argument and its attributes
				TypeReference argType = mth.getParameterType(paramIndex);
				String argTypeStr = WALAUtils.getTypeNameStr(argType, staCtx);
				paramIndex++;

				mthCallDesc.argumentTypeNames.add(argTypeStr);
				VarFlowData argVFD = currentFlowState.curExpr2FlowData.get(arg);
				// This guarantees a non-null flow data object, which the attribute blocks below
				// read without null checks.
				argVFD = createMissingFlowData(arg, argVFD);

				Map<String, Set<Object>> argAttrs = FlowAnalysisUtils.mergeAttributesForAccessPathsOverExpr(currentFlowState.curExpr2FlowData, arg);

				// Note that we allow the analyses to extract multiple attributes relevant for multiple types

				// If this is a number, add the constant number value
				if (Utils.isNumericPrimitiveType(argTypeStr)
						|| WALAUtils.existsSubtypeRelationBetweenClasses(argTypeStr, "java.lang.Number", staCtx)) {
					Set<Object> argAttrData = new HashSet<Object>();
					Set<Object> preData = argAttrs.get(Attributes.CONSTANT_VALUE.getAttributeName());
					if (preData != null) {
						argAttrData.addAll(preData);
					}
					argAttrData.addAll(argVFD.getConcreteNumberValues());
					argAttrs.put(Attributes.CONSTANT_VALUE.getAttributeName(), argAttrData);
				}

				// If this is a string, add the constant string value
				if (WALAUtils.existsSubtypeRelationBetweenClasses(argTypeStr, "java.lang.CharSequence", staCtx)) {
					Set<Object> argAttrData = new HashSet<Object>();
					Set<Object> preData = argAttrs.get(Attributes.CONSTANT_VALUE.getAttributeName());
					if (preData != null) {
						argAttrData.addAll(preData);
					}
					argAttrData.addAll(argVFD.getConcreteStringValues());
					argAttrs.put(Attributes.CONSTANT_VALUE.getAttributeName(), argAttrData);
				}

				// If this is an enumeration item, try to get the ordinal value of the accessed enum item
				if (WALAUtils.existsSubtypeRelationBetweenClasses(argTypeStr, "java.lang.Enum", staCtx)) {
					Set<Object> argAttrData = new HashSet<Object>();
					Set<Object> preData = argAttrs.get(Attributes.CONSTANT_VALUE.getAttributeName());
					if (preData != null) {
						argAttrData.addAll(preData);
					}
					Object ordinalValue = ExpressionUtils.extractOrdinalValueForEnumItemAccess(arg);
					if (ordinalValue != null) {
						argAttrData.add(ordinalValue);
					}
					argAttrs.put(Attributes.CONSTANT_VALUE.getAttributeName(), argAttrData);
				}

				// If this is a class, try to resolve the full class name
				if (WALAUtils.existsSubtypeRelationBetweenClasses(argTypeStr, "java.lang.Class", staCtx)) {
					Set<Object> argAttrData = new HashSet<Object>();
					Set<Object> preData = argAttrs.get(Attributes.CONSTANT_VALUE.getAttributeName());
					if (preData != null) {
						argAttrData.addAll(preData);
					}

					String clsName = ExpressionUtils.extractClassNameFromDirectClassAccess(arg);
					if (clsName != null) {
						argAttrData.add(clsName);
					}
					argAttrs.put(Attributes.CONSTANT_VALUE.getAttributeName(), argAttrData);
				}

				// If this is an object, add all possibly related values
				if (WALAUtils.existsSubtypeRelationBetweenClasses(argTypeStr, "java.lang.Object", staCtx)) {
					Set<Object> argAttrData = new HashSet<Object>();
					Set<Object> preData = argAttrs.get(Attributes.CONSTANT_VALUE.getAttributeName());
					if (preData != null) {
						argAttrData.addAll(preData);
					}
					argAttrData.addAll(argVFD.getConcreteStringValues());
					argAttrData.addAll(argVFD.getConcreteNumberValues());
					argAttrs.put(Attributes.CONSTANT_VALUE.getAttributeName(), argAttrData);
				}

				// If this is a collection or a map, and we have determined its contents, add relevant values
				if (WALAUtils.existsSubtypeRelationBetweenClasses(argTypeStr, "java.util.Collection", staCtx)
						|| WALAUtils.existsSubtypeRelationBetweenClasses(argTypeStr, "java.util.Map", staCtx)
						|| WALAUtils.existsSubtypeRelationBetweenClasses(argTypeStr, "java.util.Iterator", staCtx)
						|| WALAUtils.existsSubtypeRelationBetweenClasses(argTypeStr, "java.lang.Iterable", staCtx)) {
					Set<Object> argAttrData = new HashSet<Object>();
					Set<Object> preData = argAttrs.get(Attributes.CONSTANT_VALUE.getAttributeName());
					if (preData != null) {
						argAttrData.addAll(preData);
					}
					argAttrData.addAll(argVFD.getConcreteStringValues());
					argAttrData.addAll(argVFD.getConcreteNumberValues());
					argAttrs.put(Attributes.CONSTANT_VALUE.getAttributeName(), argAttrData);
				}

				// If we have an input stream of some sort, or a file, extract the content string value and the filename value
				if (WALAUtils.existsSubtypeRelationBetweenClasses(argTypeStr, "java.io.InputStream", staCtx)
						|| WALAUtils.existsSubtypeRelationBetweenClasses(argTypeStr, "java.io.Reader", staCtx)
						|| WALAUtils.existsSubtypeRelationBetweenClasses(argTypeStr, "java.io.File", staCtx)
						|| WALAUtils.existsSubtypeRelationBetweenClasses(argTypeStr, "java.util.Properties", staCtx)) {
					Set<Object> argAttrDataFN = new HashSet<Object>();
					Set<Object> argAttrDataSC = new HashSet<Object>();

					Set<Object> preDataFN = argAttrs.get(Attributes.FILE_NAME.getAttributeName());
					if (preDataFN != null) {
						argAttrDataFN.addAll(preDataFN);
					}

					Set<Object> preDataSC = argAttrs.get(Attributes.STREAM_CONTENT.getAttributeName());
					if (preDataSC != null) {
						argAttrDataSC.addAll(preDataSC);
					}

					// Every value stored under "io:epa" must be a StreamIOEndpointAction, or the
					// cast throws ClassCastException.
					for (Object obj : argVFD.getAttributeValues("io:epa")) {
						StreamIOEndpointAction epa = (StreamIOEndpointAction) obj;

						// For input streams, the locations are the filenames
						if (epa.locations != null) {
							argAttrDataFN.addAll(epa.locations);
						}

						// For input streams, the contentStrings are the actual contents
						if (epa.contentStrings != null) {
							argAttrDataSC.addAll(epa.contentStrings);
						}
					}

					// Both attributes are always written for stream, reader, file and properties
					// arguments, even as empty sets when no endpoint action is known.
					argAttrs.put(Attributes.FILE_NAME.getAttributeName(), argAttrDataFN);
					argAttrs.put(Attributes.STREAM_CONTENT.getAttributeName(), argAttrDataSC);
				}

				// If this is a key-value mapping, then get all relevant information about the keys and values
				if (WALAUtils.existsSubtypeRelationBetweenClasses(argTypeStr, "java.util.Map", staCtx)) {
					// We have to resolve all keys separately for each key value
					Set<Object> argAttrDataMK = new HashSet<Object>();
					Set<Object> argAttrDataMV = new HashSet<Object>();
					Set<Object> argAttrDataMK2V = new HashSet<Object>();

					Set<Object> preDataMK = argAttrs.get(Attributes.MAP_KEYS.getAttributeName());
					if (preDataMK != null) {
						argAttrDataMK.addAll(preDataMK);
					}

					Set<Object> preDataMV = argAttrs.get(Attributes.MAP_VALUES.getAttributeName());
					if (preDataMV != null) {
						argAttrDataMV.addAll(preDataMV);
					}

					Set<Object> preDataMK2V = argAttrs.get(Attributes.MAP_KEYS_TO_VALUES.getAttributeName());
					if (preDataMK2V != null) {
						argAttrDataMK2V.addAll(preDataMK2V);
					}

					Set<String> argStringKeys = argVFD.getConcreteStringValuesFromBox("mapkeys");
					Set<Number> argNumberKeys = argVFD.getConcreteNumberValuesFromBox("mapkeys");
					Set<FlowDataSourceID> argDataSourceKeys = argVFD.getDataSourcesFromBox("mapkeys");

					// Combine string, numeric and data source keys
					Set<Object> argCombinedKeys = new HashSet<Object>();
					argCombinedKeys.addAll(argStringKeys);
					argCombinedKeys.addAll(argNumberKeys);
					argCombinedKeys.addAll(argDataSourceKeys);
					// The combined key set is added as a single element, so MAP_KEYS holds a set
					// of sets. MAP_VALUES likewise holds sets, and MAP_KEYS_TO_VALUES holds maps,
					// next to any entries already merged from access paths.
					argAttrDataMK.add(argCombinedKeys);

					Set<Object> argCombinedValues = new HashSet<Object>();
					argCombinedValues.addAll(argVFD.getConcreteStringValuesFromBox("mapvalues"));
					argCombinedValues.addAll(argVFD.getConcreteNumberValuesFromBox("mapvalues"));
					argCombinedValues.addAll(argVFD.getDataSourcesFromBox("mapvalues"));
					argAttrDataMV.add(argCombinedValues);

					Map<Object, Set<Object>> argMapKeyToRelValues = new HashMap<Object, Set<Object>>();
					for (Object key : argCombinedKeys) {
						Set<String> strValues = argVFD.getConcreteStringValuesRelatedToKey(key);
						Set<Number> numValues = argVFD.getConcreteNumberValuesRelatedToKey(key);
						Set<FlowDataSourceID> dsValues = argVFD.getDataSourcesRelatedToKey(key);
						// Keys come from a set, so each key is visited once and always gets a
						// freshly created related-values set.
						Set<Object> relatedVals = argMapKeyToRelValues.get(key);
						if (relatedVals == null) {
							relatedVals = new HashSet<Object>();
							argMapKeyToRelValues.put(key, relatedVals);
						}
						relatedVals.addAll(strValues);
						relatedVals.addAll(numValues);
						relatedVals.addAll(dsValues);
					}

					argAttrDataMK2V.add(argMapKeyToRelValues);

					argAttrs.put(Attributes.MAP_KEYS.getAttributeName(), argAttrDataMK);
					argAttrs.put(Attributes.MAP_VALUES.getAttributeName(), argAttrDataMV);
					argAttrs.put(Attributes.MAP_KEYS_TO_VALUES.getAttributeName(), argAttrDataMK2V);
				}

				mthCallDesc.argumentAttrs.add(argAttrs);
			}

			//
			// Return value type
			//
			TypeReference retType = mth.getReturnType();
			mthCallDesc.returnTypeName = WALAUtils.getTypeNameStr(retType, staCtx);

			// Collect flow information of all implementations of the callback methods requested by the plugins
			mthCallDesc.callbackMthSig2FlowInfo = new HashMap<String, List<DataEndpointFlowInfo>>();
			// Only called methods for which a plugin requested callback flow information get
			// entries. For every other method the map stays empty but non-null.
			Set<String> reqCbMthSigs = pluginsMthSig2FlowInfoRequests.get(methodSig);
			if (reqCbMthSigs != null) {
				for (String cbMthSig : reqCbMthSigs) {
					Set<String> implCallbackMethodSigs = FlowAnalysisUtils.getAllConcreteImplMethods(cbMthSig, true, staCtx);

					List<DataEndpointFlowInfo> cbMthDFIs = new ArrayList<DataEndpointFlowInfo>();

					for (String implCbMthSig : implCallbackMethodSigs) {
						// We have to analyze the methods that needs the framework flow information
						Map<InvocationContext, MethodFlowSummary> implCallbackMthSummaries = getSummariesForMethod(implCbMthSig);

						// Summaries from every invocation context of every concrete implementation
						// are flattened into one list per requested callback signature.
						for (MethodFlowSummary implCbMthSumm : implCallbackMthSummaries.values()) {
							List<DataEndpointFlowInfo> implCbSummDFIs = FrameworkCallbackMethodFlowInfo
									.createListFromMethodSummary(implCbMthSumm, staCtx);
							cbMthDFIs.addAll(implCbSummDFIs);
						}
					}

					mthCallDesc.callbackMthSig2FlowInfo.put(cbMthSig, cbMthDFIs);
				}
			}

			return mthCallDesc;
		}


		/**
		 * Applies a plugin's effects description for one framework call at callerPP. The receiver,
		 * return value, argument accesses and mapped fields all get fresh or copied flow data in
		 * the current state. The resulting query or update action is recorded in the method
		 * summary.
		 */
		private void processFrameworkMethodFlowEffects(ProgramPoint callerPP, String methodSig, Expression rcvObj,
				List<Expression> arguments, Expression retValue,
				FrameworkAnalysisPlugin.MethodEffectsDescription mthEffectsDesc) throws Exception {
			IMethod mth = WALAUtils.findMethod(methodSig, staCtx);
			TypeReference rcvObjType = null;
			if (mth.isStatic()) {
				rcvObjType = mth.getDeclaringClass().getReference();
			} else {
				// For an instance method WALA counts the implicit receiver as parameter 0, so its
				// type is the receiver type; a static method has no receiver, and its declaring
				// class is used instead.
				rcvObjType = mth.getParameterType(0);
			}
			String rcvObjTypeName = WALAUtils.getTypeNameStr(rcvObjType, staCtx);
			String retTypeName = WALAUtils.getTypeNameStr(mth.getReturnType(), staCtx);
			List<String> retTypeParams = WALAUtils.getReturnTypeParamNames(mth);
			VarFlowData rcvObjVFD = currentFlowState.curExpr2FlowData.get(rcvObj);
			if (rcvObjVFD == null) {
				rcvObjVFD = createMissingFlowData(rcvObj);
			} else {
				// The data is copied before it is changed, and the copy replaces the entry in the
				// current state. Any other holder of the previous instance therefore keeps its old
				// contents.
				rcvObjVFD = rcvObjVFD.copy();
			}
			currentFlowState.curExpr2FlowData.put(rcvObj, rcvObjVFD);
			List<VarFlowData> mergedArgumentsAccVFD = new ArrayList<VarFlowData>();
			for (Expression argumentExpr : arguments) {
				VarFlowData mergedArgVFD = new VarFlowData(true);
				for (Expression accExpr : currentFlowState.curExpr2FlowData.keySet()) {
					// This matches the argument expression itself and every tracked access
					// expression that starts with it, such as its fields. All of their data is
					// folded into one entry per argument, and the entries keep argument order.
					if (ExpressionUtils.containsPrefix(accExpr, argumentExpr)) {
						VarFlowData accVFD = currentFlowState.curExpr2FlowData.get(accExpr);
						if (accVFD == null) {
							accVFD = createMissingFlowData(accExpr);
							currentFlowState.curExpr2FlowData.put(accExpr, accVFD);
						}
						mergedArgVFD.joinWith(accVFD);
					}
				}
				mergedArgumentsAccVFD.add(mergedArgVFD);
			}
			VarFlowData retVFD = null;
			if (retValue != null) {
				retVFD = currentFlowState.curExpr2FlowData.get(retValue);
				if (retVFD == null) {
					retVFD = createMissingFlowData(retValue);
				} else {
					retVFD = retVFD.copy();
				}
				currentFlowState.curExpr2FlowData.put(retValue, retVFD);
			}
			// Process results
			if (mthEffectsDesc.resultFlowInfos == null) {
				mthEffectsDesc.resultFlowInfos = new ArrayList<DataEndpointFlowInfo>();
			}
			for (DataEndpointFlowInfo dfi : mthEffectsDesc.resultFlowInfos) {
				VarFlowData actionVFD = new VarFlowData(true);
				List<VarFlowData> dsVFDs = new ArrayList<VarFlowData>();
				// Create a new datasource for the call
				DataEndpointID dsDE = new DataEndpointID(dfi.getDataSourceRep(), callerPP);
				FlowAnalysisUtils.setFieldNamesPermittedByFrameworkDataSource(dsDE, dfi);
				DataEndpointFieldID dsDEF = new DataEndpointFieldID(dsDE, "__UNDEFINED__");
				// Only query and update actions attach the data source. dsVFDs collects the flow
				// data that receives it: the return value, the receiver and each out-argument.
				// That list is also the target of the data source attributes below.
				if (dfi.isQueryAction() || dfi.isUpdateAction()) {
					// Add datasource to the return value
					if (retValue != null) {
						retVFD.addDataSource(dsDEF);
						dsVFDs.add(retVFD);
					}
					// Add datasource for this object
					rcvObjVFD.addDataSource(dsDEF);
					dsVFDs.add(rcvObjVFD);
					// Add datasource for each out-parameter of the method
					if (dfi.getOutputArgumentIndexes() != null) {
						List<Integer> outArgIndexes = dfi.getOutputArgumentIndexes();
						for (int i = 0; i < outArgIndexes.size(); i++) {
							// Out-argument indexes are zero-based positions in the explicit
							// argument list. An index outside it throws IndexOutOfBoundsException.
							Expression argExpr = arguments.get(outArgIndexes.get(i).intValue());
							VarFlowData argVFD = currentFlowState.curExpr2FlowData.get(argExpr);
							if (argVFD == null) {
								argVFD = createMissingFlowData(argExpr);
							} else {
								argVFD = argVFD.copy();
							}
							currentFlowState.curExpr2FlowData.put(argExpr, argVFD);
							argVFD.addDataSource(dsDEF);
							dsVFDs.add(argVFD);
						}
					}
				}
				// Note propagated fields over result map
				Set<Object> propagatedFieldsOverMapResult = null;
				// Add data source attributes
				if (dfi.getDataSourceAttributes() != null) {
					for (Map.Entry<String, Set<Object>> me : dfi.getDataSourceAttributes().entrySet()) {
						String attrName = me.getKey();
						Set<Object> attrValues = me.getValue();
						for (VarFlowData dsFD : dsVFDs) {
							dsFD.replaceAttributeValues(attrName, attrValues);
						}
					}
				}
				// Add returnObjectAttributes
				if ((dfi.getReturnObjectAttributes() != null) && (retVFD != null)) {
					for (Map.Entry<String, Set<Object>> me : dfi.getReturnObjectAttributes().entrySet()) {
						String attrName = me.getKey();
						Set<Object> attrValues = me.getValue();
						retVFD.replaceAttributeValues(attrName, attrValues);
					}
					Set<Object> attrValuesDSMK = dfi.getReturnObjectAttributes().get(Attributes.DATASOURCE_MAP_KEY.getAttributeName());
					if ((attrValuesDSMK != null) && (!attrValuesDSMK.isEmpty())) {
						if (propagatedFieldsOverMapResult == null) {
							propagatedFieldsOverMapResult = new HashSet<Object>();
						}
						propagatedFieldsOverMapResult.addAll(attrValuesDSMK);
					}
				}
				// Add receiverObjectAttributes
				if (dfi.getReceiverObjectAttributes() != null) {
					for (Map.Entry<String, Set<Object>> me : dfi.getReceiverObjectAttributes().entrySet()) {
						String attrName = me.getKey();
						Set<Object> attrValues = me.getValue();
						rcvObjVFD.replaceAttributeValues(attrName, attrValues);
					}
				}
				// Add outputArgumentAttributes
				if ((dfi.getOutputArgumentIndexes() != null) && (dfi.getOutputArgumentAttributes() != null)) {
					List<Integer> outArgIndexes = dfi.getOutputArgumentIndexes();
					List<Map<String, Set<Object>>> outArgAttribs = dfi.getOutputArgumentAttributes();
					for (int i = 0; i < outArgIndexes.size(); i++) {
						Expression argExpr = arguments.get(outArgIndexes.get(i).intValue());
						VarFlowData argVFD = currentFlowState.curExpr2FlowData.get(argExpr);
						// Attribute maps are matched to out-arguments by position in
						// outputArgumentIndexes. A null entry means the argument gets no
						// attributes.
						Map<String, Set<Object>> argAttrs = outArgAttribs.get(i);
						if (argAttrs != null) {
							for (Map.Entry<String, Set<Object>> meAT : argAttrs.entrySet()) {
								String attrName = meAT.getKey();
								Set<Object> attrValues = meAT.getValue();
								argVFD.replaceAttributeValues(attrName, attrValues);
							}
							Set<Object> attrValuesDSMK = argAttrs.get(Attributes.DATASOURCE_MAP_KEY.getAttributeName());
							if ((attrValuesDSMK != null) && (!attrValuesDSMK.isEmpty())) {
								if (propagatedFieldsOverMapResult == null) {
									propagatedFieldsOverMapResult = new HashSet<Object>();
								}
								propagatedFieldsOverMapResult.addAll(attrValuesDSMK);
							}
						}
					}
				}
				// Compute the action
				if (dfi.isQueryAction()) {
					if (retValue != null) {
						actionVFD.joinWith(retVFD);
					}
					actionVFD.joinWith(rcvObjVFD);
					if (dfi.getOutputArgumentIndexes() != null) {
						List<Integer> outArgIndexes = dfi.getOutputArgumentIndexes();
						for (int i = 0; i < outArgIndexes.size(); i++) {
							Expression argExpr = arguments.get(outArgIndexes.get(i).intValue());
							VarFlowData argVFD = currentFlowState.curExpr2FlowData.get(argExpr);
							actionVFD.joinWith(argVFD);
						}
					}
					// The new action is joined with the action already recorded for this call
					// site. Repeated visits and several results at the same call therefore
					// accumulate instead of overwriting.
					VarFlowData queryVFD = mthSumm.pp2FrameworkQueries.get(callerPP);
					if (queryVFD != null) {
						actionVFD.joinWith(queryVFD);
					}
				}
				if (dfi.isUpdateAction()) {
					actionVFD.joinWith(rcvObjVFD);
					for (VarFlowData mergedArgVFD : mergedArgumentsAccVFD) {
						// Each merged argument is joined through a copy filtered by
						// libraryPluginAttributes, so the merged list itself stays unchanged.
						VarFlowData copyArgVFD = mergedArgVFD.copyWithoutOtherAttributes(libraryPluginAttributes);
						actionVFD.joinWith(copyArgVFD);
					}
					VarFlowData updateVFD = mthSumm.pp2FrameworkUpdates.get(callerPP);
					if (updateVFD != null) {
						actionVFD.joinWith(updateVFD);
					}
				}
				// Both actions are stored only after the query and the update parts are computed.
				// A result that is both a query and an update stores the same joined object under
				// both maps.
				if (dfi.isQueryAction()) {
					mthSumm.pp2FrameworkQueries.put(callerPP, actionVFD);
				}
				if (dfi.isUpdateAction()) {
					mthSumm.pp2FrameworkUpdates.put(callerPP, actionVFD);
				}
				// Process side-effects on mapped fields in return value
				if (dfi.getReturnObjectFieldsMapping() != null) {
					for (Map.Entry<String, Set<Object>> meDS : dfi.getReturnObjectFieldsMapping().entrySet()) {
						String fieldName = meDS.getKey();
						Set<Object> dsObjs = meDS.getValue();
						// Avoid some fields for "map" operations
						if ((propagatedFieldsOverMapResult != null) && (!propagatedFieldsOverMapResult.contains(fieldName))) {
							continue;
						}
						// Search for the type targeted by the side-effect
						IField fieldObj = null;
						// The field is first looked up on the declared return type, then on its
						// type parameters, and the first match wins. Fields found on neither are
						// skipped.
						fieldObj = WALAUtils.getField(retTypeName, fieldName, staCtx);
						if (fieldObj == null) {
							for (String typeParamName : retTypeParams) {
								fieldObj = WALAUtils.getField(typeParamName, fieldName, staCtx);
								if (fieldObj != null) {
									break;
								}
							}
						}
						if (fieldObj == null) {
							// No type found
							continue;
						}
						String fieldType = WALAUtils.getTypeNameStr(fieldObj.getFieldTypeReference(), staCtx);
						String declaringRetClsName = WALAUtils.findDeclaringClassForField(retTypeName, fieldName, staCtx);
						Expression retFieldExpr = new FieldAccessExpression(retValue, declaringRetClsName, fieldName, fieldType,
								fieldObj.isStatic());
						// Prepare side-effects on return value
						VarFlowData retFieldVFD = currentFlowState.curExpr2FlowData.get(retFieldExpr);
						if (retFieldVFD == null) {
							retFieldVFD = createMissingFlowData(retFieldExpr);
						} else {
							retFieldVFD = retFieldVFD.copy();
						}
						currentFlowState.curExpr2FlowData.put(retFieldExpr, retFieldVFD);
						// Expressions that repeat a field access are still given flow data but are
						// not tracked for the method. This keeps chains like a.next.next from
						// growing the tracked set without bound.
						if (!ExpressionUtils.containsDuplicateFieldAccessSubexpressions(retFieldExpr)) {
							mthTrackedAccessExprs.add(retFieldExpr);
						}
						// Add data sources
						Set<FlowDataSourceID> defIDs = new HashSet<FlowDataSourceID>();
						for (Object obj : dsObjs) {
							// Each data source object becomes its own endpoint at the calling
							// program point, with the field name left as "__UNDEFINED__".
							defIDs.add(new DataEndpointFieldID(new DataEndpointID(obj, callerPP), "__UNDEFINED__"));
						}
						retFieldVFD.addDataSources(defIDs);
						// Add attributes of the data sources
						if (dfi.getReturnObjectFieldsAttributes() != null) {
							Map<String, Set<Object>> fieldAttribs = dfi.getReturnObjectFieldsAttributes().get(fieldName);
							if (fieldAttribs != null) {
								for (Map.Entry<String, Set<Object>> meAT : fieldAttribs.entrySet()) {
									String attrName = meAT.getKey();
									Set<Object> attrValues = meAT.getValue();
									retFieldVFD.replaceAttributeValues(attrName, attrValues);
								}
							}
						}
					}
				}
				// Process side-effects on mapped fields in receiver object
				if (dfi.getReceiverObjectFieldsMapping() != null) {
					for (Map.Entry<String, Set<Object>> meDS : dfi.getReceiverObjectFieldsMapping().entrySet()) {
						String fieldName = meDS.getKey();
						Set<Object> dsObjs = meDS.getValue();
						// Search for the type targeted by the side-effect
						IField fieldObj = WALAUtils.getField(rcvObjTypeName, fieldName, staCtx);
						if (fieldObj == null) {
							// No type found
							continue;
						}
						String fieldType = WALAUtils.getTypeNameStr(fieldObj.getFieldTypeReference(), staCtx);
						String declaringRcvObjClsName = WALAUtils.findDeclaringClassForField(rcvObjTypeName, fieldName, staCtx);
						Expression rcvFieldExpr = new FieldAccessExpression(rcvObj, declaringRcvObjClsName, fieldName, fieldType,
								fieldObj.isStatic());
						// Prepare side-effects on receiver object
						VarFlowData rcvFieldVFD = currentFlowState.curExpr2FlowData.get(rcvFieldExpr);
						if (rcvFieldVFD == null) {
							rcvFieldVFD = createMissingFlowData(rcvFieldExpr);
						} else {
							rcvFieldVFD = rcvFieldVFD.copy();
						}
						currentFlowState.curExpr2FlowData.put(rcvFieldExpr, rcvFieldVFD);
						if (!ExpressionUtils.containsDuplicateFieldAccessSubexpressions(rcvFieldExpr)) {
							mthTrackedAccessExprs.add(rcvFieldExpr);
						}
						// Add data sources
						Set<FlowDataSourceID> defIDs = new HashSet<FlowDataSourceID>();
						for (Object obj : dsObjs) {
							defIDs.add(new DataEndpointFieldID(new DataEndpointID(obj, callerPP), "__UNDEFINED__"));
						}
						rcvFieldVFD.addDataSources(defIDs);
						// Add attributes of the data sources
						if (dfi.getReceiverObjectFieldsAttributes() != null) {
							Map<String, Set<Object>> fieldAttribs = dfi.getReceiverObjectFieldsAttributes().get(fieldName);
							if (fieldAttribs != null) {
								for (Map.Entry<String, Set<Object>> meAT : fieldAttribs.entrySet()) {
									String attrName = meAT.getKey();
									Set<Object> attrValues = meAT.getValue();
									rcvFieldVFD.replaceAttributeValues(attrName, attrValues);
								}
							}
						}
					}
				}
				// Process side-effects on mapped fields in out-arguments
				if ((dfi.getOutputArgumentIndexes() != null) && (dfi.getOutputArgumentFieldsMapping() != null)) {
					List<Integer> outArgIndexes = dfi.getOutputArgumentIndexes();
					List<Map<String, Set<Object>>> outArgMappings = dfi.getOutputArgumentFieldsMapping();
					// WALA parameter positions include the receiver for instance methods, while
					// out-argument indexes count only explicit arguments. For example,
					// out-argument index 1 of an instance method is WALA parameter 2.
					int argStartPos = 0;
					if (!mth.isStatic()) {
						++argStartPos;
					}
					for (int i = 0; i < outArgIndexes.size(); i++) {
						int argIndex = outArgIndexes.get(i).intValue();
						int argPos = argStartPos + argIndex;
						TypeReference argType = mth.getParameterType(argPos);
						String argTypeName = WALAUtils.getTypeNameStr(argType, staCtx);
						List<String> argTypeParams = WALAUtils.getArgumentTypeParamNames(mth, argIndex);
						Expression argExpr = arguments.get(argIndex);
						// The mapping list runs parallel to outputArgumentIndexes. A null entry
						// skips that out-argument.
						Map<String, Set<Object>> argMapping = outArgMappings.get(i);
						if (argMapping == null) {
							continue;
						}
						for (Map.Entry<String, Set<Object>> meDS : argMapping.entrySet()) {
							String fieldName = meDS.getKey();
							Set<Object> dsObjs = meDS.getValue();
							// Avoid some fields for "map" operations
							if ((propagatedFieldsOverMapResult != null) && (!propagatedFieldsOverMapResult.contains(fieldName))) {
								continue;
							}
							// Search for the type targeted by the side-effect
							IField fieldObj = null;
							fieldObj = WALAUtils.getField(argTypeName, fieldName, staCtx);
							if (fieldObj == null) {
								for (String typeParamName : argTypeParams) {
									fieldObj = WALAUtils.getField(typeParamName, fieldName, staCtx);
									if (fieldObj != null) {
										break;
									}
								}
							}
							if (fieldObj == null) {
								// No type found
								continue;
							}
							String fieldType = WALAUtils.getTypeNameStr(fieldObj.getFieldTypeReference(), staCtx);
							String declaringArgClsName = WALAUtils.findDeclaringClassForField(argTypeName, fieldName, staCtx);
							Expression argFieldExpr = new FieldAccessExpression(argExpr, declaringArgClsName, fieldName, fieldType,
									fieldObj.isStatic());
							// Prepare side-effects on out-argument
							VarFlowData argFieldVFD = currentFlowState.curExpr2FlowData.get(argFieldExpr);
							if (argFieldVFD == null) {
								argFieldVFD = createMissingFlowData(argFieldExpr);
							} else {
								argFieldVFD = argFieldVFD.copy();
							}
							currentFlowState.curExpr2FlowData.put(argFieldExpr, argFieldVFD);
							if (!ExpressionUtils.containsDuplicateFieldAccessSubexpressions(argFieldExpr)) {
								mthTrackedAccessExprs.add(argFieldExpr);
							}
							// Add data sources
							Set<FlowDataSourceID> defIDs = new HashSet<FlowDataSourceID>();
							for (Object obj : dsObjs) {
								defIDs.add(new DataEndpointFieldID(new DataEndpointID(obj, callerPP), "__UNDEFINED__"));
							}
							argFieldVFD.addDataSources(defIDs);
							// Add attributes of the data sources
							if (dfi.getOutputArgumentFieldsAttributes() != null) {
								List<Map<String, Map<String, Set<Object>>>> outArgFieldsAttribs = dfi
										.getOutputArgumentFieldsAttributes();
								// The field attribute list is indexed by the same position i as
								// the mapping list.
								Map<String, Map<String, Set<Object>>> outArgFieldAttribs = outArgFieldsAttribs.get(i);
								if (outArgFieldAttribs != null) {
									Map<String, Set<Object>> fieldAttribs = outArgFieldAttribs.get(fieldName);
									if (fieldAttribs != null) {
										for (Map.Entry<String, Set<Object>> meAT : fieldAttribs.entrySet()) {
											String attrName = meAT.getKey();
											Set<Object> attrValues = meAT.getValue();
											argFieldVFD.replaceAttributeValues(attrName, attrValues);
										}
									}
								}
							}
						}
					}
				}
			}
			// Mark analyzed callbacks
			for (String cbMthSig : mthEffectsDesc.callbackMethodsToAnalyze) {
				// Every concrete implementation of a callback counts as analyzed in this method's
				// summary, not only the declared signature.
				Set<String> implCallbackMethodSigs = FlowAnalysisUtils.getAllConcreteImplMethods(cbMthSig, true, staCtx);
				mthSumm.libraryCallbacks.addAll(implCallbackMethodSigs);
			}
			// Record the callbacks requested for this framework method
			Set<String> reqs = pluginsMthSig2FlowInfoRequests.get(methodSig);
			if (reqs == null) {
				reqs = new HashSet<String>();
				pluginsMthSig2FlowInfoRequests.put(methodSig, reqs);
			}
			reqs.addAll(mthEffectsDesc.callbackMethodsToAnalyze);
			// Associate callback with launching application method signatures
			for (String cbMthSig : mthEffectsDesc.callbackMethodsToAnalyze) {
				Set<String> implCallbackMethodSigs = FlowAnalysisUtils.getAllConcreteImplMethods(cbMthSig, true, staCtx);
				for (String implCbMthSig : implCallbackMethodSigs) {
					Set<String> triggerMthSigs = libCallback2TriggerAppMthSigs.get(implCbMthSig);
					if (triggerMthSigs == null) {
						triggerMthSigs = new HashSet<String>();
						libCallback2TriggerAppMthSigs.put(implCbMthSig, triggerMthSigs);
					}
					triggerMthSigs.add(callerPP.methodSig);
				}
			}
		}


		/**
		 * Introduces a piece of framework data in a field of an object.
		 * 
		 * @param curPP program point of instruction
		 * @param tgtObj object whose field is updated
		 * @param fieldExpr field expression
		 */
		private void propagateFrameworkDataSourcesFromObjectToField(ProgramPoint curPP, Expression tgtObj, FieldAccessExpression fieldExpr)
		{
			// Get flow data of target object.
			VarFlowData tgtObjVFD = currentFlowState.curExpr2FlowData.get(tgtObj);
			// With no recorded data for the object, a fresh VarFlowData(true) stands in, so the
			// loop sees only what such an instance carries.
			if (tgtObjVFD == null) {
				tgtObjVFD = new VarFlowData(true);
			}

			// Get flow data of the updated field.
			VarFlowData fieldExprVFD = currentFlowState.curExpr2FlowData.get(fieldExpr);
			if (fieldExprVFD == null) {
				fieldExprVFD = new VarFlowData(true);
			} else {
				// Copied so that adding sources below leaves untouched any instance that other
				// expressions or saved states may still hold.
				fieldExprVFD = fieldExprVFD.copy();
			}

			// For each piece of framework data in the target object introduce a piece in the field.
			for (FlowDataSourceID dsID : tgtObjVFD.getDataSources())
			{
				DataEndpointFieldID tgtObjDFID = null;
				// Only field-level endpoint sources are carried into the field. Sources of any
				// other kind in the object add nothing to it.
				if (dsID instanceof DataEndpointFieldID)
				{
					tgtObjDFID = (DataEndpointFieldID) dsID;
					DataEndpointFieldID fieldExprDFID = null;
					// A monitored field gets its own field identity under the same data object.
					// Any other field inherits the identity of the object it was read from, so an
					// unmonitored field keeps the object's tracking.
					if (tgtObjDFID.dataObjID.permittedFieldNames.contains(fieldExpr.fieldName)) {
						// Directly "drilling down" when changed field is among monitored ones.
						fieldExprDFID = new DataEndpointFieldID(tgtObjDFID.dataObjID, fieldExpr.fieldName);
					} else {
						// Copying the field data from the original object. 
						fieldExprDFID = new DataEndpointFieldID(tgtObjDFID.dataObjID, tgtObjDFID.fieldID);
					}
					// Each derived source records where it was retrieved, so later reports can
					// point back to this instruction.
					fieldExprDFID.retrievedAtPPs.add(curPP);
					fieldExprVFD.addDataSource(fieldExprDFID);
				}
			}

			// The field's entry is always replaced, even when no source was added.
			currentFlowState.curExpr2FlowData.put(fieldExpr, fieldExprVFD);
		}
		
		/**
		 * Creates an instance of description of a library method call.
		 * 
		 * @param callerPP program point of the call
		 * @param methodSig callee method signature
		 * @param rcvObj receiver object expression
		 * @param arguments argument expressions
		 * @param retValue return value expression
		 * @return created library call description
		 * @throws Exception thrown when raised from FlowAnalysisUtils
		 */
		private LibraryFlowAnalysisPlugin.LibraryMethodCallDescription prepareLibraryMethodCallDescription(ProgramPoint callerPP, String methodSig, Expression rcvObj, List<Expression> arguments, ReturnValueExpression retValue) throws Exception
		{
			// Create description with empty callbacks.
			LibraryFlowAnalysisPlugin.LibraryMethodCallDescription mthCallDesc = new LibraryFlowAnalysisPlugin.LibraryMethodCallDescription(callerPP, methodSig, rcvObj, arguments, retValue);
			// Both maps are always set, so plug-ins get empty maps rather than null when no
			// callbacks were requested.
			mthCallDesc.callbackMthSig2ExprFlowData = new HashMap<String, Map<Expression, VarFlowData>>();
			mthCallDesc.callbackMthSig2ReturnExprs = new HashMap<String, Set<Expression>>();

			// Plug-ins must express in advance for which callbacks of a method they request flow information.
			Set<String> reqCbMthSigs = pluginsMthSig2FlowInfoRequests.get(methodSig);
			// A library method that no plug-in asked about gets a description with empty callback
			// maps.
			if (reqCbMthSigs != null)
			{
				// Retrieve expression flow data for each callback.
				for (String cbMthSig : reqCbMthSigs)
				{
					// Resolve all concrete implementations of the callback.
					Set<String> implCallbackMethodSigs = FlowAnalysisUtils.getAllConcreteImplMethods(cbMthSig, true, staCtx);

					// Sum flow data from all method implementations.
					Map<Expression, VarFlowData> cbMthExpr2FlowData = new HashMap<Expression, VarFlowData>();
					Set<Expression> cbMthReturnExprs = new HashSet<Expression>();
					for (String implCbMthSig : implCallbackMethodSigs)
					{
						// Summaries of every implementation under every invocation context are
						// merged, so the callback data over-approximates all of them.
						Map<InvocationContext, MethodFlowSummary> implCallbackMthSummaries = getSummariesForMethod(implCbMthSig);
						for (MethodFlowSummary implCbMthSumm : implCallbackMthSummaries.values())
						{
							Map<Expression, VarFlowData> implCbSummExpr2FlowData = FlowAnalysisUtils.createMethodResultFlowDataFromSummary(implCbMthSumm, staCtx);
							FlowAnalysisUtils.mergeSetsOfExprFlowData(cbMthExpr2FlowData, implCbSummExpr2FlowData);
							cbMthReturnExprs.addAll(implCbMthSumm.returnLoc2Expr.values());
						}						
					}
					
					// Results are keyed by the requested callback signature, not by the
					// implementation signatures they came from.
					mthCallDesc.callbackMthSig2ExprFlowData.put(cbMthSig, cbMthExpr2FlowData);
					mthCallDesc.callbackMthSig2ReturnExprs.put(cbMthSig, cbMthReturnExprs);
				}
			}

			return mthCallDesc;
		}
		
		/**
		 * Processes call of a method with identity-like flow effects.
		 * 
		 * @param rcvObj receiver object
		 * @param arguments arguments
		 * @param retValue return value
		 * @param isStaticCall {@code true} if static call
		 */
		private void processLibraryMethodWithIdentityEffects(Expression rcvObj, List<Expression> arguments, ReturnValueExpression retValue, boolean isStaticCall)
		{
			// A static call without arguments has no receiver and no input, so only the return
			// value gets fresh data.
			if (isStaticCall && arguments.size() == 0) {
				// Weird method with identity-like effects, but does not receive any data, resulting flow
				// states should not change.
				if (retValue != null) {
					VarFlowData retValVFD = new VarFlowData(true);
					// Empty strings from unrelated sources would otherwise merge into one value.
					FlowAnalysisUtils.checkForEmptyStringsMakeUndefined(retValVFD); // -- avoid empty strings from various sources getting into one basket					
					
					currentFlowState.curExpr2FlowData.put(retValue, retValVFD);
				}				
			} else {
				// Creating new flow data for retval and receiver from nothing to avoid mixing of
				// different instance flows.
				// Overapproximating in such a way that the retval gets all what is in the receiver
				// and the arguments, and the receiver gets all what is in itself and all the arguments
				// (to model things that the identity method adds to the receiver object).
				VarFlowData retValVFD = new VarFlowData(true);
				// Fresh instances are joined rather than mutating existing ones, so flows of other
				// instances sharing the old data are not mixed in.
				VarFlowData newRcvObjVFD = new VarFlowData(true); // receiver's flow state is always changed
				FlowAnalysisUtils.checkForEmptyStringsMakeUndefined(retValVFD); // -- avoid empty strings from various sources getting into one basket

				// Start with receiver.
				VarFlowData rcvObjVFD = currentFlowState.curExpr2FlowData.get(rcvObj);
				// Missing receiver data is created and stored, so later reads of the receiver see
				// the same instance that was joined here.
				if (rcvObjVFD == null) {
					rcvObjVFD = createMissingFlowData(rcvObj);
					currentFlowState.curExpr2FlowData.put(rcvObj, rcvObjVFD);
				}
				
				retValVFD.joinWith(rcvObjVFD);
				newRcvObjVFD.joinWith(rcvObjVFD);

				// Continue with actual arguments.
				for (Expression actualArgExpr : arguments)
				{
					// Join flow data of all expressions covered by the argument.
					Set<Expression> coveredExpressions = resolveCoveredExpressions(actualArgExpr);
					for (Expression cvdExpr : coveredExpressions)
					{
						VarFlowData exprVFD = currentFlowState.curExpr2FlowData.get(cvdExpr);
						if (exprVFD == null) {
							exprVFD = createMissingFlowData(cvdExpr);
							currentFlowState.curExpr2FlowData.put(cvdExpr, exprVFD);
						}
						retValVFD.joinWith(exprVFD);
						newRcvObjVFD.joinWith(exprVFD);						
					}

					// Also join flow data of summary expressions of the argument, where present.
					Set<Expression> summaryExprs = FlowAnalysisUtils.resolveSummaryExpressions(actualArgExpr);
					for (Expression summExpr : summaryExprs)
					{
						VarFlowData summVFD = currentFlowState.curExpr2FlowData.get(summExpr);
						// Summary expressions are only joined when data already exists. Unlike
						// covered expressions, they are never created here.
						if (summVFD != null) {
							retValVFD.joinWith(summVFD);
							newRcvObjVFD.joinWith(summVFD);
						}
					}
				}

				// Void methods have no return value to record.
				if (retValue != null) {
					currentFlowState.curExpr2FlowData.put(retValue, retValVFD);
				}
				currentFlowState.curExpr2FlowData.put(rcvObj, newRcvObjVFD);
			}					
		}

		/**
		 * Processes string manipulation methods.
		 * 
		 * @param curPP program point of instruction
		 * @param methodSig signature of the invoked method
		 * @param rcvObj receiver object
		 * @param arguments arguments
		 * @param retValue return value
		 */
		private void processStringMethod(ProgramPoint curPP, String methodSig, Expression rcvObj, List<Expression> arguments, ReturnValueExpression retValue)
		{
			// Assign also the retval when String.trim() or String.charAt() gets called,
			// otherwise we lose track of monitored substrings when the string gets trimmed.
			// We do it by simply replacing the new substring expression by the one that was
			// being trimmed, that way all consequent tracking information is kept.
			if (methodSig.startsWith("java.lang.String.trim") || methodSig.startsWith("java.lang.String.charAt"))
			{
				// The result of trim() or charAt() takes over the receiver's tracked access paths
				// and flow data, so substrings stay monitored.
				Expression origStr = rcvObj;
				// Keep access path assignments that may get lost while assigning one string to another.
				propagateTrackedAccessPathsOverLocalAssignment(curPP, retValue, origStr);
				propagateFlowDataOverLocalAssignment(curPP, retValue, origStr);
			}
			// Assign also the 3rd argument's string when String.getChars() gets called.
			if (methodSig.startsWith("java.lang.String.getChars"))
			{
				Expression origStr = rcvObj;
				// Index 2 of String.getChars(srcBegin, srcEnd, dst, dstBegin) is the destination
				// char array, which receives the receiver's data.
				Expression tgtStr = arguments.get(2);
				// Keep access path assignments that may get lost while assigning one string to another.
				propagateTrackedAccessPathsOverLocalAssignment(curPP, tgtStr, origStr);
				propagateFlowDataOverLocalAssignment(curPP, tgtStr, origStr);
			}
		}

		/**
		 * Processes methods for string building.
		 * 
		 * @param methodSig signature of the invoked method
		 * @param rcvObj receiver object
		 * @param arguments arguments
		 * @param retValue return value
		 */
		private void processStringBuildingMethod(String methodSig, Expression rcvObj, List<Expression> arguments, ReturnValueExpression retValue)
		{
			// Initializing e.g. StringBuilder.
			if (   methodSig.startsWith("java.lang.String.<init>()")
				|| methodSig.startsWith("java.lang.StringBuilder.<init>()")
				|| methodSig.startsWith("java.lang.StringBuffer.<init>()"))
			{
				// Shared data is copied before the fragment list is set, so other holders of the
				// old instance keep their fragments.
				VarFlowData rcvObjVFD = currentFlowState.curExpr2FlowData.get(rcvObj);
				if (rcvObjVFD == null) {
					rcvObjVFD = createMissingFlowData(rcvObj);
				} else {
					rcvObjVFD = rcvObjVFD.copy();
				}
				currentFlowState.curExpr2FlowData.put(rcvObj, rcvObjVFD);
				List<VarFlowData> fragmentVFDs = new ArrayList<VarFlowData>();
				// A no-argument constructor starts with an empty fragment list, dropping any
				// fragments left from earlier use of the expression.
				rcvObjVFD.setStringConstrFragments(fragmentVFDs);
			}

			// Initializing e.g. String from another e.g. String.
			if (methodSig.startsWith("java.lang.String.<init>(Ljava/lang"))
			{
				Expression strExpr = arguments.get(0);
				VarFlowData strExprVFD = currentFlowState.curExpr2FlowData.get(strExpr);
				strExprVFD = createMissingFlowData(strExpr, strExprVFD);
				VarFlowData rcvObjVFD = currentFlowState.curExpr2FlowData.get(rcvObj);
				if (rcvObjVFD == null) {
					rcvObjVFD = createMissingFlowData(rcvObj);
				} else {
					rcvObjVFD = rcvObjVFD.copy();
				}
				currentFlowState.curExpr2FlowData.put(rcvObj, rcvObjVFD);

				List<VarFlowData> fragmentVFDs = strExprVFD.getStringConstrFragments();
				// An argument that has fragments is first merged into one value. An argument
				// without fragments is joined as a whole.
				if (!fragmentVFDs.isEmpty()) {
					rcvObjVFD.joinWith(FlowAnalysisUtils.mergeStringConstrFragments(fragmentVFDs));
				} else {
					rcvObjVFD.joinWith(strExprVFD);
				}
			}

			// Initializing e.g. StringBuilder.
			if (   methodSig.startsWith("java.lang.StringBuilder.<init>(Ljava/lang")
				|| methodSig.startsWith("java.lang.StringBuffer.<init>(Ljava/lang"))
			{
				Expression strExpr = arguments.get(0);
				VarFlowData strExprVFD = currentFlowState.curExpr2FlowData.get(strExpr);
				strExprVFD = createMissingFlowData(strExpr, strExprVFD);
				VarFlowData rcvObjVFD = currentFlowState.curExpr2FlowData.get(rcvObj);
				if (rcvObjVFD == null) {
					rcvObjVFD = createMissingFlowData(rcvObj);
				} else {
					rcvObjVFD = rcvObjVFD.copy();
				}
				currentFlowState.curExpr2FlowData.put(rcvObj, rcvObjVFD);

				// A builder created from a string starts with exactly one fragment, the argument's
				// data, replacing any earlier fragments.
				List<VarFlowData> fragmentVFDs = new ArrayList<VarFlowData>();
				fragmentVFDs.add(strExprVFD);
				rcvObjVFD.setStringConstrFragments(fragmentVFDs);
			}

			// Filling e.g. StringBuilder with additional data.
			if (methodSig.startsWith("java.lang.StringBuilder.append") || methodSig.startsWith("java.lang.StringBuffer.append"))
			{
				Expression strExpr = arguments.get(0);
				VarFlowData strExprVFD = currentFlowState.curExpr2FlowData.get(strExpr);
				strExprVFD = createMissingFlowData(strExpr, strExprVFD);
				// Done before adding the fragment, so empty appends do not make the whole built
				// string undefined.
				FlowAnalysisUtils.checkForEmptyStringsMakeUndefined(strExprVFD); // -- avoid empty strings from various sources getting into one StringBuilder, turning it into _undefined_
				
				VarFlowData rcvObjVFD = currentFlowState.curExpr2FlowData.get(rcvObj);
				if (rcvObjVFD == null) {
					rcvObjVFD = createMissingFlowData(rcvObj);
				} else {
					rcvObjVFD = rcvObjVFD.copy();
				}
				currentFlowState.curExpr2FlowData.put(rcvObj, rcvObjVFD);
				// Each append adds one fragment in call order. The merge at toString() sees them
				// in that order.
				rcvObjVFD.addStringConstrFragment(strExprVFD);

				// retVal is kept on 'this' at Java.
				currentFlowState.curExpr2FlowData.put(retValue, rcvObjVFD);
			}

			// Have to build resulting strings in each usage.
			if (methodSig.startsWith("java.lang.StringBuilder.toString") || methodSig.startsWith("java.lang.StringBuffer.toString"))
			{
				VarFlowData rcvObjVFD = currentFlowState.curExpr2FlowData.get(rcvObj);
				if (rcvObjVFD == null) {
					rcvObjVFD = createMissingFlowData(rcvObj);
					currentFlowState.curExpr2FlowData.put(rcvObj, rcvObjVFD);
				}
				List<VarFlowData> fragmentVFDs = rcvObjVFD.getStringConstrFragments();
				// Fragments are merged on every toString() call, so appends after an earlier
				// toString() show up in later results.
				VarFlowData resultStrVFD = FlowAnalysisUtils.mergeStringConstrFragments(fragmentVFDs);
				currentFlowState.curExpr2FlowData.put(retValue, resultStrVFD);
			}
		}
  }


	/**
	 * Creates an expression representing a local variable holding a formal argument value.
	 * 
	 * @param mth argument's method
	 * @param varIndex index of the argument in instruction
	 * @param varSlot slot number of the argument holding value
	 * @return created expression
	 */
	public LocalVarExpression createMethodFormalArgumentExpr(IMethod mth, int varIndex, int varSlot)
	{
		return FlowAnalysisUtils.createMethodFormalArgumentExpr(mth, varIndex, varSlot, staCtx);
	}
	
	/**
	 * Prints processed method summaries, used mainly for debugging analyzer's results.
	 * 
	 * @param onlyScopeEnds if {@code true}, only summaries at program points where variable scope ends are printed,
	 *        otherwise all their program points are printed
	 */
	public void printMethodSummaries(boolean onlyScopeEnds)
	{
		System.out.println("METHOD SUMMARIES");
		System.out.println("=================");

		// Signatures are sorted so the output order is stable between runs.
		Set<String> methodSigs = new TreeSet<String>();
		methodSigs.addAll(mthSig2InvokeCtxSummary.keySet());
		for (String mthSig : methodSigs)
		{
			Map<InvocationContext, MethodFlowSummary> mthSummaries = mthSig2InvokeCtxSummary.get(mthSig);
			// Methods without any summary print nothing, not even their signature.
			if (mthSummaries.isEmpty()) {
				continue;
			}
			System.out.println(mthSig);

			for (Map.Entry<InvocationContext, MethodFlowSummary> meCS : mthSummaries.entrySet())
			{
				InvocationContext mthCtx = meCS.getKey();
				System.out.println("\t invocation context:");
				// A summary may be stored under a null invocation context. Only the heading is
				// printed for it.
				if (mthCtx != null) {
					mthCtx.printWithTabs(2);
				}

				MethodFlowSummary mthSumm = meCS.getValue();
				// The program points of all summary maps are joined and sorted, so each point
				// prints once even when several maps have entries for it.
				TreeSet<ProgramPoint> mthPPs = new TreeSet<ProgramPoint>();
				mthPPs.addAll(mthSumm.pp2VarNamesFlowData.keySet());
				mthPPs.addAll(mthSumm.pp2ExecutedJDBCStmts.keySet());
				mthPPs.addAll(mthSumm.pp2ExecutedJDBCQueries.keySet());
				mthPPs.addAll(mthSumm.pp2ExecutedJDBCUpdates.keySet());
				mthPPs.addAll(mthSumm.pp2FrameworkQueries.keySet());
				mthPPs.addAll(mthSumm.pp2FrameworkUpdates.keySet());

				for (ProgramPoint pp : mthPPs)
				{
					// With onlyScopeEnds set, points outside varScopeEndPPs are skipped entirely,
					// including their query and update entries.
					if (onlyScopeEnds && !mthSumm.varScopeEndPPs.contains(pp)) {
						continue;
					}
					System.out.println("\t pp: " + pp);
					System.out.println("\t\t vars flow data:");
					Map<Expression, VarFlowData> expr2FlowData = mthSumm.pp2VarNamesFlowData.get(pp);
					if (expr2FlowData != null)
					{
						// Sorted by string form for readable output. Expressions with equal
						// strings share one line, the later entry replacing the earlier.
						Map<String, VarFlowData> exprStr2FlowData = new TreeMap<String, VarFlowData>();
						for (Map.Entry<Expression, VarFlowData> me : expr2FlowData.entrySet())
						{
							// A null key has no string form to sort by, so it is skipped.
							if (me.getKey() == null) {
								continue;
							}
							exprStr2FlowData.put(me.getKey().toString(), me.getValue());
						}

						for (Map.Entry<String, VarFlowData> meS2V : exprStr2FlowData.entrySet())
						{
							String exprStr = meS2V.getKey();
							VarFlowData exprVFD = meS2V.getValue();
							System.out.println("\t\t\t " + exprStr + ": " + exprVFD);
						}
					}
			
					Expression execStmtObj = mthSumm.pp2ExecutedJDBCStmts.get(pp);
					if (execStmtObj != null) {
						System.out.println("\t\t executed statement object: " + execStmtObj);
					}
					Expression execQuery = mthSumm.pp2ExecutedJDBCQueries.get(pp);
					if (execQuery != null) {
						System.out.println("\t\t executed query: " + execQuery);
					}
					Expression execUpdateCmd = mthSumm.pp2ExecutedJDBCUpdates.get(pp);
					if (execUpdateCmd != null) {
						System.out.println("\t\t executed update command: " + execUpdateCmd);
					}

					VarFlowData framQueryVFD = mthSumm.pp2FrameworkQueries.get(pp);
					if (framQueryVFD != null) {
						System.out.println("\t\t framework query var flow data: " + framQueryVFD);
					}
					VarFlowData framUpdateVFD = mthSumm.pp2FrameworkUpdates.get(pp);
					if (framUpdateVFD != null) {
						System.out.println("\t\t framework update var flow data: " + framUpdateVFD);
					}
				}

				System.out.println("\t library callbacks:");
				for (String cb : mthSumm.libraryCallbacks) {
					System.out.println("\t\t " + cb);
				}
			}
		}
	}

	
	/**
	 * Flow information of a framework callback method, built from its method summary.
	 */
	static class FrameworkCallbackMethodFlowInfo implements DataEndpointFlowInfo {
		
		/**
		 * The expression referencing the object returned by the callback method.
		 */
		private Expression retExpr;
		
		/**
		 * The var flow data for the expression referencing the object
		 * returned by the callback method.
		 */
		private VarFlowData retExprVFD;
		
		/**
		 * The data source representation for the object returned
		 * by the callback method.
		 */
		private Object retExprDS;
		
		/**
		 * The mapping of labels of fields' of the object returned
		 * by the callback method to their respective var flow data.
		 */
		private Map<String, VarFlowData> retFields2VFD;

		/**
		 * The expression referencing the receiver object of the callback method.
		 */
		private Expression rcvObj;
		
		/**
		 * The var flow data for the receiver object of the callback method.
		 */
		private VarFlowData rcvObjVFD;
		
		/**
		 * The mapping of labels of fields' of the receiver object
		 * of the callback method to their respective var flow data.
		 */
		private Map<String, VarFlowData> rcvFields2VFD;
		
		@Override
		public Object getDataSourceRep() {
			return retExprDS;
		}
		
		@Override
		public boolean isQueryAction() {
			// Callback flow info is reported as both a query and an update action.
			return true;
		}
		
		@Override
		public boolean isUpdateAction() {
			return true;
		}
		
		@Override 
		public Map<String, Set<Object>> getReceiverObjectFieldsMapping() {
			// Requires rcvFields2VFD to be set, as createListFromMethodSummary always does; the
			// result is a new map with new sets.
			return createField2DataSourceMap(rcvFields2VFD);
		}
		
		@Override
		public Map<String, Set<Object>> getReturnObjectFieldsMapping() {
			return createField2DataSourceMap(retFields2VFD);
		}
		
		@Override
		public List<Map<String, Set<Object>>> getOutputArgumentFieldsMapping() {
			return Collections.emptyList();
		}
		
		@Override
		public Map<String, Set<Object>> getDataSourceAttributes() {
			Map<String, Set<Object>> dsAttrs = new HashMap<>();
			
			// Each attribute set is copied, so changing the result leaves the var flow data
			// untouched; retExprVFD is never null for entries built by
			// createListFromMethodSummary.
			Set<Object> cnaAttrCopy = new HashSet<>(retExprVFD.getAttributeValues("jdbc:cna"));
			dsAttrs.put("jdbc:cna", cnaAttrCopy);
			
			Set<Object> psiAttrCopy = new HashSet<>(retExprVFD.getAttributeValues("jdbc:psi"));
			dsAttrs.put("jdbc:psi", psiAttrCopy);
			
			Set<Object> epaAttrCopy = new HashSet<>(retExprVFD.getAttributeValues("io:epa"));
			dsAttrs.put("io:epa", epaAttrCopy);
			
			return dsAttrs;
		}
		
		@Override
		public Map<String, Set<Object>> getReceiverObjectAttributes() {
			if (rcvObjVFD == null) {
				return Collections.emptyMap();
			} 
			return rcvObjVFD.getAttributesCopy();
		}
		
		@Override
		public Map<String, Map<String, Set<Object>>> getReceiverObjectFieldsAttributes() {
			return createField2AttributesMap(rcvFields2VFD);
		}
		
		@Override
		public Map<String, Set<Object>> getReturnObjectAttributes() {
			if (retExprVFD == null) {
				return Collections.emptyMap();
			} 
			return retExprVFD.getAttributesCopy();
		}
		
		@Override
		public Map<String, Map<String, Set<Object>>> getReturnObjectFieldsAttributes() {
			return createField2AttributesMap(retFields2VFD);
		}
		
		@Override
		public List<Integer> getOutputArgumentIndexes() {
			return Collections.emptyList();
		}
		
		@Override
		public List<Map<String, Set<Object>>> getOutputArgumentAttributes() {
			return Collections.emptyList();
		}
		
		@Override
		public List<Map<String, Map<String, Set<Object>>>> getOutputArgumentFieldsAttributes() {
			return Collections.emptyList();
		}
		
		/** Short hand method for creating map of field names to sets of Data Source IDs
		 *  out of map with the same keys but whose values are {@link VarFlowData} objects.
		 * @param fieldName2VFD the initial map
		 * @return new instance of map with field names to sets of Data Source IDs
		 */
		private static Map<String, Set<Object>> createField2DataSourceMap(Map<String, VarFlowData> fieldName2VFD) {
			Map<String, Set<Object>> fieldName2DSObjs = new HashMap<>();
			
			// An empty input map gives an empty result map.
			for(Map.Entry<String, VarFlowData> me: fieldName2VFD.entrySet()) {
				String fieldName = me.getKey();
				VarFlowData fieldVFD = me.getValue();
				Set<Object> dsObjs = new HashSet<>(FlowAnalysisUtils.extractDataSourceRepsFromVFD(fieldVFD));
				fieldName2DSObjs.put(fieldName, dsObjs);
			}
			
			return fieldName2DSObjs;
		}
		
		/** Short hand method for creating map of field names to sets of attributes
		 *  (key - value pairs) out of map with the same keys but whose values are
		 *  {@link VarFlowData} objects.
		 * @param fieldName2VFD the initial map
		 * @return new instance of map with field names to sets of attributes
		 */
		private static Map<String, Map<String, Set<Object>>> createField2AttributesMap(Map<String, VarFlowData> fieldName2VFD) {
			Map<String, Map<String, Set<Object>>> fieldName2Attribs = new HashMap<>();
			
			for (Map.Entry<String, VarFlowData> me: fieldName2VFD.entrySet()) {
				String fieldName = me.getKey();
				VarFlowData fieldVFD = me.getValue();
				Map<String, Set<Object>> fieldAttrsCopy = fieldVFD.getAttributesCopy();
				fieldName2Attribs.put(fieldName, fieldAttrsCopy);				
			}
			
			return fieldName2Attribs;
		}
		
		/** Construct list of {@link FrameworkCallbackMethodFlowInfo} callback instances from {@link MethodFlowSummary}
		 *  of the given framework callback method. 
		 *  
		 * @param cbMthSumm the method summary of the framework callback method
		 * @param staCtx the static analysis context used
		 */
		public static List<DataEndpointFlowInfo> createListFromMethodSummary(MethodFlowSummary cbMthSumm,  StaticAnalysisContext staCtx) throws Exception {
			// One entry per data source per return location, e.g. two return locations with 2 and
			// 0 data sources give 2 + 1 = 3 entries.
			List<DataEndpointFlowInfo> cbMthDFIs = new ArrayList<>();
			
			//	Find the IMethod object corresponding to the cbMthSumm's method
			IMethod cbMth = WALAUtils.findMethod(cbMthSumm.methodSig, staCtx);
			
			//	Create expression referencing receiver object of the method
			Expression msRcvObj = null;
			// A static method has no receiver object, so the class name expression stands in and
			// matches field accesses on static fields.
			if (cbMth.isStatic()) {
				msRcvObj = new ClassNameExpression(Utils.extractClassName(cbMthSumm.methodSig));
			} else {
				// For an instance method, local slot 0 holds the receiver, and in WALA parameter
				// type 0 of a non-static method is the declaring class type, so the receiver is
				// modelled as local0 of that type.
				msRcvObj = new LocalVarExpression(cbMthSumm.methodSig, 0, "local0", WALAUtils.getTypeNameStr(cbMth.getParameterType(0), staCtx));
			}	
			
			for (Map.Entry<ProgramPoint, Expression> meRL: cbMthSumm.returnLoc2Expr.entrySet()) {
				ProgramPoint msRetPP = meRL.getKey();
				Expression msRetExpr = meRL.getValue();
				Map<Expression, VarFlowData> expr2vfd = cbMthSumm.pp2VarNamesFlowData.get(msRetPP);
				VarFlowData msRetVFD = expr2vfd.get(msRetExpr);
							
				// Return locations without flow data for the returned expression yield no entries
				// at all.
				if (msRetVFD == null) {
					// no flow data for returned expression
					continue;
				}
				
				// DFIs created for this return location only
				List<DataEndpointFlowInfo> retLocDFIs = new ArrayList<>();
				
				// create new DFI for each instance of data source
				for (FlowDataSourceID dsID: msRetVFD.getDataSources()) {
					FrameworkCallbackMethodFlowInfo cbFI = new FrameworkCallbackMethodFlowInfo();
					cbFI.retExprDS = FlowAnalysisUtils.extractDataSourceRepFromID(dsID);	
					retLocDFIs.add(cbFI);
				}
				
				// A return location with no data sources still produces exactly one entry, so its
				// attributes and fields are reported; the data source may then be filled in from a
				// field access below.
				if (msRetVFD.getDataSources().isEmpty()) {
					// create one DFI instance with null DS
					FrameworkCallbackMethodFlowInfo cbFI = new FrameworkCallbackMethodFlowInfo();
					cbFI.retExprDS = null;
					retLocDFIs.add(cbFI);
				}
				
				for (DataEndpointFlowInfo dfi: retLocDFIs) {
					FrameworkCallbackMethodFlowInfo cbFI = (FrameworkCallbackMethodFlowInfo)dfi;
					
					// Store the reference expression for the return object, the "retExpr" itself, and
					// the var flow data for the "retExpr"
					cbFI.retExpr = msRetExpr;
					// All entries of one return location share the same return expression and var
					// flow data objects; only the data source representation differs.
					cbFI.retExprVFD = msRetVFD;
					
					// Map field accesses on "retExpr" to their var flow data. If the DS representation
					// has not been found yet, take it from the first such field access that has one.
					cbFI.retFields2VFD = new HashMap<>();
					for (Expression expr: expr2vfd.keySet()) {
						if (expr instanceof FieldAccessExpression) {
							// Found field access expression
							FieldAccessExpression faExpr = (FieldAccessExpression)expr;
							// Matching uses equals, so any field access whose target equals the
							// returned expression counts, not only identical instances.
							if (faExpr.targetObj.equals(cbFI.retExpr)) {
								// -- Found field access on the "retExpr"
								VarFlowData faExprVFD = expr2vfd.get(faExpr);
								cbFI.retFields2VFD.put(faExpr.fieldName, faExprVFD);
								// Only entries still lacking a data source take one, and only from
								// the first field access with a data source that the iteration
								// reaches; the others are ignored.
								if (cbFI.retExprDS == null && !faExprVFD.getDataSources().isEmpty()) {
									FlowDataSourceID faDSID = faExprVFD.getDataSources().iterator().next();
									cbFI.retExprDS = FlowAnalysisUtils.extractDataSourceRepFromID(faDSID);
								}
							}
						}
					}
					
					// Set the receiver object reference expression and the var flow data for 
					// "rcvObj" expression
					cbFI.rcvObj = msRcvObj;
					// This is null when the summary holds no flow data for the receiver at this
					// return location; getReceiverObjectAttributes returns an empty map then.
					cbFI.rcvObjVFD = expr2vfd.get(cbFI.rcvObj);
					
					// Map accesses to receiver's fields to appropriate var flow data
					cbFI.rcvFields2VFD = new HashMap<>();
					for (Expression expr: expr2vfd.keySet()) {
						if (expr instanceof FieldAccessExpression) {
							// -- Found field access expression
							FieldAccessExpression faExpr = (FieldAccessExpression)expr;
							if (faExpr.targetObj.equals(cbFI.rcvObj)) {
								// -- Found field access on the "rcvObj"
								VarFlowData faExprVFD = expr2vfd.get(faExpr);
								cbFI.rcvFields2VFD.put(faExpr.fieldName, faExprVFD);
							}
						}
					}	
				}
				
				// Entries are appended in the order the return locations are iterated.
				cbMthDFIs.addAll(retLocDFIs);
			}
			
			return cbMthDFIs;
		}

	}
	
}

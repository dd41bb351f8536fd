package eu.telnoro.manta.connector.java.resolver;

import cz.cuni.mff.d3s.manta.Utils;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.Expression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ReturnValueExpression;
import cz.cuni.mff.d3s.manta.common.ProgramPoint;
import cz.cuni.mff.d3s.manta.wala.StaticAnalysisContext;
import cz.cuni.mff.d3s.manta.wala.WALAUtils;

import eu.telnoro.manta.connector.java.resolver.analysis.FlowAnalysisUtils;
import eu.telnoro.manta.connector.java.resolver.analysis.LibMethodFlowSpec;
import eu.telnoro.manta.connector.java.resolver.analysis.LibraryEndpointAction;
import eu.telnoro.manta.connector.java.resolver.analysis.NumericConstantsAnalysis;
import eu.telnoro.manta.connector.java.resolver.analysis.VarFlowData;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.ImmutableTriple;

/**
 * Abstract class defining interface for plugins implementing various library methods.
 */
public abstract class LibraryFlowAnalysisPlugin {

    /**
     * Resolved through the class loader, so the default spec must be on the classpath, not in the
     * working directory.
     */
    private static final String DEFAULT_EXTERNAL_LIBSPEC_PATH = "config/LibraryFlowSpec.txt";

    /** map connecting library method signatures to their external flow specifications */
    protected Map<String, LibMethodFlowSpec> mthSig2FlowSpec = new HashMap<>();

    /** static analysis context */
    protected StaticAnalysisContext staCtx;

    /** numeric constants analysis */
    protected NumericConstantsAnalysis numAnalysis;

    /** map from callback method signature to variable flow data of its receiver and arguments */
    protected Map<String, Map<Expression, VarFlowData>> callbackMthSig2RcvArgsFlowData = new HashMap<>();

    /**
     * Initializes the plugin.
     *
     * @param cfgFileName path to the configuration file
     * @param sc static analysis context to be used
     * @param na numeric constant analysis data
     */
    public void initialize(String cfgFileName, StaticAnalysisContext sc, NumericConstantsAnalysis na) {
        // Stored before the spec is loaded, because loadExternalFlowSpec resolves signature
        // prefixes against this context.
        staCtx = sc;
        numAnalysis = na;

        BufferedReader cfgFileBR = null;
        try {
            InputStream cfgFileIn = null;
            // A blank or whitespace-only name counts as missing, the same as null.
            if (cfgFileName == null || cfgFileName.trim().equals("")) {
                // Null or empty file name means that the default external library spec file is used.
                cfgFileIn = LibraryFlowAnalysisPlugin.class.getClassLoader().getResourceAsStream(DEFAULT_EXTERNAL_LIBSPEC_PATH);
                if (cfgFileIn == null) {
                    // A plain Exception, so a missing default resource is reported through the
                    // generic read-failure branch, not the not-found one.
                    throw new Exception("Cannot find the file " + DEFAULT_EXTERNAL_LIBSPEC_PATH);
                }
            } else {
                // Only this branch can raise FileNotFoundException, so the not-found message
                // always refers to an explicitly given path.
                cfgFileIn = new FileInputStream(cfgFileName);
            }
            // The spec file is always decoded as UTF-8, whatever the platform default is.
            cfgFileBR = new BufferedReader(new InputStreamReader(cfgFileIn, "UTF-8"));

            // load the external specification of library flows
            loadExternalFlowSpec(cfgFileBR, staCtx);
        } catch(FileNotFoundException e) {
            throw new RuntimeException("Path to the external library flow specification file was explicitely defined but the file was not found: " + cfgFileName, e);
        } catch(Exception e) {
            throw new RuntimeException("Failed to read the external library flow specification file", e);
        } finally {
            if (cfgFileBR != null) {
                try {
                    cfgFileBR.close();
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns set of supported library method prefixes for this plugin.
     *
     * @return Set of supported library method prefixes.
     */
    protected abstract Set<String> getSupportedMethodPrefixes();

    /**
     * Whether the specified method signature has a supported prefix.
     *
     * @param methodSig method signature
     * @return true if the specified method signature has a supported prefix, otherwise false
     */
    protected abstract boolean checkMethodForSupportedPrefix(String methodSig);

    /**
     * Whether we allow static analysis of actual callback implementations in the client application classes
     * (not only library implementations of such user callbacks) to be analyzed and used in annotating flows through
     * methods corresponding to user callbacks.
     *
     * @return whether we allow analysis of client application classes corresponding to this library
     */
    public abstract boolean allowsClientAppImplementationsForLibraryMethods();

    /**
     * Returns the collection of attribute names used during the static analysis by this plugin and its connectors.
     *
     * @return set of attribute names used during the static analysis
     */
    public abstract Set<String> getAttributeNames();

    /**
     * Whether the plugin is able to handle a call to a method with the specified signature or not.
     *
     * @param methodSig signature of the method to be analyzed
     * @return flag whether the plugin is able to handle the method or not
     */
    public boolean canHandleMethod(String methodSig) throws Exception {
        // The cheap prefix test runs first, so unsupported methods never reach the class-hierarchy
        // lookups in getLibraryMethodExternalFlowSpec.
        if (!checkMethodForSupportedPrefix(methodSig)) {
            return false;
        }

        return getLibraryMethodExternalFlowSpec(methodSig) != null;
    }

    /**
     * Computes the resulting variable flow data after any concrete usage of the library method and returns them
     * in a new flow effects structure.
     *
     * @param mthCallDesc call description corresponding to the library method
     * @param inputExpr2FlowData
     * @param inputExpr2AllViews
     * @return resulting variable flow data and other analysis data after the library method usage
     * @throws Exception for some possible internal errors during the analysis
     */
    public LibraryMethodFlowEffectsInfo processMethodCall(LibraryMethodCallDescription mthCallDesc,
                                                          Map<Expression, VarFlowData> inputExpr2FlowData,
                                                          Map<Expression, Set<Expression>> inputExpr2AllViews) throws Exception {
        LibraryMethodFlowEffectsInfo mthEffectsInfo = new LibraryMethodFlowEffectsInfo();

        // Assumes canHandleMethod returned true for this signature, so a spec exists and is used
        // below without a null check.
        LibMethodFlowSpec mthFlowSpec = getLibraryMethodExternalFlowSpec(mthCallDesc.methodSig);

        // Shallow copy: entries added or replaced here during this call do not reach the caller's
        // map, but the VarFlowData values are still shared with it.
        Map<Expression, VarFlowData> copyInputExpr2FlowData = new HashMap<>(inputExpr2FlowData);

        // Needs mthCallDesc.callbackMthSig2ExprFlowData to be set, because the constructor leaves
        // it null.
        if (mthFlowSpec.areCallbacksAllowed()) {
            extendReceiverArgumentFlowDataWithCallbackInfo(mthCallDesc, copyInputExpr2FlowData, mthEffectsInfo.newExpr2FlowData);
        }

        VarFlowData retVFD = null;
        if (mthCallDesc.returnVal != null) {
            // A fresh object is created only when the call has a return value, so retVFD is null
            // exactly when returnVal is null.
            retVFD = new VarFlowData(true);
        }

        // Stays null when callbacks are not allowed, so plugin implementations must accept a null
        // callback result.
        VarFlowData cbMergedResVFD = null;
        if (mthFlowSpec.areCallbacksAllowed()) {
            cbMergedResVFD = computeFlowDataForCallbackResult(mthCallDesc);
        }

        // The plugin fills retVFD and mthEffectsInfo first, and the existing return-expression
        // data is joined in only afterwards.
        processMethodCall(mthCallDesc, mthEffectsInfo, mthFlowSpec, copyInputExpr2FlowData, inputExpr2AllViews, retVFD, cbMergedResVFD);

        // joins the current flow data of the return expression to the resulting return value flow data
        if (mthCallDesc.returnVal != null && retVFD != null) {
            // Reads the new map first, so a value the plugin already stored for the return
            // expression is joined rather than lost, and then replaced by retVFD.
            VarFlowData oldRetVFD = getCurrentExprFlowData(mthCallDesc.returnVal, copyInputExpr2FlowData, mthEffectsInfo.newExpr2FlowData);
            retVFD.joinWith(oldRetVFD);
            mthEffectsInfo.newExpr2FlowData.put(mthCallDesc.returnVal, retVFD);
        }

        // Runs after the return value is stored, so the callback receiver and argument data below
        // also see the joined return-value flow.
        if (mthFlowSpec.areCallbacksAllowed()) {
            // add the callback methods to be analyzed as well
            mthEffectsInfo.callbackMethodsToAnalyze.addAll(mthFlowSpec.getCallbackMethods());

            // add flow data of user entry callback receiver and arguments
            computeFlowDataForCallbacksReceiverArguments(mthFlowSpec.getCallbackMethods(),
                    mthCallDesc, copyInputExpr2FlowData, mthEffectsInfo.newExpr2FlowData);
        }

        return mthEffectsInfo;
    }

    /**
     * Computes the resulting variable flow data after any concrete usage of the library method, the results are recorded in
     * the provided parameter mthEffectsInfo.
     *
     * @param mthCallDesc call description corresponding to the library method
     * @param mthEffectsInfo
     * @param mthFlowSpec
     * @param inputExpr2FlowData
     * @param inputExpr2AllViews
     * @param retVFD
     * @param cbMergedResVFD
     * @throws Exception for some possible internal errors during the analysis
     */
    protected abstract void processMethodCall(LibraryMethodCallDescription mthCallDesc, LibraryMethodFlowEffectsInfo mthEffectsInfo,
                                              LibMethodFlowSpec mthFlowSpec,
                                              Map<Expression, VarFlowData> inputExpr2FlowData,
                                              Map<Expression, Set<Expression>> inputExpr2AllViews,
                                              VarFlowData retVFD, VarFlowData cbMergedResVFD) throws Exception;

    /**
     * Returns a not-null map of expression in some instance of a callback class, along with the flow data information
     * of the callback entry method (method that is scanned for flows) receiver object and arguments
     * for the provided callback method signature.
     *
     * @param cbMthSig signature of the callback method
     * @return not-null map of expression in some instance of a callback class with flow information for the
     * caller method receiver object and its arguments
     */
    public Map<Expression, VarFlowData> getCallbackEntryFlowInformation(String cbMthSig) {
        // Created lazily and kept in the map, so repeated calls return the same mutable map, and
        // later merges for this signature show up in it.
        Map<Expression, VarFlowData> cbExpr2FlowData = callbackMthSig2RcvArgsFlowData.get(cbMthSig);
        if (cbExpr2FlowData == null) {
            cbExpr2FlowData = new HashMap<>();
            callbackMthSig2RcvArgsFlowData.put(cbMthSig, cbExpr2FlowData);
        }
        return cbExpr2FlowData;
    }

    /**
     * Cleans up plugin allocated resources (if any).
     */
    public void destroy() {
        // Only the spec map is cleared; callback flow data collected so far is kept.
        mthSig2FlowSpec.clear();
    }

    /**
     * Creates global/static objects handled by the plugin, along with their flow data.
     *
     * @return Map of Expression objects representing all handled static objects mapped onto
     * their flow data.
     */
    public abstract Map<Expression, VarFlowData> createGlobalStaticObjectsWithFlowData();

    /**
     * Library method flow effects and other information to control the static analysis
     */
    public static class LibraryMethodFlowEffectsInfo {
        /** set of executed local actions */
        public Set<LibraryEndpointAction> executedActions = new HashSet<>();

        /** map of newly set flow data for expressions affected by the method call */
        public Map<Expression, VarFlowData> newExpr2FlowData = new HashMap<>();

        /** list of from-to expr propagations that have not been processed and should be propagated,
         * map keys: (ImmutablePair&lt;Expression, String&gt; - key from-expression and its portion name,
         * Set&lt;String&gt; - propagated box names, ImmutablePair&lt;Expression, String&gt; key expression of the map and the name of its portion in case the access path to be used is &lt;mapExpr:key&gt;)
         * map values: to-propagation expressions and access paths */
        public LinkedHashMap<ImmutableTriple<ImmutablePair<Expression, String>, Set<String>, ImmutablePair<Expression, String>>, LinkedHashSet<Expression>> propagationFromToExprsWithAccessPaths = new LinkedHashMap<>();

        /** list of from-to VarFlowData propagations that have not been processed and should be propagated,
         * map keys: VarFlowData used as the from-propagation data
         * map values: to-propagation expressions and access paths */
        public LinkedHashMap<VarFlowData, LinkedHashSet<Expression>> propagationFlowDataToExprsWithAccessPaths = new LinkedHashMap<>();

        /** map of flow analysis objects (program expressions) and their new sets of all views */
        public Map<Expression, Set<Expression>> newExpr2AllViews = new HashMap<>();

        /** set of objects whose all-views sets have to be updated */
        public Set<Expression> updateViewsForExprs = new HashSet<>();

        /** list of user defined call-back methods that were discovered, hence should be analyzed as well */
        public List<String> callbackMethodsToAnalyze = new ArrayList<>();
    }

    /**
     * Loads the external specification of flows through library methods.
     *
     * @param fileIn input file with the flow specification
     * @throws Exception in case of read or lookup errors
     */
    private void loadExternalFlowSpec(BufferedReader fileIn, StaticAnalysisContext staCtx) throws Exception {

        // Read once, so every spec line is tested against the same prefix set.
        Set<String> suppMthPrefixes = getSupportedMethodPrefixes();

        String mthSpecStr;
        while ((mthSpecStr = fileIn.readLine()) != null) {
            // Lines are trimmed first, so indented comments and lines holding only whitespace are
            // skipped too.
            mthSpecStr = mthSpecStr.trim();
            // skip empty lines and comments
            if (mthSpecStr.isEmpty() || mthSpecStr.charAt(0) == '#') {
                continue;
            }

            // Every entry line must contain ':'. Without it the substring call throws, and
            // initialize reports it as a read failure.
            int sepIndex = mthSpecStr.indexOf(':');

            String mthSigPf = mthSpecStr.substring(0, sepIndex);
            // not supported package name prefix
            if (!Utils.existsMatchingPrefixInSet(suppMthPrefixes, mthSigPf)) {
                continue;
            }

            // Taken from the prefix before the signature lookup, where it narrows the search to
            // this class.
            String relevantClassName = Utils.extractClassName(mthSigPf);

            String kvPairsStr = "";
            // A line ending in ':' leaves kvPairsStr empty and is skipped below, so it records no
            // spec.
            if (mthSpecStr.length() > sepIndex + 1) {
                kvPairsStr = mthSpecStr.substring(sepIndex + 1);
            }

            if (kvPairsStr.trim().equals("")) {
                // no key-value pairs specified for the method
                continue;
            }

            // The pairs are not trimmed: for "k1=v1, k2=v2" the second key is " k2", with its
            // leading space. A duplicate key keeps its last value.
            String[] kvPairsStrArr = kvPairsStr.split(",");
            Map<String, String> kvPairs = new HashMap<>();
            for (String kvpStr : kvPairsStrArr) {
                // Each pair needs an '='; a pair without one throws. In "a=b=c" only "b" is kept
                // as the value.
                String[] kvArr = kvpStr.split("=");
                kvPairs.put(kvArr[0], kvArr[1]);
            }

            // One spec object is shared by every method matched by this prefix.
            LibMethodFlowSpec mthFlowSpec = new LibMethodFlowSpec(kvPairs);

            // get all matching methods for the signature prefix
            Set<String> allTargetMthSigs = WALAUtils.getAllMethodSignaturesForPrefix(mthSigPf, staCtx, relevantClassName);

            // record the flow specification for all matching methods
            for (String tgtMethodSig : allTargetMthSigs) {
                // A later line that matches the same signature replaces the spec recorded earlier.
                mthSig2FlowSpec.put(tgtMethodSig, mthFlowSpec);
            }
        }

        fileIn.close();
    }

    /*
     * Get flow data for the expression either from the new expr-to-flow-data map or from the old expr-to-flow-data map.
     * Flow data from the new map has precedence.
     *
     * @param expr expression
     * @param inputExpr2VFD old expr-to-VarFlowData map (has lower precedence)
     * @param newExpr2VFD new expr-to-VarFlowData map (has higher precedence)
     * @return flow data object for the given expression
     */
    protected static VarFlowData getCurrentExprFlowData(Expression expr, Map<Expression, VarFlowData> inputExpr2VFD,
                                                        Map<Expression, VarFlowData> newExpr2VFD) {
        // Returns null when neither map holds the expression.
        VarFlowData vfd = newExpr2VFD.get(expr);
        if (vfd != null) {
            return vfd;
        }

        return inputExpr2VFD.get(expr);
    }

    /**
     * Records a new propagation from the 'fromExpr' to the 'toExpr'.
     *
     * @param mthEffectsInfo
     * @param fromExpr source expr
     * @param toExpr target expr
     */
    protected static void recordPropagationFromToExprsWithAccessPaths(LibraryMethodFlowEffectsInfo mthEffectsInfo,
                                                                      Expression fromExpr, Expression toExpr) {
        // The from-box and the relation key are left null, so this overload shares keys only with
        // other calls that also pass no box or relation key.
        recordPropagationFromToExprsWithAccessPaths(mthEffectsInfo, fromExpr, null, toExpr, null, null, null);
    }

    /**
     * Records a new propagation from the 'fromExpr' to the 'toExpr'.
     *
     * @param mthEffectsInfo
     * @param fromExpr source expr
     * @param toExpr target expr
     * @param propagatedBoxes temporary/new containers that need to be copied from rcv object to argObj
     */
    protected static void recordPropagationFromToExprsWithAccessPaths(LibraryMethodFlowEffectsInfo mthEffectsInfo,
                                                                      Expression fromExpr, Expression toExpr,
                                                                      Set<String> propagatedBoxes) {
        recordPropagationFromToExprsWithAccessPaths(mthEffectsInfo, fromExpr, null, toExpr, propagatedBoxes, null, null);
    }

    /**
     * Records a new propagation from the 'fromExpr' and 'fromBox' to the 'toExpr'.
     *
     * @param mthEffectsInfo
     * @param fromExpr source expr
     * @param fromBox
     * @param toExpr target expr
     * @param propagatedBoxes temporary/new containers that need to be copied from rcv object to argObj
     */
    protected static void recordPropagationFromToExprsWithAccessPaths(LibraryMethodFlowEffectsInfo mthEffectsInfo,
                                                                      Expression fromExpr, String fromBox, Expression toExpr,
                                                                      Set<String> propagatedBoxes) {
        recordPropagationFromToExprsWithAccessPaths(mthEffectsInfo, fromExpr, fromBox, toExpr, propagatedBoxes, null, null);
    }

    /**
     * Records a new propagation from the 'fromExpr' to the 'toExpr'.
     * <br/>Note that if the from-expression corresponds to a map type, then the stored access path to be used is &lt;mapExpr:key&gt;
     * and we store an expression that represents the {@code 'mapExpr.key'}.
     *
     * @param mthEffectsInfo
     * @param fromExpr source expr
     * @param toExpr target expr
     * @param propagatedBoxes temporary/new containers that need to be copied from rcv object to argObj
     * @param relationKeyExpr
     * @param relationKeyBoxName
     */
    protected static void recordPropagationFromToExprsWithAccessPaths(LibraryMethodFlowEffectsInfo mthEffectsInfo,
                                                                      Expression fromExpr, Expression toExpr,
                                                                      Set<String> propagatedBoxes,
                                                                      Expression relationKeyExpr, String relationKeyBoxName) {
        recordPropagationFromToExprsWithAccessPaths(mthEffectsInfo, fromExpr, null, toExpr, propagatedBoxes, relationKeyExpr, relationKeyBoxName);
    }

    /**
     * Records a new propagation from the 'fromExpr' and 'fromBox' to the 'toExpr'.
     * <br/>Note that if the from-expression corresponds to a map type, then the stored access path to be used is &lt;mapExpr:key&gt;
     * and we store an expression that represents the {@code 'mapExpr.key'}.
     *
     * @param mthEffectsInfo
     * @param fromExpr source expr
     * @param fromBox
     * @param toExpr target expr
     * @param propagatedBoxes temporary/new containers that need to be copied from rcv object to argObj
     * @param relationKeyExpr
     * @param relationKeyBoxName
     */
    protected static void recordPropagationFromToExprsWithAccessPaths(LibraryMethodFlowEffectsInfo mthEffectsInfo,
                                                                      Expression fromExpr, String fromBox, Expression toExpr,
                                                                      Set<String> propagatedBoxes,
                                                                      Expression relationKeyExpr, String relationKeyBoxName) {
        // Null parts are kept in the key, so calls that differ only in a null versus a non-null
        // box are stored as separate propagations.
        ImmutablePair<Expression, String> fromInfo = new ImmutablePair<Expression, String>(fromExpr, fromBox);
        ImmutablePair<Expression, String> relKeyInfo = new ImmutablePair<Expression, String>(relationKeyExpr, relationKeyBoxName);
        // The triple compares propagatedBoxes by content. The set must not be changed after it is
        // passed in, or its hash no longer matches the stored key.
        ImmutableTriple<ImmutablePair<Expression, String>, Set<String>, ImmutablePair<Expression, String>> srcTriple =
                new ImmutableTriple<>(fromInfo, propagatedBoxes, relKeyInfo);
        // Propagations with an equal source triple share one target set, so recording the same
        // target twice adds it only once.
        LinkedHashSet<Expression> tgtExprs = mthEffectsInfo.propagationFromToExprsWithAccessPaths.get(srcTriple);
        if (tgtExprs == null) {
            tgtExprs = new LinkedHashSet<>();
            mthEffectsInfo.propagationFromToExprsWithAccessPaths.put(srcTriple, tgtExprs);
        }

       tgtExprs.add(toExpr);
    }

    /**
     * Records a new propagation of 'srcVFD' to the 'toExpr'.
     *
     * @param mthEffectsInfo
     * @param srcVFD source VarFlowData object
     * @param toExpr target expr
     */
    protected static void recordFlowDataPropagationToExprWithAccessPaths(LibraryMethodFlowEffectsInfo mthEffectsInfo,
                                                                         VarFlowData srcVFD, Expression toExpr) {
        // Targets are grouped per srcVFD key, in first-recorded order.
        LinkedHashSet<Expression> tgtExprs = mthEffectsInfo.propagationFlowDataToExprsWithAccessPaths.get(srcVFD);
        if (tgtExprs == null) {
            tgtExprs = new LinkedHashSet<>();
            mthEffectsInfo.propagationFlowDataToExprsWithAccessPaths.put(srcVFD, tgtExprs);
        }

        tgtExprs.add(toExpr);
    }

    /**
     * Get all-views set for the expression either from the new expr-to-AVS map or from the old expr-to-AVS map.
     * The new map has precedence.
     *
     * @param expr expression
     * @param inputExpr2AVS old expression-to-all-views set map (has lower precedence)
     * @param newExpr2AVS new expression-to-all-views set map (has higher precedence)
     * @return all-views set object for the given expression
     */
    protected static Set<Expression> getCurrentExprAllViews(Expression expr, Map<Expression, Set<Expression>> inputExpr2AVS,
                                                            Map<Expression, Set<Expression>> newExpr2AVS) {
        // Returns null when neither map holds the expression.
        Set<Expression> avs = newExpr2AVS.get(expr);
        if (avs != null) {
            return avs;
        }

        return inputExpr2AVS.get(expr);
    }

    /**
     * Returns external flow specification for the given method signature, looking also at the corresponding
     * methods of its superclasses and interfaces.
     *
     * @return external flow specification for the given method,
     * in case the method does not have any known specification defined, returns null
     */
    public LibMethodFlowSpec getLibraryMethodExternalFlowSpec(String mthSig) throws Exception {
        LibMethodFlowSpec mthFlowSpec = null;

        // Lookup order is exact signature, then superclass signatures, then interface signatures.
        // The first hit wins, so a superclass spec takes precedence over an interface spec.
        mthFlowSpec = mthSig2FlowSpec.get(mthSig);
        if (mthFlowSpec != null) {
            return mthFlowSpec;
        }

        // attempt to process the superclass library methods
        List<String> superClsMethodSigs = WALAUtils.getMethodSigsForSuperclasses(mthSig, staCtx);
        for (String supMthSig : superClsMethodSigs) {
            mthFlowSpec = mthSig2FlowSpec.get(supMthSig);
            if (mthFlowSpec != null) {
                return mthFlowSpec;
            }
        }

        // attempt to process the interface library methods
        List<String> itfMethodSigs = WALAUtils.getMethodSigsForInterfaces(mthSig, staCtx);
        for (String itfMthSig : itfMethodSigs) {
            mthFlowSpec = mthSig2FlowSpec.get(itfMthSig);
            if (mthFlowSpec != null) {
                return mthFlowSpec;
            }
        }

        // Null here makes canHandleMethod return false.
        return null;
    }

    /**
     * Computes the flow data for receiver and argument expressions of the callback methods.
     *
     * @param callbackMethods set of callback methods whose flow data is computed
     * @param libMthCallDesc variable expressions and some additional info for the
     * current analyzed method invocation
     * @param libMthInputE2FD mapping of old/input expression-to-flow-data propagations
     * @param libMthNewE2FD mapping of new expression-to-flow-data propagations
     */
    protected void computeFlowDataForCallbacksReceiverArguments(Set<String> callbackMethods, LibraryMethodCallDescription libMthCallDesc,
                                                              Map<Expression, VarFlowData> libMthInputE2FD,
                                                              Map<Expression, VarFlowData> libMthNewE2FD) {
        Map<Expression, VarFlowData> libResExpr2FlowData = new HashMap<>();
        Set<Expression> relevantLibMthExprs = new HashSet<>();

        // receiverObj is null for static methods and returnVal is null for void methods; the
        // HashSet then simply holds a null element.
        relevantLibMthExprs.add(libMthCallDesc.receiverObj);
        relevantLibMthExprs.addAll(libMthCallDesc.arguments);
        relevantLibMthExprs.add(libMthCallDesc.returnVal);

        // Input flow data is applied before the new flow data from this call.
        FlowAnalysisUtils.propagateFlowDataToExprsWithMatchingTypes(relevantLibMthExprs, libResExpr2FlowData, libMthInputE2FD);
        FlowAnalysisUtils.propagateFlowDataToExprsWithMatchingTypes(relevantLibMthExprs, libResExpr2FlowData, libMthNewE2FD);

        // The same result map is merged into the entry of every callback, and entries build up
        // across library calls for the same callback.
        for (String cbMthSig : callbackMethods) {
            Map<Expression, VarFlowData> cbRcvArgs2FlowData = callbackMthSig2RcvArgsFlowData.get(cbMthSig);
            if (cbRcvArgs2FlowData == null) {
                cbRcvArgs2FlowData = new HashMap<>();
                callbackMthSig2RcvArgsFlowData.put(cbMthSig, cbRcvArgs2FlowData);
            }

            FlowAnalysisUtils.mergeSetsOfExprFlowData(cbRcvArgs2FlowData, libResExpr2FlowData);
        }
    }

    /**
     * Extends the flow data representing the Receiver object and the arguments of the currently analyzed
     * library method. It extends the flow data with information coming from the flow data of the receiver object
     * and arguments analyzed in user callbacks which were invoked during the library method execution.
     *
     * @param mthCallDesc library method call description
     * @param copyInputExpr2FlowData input flow data for library method expressions
     * @param newExpr2FlowData mapping of new expression-to-flow-data propagations
     */
    private void extendReceiverArgumentFlowDataWithCallbackInfo(LibraryMethodCallDescription mthCallDesc, Map<Expression,
            VarFlowData> copyInputExpr2FlowData, Map<Expression, VarFlowData> newExpr2FlowData) {
        // The return value is left out on purpose: callback data flows back only into the receiver
        // and arguments.
        Set<Expression> relevantMthExprs = new HashSet<>();

        // attempt to propagate flow data from expressions of callbacks back to the currently processed API method
        relevantMthExprs.add(mthCallDesc.receiverObj);
        relevantMthExprs.addAll(mthCallDesc.arguments);

        // Each callback's data is pushed into both the copied input map and the new map, so later
        // lookups see it whichever map they read first.
        for (Map<Expression, VarFlowData> cbExpr2FlowData : mthCallDesc.callbackMthSig2ExprFlowData.values()) {
            FlowAnalysisUtils.propagateFlowDataToExprsWithMatchingTypes(relevantMthExprs, copyInputExpr2FlowData, cbExpr2FlowData);
            FlowAnalysisUtils.propagateFlowDataToExprsWithMatchingTypes(relevantMthExprs, newExpr2FlowData, cbExpr2FlowData);
        }
    }

    /**
     * Compute the merged result data information for the callback results.
     *
     * @param mthCallDesc library method call description
     * @return merged result data information for the callback results
     */
    private VarFlowData computeFlowDataForCallbackResult(LibraryMethodCallDescription mthCallDesc) {
        // Starts from a fresh object, so with no callback return expressions the result is just
        // this initial value.
        VarFlowData cbMergedResVFD = new VarFlowData(true);

        for (Map.Entry<String, Set<Expression>> me : mthCallDesc.callbackMthSig2ReturnExprs.entrySet()) {
            String cbMthSig = me.getKey();
            Set<Expression> cbReturnExprs = me.getValue();

            // Every signature in callbackMthSig2ReturnExprs must also have an entry in
            // callbackMthSig2ExprFlowData, because the result is dereferenced without a null
            // check.
            Map<Expression, VarFlowData> cbExpr2FlowData = mthCallDesc.callbackMthSig2ExprFlowData.get(cbMthSig);

            for (Expression cbRetExpr : cbReturnExprs) {
                VarFlowData cbRetVFD = cbExpr2FlowData.get(cbRetExpr);
                cbMergedResVFD.joinWith(cbRetVFD);
            }
        }

        return cbMergedResVFD;
    }


    /**
     * Represents description of the processed library method call.
     */
    public static class LibraryMethodCallDescription {
        /** location of the call-site */
        public ProgramPoint callSiteLoc;

        /** targeted method signature */
        public String methodSig;

        /** receiver object (null if the method is static) */
        public Expression receiverObj;

        /** list of method call arguments */
        public List<Expression> arguments;

        /** return expression (null if the method has void return type) */
        public ReturnValueExpression returnVal;

        /**
         * Map of call-site specific callback method signatures to expression flow data from their respective
         * expression objects
         */
        public Map<String, Map<Expression, VarFlowData>> callbackMthSig2ExprFlowData;

        /**
         * Map of call-site specific callback method signatures to return expressions defined in callback
         * methods (for merging the particular return values).
         */
        public Map<String, Set<Expression>> callbackMthSig2ReturnExprs;

        /**
         * The two callback maps are not set here. Callers must assign them before
         * processMethodCall runs on a method whose spec allows callbacks.
         */
        public LibraryMethodCallDescription(ProgramPoint csPP, String mthSig, Expression rcvObj, List<Expression> args,
                                            ReturnValueExpression retVal) {
            callSiteLoc = csPP;
            methodSig = mthSig;
            receiverObj = rcvObj;
            arguments = args;
            returnVal = retVal;
        }
    }
}

/*
 * Turns per-method, per-invocation-context flow summaries from the bytecode analysis into a
 * data-lineage graph, and can render such a graph through DotGraphUtil. createGraph walks the
 * summaries twice. The first pass adds nodes for entrypoint arguments and return values. The
 * second adds JDBC queries and commands, stream reads and writes, and framework queries and
 * updates, and links each of them to their connections, parameters and data sources. Every node is
 * addressed by a string ID built from a kind prefix, descriptive text and a program point, so
 * separate steps that build the same ID meet at one node and add attributes and edges to it. One
 * GraphConstructionContext is shared by the whole build and numbers the nodes tagged at each
 * program point.
 */
package eu.telnoro.manta.connector.java.resolver.visualizer;

import cz.cuni.mff.d3s.manta.Utils;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.Expression;
import cz.cuni.mff.d3s.manta.common.ProgramPoint;

import eu.telnoro.manta.connector.java.model.IEdge;
import eu.telnoro.manta.connector.java.model.IGraph;
import eu.telnoro.manta.connector.java.model.INode;
import eu.telnoro.manta.connector.java.model.flowgraph.Attributes;
import eu.telnoro.manta.connector.java.resolver.analysis.DataEndpointFieldID;
import eu.telnoro.manta.connector.java.resolver.analysis.FlowDataSourceID;
import eu.telnoro.manta.connector.java.resolver.analysis.InvocationContext;
import eu.telnoro.manta.connector.java.resolver.analysis.MethodFlowSummary;
import eu.telnoro.manta.connector.java.resolver.analysis.ResultColumnID;
import eu.telnoro.manta.connector.java.resolver.analysis.ResultSetID;
import eu.telnoro.manta.connector.java.resolver.analysis.StreamIOEndpointAction;
import eu.telnoro.manta.connector.java.resolver.analysis.VarFlowData;
import eu.telnoro.manta.connector.java.resolver.libplugins.jdbcapi.ConnectionAssociations;
import eu.telnoro.manta.connector.java.resolver.libplugins.jdbcapi.ParameterizedStatementInfo;
import eu.telnoro.manta.connector.java.resolver.visualizer.modelimpl.FlowGraph;
import eu.telnoro.manta.connector.java.resolver.visualizer.modelimpl.FlowGraphUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Visualisation of results of the byte-code analysis.
 */
public class AnalysisResultsVisualizer {
  
  /**
   * Writes the graph in DOT form under dotName, with node and edge appearance supplied by the flow
   * decorators and a fixed graph title.
   */
  public static void visualize(String dotName, IGraph g) {
     DotGraphUtil.dotify(g, new FlowNodeDecorator(), new FlowEdgeDecorator(), "Data Lineage Graph", dotName, "dot", null);
  }
  
  /**
   * Builds a fresh graph from a map of method signature to invocation context to summary. The
   * passes must run in this order: pass 1 links nodes to entrypoints by searching the whole graph
   * for the entrypoint_desc attribute, so entrypoint nodes of every method must already exist by
   * then. An empty map yields an empty graph.
   */
  public static IGraph createGraph(Map<String,Map<InvocationContext, MethodFlowSummary>> mthSig2InvokeCtxSummary) throws Exception {
    IGraph graph = new FlowGraph();
    // Shared by every node added below; it hands out the per-program-point numbers stored in
    // java_var_id_desc.
    GraphConstructionContext grCtx = new GraphConstructionContext();
    
    /**
     * Pass 0 - processing of entrypoints (entrypoint arguments, return values).
     */
    for (Map.Entry<String,Map<InvocationContext, MethodFlowSummary>> meMCS : mthSig2InvokeCtxSummary.entrySet()) {
      Map<InvocationContext, MethodFlowSummary> ctx2sum = meMCS.getValue();
      
      for (Map.Entry<InvocationContext, MethodFlowSummary> meC2S : ctx2sum.entrySet()) {
        InvocationContext invCtx = meC2S.getKey();
        MethodFlowSummary mthSumm = meC2S.getValue();
        
        // The hash is stored on each node as java_method_call_id_desc; a null context is recorded
        // as 0.
        int invCtxHash = 0;
        if (invCtx != null) {
          invCtxHash = invCtx.hashCode();
        }
        
        // Only entrypoint methods get nodes in this pass; every other summary contributes only in
        // pass 1.
        if (mthSumm.isEntrypointMethod) {
          // Generate instruction programm point (pseudo) - node
          ProgramPoint entryInsnPP = new ProgramPoint(mthSumm.methodSig, -1, -1);
          
          // Collects the argument nodes so each return site below can decide which arguments flow
          // into it.
          List<INode> entryArgumentNodes = new ArrayList<INode>();
          
          // For each entrypoint method in-argument create a node and link it to instruction
          for (int argIndex=0; argIndex<invCtx.argsFlowData.size(); argIndex++) {
            Map<Expression,VarFlowData> invArgExpr2VFD = invCtx.argsFlowData.get(argIndex);
            
            for (Map.Entry<Expression,VarFlowData> me : invArgExpr2VFD.entrySet()) {
              Expression argExpr = me.getKey();
              VarFlowData argVFD = me.getValue();
              
              // Create entry argument instruction nodes
              String entryArgNodeID = createEntryArgumentNodeID(entryInsnPP, argIndex);
              // Every expression of one argument index builds the same ID, so their descriptions
              // pile onto a single node, and the list may hold that node more than once.
              INode entryArgNode = FlowGraphUtil.getOrCreateFlowNode(graph, entryArgNodeID);
              
              // Argument instruction nodes receive only entrypoint_desc; their data nodes below
              // receive both description kinds.
              for (Object attrValue : argVFD.getAttributeValues("entrypoint_desc")) {
                entryArgNode.addAttribute("entrypoint_desc", attrValue);
              }
              // Called again for each expression of the argument; the java_var_id_desc number is
              // assigned only on the first call for this node.
              addJavaCallSiteAttributes(grCtx, entryArgNode, invCtxHash, entryInsnPP);
              entryArgumentNodes.add(entryArgNode);
              
              // Create entry argument data nodes
              String entryArgDataNodeID = createEntryArgumentDataNodeID(entryInsnPP, argIndex);
              INode entryArgDataNode = FlowGraphUtil.getOrCreateFlowNode(graph, entryArgDataNodeID);
              
              for (Object attrValue : argVFD.getAttributeValues("entrypoint_data_desc")) {
                entryArgDataNode.addAttribute("entrypoint_data_desc", attrValue);
              }
              for (Object attrValue : argVFD.getAttributeValues("entrypoint_desc")) {
                entryArgDataNode.addAttribute("entrypoint_desc", attrValue);
              }
              addJavaCallSiteAttributes(grCtx, entryArgDataNode, invCtxHash, entryInsnPP);
              
              // Link generated nodes together
              FlowGraphUtil.getOrCreateFlowEdge(graph, entryArgNode, entryArgDataNode);
            }
          }
          
          // Link (method call -> arguments) and (call result -> output)
          if (Utils.isMethodWithReturnValue(mthSumm.methodSig)) {
            // Used below to keep only the data descriptions whose text begins with the declared
            // return type.
            String retTypeStr = Utils.extractMethodReturnType(mthSumm.methodSig);
                        
            // One return value node per return instruction; nothing is added when the method has
            // no recorded returns.
            for (Map.Entry<ProgramPoint,Expression> retME : mthSumm.returnLoc2Expr.entrySet()) {
              ProgramPoint retInsnPP = retME.getKey();
              Expression retExpr = retME.getValue();
              
              // pp2VarNamesFlowData must hold an entry for every return location; a return
              // expression with no flow data there is skipped.
              Map<Expression,VarFlowData> retLocExpr2VFD = mthSumm.pp2VarNamesFlowData.get(retInsnPP);
              VarFlowData retVFD = retLocExpr2VFD.get(retExpr);
              if (retVFD == null) {
                continue;
              }
              
              // Create entry return value node 
              String entryRetValNodeID = createEntryReturnValNodeID(retInsnPP);
              INode entryRetValNode = FlowGraphUtil.getOrCreateFlowNode(graph, entryRetValNodeID);
              
              // Kept as a set because it is reused both to filter return descriptions and to test
              // which argument nodes flow into this return.
              Set<Object> entryRetAttrValues = retVFD.getAttributeValues("entrypoint_desc");
              for (Object attrValue : entryRetAttrValues) {
                // Only descriptions marked as return values go onto the return node; argument
                // descriptions that merely flowed into the returned value stay off it.
                if (attrValue.toString().startsWith("__ENTRYPOINT_RETURN_VAL__")) {
                  entryRetValNode.addAttribute("entrypoint_desc", attrValue);
                }
              }
              addJavaCallSiteAttributes(grCtx, entryRetValNode, invCtxHash, retInsnPP);
              
              // Link entry arguments to entry return value
              for (INode entryArgNode : entryArgumentNodes) {
                Set<Object> entryArgAttrVals = entryArgNode.getAttributeValues("entrypoint_desc");
                
                // An argument is linked only when all of its descriptions reach the return value.
                // For example, argument {A} against return {A, R} gives an edge, while argument
                // {A, B} does not. An argument node with no descriptions passes this test and is
                // always linked.
                if (entryRetAttrValues.containsAll(entryArgAttrVals)) {
                  FlowGraphUtil.getOrCreateFlowEdge(graph, entryArgNode, entryRetValNode);
                }
              }
              
              // Connect the result (return value of call) to logically-contained data sources (if available)
              createNodesEdgesForDataSources(graph, grCtx, invCtxHash, retVFD.getDataSources(), entryRetValNode);
              
              // Create entry return value data node
              String entryRetValDataNodeID = createEntryReturnValDataNodeID(entryInsnPP);
              // The ID uses the method's pseudo point rather than retInsnPP, so all return sites
              // of one method share a single return data node, while each return site has its own
              // return value node.
              INode entryRetValDataNode = FlowGraphUtil.getOrCreateFlowNode(graph, entryRetValDataNodeID);
              
              for (Object attrValue : retVFD.getAttributeValues("entrypoint_data_desc")) {
                // Keeps only data descriptions whose text starts with the return type string taken
                // from the method signature.
                if (attrValue.toString().startsWith(retTypeStr)) {
                  entryRetValDataNode.addAttribute("entrypoint_data_desc", attrValue);
                }
              }
              // Same return-marker filter as for the value node, so both nodes carry the same
              // return descriptions.
              for (Object attrValue : entryRetAttrValues) {
                if (attrValue.toString().startsWith("__ENTRYPOINT_RETURN_VAL__")) {
                  entryRetValDataNode.addAttribute("entrypoint_desc", attrValue);
                }
              }
              // Tagged with the return instruction, not with the pseudo point used in this node's
              // ID.
              addJavaCallSiteAttributes(grCtx, entryRetValDataNode, invCtxHash, retInsnPP);
              
              // Link entry return value instruction nodes to data nodes
              FlowGraphUtil.getOrCreateFlowEdge(graph, entryRetValNode, entryRetValDataNode);
            }
          }
        }
      }
    }
    
    /**
     * Pass 1 - processing of SQL queries to whole program flow graph.
     */
    for (Map.Entry<String,Map<InvocationContext, MethodFlowSummary>> meMCS : mthSig2InvokeCtxSummary.entrySet()) {
      Map<InvocationContext, MethodFlowSummary> ctx2sum = meMCS.getValue();
      
      for (Map.Entry<InvocationContext, MethodFlowSummary> meC2S : ctx2sum.entrySet()) {
        InvocationContext invCtx = meC2S.getKey();
        MethodFlowSummary mthSumm = meC2S.getValue();
        
        int invCtxHash = 0;
        if (invCtx != null) {
          invCtxHash = invCtx.hashCode();
        }

        
        // Process JDBC query instructions
        for (ProgramPoint pp : mthSumm.pp2ExecutedJDBCQueries.keySet()) {
          // Program points mapped to a null query expression produce no nodes.
          Expression execSqlQuery = mthSumm.pp2ExecutedJDBCQueries.get(pp);
          if (execSqlQuery == null) {
            continue;
          }
          
          // The flow data at this point must contain the query expression; its jdbc:cna attribute
          // drives node creation below.
          Map<Expression,VarFlowData> expr2vfd = mthSumm.pp2VarNamesFlowData.get(pp);
          VarFlowData execSqlQueryVFD = expr2vfd.get(execSqlQuery);
          
          // Create query nodes
          Set<Object> attrValuesCNA = execSqlQueryVFD.getAttributeValues("jdbc:cna");
          // Each ConnectionAssociations value describes one connection the query may run on. Each
          // result set it produced gets its own query node, keyed by the query text and this
          // program point.
          for (Object objCNA : attrValuesCNA) {
            ConnectionAssociations cna = (ConnectionAssociations)objCNA;
            // An association with no query results adds nothing here.
            for (ResultSetID rsID : cna.queryResults) {
              String sqlQueryNodeID = createSQLCommandResNodeID(pp, rsID.sqlQuery);
              INode sqlQueryNode = FlowGraphUtil.getOrCreateFlowNode(graph, sqlQueryNodeID);
              // Connection descriptions are joined with commas; for example, config strings {u1,
              // u2} become the single attribute value "u1,u2", in set iteration order.
              sqlQueryNode.addAttribute("db_connection_desc", createStringFromStrSet(cna.configStrings));
              sqlQueryNode.addAttribute("db_connection_user_desc", createStringFromStrSet(cna.userNames));
              
              // Store executed statement
              sqlQueryNode.addAttribute("db_statement_desc", rsID.sqlQuery);
              // Connection nodes and result-column augmentation follow; both read the connection
              // descriptions just stored on this node, so this order matters.
              addJavaCallSiteAttributes(grCtx, sqlQueryNode, invCtxHash, pp);
              
              // Create connection query nodes
              createDatabaseConnectionNodesEdges(graph, grCtx, cna, invCtxHash, sqlQueryNode);
              
              // Propagate defined DB connection descriptions to result column nodes
              augmentQueryResultColNodes(graph, grCtx, invCtxHash, sqlQueryNode);
            }
          }
        }
        
        
        // Process stream read actions
        for (ProgramPoint pp : mthSumm.pp2ExecutedStreamActions.keySet()) {
          StreamIOEndpointAction streamEPA = mthSumm.pp2ExecutedStreamActions.get(pp);
          if (streamEPA == null) {
            continue;
          }
          // Only read actions are handled here; writes are handled after the SQL commands, in
          // their own loop.
          if (!streamEPA.isRead) {
            continue;
          }

          // Create stream read node
          for (ProgramPoint readPP : streamEPA.actionExecutedAtPPs) {
            // Location and content strings are part of the node ID, so the same point read with
            // differently resolved locations yields distinct nodes.
            String readLocationStr = createStringFromStrSet(streamEPA.locations);
            String readContentsStr = createStringFromStrSet(streamEPA.contentStrings);
            // The action kind "Read" in the ID keeps read, write and open nodes at one point
            // apart.
            String streamReadNodeID = createStreamActionNodeID(readPP, "Read", readLocationStr, readContentsStr);
            INode streamReadNode = FlowGraphUtil.getOrCreateFlowNode(graph, streamReadNodeID);
            
            // An empty joined string means nothing was resolved, so the attribute is left off
            // rather than stored empty.
            if (!readLocationStr.isEmpty()) {
              streamReadNode.addAttribute("stream_location_desc", readLocationStr);
            }
            if (!readContentsStr.isEmpty()) {
              streamReadNode.addAttribute("stream_defined_contents_desc", readContentsStr);
            }
            // The literal "undefined" is stored as the input description of every read node.
            streamReadNode.addAttribute("stream_input_desc", "undefined");
            propagateStreamLocationAttributesToNode(streamEPA, streamReadNode);
            addJavaCallSiteAttributes(grCtx, streamReadNode, invCtxHash, readPP);
            
            // For each stream object opened at program point, create stream open node
            for (ProgramPoint openPP : streamEPA.tgtStreamOpenedAtPPs) {
              // The open node carries the read's location and contents in its ID, so one opening
              // point serving two differently described reads yields two open nodes.
              String streamOpenNodeID = createStreamActionNodeID(openPP, "Open", readLocationStr, readContentsStr);
              INode streamOpenNode = FlowGraphUtil.getOrCreateFlowNode(graph, streamOpenNodeID);
              
              if (!readLocationStr.isEmpty()) {
                streamOpenNode.addAttribute("stream_location_desc", readLocationStr);
              }
              if (!readContentsStr.isEmpty()) {
                streamOpenNode.addAttribute("stream_defined_contents_desc", readContentsStr);
              }
              propagateStreamLocationAttributesToNode(streamEPA, streamOpenNode);
              addJavaCallSiteAttributes(grCtx, streamOpenNode, invCtxHash, openPP);
              
              // Link these two nodes together (opened -> read)
              FlowGraphUtil.getOrCreateFlowEdge(graph, streamOpenNode, streamReadNode);
            }
          }
        }
        
        
        // Process framework query instructions
        for (ProgramPoint pp : mthSumm.pp2FrameworkQueries.keySet()) {
          // Only DataEndpointFieldID sources are placed here; other source kinds of the same query
          // are linked in the framework action loop further down.
          VarFlowData framQueryVFD = mthSumm.pp2FrameworkQueries.get(pp);
          
          // getDataSources may hold other kinds of source; the instanceof test selects field
          // sources only.
          for (FlowDataSourceID dsID : framQueryVFD.getDataSources()) {
            if (dsID instanceof DataEndpointFieldID) {
              DataEndpointFieldID defID = (DataEndpointFieldID)dsID;
              
              // Place each of these data sources into the flow graph
              String dsRepStr = (defID.dataObjID.dataSourceRep != null) ? defID.dataObjID.dataSourceRep.toString() : "null";
              // The ID uses the point where the data object was produced, while the call-site
              // attributes below use this query's point.
              String fmDataSourceNodeID = createFrameworkDataSourceNodeID(defID.dataObjID.ppActionExec, dsRepStr);
              INode fmDataSourceNode = FlowGraphUtil.getOrCreateFlowNode(graph, fmDataSourceNodeID);
              
              if (defID.dataObjID.dataSourceRep != null) {
                fmDataSourceNode.addAttribute("db_statement_desc", dsRepStr);
              }
              addJavaCallSiteAttributes(grCtx, fmDataSourceNode, invCtxHash, pp);
              
              // All attributes of the query's flow data are copied onto the data source node. This
              // must happen before the connection node is built, because that step reads its
              // connection attributes back from this node.
              for (Map.Entry<String,Set<Object>> me : framQueryVFD.getAttributes().entrySet()) {
                String attrName = me.getKey();
                Set<Object> attrValues = me.getValue();
                
                for (Object attrValObj : attrValues) {
                  fmDataSourceNode.addAttribute(attrName, attrValObj);
                }
              }
              createDatabaseConnectionNodesEdges(graph, grCtx, invCtxHash, pp, fmDataSourceNode);
            }
          }
        }
        
        
        // Process SQL query instructions
        Map<ProgramPoint, Expression> pp2ExecSqlCmd = new HashMap<ProgramPoint, Expression>();
        // Statements and updates are merged into one map keyed by program point; if a point has
        // both, the update, put last, replaces the statement.
        for (Map.Entry<ProgramPoint, Expression> me : mthSumm.pp2ExecutedJDBCStmts.entrySet()) {
          ProgramPoint pp = me.getKey();
          Expression execStmt = me.getValue();
          
          if (execStmt == null) {
            continue;
          }
          pp2ExecSqlCmd.put(pp, execStmt);
        }
        //  --- Process SQL updates as well
        for (Map.Entry<ProgramPoint, Expression> me : mthSumm.pp2ExecutedJDBCUpdates.entrySet()) {
          ProgramPoint pp = me.getKey();
          Expression execUpdate = me.getValue();
          
          if (execUpdate == null) {
            continue;
          }

          pp2ExecSqlCmd.put(pp, execUpdate);
        }
        
                
        // Process SQL update/statement actions
        for (Map.Entry<ProgramPoint, Expression> me : pp2ExecSqlCmd.entrySet()) {
          ProgramPoint pp = me.getKey();
          Expression execSqlCmd = me.getValue();
          
          // As in the query loop, the flow data at this point must contain the command expression.
          Map<Expression,VarFlowData> expr2vfd = mthSumm.pp2VarNamesFlowData.get(pp);
          VarFlowData execSqlCmdVFD = expr2vfd.get(execSqlCmd);
          
          // Create SQL update/statement nodes
          Set<Object> attrValuesCNA = execSqlCmdVFD.getAttributeValues("jdbc:cna");
          Set<Object> attrValuesPSI = execSqlCmdVFD.getAttributeValues("jdbc:psi");
                    
          // Connection<->command compatibility mapping
          Set<String> sqlCommandTexts = new HashSet<String>();
          // Candidate texts are the concrete string values of the executed expression plus the
          // commands of every parameterized statement reaching it; the set merges duplicates.
          sqlCommandTexts.addAll(execSqlCmdVFD.getConcreteStringValues());
          for (Object objPSI : attrValuesPSI) {
            // Every jdbc:psi value must be a ParameterizedStatementInfo for this cast to succeed.
            ParameterizedStatementInfo psi = (ParameterizedStatementInfo)objPSI;
            sqlCommandTexts.addAll(psi.sqlCommands);
          }
          
          // Assign SQL command nodes with description of connection used
          // First, generate command and desc. command nodes
          for (String sqlCmdText : sqlCommandTexts) {
            for (Object objCNA : attrValuesCNA) {
              ConnectionAssociations cna = (ConnectionAssociations)objCNA;
              // A node is made only for connections that list this text. For example, texts {S1,
              // S2} with one connection listing only S1 give an S1 node alone; a text with no
              // matching connection produces no node at all.
              if (!cna.sqlCommands.contains(sqlCmdText)) {
                continue;
              }
              
              // The command node ID ignores the connection, so two connections executing the same
              // text at this point share one node and both add their descriptions.
              String sqlCmdNodeID = createSQLCommandNodeID(pp, sqlCmdText);
              INode sqlCmdNode = FlowGraphUtil.getOrCreateFlowNode(graph, sqlCmdNodeID);
              
              // Store the connection parameters
              sqlCmdNode.addAttribute("db_connection_desc", createStringFromStrSet(cna.configStrings));
              sqlCmdNode.addAttribute("db_connection_user_desc", createStringFromStrSet(cna.userNames));
              // Store executed statement
              sqlCmdNode.addAttribute("db_statement_desc", sqlCmdText);
              addJavaCallSiteAttributes(grCtx, sqlCmdNode, invCtxHash, pp);
              
              // Connect DB connections to these command nodes
              createDatabaseConnectionNodesEdges(graph, grCtx, cna, invCtxHash, sqlCmdNode);
              
              // Connect data sources to current command node (if available)
              createNodesEdgesForDataSources(graph, grCtx, invCtxHash, execSqlCmdVFD.getDataSources(), sqlCmdNode);
              
              // Connect entrypoint method arguments flow of data
              createNodesEdgesForEntrypointArgumentsFlow(graph, grCtx, invCtxHash, execSqlCmdVFD, sqlCmdNode);
              
              // Then generate subcommand nodes, connect to parent commands and join with data sources
              for (Object objPSI : attrValuesPSI) {
                ParameterizedStatementInfo psi = (ParameterizedStatementInfo)objPSI;
                // Parameters are attached only from statements carrying this same command text.
                if (!psi.sqlCommands.contains(sqlCmdText)) {
                  continue;
                }
                
                // Keys are parameter indexes as strings; each must also be a key of
                // paramIdx2ChangedAtPPs.
                for (Map.Entry<String,VarFlowData> meArg : psi.paramIdx2FlowData.entrySet()) {
                  String argIdx = meArg.getKey();
                  // argVFD describes the values bound to this parameter index.
                  VarFlowData argVFD = meArg.getValue();
                                    
                  // Create nodes for each known change of parameter value (can be greedy)
                  Set<INode> paramNodes = createSQLCommandParamNodesEdges(graph, grCtx, psi, invCtxHash, sqlCmdNode, sqlCmdText, argIdx);
                  // Each parameter node gets the parameter's data sources and entrypoint flows, so
                  // lineage enters the command through its parameter nodes.
                  for (INode parNode : paramNodes) {
                    createNodesEdgesForDataSources(graph, grCtx, invCtxHash, argVFD.getDataSources(), parNode);
                    // Connect entrypoint method arguments flow of data
                    createNodesEdgesForEntrypointArgumentsFlow(graph, grCtx, invCtxHash, argVFD, parNode);
                  }
                }
              }
            }
          }
        }
        
        
        // Process stream write actions
        for (ProgramPoint pp : mthSumm.pp2ExecutedStreamActions.keySet()) {
          StreamIOEndpointAction execStreamAction = mthSumm.pp2ExecutedStreamActions.get(pp);
          
          if (execStreamAction == null) {
            continue;
          }
          // Only writes are handled here; reads were turned into nodes earlier in this pass.
          if (!execStreamAction.isWrite) {
            continue;
          }
          String writeLocationStr = createStringFromStrSet(execStreamAction.locations);
          String writeContentsStr = createStringFromStrSet(execStreamAction.contentStrings);
          String streamWriteNodeID = createStreamActionNodeID(pp, "Write", writeLocationStr, writeContentsStr);
          // Same ID scheme as reads, with kind "Write", so location and contents also split write
          // nodes at one point.
          INode streamWriteNode = FlowGraphUtil.getOrCreateFlowNode(graph, streamWriteNodeID);
          
          if (!writeLocationStr.isEmpty()) {
            streamWriteNode.addAttribute("stream_location_desc", writeLocationStr);
          }
          if (!writeContentsStr.isEmpty()) {
            streamWriteNode.addAttribute("stream_defined_contents_desc", writeContentsStr);
          }
          // The literal "undefined" is stored as the output description of every write node.
          streamWriteNode.addAttribute("stream_output_desc", "undefined");
          
          propagateStreamLocationAttributesToNode(execStreamAction, streamWriteNode);  
          addJavaCallSiteAttributes(grCtx, streamWriteNode, invCtxHash, pp);
          
          // For each stream object opened at program point, create stream open node
          for (ProgramPoint openPP : execStreamAction.tgtStreamOpenedAtPPs) {
            // Here the open node is the flow target: data goes from the write into the opened
            // stream, the reverse of the read case.
            String streamOpenNodeID = createStreamActionNodeID(openPP, "Open", writeLocationStr, writeContentsStr);
            INode streamOpenNode = FlowGraphUtil.getOrCreateFlowNode(graph, streamOpenNodeID);
            
            if (!writeLocationStr.isEmpty()) {
              streamOpenNode.addAttribute("stream_location_desc", writeLocationStr);
            }
            if (!writeContentsStr.isEmpty()) {
              streamOpenNode.addAttribute("stream_defined_contents_desc", writeContentsStr);
            }
            propagateStreamLocationAttributesToNode(execStreamAction, streamOpenNode);
            addJavaCallSiteAttributes(grCtx, streamOpenNode, invCtxHash, openPP);
            
            // Link these two nodes together (write -> opened)
            FlowGraphUtil.getOrCreateFlowEdge(graph, streamWriteNode, streamOpenNode);
          }
          
          // Connect data sources to current stream write node (if available)
          for (VarFlowData inputVFD : execStreamAction.inputFlowData) {
            // A write without an input argument or without its flow data records null here.
            if (inputVFD == null) {
              continue;
            }
            createNodesEdgesForDataSources(graph, grCtx, invCtxHash, inputVFD.getDataSources(), streamWriteNode);
            // Connect entrypoint method arguments flow of data
            createNodesEdgesForEntrypointArgumentsFlow(graph, grCtx, invCtxHash, inputVFD, streamWriteNode);
          }
        }
        
        
        // Process framework query/update actions
        Map<ProgramPoint, VarFlowData> pp2FramActionVFD = new HashMap<ProgramPoint, VarFlowData>();
        //  --- get framework query actions
        for (Map.Entry<ProgramPoint, VarFlowData> me : mthSumm.pp2FrameworkQueries.entrySet()) {
          ProgramPoint pp = me.getKey();
          VarFlowData framQueryVFD = me.getValue();
          
          pp2FramActionVFD.put(pp, framQueryVFD);
        }
        //  --- get framework update actions
        for (Map.Entry<ProgramPoint, VarFlowData> me : mthSumm.pp2FrameworkUpdates.entrySet()) {
          ProgramPoint pp = me.getKey();
          VarFlowData framUpdateVFD = me.getValue();
          
          // If a program point is both a query and an update, the update's flow data replaces the
          // query's.
          pp2FramActionVFD.put(pp, framUpdateVFD);
        }
        
        // Each framework action gets, in order, its node, its attributes, a connection node, data
        // source links and entrypoint links.
        for (Map.Entry<ProgramPoint, VarFlowData> meFD : pp2FramActionVFD.entrySet()) {
          ProgramPoint pp = meFD.getKey();
          VarFlowData fmActionVFD = meFD.getValue();
          // Keyed only by program point, so every invocation context of the same method adds to
          // one node.
          String fmActionNodeID = createFrameworkActionNodeID(pp);
          INode fmActionNode = FlowGraphUtil.getOrCreateFlowNode(graph, fmActionNodeID);
          addJavaCallSiteAttributes(grCtx, fmActionNode, invCtxHash, pp);

          // Attributes are copied before the connection node is built, because that step reads
          // them back from this node.
          for (Map.Entry<String,Set<Object>> meAT : fmActionVFD.getAttributes().entrySet()) {
            String attrName = meAT.getKey();
            Set<Object> attrValues = meAT.getValue();
            
            for (Object attrValObj : attrValues) {
              fmActionNode.addAttribute(attrName, attrValObj);
            }
          }
          
          // Connect DB connections to these framework actions
          createDatabaseConnectionNodesEdges(graph, grCtx, invCtxHash, pp, fmActionNode);
          
          // Connect data sources to current framework action (if available)
          createNodesEdgesForDataSources(graph, grCtx, invCtxHash, fmActionVFD.getDataSources(), fmActionNode);

          // Connect entrypoint method arguments flow of data
          createNodesEdgesForEntrypointArgumentsFlow(graph, grCtx, invCtxHash, fmActionVFD, fmActionNode);
        }
        
      } // end for each invocation context and summary
    } // end for each method in current batch
    
    return graph;
  }

  /**
   * Links the given data sources (result columns, stream reads, framework data fields) to the target node.
   * 
   * @param graph graph to work within
   * @param grCtx graph construction context
   * @param invCtxHash invocation context hash code 
   * @param dataSources the data sources of some node to be linked
   * @param flowTgtNode node to be linked
   */
  private static void createNodesEdgesForDataSources(IGraph graph, GraphConstructionContext grCtx, int invCtxHash, Set<FlowDataSourceID> dataSources, INode flowTgtNode) {
    // Splits the sources by kind and hands each group to its builder; sources of any other kind
    // are ignored. Each group is deduplicated by a set before its nodes are created.
    Set<ResultColumnID> dsResColIDs = new HashSet<ResultColumnID>();
    for (FlowDataSourceID dsID : dataSources) {
      if (dsID instanceof ResultColumnID) {
        ResultColumnID rcid = (ResultColumnID)dsID;
        dsResColIDs.add(rcid);
      }
    }
    // Called even with an empty set, in which case the builder adds nothing.
    createQueryResultColNodesEdges(graph, grCtx, invCtxHash, dsResColIDs, flowTgtNode);

    Set<StreamIOEndpointAction> dsReadActIDs = new HashSet<StreamIOEndpointAction>();
    for (FlowDataSourceID dsID : dataSources) {
      if (dsID instanceof StreamIOEndpointAction) {
        StreamIOEndpointAction epa = (StreamIOEndpointAction)dsID;
        // Write actions are never treated as sources; only reads feed data.
        if (!epa.isRead) {
          continue;
        }
        dsReadActIDs.add(epa);
      }
    }
    createStreamReadActionNodesEdges(graph, grCtx, invCtxHash, dsReadActIDs, flowTgtNode);
    
    Set<DataEndpointFieldID> dsDataEndFieldIDs = new HashSet<DataEndpointFieldID>();
    for (FlowDataSourceID dsID : dataSources) {
      if (dsID instanceof DataEndpointFieldID) {
        DataEndpointFieldID defID = (DataEndpointFieldID)dsID;
        dsDataEndFieldIDs.add(defID);
      }
    }
    createDataEndpointFieldNodesEdges(graph, grCtx, invCtxHash, dsDataEndFieldIDs, flowTgtNode);
  }  
  
  /**
   * Links every node sharing an entrypoint description with the source flow data to the target node.
   */
  private static void createNodesEdgesForEntrypointArgumentsFlow(IGraph graph, GraphConstructionContext grCtx, int invCtxHash, VarFlowData srcVFD, INode flowTgtNode) {
    // Copied into a set so the membership tests below are cheap.
    Set<Object> srcEntrypointAttrValues = new HashSet<Object>();
    srcEntrypointAttrValues.addAll(srcVFD.getAttributeValues("entrypoint_desc"));

    // For each node with entrypoint description check possible overlaps with attributes of source VFD
    for (INode curNode : graph.getNodes("entrypoint_desc")) {
      // Scans every node carrying entrypoint_desc, both those from pass 0 and those built earlier
      // in pass 1, so the result depends on what the graph holds at the moment of the call.
      Set<Object> cnEntrypointAttrValues = curNode.getAttributeValues("entrypoint_desc");
    
      boolean isRelevantNode = false;
      // A single shared value is enough: a node with {A, B} matches a source with {B}. A source
      // with no descriptions matches no node.
      for (Object attrValue : cnEntrypointAttrValues) {
        if (srcEntrypointAttrValues.contains(attrValue)) {
          isRelevantNode = true;
        }
      }
      
      if (isRelevantNode) {
        // Create edge, since we found relevant node for the source and target node
        FlowGraphUtil.getOrCreateFlowEdge(graph, curNode, flowTgtNode);
      }
    }
  }
  
  /**
   * Generate DB connection nodes & edges.
   * 
   * @param graph
   * @param grCtx
   * @param cna
   * @param invCtxHash
   * @param sqlCmdNode
   */
  private static void createDatabaseConnectionNodesEdges(IGraph graph, GraphConstructionContext grCtx, ConnectionAssociations cna, int invCtxHash, INode sqlCmdNode) {
    // Creates one connection node per creation point of the association. The ID also holds the
    // joined config strings and user names, so the same point with other settings gives a separate
    // node. Each connection node is linked to the command node as its source.
    for (ProgramPoint dbConnPP : cna.createdAtPPs) {
      String dbConnNodeID = createDbConnNodeID(dbConnPP, cna.configStrings, cna.userNames);
      // Descriptions are stored joined, as single comma-separated values.
      INode dbConnNode = FlowGraphUtil.getOrCreateFlowNode(graph, dbConnNodeID);
      dbConnNode.addAttribute("db_connection_desc", createStringFromStrSet(cna.configStrings));
      dbConnNode.addAttribute("db_connection_user_desc", createStringFromStrSet(cna.userNames));
      addJavaCallSiteAttributes(grCtx, dbConnNode, invCtxHash, dbConnPP);
      FlowGraphUtil.getOrCreateFlowEdge(graph, dbConnNode, sqlCmdNode);
    }
  }
  
  /**
   * Generate DB connection nodes & edges.
   * 
   * @param graph
   * @param grCtx
   * @param invCtxHash
   * @param fmActionPP
   * @param fmDataSourceNode
   */
  private static void createDatabaseConnectionNodesEdges(IGraph graph, GraphConstructionContext grCtx, int invCtxHash, ProgramPoint fmActionPP, INode fmDataSourceNode) {
    // Builds one connection node from the connection attributes already on the target node, so
    // callers must copy those attributes first. If the attribute sets are empty, the ID holds
    // empty groups, "Connection:():():():" followed by the point, and the node is still created
    // and linked.
    Set<Object> cfgStrings = fmDataSourceNode.getAttributeValues("db_connection_desc");
    Set<Object> userNames = fmDataSourceNode.getAttributeValues("db_connection_user_desc");
    Set<Object> connTypes = fmDataSourceNode.getAttributeValues(Attributes.DATABASE_CONNECTION_TYPE.getAttributeName());
    String dbConnNodeID = createDbConnNodeID(fmActionPP, cfgStrings, userNames, connTypes);
    INode dbConnNode = FlowGraphUtil.getOrCreateFlowNode(graph, dbConnNodeID);
    
    // Unlike the other overload, values are added one by one rather than joined.
    for (Object cfgStr : cfgStrings) {
      dbConnNode.addAttribute("db_connection_desc", cfgStr);
    }
    for (Object uName : userNames) {
      dbConnNode.addAttribute("db_connection_user_desc", uName);
    }
    for (Object cnType : connTypes) {
      dbConnNode.addAttribute(Attributes.DATABASE_CONNECTION_TYPE.getAttributeName(), cnType);
    }
    addJavaCallSiteAttributes(grCtx, dbConnNode, invCtxHash, fmActionPP);
    FlowGraphUtil.getOrCreateFlowEdge(graph, dbConnNode, fmDataSourceNode);
  }
  
    
  /**
   * Generate SQL command paramater nodes & edges.
   * 
   * @param graph
   * @param grCtx
   * @param psi
   * @param invCtxHash
   * @param sqlCmdNode
   * @param sqlCmdText
   * @param argIdx
   */
  private static Set<INode> createSQLCommandParamNodesEdges(IGraph graph, GraphConstructionContext grCtx, ParameterizedStatementInfo psi, int invCtxHash, INode sqlCmdNode, String sqlCmdText, String argIdx) {
    // Creates one parameter node per program point where this parameter index is changed. Each
    // node copies the command's connection descriptions and points to the command node. The caller
    // then links the parameter's data sources to these nodes. argIdx must be a key of
    // paramIdx2ChangedAtPPs.
    Set<INode> allParamNodes = new HashSet<INode>();
    
    for (ProgramPoint paramChangePP : psi.paramIdx2ChangedAtPPs.get(argIdx)) {
      String paramNodeID = createSQLCommandParamNodeID(paramChangePP, sqlCmdText, argIdx);
      // The ID holds the command text and index, so the same change point serving two commands
      // gives two nodes.
      INode paramNode = FlowGraphUtil.getOrCreateFlowNode(graph, paramNodeID);
      
      // Store the connection parameters
      for (Object attrValObj : sqlCmdNode.getAttributeValues("db_connection_desc")) {
        paramNode.addAttribute("db_connection_desc", attrValObj);
      }
      for (Object attrValObj : sqlCmdNode.getAttributeValues("db_connection_user_desc")) {
        paramNode.addAttribute("db_connection_user_desc", attrValObj);
      }
      // Store executed statement and current parameter
      paramNode.addAttribute("db_statement_desc", sqlCmdText);
      // The index is stored as its string key.
      paramNode.addAttribute("db_statement_param_desc", argIdx);
      
      addJavaCallSiteAttributes(grCtx, paramNode, invCtxHash, paramChangePP);
      FlowGraphUtil.getOrCreateFlowEdge(graph, paramNode, sqlCmdNode);
      
      allParamNodes.add(paramNode);
    }
    
    return allParamNodes;
  }
  
  /**
   * Create connections between SQL query command and result column processing instruction (return).
   * 
   * @param graph 
   * @param resColIDs
   * @param flowTgtNode
   */
  private static void createQueryResultColNodesEdges(IGraph graph, GraphConstructionContext grCtx, int invCtxHash, Set<ResultColumnID> resColIDs, INode flowTgtNode) {
    // The parent query node is addressed by the same ID the query loop in createGraph builds. If
    // that loop has not reached it yet, a bare node is created here, which the loop fills in
    // later.
    for (ResultColumnID rcID : resColIDs) {
      // Assign the query (parent)
      String queryNodeID = createSQLCommandResNodeID(rcID.resultObjID.ppQueryExec, rcID.resultObjID.sqlQuery);
      INode queryNode = FlowGraphUtil.getOrCreateFlowNode(graph, queryNodeID);

      // One result column can be retrieved at more places, so store all of them.
      for (ProgramPoint retrvPP : rcID.retrievedAtPPs) {
        String colNodeID = createQueryResultColNodeID(retrvPP, rcID);
        INode colNode = FlowGraphUtil.getOrCreateFlowNode(graph, colNodeID);
        
        // Store relevant command properties
        for (Object attrValObj : queryNode.getAttributeValues("db_connection_desc")) {
          colNode.addAttribute("db_connection_desc", attrValObj);
        }
        for (Object attrValObj : queryNode.getAttributeValues("db_connection_user_desc")) {
          colNode.addAttribute("db_connection_user_desc", attrValObj);
        }
        colNode.addAttribute("db_statement_desc", rcID.resultObjID.sqlQuery);
        
        // Store queried column ID
        colNode.addAttribute("db_statement_column_desc", rcID.columnID);
        addJavaCallSiteAttributes(grCtx, colNode, invCtxHash, retrvPP);
        
        FlowGraphUtil.getOrCreateFlowEdge(graph, queryNode, colNode);
        // Forms the chain query, then column, then consumer.
        FlowGraphUtil.getOrCreateFlowEdge(graph, colNode, flowTgtNode);
      }
    }
  }
  
  /**
   * Augment result column nodes with DB connection descriptions (from SQL command node).
   * 
   * @param graph
   * @param grCtx
   * @param invCtxHash
   * @param sqlQueryNode
   */
  private static void augmentQueryResultColNodes(IGraph graph, GraphConstructionContext grCtx, int invCtxHash, INode sqlQueryNode) {
    
    // Find all result column nodes belonging to given query node
    Set<IEdge> edgesFromQueryNode = graph.getEdgesFrom(sqlQueryNode);
    // Walks the query node's outgoing edges and updates only targets whose names mark them as
    // result columns. Together with the copying in createQueryResultColNodesEdges, this lets
    // connection descriptions reach the columns whichever of the two is built first.
    for (IEdge qnEdge : edgesFromQueryNode) {
      if (isQueryResultColNodeID(qnEdge.getTarget().getName())) {
        INode resColNode = qnEdge.getTarget();
        
        for (Object attrValObj : sqlQueryNode.getAttributeValues("db_connection_desc")) {
          resColNode.addAttribute("db_connection_desc", attrValObj);
        }
        for (Object attrValObj : sqlQueryNode.getAttributeValues("db_connection_user_desc")) {
          resColNode.addAttribute("db_connection_user_desc", attrValObj);
        }
      }
    }
  }
  
  /**
   * Generate stream read nodes for each data source which is associated with this type of node.
   * 
   * @param graph
   * @param grCtx
   * @param invCtxHash
   * @param streamReadEPAs
   * @param flowTgtNode
   */
  private static void createStreamReadActionNodesEdges(IGraph graph, GraphConstructionContext grCtx, int invCtxHash, Set<StreamIOEndpointAction> streamReadEPAs, INode flowTgtNode) {
    // Unlike the read loop in createGraph, this skips reads with neither a known location nor
    // known contents, so such reads are not linked to their consumers.
    for (StreamIOEndpointAction readEPA : streamReadEPAs) {
      for (ProgramPoint execPP : readEPA.actionExecutedAtPPs) {
        // An action with no locations and no contents yields "" for both strings.
        String readLocationStr = createStringFromStrSet(readEPA.locations);
        String readContentsStr = createStringFromStrSet(readEPA.contentStrings);
        
        if (readLocationStr.isEmpty() && readContentsStr.isEmpty()) {
          continue;
        }
        
        String streamReadNodeID = createStreamActionNodeID(execPP, "Read", readLocationStr, readContentsStr);
        INode streamReadNode = FlowGraphUtil.getOrCreateFlowNode(graph, streamReadNodeID);
        
        // Reuses the read node ID scheme, so the edge starts from the node the read loop builds
        // for the same point and strings.
        FlowGraphUtil.getOrCreateFlowEdge(graph, streamReadNode, flowTgtNode);
      }
    }
  }
  
  /**
   * Generate framework data source and data field nodes and link the fields to the target node.
   */
  private static void createDataEndpointFieldNodesEdges(IGraph graph, GraphConstructionContext grCtx, int invCtxHash, Set<DataEndpointFieldID> dataFieldIDs, INode flowTgtNode) {
    for (DataEndpointFieldID defID : dataFieldIDs) {
      // A missing data source object becomes the text "null", matching the framework query loop so
      // both reach the same node.
      String dsRepStr = (defID.dataObjID.dataSourceRep != null) ? defID.dataObjID.dataSourceRep.toString() : "null";
      String fmDataSourceNodeID = createFrameworkDataSourceNodeID(defID.dataObjID.ppActionExec, dsRepStr);
      // Checked before creation so call-site attributes go only onto a new source node; a node
      // already built keeps its existing call-site attributes.
      boolean existsAlreadyFMDSN = graph.hasNode(fmDataSourceNodeID);
      
      INode fmDataSourceNode = FlowGraphUtil.getOrCreateFlowNode(graph, fmDataSourceNodeID);
      
      if (!existsAlreadyFMDSN) {
        addJavaCallSiteAttributes(grCtx, fmDataSourceNode, invCtxHash, defID.dataObjID.ppActionExec);
      }
      
      Set<ProgramPoint> fieldPPs = new HashSet<ProgramPoint>();
      fieldPPs.addAll(defID.retrievedAtPPs);
      // Fields get a node at every retrieval point plus the point where the data object was
      // produced; the set drops the duplicate when these coincide.
      fieldPPs.add(defID.dataObjID.ppActionExec);
      
      for (ProgramPoint pp : fieldPPs) {
        // The field node ID is only the field name and the point, so the same field at one point
        // is shared by every source object that yields it.
        String fmDataFieldNodeID = createFrameworkDataFieldNodeID(pp, defID.fieldID);
        INode fmDataFieldNode = FlowGraphUtil.getOrCreateFlowNode(graph, fmDataFieldNodeID);
        
        fmDataFieldNode.addAttribute("mapping_field_desc", defID.fieldID);
        addJavaCallSiteAttributes(grCtx, fmDataFieldNode, invCtxHash, pp);

        FlowGraphUtil.getOrCreateFlowEdge(graph, fmDataSourceNode, fmDataFieldNode);
        // Forms the chain source object, then field, then consumer.
        FlowGraphUtil.getOrCreateFlowEdge(graph, fmDataFieldNode, flowTgtNode);
      }
    }
  }
  
  // NODE IDENTIFICATION ------------------------------------------------------------------------------------------------------------------
  
  /**
   * Generate SQL command node ID.
   *  
   * @param pp program point which contains the execution of SQL command
   * @param sqlCmdText text of the command
   * @return
   */
  private static String createSQLCommandNodeID(ProgramPoint pp, String sqlCmdText) {
    // Spaces become underscores; for example, text "SELECT a FROM t" gives
    // "SQLCommand:SELECT_a_FROM_t:" followed by the point text, with its spaces replaced too. The
    // format matches createSQLCommandResNodeID, so a command and a query with the same text at the
    // same point map to one node.
    return ("SQLCommand:" + sqlCmdText + ":" + pp.toString()).replace(' ', '_');
  }

  /**
   * Generate DB connection node ID
   * 
   * @param pp program point where the connection is used
   * @param cfgStringsSet set of configuration strings
   * @param userNamesSet set of user names
   * @return
   */
  private static String createDbConnNodeID(ProgramPoint pp, Set<String> cfgStringsSet, Set<String> userNamesSet) {
    // For example, config {db} and users {u} give "Connection:(db):(u):" followed by the point
    // text.
    String mergedCfgString = createStringFromStrSet(cfgStringsSet);
    String mergedUserNames = createStringFromStrSet(userNamesSet);
    return ("Connection:" + "(" + mergedCfgString + ")" + ":" + "(" + mergedUserNames + ")" + ":" + pp.toString()).replace(' ', '_');
  }
  
  /**
   * Generate DB connection node ID
   * 
   * @param pp program point where the connection is used
   * @param cfgStringsSet set of configuration strings
   * @param userNamesSet set of user names
   * @param connTypesSet set of connection types
   * @return
   */
  private static String createDbConnNodeID(ProgramPoint pp, Set<Object> cfgStringsSet, Set<Object> userNamesSet, Set<Object> connTypesSet) {
    // Object-set variant used for framework actions; it adds the connection types as a third
    // parenthesised group.
    String mergedCfgString = createStringFromObjSet(cfgStringsSet);
    String mergedUserNames = createStringFromObjSet(userNamesSet);
    String mergedConnTypes = createStringFromObjSet(connTypesSet);
    return ("Connection:" + "(" + mergedCfgString + ")" + ":" + "(" + mergedUserNames + ")" + ":" + "(" + mergedConnTypes + ")" + ":" + pp.toString()).replace(' ', '_');
  }
  
  /**
   * The index is embedded as given; index "1" of "UPDATE t SET a=?" gives
   * "ParamIndex:UPDATE_t_SET_a=?:1:" followed by the point text.
   */
  private static String createSQLCommandParamNodeID(ProgramPoint pp, String sqlCmd, String argIdx) {
    return ("ParamIndex:" + sqlCmd + ":" + argIdx + ":" + pp.toString()).replace(' ', '_');
  }
  
  private static String createSQLCommandResNodeID(ProgramPoint pp, String sqlQueryText) {
    return ("SQLCommand:" + sqlQueryText + ":" + pp.toString()).replace(' ', '_');
  }
  
  /**
   * The ID holds the query text and the column, so the same column retrieved at different points
   * gives different nodes.
   */
  private static String createQueryResultColNodeID(ProgramPoint pp, ResultColumnID rcID) {
    return ("ResultColumn:" + rcID.resultObjID.sqlQuery + ":" + rcID.columnID + ":" + pp.toString()).replace(' ', '_');
  }
  
  /**
   * Must keep matching the prefix written by createQueryResultColNodeID;
   * augmentQueryResultColNodes relies on it to find column nodes.
   */
  private static boolean isQueryResultColNodeID(String nodeID) {
    return (nodeID.startsWith("ResultColumn:"));
  }
  
  /**
   * In this class actionID is "Read", "Write" or "Open"; location and contents are part of the ID,
   * so they split nodes at one point.
   */
  private static String createStreamActionNodeID(ProgramPoint pp, String actionID, String location, String contents) {
    return ("StreamAction:" + actionID + ":" + location + ":" + contents + ":" + pp.toString()).replace(' ', '_');
  }
  
  /**
   * dsObjStr is the text of the data source object, or "null" when it is missing.
   */
  private static String createFrameworkDataSourceNodeID(ProgramPoint pp, String dsObjStr) {
    return ("FrameworkDataSource:" + dsObjStr + ":" + pp.toString()).replace(' ', '_');
  }
  
  /**
   * Holds no data source object, so one field at one point is shared across sources.
   */
  private static String createFrameworkDataFieldNodeID(ProgramPoint pp, String fieldName) {
    return ("FrameworkDataField:" + fieldName + ":" + pp.toString()).replace(' ', '_');
  }
  
  private static String createFrameworkDataTargetNodeID(ProgramPoint pp) {
    return ("FrameworkAction:" + pp.toString()).replace(' ', '_');
  }
  
  /**
   * Keyed only by the program point of the action.
   */
  private static String createFrameworkActionNodeID(ProgramPoint pp) {
    return ("FrameworkAction:" + pp.toString()).replace(' ', '_');
  }
  
  /**
   * No colon separates prefix and index: argument 0 gives "EntryArgument0:" followed by the point
   * text.
   */
  private static String createEntryArgumentNodeID(ProgramPoint pp, int argIndex) {
    return ("EntryArgument" + argIndex  + ":" + pp.toString()).replace(' ', '_');
  }
  
  /**
   * Argument 0 gives "EntryArgumentData0:" followed by the point text.
   */
  private static String createEntryArgumentDataNodeID(ProgramPoint pp, int argIndex) {
    return ("EntryArgumentData" + argIndex  + ":" + pp.toString()).replace(' ', '_');
  }
  
  /**
   * Called with the return instruction's point, one node per return site.
   */
  private static String createEntryReturnValNodeID(ProgramPoint pp) {
    return ("EntryReturnVal:" + pp.toString()).replace(' ', '_');
  }
  
  /**
   * Called with the method's pseudo entry point, so one node per method.
   */
  private static String createEntryReturnValDataNodeID(ProgramPoint pp) {
    return ("EntryReturnValData:" + pp.toString()).replace(' ', '_');
  }
  
  
  // GENERAL UTILITIES ---------------------------------------------------------------------------------------------------------------------
  
  private static String createStringFromStrSet(Set<String> strSet) {
    // Copies into an Object set to reuse the joiner; the order of the result follows the copy's
    // iteration order.
    return createStringFromObjSet(new HashSet<Object>(strSet));
  }
  
  /**
   * Joins the values of the set with commas.
   */
  private static String createStringFromObjSet(Set<Object> objSet) {
    // Values are joined with commas and no spaces: {x} gives "x", and an empty set gives "", which
    // callers treat as nothing known.
    StringBuffer sb = new StringBuffer();
    boolean first = true;
    for (Object obj : objSet) {
      if (first) {
        first = false;
      } else {
        sb.append(",");
      }
      sb.append(obj);
    }
    return sb.toString();
  }
  
  /**
   * Copies the entrypoint descriptions of the stream location to the stream action node.
   */
  private static void propagateStreamLocationAttributesToNode(StreamIOEndpointAction streamEPA, INode streamActionNode) {
    // locationAttributes may lack the key, in which case the node is left unchanged.
    Set<Object> attrEntryPointValues = streamEPA.locationAttributes.get("entrypoint_desc");
    if (attrEntryPointValues != null) {
      for (Object attrValObj : attrEntryPointValues) {
        streamActionNode.addAttribute("entrypoint_desc", attrValObj);
      }
    }
  }
  
  /**
   * Describes where a node's code sits: package, short class, method name with descriptor and
   * instruction index from the program point, plus the invocation context hash. The
   * java_var_id_desc number is drawn only when the node lacks one, so the per-point counter
   * advances once per new node; for example, the first two nodes tagged at one point get node_1
   * and node_2.
   */
  private static void addJavaCallSiteAttributes(GraphConstructionContext grCtx, INode node, int invCtxHash, ProgramPoint callSiteLoc) {    
    // package and class name
    String fullClassName = Utils.extractClassName(callSiteLoc.methodSig);
    String packageName = Utils.extractPackageName(fullClassName);
    String shortClassName = Utils.extractShortClassName(fullClassName);
    // Even the pseudo entry points carry the method signature, so entrypoint nodes get package and
    // class too.
    node.addAttribute("java_package_desc", packageName);
    node.addAttribute("java_class_desc", shortClassName);
    
    // method name and descriptor
    String mthNameDesc = Utils.extractMethodNameDescriptor(callSiteLoc.methodSig);
    node.addAttribute("java_method_desc", mthNameDesc);
    
    // instruction index
    node.addAttribute("java_instruction_desc", String.valueOf(callSiteLoc.insnIndex));
    
    // invocation context hash
    node.addAttribute("java_method_call_id_desc", invCtxHash);
    
    // Node within the instruction
    if (!node.hasAttribute("java_var_id_desc")) {
      node.addAttribute("java_var_id_desc", "node_" + grCtx.getCodeLocNextNodeID(callSiteLoc));
    }
  }
  
  /**
   * Copies every value of five call-site attributes from one node to another; java_var_id_desc is
   * not copied.
   */
  private static void copyJavaCallSiteAttributes(INode srcNode, INode tgtNode) {
    for (Object attrValObj : srcNode.getAttributeValues("java_package_desc")) {
      tgtNode.addAttribute("java_package_desc", attrValObj);
    }
    for (Object attrValObj : srcNode.getAttributeValues("java_class_desc")) {
      tgtNode.addAttribute("java_class_desc", attrValObj);
    }
    for (Object attrValObj : srcNode.getAttributeValues("java_method_desc")) {
      tgtNode.addAttribute("java_method_desc", attrValObj);
    }
    for (Object attrValObj : srcNode.getAttributeValues("java_instruction_desc")) {
      tgtNode.addAttribute("java_instruction_desc", attrValObj);
    }
    for (Object attrValObj : srcNode.getAttributeValues("java_method_call_id_desc")) {
      tgtNode.addAttribute("java_method_call_id_desc", attrValObj);
    }
  }  
  
  /**
   * Data structure which keeps important context while the graph is constructed - simple counters.
   */
  static class GraphConstructionContext {
    /**
     * Holds the last number handed out per program point; a missing entry means none yet.
     */
    protected Map<ProgramPoint, Integer> pp2NodeCount;
    
    public GraphConstructionContext() {
      pp2NodeCount = new HashMap<ProgramPoint, Integer>();
    }
    
    /**
     * Returns 1 on the first call for a point and one more on each later call, for example 1, 2,
     * 3; the new count is stored before it is returned.
     */
    public int getCodeLocNextNodeID(ProgramPoint pp) {
      int nextID = 1;
      
      Integer ppCountObj = pp2NodeCount.get(pp);
      if (ppCountObj != null) {
        nextID = ppCountObj + 1;
      }
      
      pp2NodeCount.put(pp, nextID);
      return nextID;
    }

  }
}

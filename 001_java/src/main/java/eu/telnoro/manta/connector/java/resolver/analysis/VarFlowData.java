package eu.telnoro.manta.connector.java.resolver.analysis;

import cz.cuni.mff.d3s.manta.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data structure for data flow information about program variables that enables tracking mappings
 * between precise / concrete values and other flow information such as data sources. The concrete
 * values can be Strings and Numbers. The flow info data sources, concrete values, string fragments
 * and attributes can be won concretely / directly by analysis of particular variables and methods
 * or can be transferred from one VarFlowData to another through mergings and extractions of data
 * from maps, collections, arrays and objects.
 */
public class VarFlowData
{

   // --------------------------------------------------------------------------------------------
   // Private data structures
   // --------------------------------------------------------------------------------------------

   /**
    * Maps distinct (boxes) to definitions of flow information objects in those boxes.
    */
   private Map<String, BoxOfNodes> boxName2Info;

   /**
    * Provides relation among precise values of this abstraction and then allows to restrict number
    * of permitted values after propagations through abstraction extractions and joins. Among all
    * boxes this is the single place, where complete relation is completely stored. The boxes only
    * have symetric views on values and intersection of such valuesets in them tells values which
    * currently belong to the relation.
    */
   private Map<Object, Node> relationPreciseVal2FlowInfo;

   /**
    * Name of the default box.
    */
   protected static final String BOXNAME_DEFAULT = "default";

   /**
    * Constant for maps of java language which represent keys of content of the map.
    */
   protected static final String BOXNAME_MAPKEYS = "mapkeys";

   /**
    * Constant for maps of java language which represent values/elements of content of the map.
    */
   protected static final String BOXNAME_MAPVALUES = "mapvalues";

   // --------------------------------------------------------------------------------------------
   // Constructors
   // --------------------------------------------------------------------------------------------

   /**
    * Creates a new storage of abstract state analysis results. The data is empty.
    */
   public VarFlowData()
   {
      this(false);
   }

   /**
    * Creates a new storage of abstract state analysis results. The data is empty.
    * 
    * @param makeDefaultBox if true, then default box is created autotmatically
    */
   public VarFlowData(boolean makeDefaultBox)
   {
      boxName2Info = new HashMap<String, BoxOfNodes>();
      relationPreciseVal2FlowInfo = new HashMap<Object, Node>();
      // Without the default box, any accessor that goes through retrieveAllFlowInfoNodes or
      // retrieveSummaryFlowInfoNodes creates it on first use.
      if (makeDefaultBox)
      {
         boxName2Info.put(BOXNAME_DEFAULT, new BoxOfNodes());
      }
   }

   // --------------------------------------------------------------------------------------------
   // Object: equals, hashCode and copy
   // --------------------------------------------------------------------------------------------

   /**
    * Checks whether two variable flow data elements are the same in terms of boxes and references
    * to flow info objects in those boxes. Also the set of entries of the relation must be the same.
    * When found by analyzer, fixpoint detection can bet easier based on this method.
    */
   @Override
   public boolean equals(Object obj)
   {
      if (obj == null)
      {
         return false;
      }
      if (!(obj instanceof VarFlowData))
      {
         return false;
      }
      VarFlowData other = (VarFlowData) obj;

      if (!boxName2Info.equals(other.boxName2Info))
      {
         return false;
      }
      if (!relationPreciseVal2FlowInfo.equals(other.relationPreciseVal2FlowInfo))
      {
         return false;
      }
      return true;
   }

   /**
    * Returns a hash code value depending on boxes and flow info objects in those boxes. It is
    * considered the values for key-mapvalue entries of the relation.
    */
   @Override
   public int hashCode()
   {
      // This combines the same two maps as equals. Both change with every mutation, so an instance
      // must not be changed while it is a key in a hash collection.
      int hc = 0;
      hc = 31 * hc + boxName2Info.hashCode();
      hc = 31 * hc + relationPreciseVal2FlowInfo.hashCode();
      return hc;
   }

   /**
    * Creates a copy of this instance of VarFlowData.
    * The boxes, their flow info objects and the relation are copied; associated database
    * connections and string fragments of the box nodes are shared with the original.
    * 
    * @return Copy of this instance.
    */
   public VarFlowData copy()
   {
      // The copy is built without the default box, so it has exactly the boxes of this instance.
      // An instance with no boxes gives a copy with no boxes.
      VarFlowData vfd = new VarFlowData();

      for (Map.Entry<String, BoxOfNodes> me : boxName2Info.entrySet())
      {
         String name = me.getKey();
         BoxOfNodes thisBox = me.getValue();

         vfd.boxName2Info.put(name, thisBox.copy());
      }

      for (Map.Entry<Object, Node> me : relationPreciseVal2FlowInfo.entrySet())
      {
         Object preciseVal = me.getKey();
         Node thisNode = me.getValue();

         // Relation nodes go through joinWith into a fresh node instead of Node.copy. Their
         // database connection and string fragments are therefore copied rather than shared, and
         // maybeString becomes true if the node holds concrete strings.
         Node copyNode = new Node();
         copyNode.joinWith(thisNode);

         vfd.relationPreciseVal2FlowInfo.put(preciseVal, copyNode);
      }

      return vfd;
   }

   /**
    * Creates a copy of this instance of VarFlowData which keeps only the specified attributes.
    * 
    * @param attribsToKeep - names of attributes kept in the copied VarFlowData
    * 
    * @return Copy of this instance containing only the specified attributes.
    */
   public VarFlowData copyWithoutOtherAttributes(Set<String> attribsToKeep)
   {
      // Copying first leaves this instance unchanged. Relation nodes of the copy keep every
      // attribute, and a copy with no boxes gains the default box.
      VarFlowData vfd = copy();
      vfd.retainAttributes(attribsToKeep);
      return vfd;
   }

   // --------------------------------------------------------------------------------------------
   // ToString and tabs for printouts
   // --------------------------------------------------------------------------------------------

   /**
    * Returns a String representation of this VarFlowData.
    * 
    * @return String rep of this VarFlowData.
    */
   @Override
   public String toString()
   {
      StringBuffer sb = new StringBuffer();
      sb.append("boxes=(");
      boolean first = true;
      for (Map.Entry<String, BoxOfNodes> me : boxName2Info.entrySet())
      {
         String name = me.getKey();
         BoxOfNodes box = me.getValue();
         if (!first)
         {
            sb.append(",");
         }
         else
         {
            first = false;
         }
         sb.append(name + "=(" + box.toString() + ")");
      }
      sb.append(")");
      sb.append(",");
      sb.append("relation=(");
      first = true;
      for (Map.Entry<Object, Node> me : relationPreciseVal2FlowInfo.entrySet())
      {
         Object preciseVal = me.getKey();
         Node flowInfo = me.getValue();
         if (!first)
         {
            sb.append(",");
         }
         else
         {
            first = false;
         }
         sb.append(preciseVal.toString() + "=(" + flowInfo.toString() + ")");
      }
      sb.append(")");
      return sb.toString();
   }

   /**
    * Prints printable representation of this VarFlowData to java console.
    * The printed content is aligned by specified number of horizontal tabulators.
    * 
    * @param numTabs - number of horizontal tabulators used for aligning content when printed
    */
   public void printWithTabs(int numTabs)
   {
      Utils.printTabs(numTabs);
      System.out.println("boxes:");
      for (Map.Entry<String, BoxOfNodes> me : boxName2Info.entrySet())
      {
         String name = me.getKey();
         BoxOfNodes box = me.getValue();

         Utils.printTabs(numTabs + 1);
         System.out.println(name + " => ");
         box.printWithTabs(numTabs + 2);
      }
      Utils.printTabs(numTabs);
      System.out.println("relation:");
      for (Map.Entry<Object, Node> me : relationPreciseVal2FlowInfo.entrySet())
      {
         Object preciseVal = me.getKey();
         Node flowInfo = me.getValue();

         Utils.printTabs(numTabs + 1);
         System.out.println(preciseVal + " => ");
         flowInfo.printWithTabs(numTabs + 2);
      }
   }

   // --------------------------------------------------------------------------------------------
   // Helper class BoxOfNodes (holds set of object flow nodes)
   // --------------------------------------------------------------------------------------------

   /**
    * Holds references to set of Node objects which are represented in specific way in this box.
    */
   private static class BoxOfNodes
   {
      /**
       * Maps restricted(reduced) concrete values on flow info objects. One exception
       * there can be from this rule: only one summary node as in summaryInfo can
       * represent multiple values.
       */
      private Map<Object, Node> preciseInfo;

      /**
       * Single node in which all values represented by this node are joined.
       * They are summarized in one place.
       */
      private Node summaryInfo;

      /**
       * Simple constructor, initializes the instance.
       */
      public BoxOfNodes()
      {
         preciseInfo = new HashMap<Object, Node>();
         summaryInfo = new Node();
      }

      @Override
      public boolean equals(Object obj)
      {
         if (obj == null)
         {
            return false;
         }
         if (!(obj instanceof BoxOfNodes))
         {
            return false;
         }
         BoxOfNodes other = (BoxOfNodes) obj;

         if (!preciseInfo.equals(other.preciseInfo))
         {
            return false;
         }
         if (!summaryInfo.equals(other.summaryInfo))
         {
            return false;
         }
         return true;
      }

      @Override
      public int hashCode()
      {
         int hc = 0;
         hc = 31 * hc + preciseInfo.hashCode();
         hc = 31 * hc + summaryInfo.hashCode();
         return hc;
      }

      private BoxOfNodes copy()
      {
         BoxOfNodes box = new BoxOfNodes();

         for (Map.Entry<Object, Node> me : preciseInfo.entrySet())
         {
            Object val = me.getKey();
            Node info = me.getValue();

            // Value sets and attributes are copied per node. The database connection and fragment
            // instances stay shared with this box.
            box.preciseInfo.put(val, info.copy());
         }
         box.summaryInfo = summaryInfo.copy();

         return box;
      }

      private void joinWith(BoxOfNodes other, Set<Object> permittedValues)
      {
         if (other == null)
         {
            return;
         }
         for (Map.Entry<Object, Node> me : other.preciseInfo.entrySet())
         {
            Object piVal = me.getKey();
            // A null set means no filtering. An empty set transfers no precise entries, but the
            // summary below is joined in every case.
            if (permittedValues != null)
            {
               if (!permittedValues.contains(piVal))
               {
                  continue;
               }
            }
            Node otherNode = me.getValue();
            Node thisNode = preciseInfo.get(piVal);
            if (thisNode == null)
            {
               // New entries are copies, so later joins here do not change the other box.
               // Node.copy still shares the connection and fragments.
               Node otherNodeCopy = otherNode.copy();
               preciseInfo.put(piVal, otherNodeCopy);
            }
            else
            {
               thisNode.joinWith(otherNode);
            }
         }
         summaryInfo.joinWith(other.summaryInfo);
      }

      private void extendSummaryNodeWith(Node otherNode)
      {
         if (otherNode == null)
         {
            return;
         }
         summaryInfo.joinWith(otherNode);
      }

      private boolean subsumes(BoxOfNodes other)
      {
         if (other == null)
         {
            return true;
         }
         // This is a shortcut. Every precise key of the other must exist here with a node that
         // subsumes the other's node, and the summaries must subsume likewise.
         if (preciseInfo.size() < other.preciseInfo.size())
         {
            return false;
         }
         for (Map.Entry<Object, Node> me : other.preciseInfo.entrySet())
         {
            Object piVal = me.getKey();
            Node otherNode = me.getValue();

            Node thisNode = preciseInfo.get(piVal);
            if (thisNode == null)
            {
               return false;
            }
            if (!thisNode.subsumes(otherNode))
            {
               return false;
            }
         }

         if (!summaryInfo.subsumes(other.summaryInfo))
         {
            return false;
         }

         return true;
      }

      @Override
      public String toString()
      {
         StringBuffer sb = new StringBuffer();
         sb.append("precise=(");
         boolean first = true;
         for (Map.Entry<Object, Node> me : preciseInfo.entrySet())
         {
            Object val = me.getKey();
            Node info = me.getValue();
            if (!first)
            {
               sb.append(",");
            }
            else
            {
               first = false;
            }
            sb.append(val.toString() + "=(" + info.toString() + ")");
         }
         sb.append(")");
         sb.append(", summary=(" + summaryInfo.toString() + ")");
         return sb.toString();
      }

      public void printWithTabs(int numTabs)
      {
         Utils.printTabs(numTabs);
         System.out.println("precise info:");
         for (Map.Entry<Object, Node> me : preciseInfo.entrySet())
         {
            Object val = me.getKey();
            Node info = me.getValue();

            Utils.printTabs(numTabs + 1);
            System.out.println(val + " => ");
            info.printWithTabs(numTabs + 2);
         }
         Utils.printTabs(numTabs);
         System.out.println("summary info:");
         summaryInfo.printWithTabs(numTabs + 1);
      }
   }

   // --------------------------------------------------------------------------------------------
   // Helper class Node (represents objects of flow info)
   // --------------------------------------------------------------------------------------------

   /**
    * Represents flow info object for one restricted set of values.
    * The flow info object can not hold more values if they are not equal to other values
    * represented elsewhere and then reflected in other flow info objects in which the
    * values are restricted in another way.
    */
   private static class Node
   {
      /** Flow information saying which data sources the object originates from. */
      private Set<FlowDataSourceID> dataSources;

      /** Concrete String values of the object. */
      private Set<String> concreteStringValues;

      /** Flag saying if the object could be a String (even without concrete String values known). */
      private boolean maybeString;

      /** Numeric values of the object. */
      private Set<Number> concreteNumberValues;

      /** Direct abstracted database connection used for creating a command associated with VarFlowData. */
      private VarFlowData dataCmdAssocDbConn;

      /** String construction fragments. */
      private List<VarFlowData> stringConstrFragments;

      /** Set of attributes and their value sets assigned to the node (Map from String to set of Objects). */
      private Map<String, Set<Object>> attributes;

      /**
       * Simple constructor, initializes a new instance.
       */
      public Node()
      {
         dataSources = new HashSet<FlowDataSourceID>();
         concreteStringValues = new HashSet<String>();
         maybeString = false;
         concreteNumberValues = new HashSet<Number>();
         dataCmdAssocDbConn = null;
         stringConstrFragments = new ArrayList<VarFlowData>();
         attributes = new HashMap<String, Set<Object>>();
      }

      @Override
      public boolean equals(Object obj)
      {
         if (obj == null)
         {
            return false;
         }
         if (!(obj instanceof Node))
         {
            return false;
         }
         Node other = (Node) obj;

         if (!dataSources.equals(other.dataSources))
         {
            return false;
         }
         if (!concreteStringValues.equals(other.concreteStringValues))
         {
            return false;
         }
         if (maybeString != other.maybeString)
         {
            return false;
         }
         if (!concreteNumberValues.equals(other.concreteNumberValues))
         {
            return false;
         }
         if (dataCmdAssocDbConn == null && other.dataCmdAssocDbConn != null)
         {
            return false;
         }
         if (dataCmdAssocDbConn != null && !dataCmdAssocDbConn.equals(other.dataCmdAssocDbConn))
         {
            return false;
         }
         if (!stringConstrFragments.equals(other.stringConstrFragments))
         {
            return false;
         }
         if (!attributes.equals(other.attributes))
         {
            return false;
         }
         return true;
      }

      @Override
      public int hashCode()
      {
         int hc = 0;
         hc = 31 * hc + dataSources.hashCode();
         hc = 31 * hc + concreteStringValues.hashCode();
         hc = 31 * hc + (maybeString ? 1 : 0);
         hc = 31 * hc + concreteNumberValues.hashCode();
         hc = 31 * hc + (dataCmdAssocDbConn != null ? dataCmdAssocDbConn.hashCode() : 0);
         hc = 31 * hc + stringConstrFragments.hashCode();
         hc = 31 * hc + attributes.hashCode();
         return hc;
      }

      @SuppressWarnings("boxing")
      public Node copy()
      {
         Node nd = new Node();
         nd.dataSources.addAll(dataSources);
         nd.concreteStringValues.addAll(concreteStringValues);
         nd.maybeString = maybeString;
         nd.concreteNumberValues.addAll(concreteNumberValues);
         // These are shared, not copied: the connection and the fragment instances added below are
         // the same objects as in this node.
         nd.dataCmdAssocDbConn = dataCmdAssocDbConn;
         nd.stringConstrFragments.addAll(stringConstrFragments);
         for (Map.Entry<String, Set<Object>> me : attributes.entrySet())
         {
            String attrName = me.getKey();
            Set<Object> attrValues = me.getValue();

            // Each attribute set is copied, so adding values to the copy does not change this
            // node.
            Set<Object> copyAttrValues = new HashSet<Object>(attrValues);

            nd.attributes.put(attrName, copyAttrValues);
         }
         return nd;
      }

      public boolean representsMultipleConstants()
      {
         // Strings and numbers are counted separately. A node with one string and one number still
         // counts as a single constant here.
         if (concreteStringValues.size() > 1)
         {
            return true;
         }
         if (concreteNumberValues.size() > 1)
         {
            return true;
         }
         return false;
      }

      @SuppressWarnings("boxing")
      private void joinWith(Node other)
      {
         if (other == null)
         {
            return;
         }
         dataSources.addAll(other.dataSources);
         concreteStringValues.addAll(other.concreteStringValues);
         // The flag also turns on whenever any concrete string is present after the join, even if
         // neither side had it set.
         maybeString = maybeString || other.maybeString || concreteStringValues.size() > 0;
         concreteNumberValues.addAll(other.concreteNumberValues);
         // Node.copy shares this reference, so a join here is seen by every node copied from the
         // same source, and by every summary node given the same instance through
         // setDataCmdAssocDbConn. A connection taken only from the other node is copied, so later
         // joins here do not reach back into it.
         if (dataCmdAssocDbConn != null)
         {
            dataCmdAssocDbConn.joinWith(other.dataCmdAssocDbConn);
         }
         else if (other.dataCmdAssocDbConn != null)
         {
            dataCmdAssocDbConn = other.dataCmdAssocDbConn.copy();
         }
         // Fragments are joined by position. Example: this node has two fragments and the other
         // has three. Fragments 0 and 1 are joined pairwise, and fragment 2 is appended as a copy.
         for (int i = 0; i < other.stringConstrFragments.size(); i++)
         {
            VarFlowData otherFragmentVFD = other.stringConstrFragments.get(i);
            if (i >= stringConstrFragments.size())
            {
               stringConstrFragments.add(otherFragmentVFD.copy());
            }
            else
            {
               // This joins in place into a fragment instance that Node.copy and
               // setStringConstrFragments may share with other nodes.
               stringConstrFragments.get(i).joinWith(otherFragmentVFD);
            }
         }
         mergeAttributes(other.attributes);
      }

      @SuppressWarnings("boxing")
      private boolean subsumes(Node other)
      {
         if (other == null)
         {
            return true;
         }
         if (!dataSources.containsAll(other.dataSources))
         {
            return false;
         }
         if (!concreteStringValues.containsAll(other.concreteStringValues))
         {
            return false;
         }
         // This fails only when this node lacks the flag and the other has it. A flagged node
         // covers both cases.
         if (maybeString != other.maybeString && !maybeString)
         {
            return false;
         }
         if (!concreteNumberValues.containsAll(other.concreteNumberValues))
         {
            return false;
         }
         if (dataCmdAssocDbConn == null && other.dataCmdAssocDbConn != null)
         {
            return false;
         }
         if (dataCmdAssocDbConn != null && !dataCmdAssocDbConn.subsumes(other.dataCmdAssocDbConn))
         {
            return false;
         }
         // Fragments are compared by position. This node may have extra trailing fragments.
         if (stringConstrFragments.size() < other.stringConstrFragments.size())
         {
            return false;
         }
         for (int i = 0; i < other.stringConstrFragments.size(); i++)
         {
            VarFlowData thisFragmentVFD = stringConstrFragments.get(i);
            VarFlowData otherFragmentVFD = other.stringConstrFragments.get(i);
            if (!thisFragmentVFD.subsumes(otherFragmentVFD))
            {
               return false;
            }
         }
         // The size check is only a shortcut. The loop below checks that each attribute of the
         // other exists here with a superset of its values.
         if (attributes.size() < other.attributes.size())
         {
            return false;
         }
         for (Map.Entry<String, Set<Object>> me : other.attributes.entrySet())
         {
            String attrName = me.getKey();
            Set<Object> otherAttrValues = me.getValue();

            Set<Object> thisAttrValues = attributes.get(attrName);
            if (thisAttrValues == null)
            {
               return false;
            }
            if (!thisAttrValues.containsAll(otherAttrValues))
            {
               return false;
            }
         }
         return true;
      }

      private void mergeAttributes(Map<String, Set<Object>> otherAttrs)
      {
         for (Map.Entry<String, Set<Object>> me : otherAttrs.entrySet())
         {
            String attrName = me.getKey();
            Set<Object> otherAttrValues = me.getValue();

            Set<Object> thisAttrValues = attributes.get(attrName);
            if (thisAttrValues == null)
            {
               thisAttrValues = new HashSet<Object>();
               attributes.put(attrName, thisAttrValues);
            }
            thisAttrValues.addAll(otherAttrValues);
         }
      }

      @Override
      public String toString()
      {
         StringBuffer sb = new StringBuffer();
         sb.append("datasources=(" + dataSources.toString() + ")" + ", concretestrings=(" +
               concreteStringValues.toString() + ")" + ", maybestring=" + String.valueOf(maybeString)
               + ", concretenumbers=(" + concreteNumberValues.toString() + ")"
               + ", assocdbconn=(" + dataCmdAssocDbConn + ")" + ", stringfragments=(" + stringConstrFragments.toString()
               + ")");
         sb.append(", attributes=(");
         boolean first = true;
         for (Map.Entry<String, Set<Object>> me : attributes.entrySet())
         {
            String attrName = me.getKey();
            Set<Object> attrValues = me.getValue();
            if (!first)
            {
               sb.append(", ");
            }
            else
            {
               first = false;
            }
            sb.append(attrName + "=(" + attrValues.toString() + ")");
         }
         sb.append(")");
         return sb.toString();
      }

      public void printWithTabs(int numTabs)
      {
         Utils.printTabs(numTabs);
         System.out.println("data sources:");
         for (FlowDataSourceID dsID : dataSources)
         {
            Utils.printTabs(numTabs + 1);
            System.out.println(dsID);
         }

         Utils.printTabs(numTabs);
         System.out.println("concrete string values:");
         for (String strVal : concreteStringValues)
         {
            Utils.printTabs(numTabs + 1);
            System.out.println(strVal);
         }

         Utils.printTabs(numTabs);
         System.out.println("maybe string = " + maybeString);

         Utils.printTabs(numTabs);
         System.out.println("concrete number values:");
         for (Number numVal : concreteNumberValues)
         {
            Utils.printTabs(numTabs + 1);
            System.out.println(numVal);
         }

         Utils.printTabs(numTabs);
         System.out.println("data cmd assoc db conn:");
         if (dataCmdAssocDbConn != null)
         {
            dataCmdAssocDbConn.printWithTabs(numTabs + 1);
         }

         Utils.printTabs(numTabs);
         System.out.println("string constr fragments:");
         for (VarFlowData strFragVFD : stringConstrFragments)
         {
            strFragVFD.printWithTabs(numTabs + 1);
         }

         Utils.printTabs(numTabs);
         System.out.println("attributes:");
         for (Map.Entry<String, Set<Object>> me : attributes.entrySet())
         {
            String attrName = me.getKey();
            Set<Object> attrValues = me.getValue();

            Utils.printTabs(numTabs + 1);
            System.out.println(attrName + " => ");
            for (Object obj : attrValues)
            {
               Utils.printTabs(numTabs + 2);
               System.out.println(obj.toString());
            }
         }
      }
   }

   // --------------------------------------------------------------------------------------------
   // Private methods for manipulating with complex data structure
   // --------------------------------------------------------------------------------------------

   private List<Node> retrieveAllFlowInfoNodes()
   {
      // Reads through this method add the default box to an instance that has none. Even a getter
      // can therefore change equals and hashCode of an empty instance.
      if (boxName2Info.isEmpty())
      {
         boxName2Info.put(BOXNAME_DEFAULT, new BoxOfNodes());
      }
      List<Node> nodes = new ArrayList<Node>();
      for (BoxOfNodes box : boxName2Info.values())
      {
         nodes.addAll(box.preciseInfo.values());
         nodes.add(box.summaryInfo);
      }
      return nodes;
   }

   private List<Node> retrieveAllFlowInfoNodesFromBox(String boxName)
   {
      // Box is specified and does not have to exist.
      List<Node> nodes = new ArrayList<Node>();
      BoxOfNodes box = boxName2Info.get(boxName);
      if (box != null)
      {
         nodes.addAll(box.preciseInfo.values());
         nodes.add(box.summaryInfo);
      }
      return nodes;
   }

   private List<Node> retrieveSummaryFlowInfoNodes()
   {
      if (boxName2Info.isEmpty())
      {
         boxName2Info.put(BOXNAME_DEFAULT, new BoxOfNodes());
      }
      List<Node> nodes = new ArrayList<Node>();
      for (BoxOfNodes box : boxName2Info.values())
      {
         nodes.add(box.summaryInfo);
      }
      return nodes;
   }

   private List<Node> getPreciseFlowInfoNodes(Object val)
   {
      // Creates precise nodes in all boxes if they were not present there.
      List<Node> preciseNodes = new ArrayList<Node>();
      // Unlike retrieveAllFlowInfoNodes, this never creates the default box. With no boxes the
      // returned list is empty and no node is created.
      for (BoxOfNodes box : boxName2Info.values())
      {
         Node nd = box.preciseInfo.get(val);
         if (nd == null)
         {
            nd = new Node();
            box.preciseInfo.put(val, nd);
         }
         preciseNodes.add(nd);
      }
      return preciseNodes;
   }

   private void createPreciseFlowInfoNodes(Object val)
   {
      // Creates precise nodes in all boxes if they were not present there.
      // getPreciseFlowInfoNodes already does the job.
      getPreciseFlowInfoNodes(val);
   }

   private void makePreciseFlowInfoConsistent(Object tgtVal)
   {
      for (BoxOfNodes box : boxName2Info.values())
      {
         Iterator<Map.Entry<Object, Node>> meIt = box.preciseInfo.entrySet().iterator();
         while (meIt.hasNext())
         {
            Map.Entry<Object, Node> me = meIt.next();
            Object curVal = me.getKey();
            Node curNode = me.getValue();
            // Keys are compared with equals, so a String "1" and an Integer 1 are different keys.
            // Removed nodes are joined into the summary, not discarded.
            if (!tgtVal.equals(curVal))
            {
               meIt.remove();
               box.summaryInfo.joinWith(curNode);
            }
         }
      }
   }

   private void transformPreciseToSummaryAfterUpdate()
   {
      // Ensures that after joins in this abstraction,
      // there are not single nodes which represent multiple concrete values in this abstraction.
      for (BoxOfNodes box : boxName2Info.values())
      {
         Iterator<Map.Entry<Object, Node>> meIt = box.preciseInfo.entrySet().iterator();
         while (meIt.hasNext())
         {
            Map.Entry<Object, Node> me = meIt.next();
            Node nd = me.getValue();
            // Example: after a join, the precise node for "a" holds {"a","b"}. It no longer stands
            // for one value, so it is joined into the summary.
            if (nd.representsMultipleConstants())
            {
               meIt.remove();
               box.summaryInfo.joinWith(nd);
            }
         }
      }
   }

   // --------------------------------------------------------------------------------------------
   // Public getters and manipulators with single data(flow infos)
   // --------------------------------------------------------------------------------------------

   public Set<FlowDataSourceID> getDataSources()
   {
      Set<FlowDataSourceID> dsIDs = new HashSet<FlowDataSourceID>();
      // Only summary nodes are read. Sources that exist only on precise nodes, which joins can
      // bring in, are reported by getDataSourcesFromBox but not here.
      List<Node> nodes = retrieveSummaryFlowInfoNodes();
      for (Node nd : nodes)
      {
         dsIDs.addAll(nd.dataSources);
      }
      return dsIDs;
   }

   public Set<FlowDataSourceID> getDataSourcesFromBox(String boxName)
   {
      Set<FlowDataSourceID> dsIDs = new HashSet<FlowDataSourceID>();
      List<Node> nodes = retrieveAllFlowInfoNodesFromBox(boxName);
      for (Node nd : nodes)
      {
         dsIDs.addAll(nd.dataSources);
      }
      return dsIDs;
   }

   /**
    * Returns a new set of data sources identifiers which are related to a specific concrete key of related maps.
    * 
    * @param key - concrete key of related maps for which the returned data sources are known
    * @return new set of data sources identifiers known as related to the concrete key
    */
   public Set<FlowDataSourceID> getDataSourcesRelatedToKey(Object key)
   {
      Set<FlowDataSourceID> dsIDs = new HashSet<FlowDataSourceID>();
      // A key absent from the relation gives an empty set, not null. Each call returns a new set.
      Node nd = relationPreciseVal2FlowInfo.get(key);
      if (nd != null)
      {
         dsIDs.addAll(nd.dataSources);
      }
      return dsIDs;
   }

   public void addDataSource(FlowDataSourceID dsID)
   {
      // Data sources are stored only on summary nodes, one per box.
      List<Node> nodes = retrieveSummaryFlowInfoNodes();
      for (Node nd : nodes)
      {
         nd.dataSources.add(dsID);
      }
   }

   public void addDataSources(Set<FlowDataSourceID> dsIDs)
   {
      List<Node> nodes = retrieveSummaryFlowInfoNodes();
      for (Node nd : nodes)
      {
         nd.dataSources.addAll(dsIDs);
      }
   }

   public Set<String> getConcreteStringValues()
   {
      Set<String> strValues = new HashSet<String>();
      List<Node> nodes = retrieveAllFlowInfoNodes();
      for (Node nd : nodes)
      {
         strValues.addAll(nd.concreteStringValues);
      }
      return strValues;
   }

   public Set<String> getConcreteStringValuesFromBox(String boxName)
   {
      Set<String> strValues = new HashSet<String>();
      List<Node> nodes = retrieveAllFlowInfoNodesFromBox(boxName);
      for (Node nd : nodes)
      {
         strValues.addAll(nd.concreteStringValues);
      }
      return strValues;
   }

   /**
    * Returns a new set of concrete string values which are related to a specific concrete key of related maps.
    * 
    * @param key - concrete key of related maps for which the returned string values are known
    * @return new set of concrete string values related to the concrete key
    */
   public Set<String> getConcreteStringValuesRelatedToKey(Object key)
   {
      Set<String> strValues = new HashSet<String>();
      Node nd = relationPreciseVal2FlowInfo.get(key);
      if (nd != null)
      {
         strValues.addAll(nd.concreteStringValues);
      }
      return strValues;
   }

   public void addConcreteStringValue(String strVal)
   {
      if (strVal == null)
      {
         return;
      }
      List<Node> nodes = getPreciseFlowInfoNodes(strVal);
      for (Node nd : nodes)
      {
         nd.concreteStringValues.add(strVal);
      }
      transformPreciseToSummaryAfterUpdate();
      makeRelationConsistent();
   }

   public void addConcreteStringValues(Set<String> strVals)
   {
      if (strVals == null)
      {
         return;
      }
      if (strVals.size() == 1)
      {
         String str = strVals.iterator().next();
         List<Node> nodes = getPreciseFlowInfoNodes(str);
         for (Node nd : nodes)
         {
            nd.concreteStringValues.add(str);
         }
      }
      else
      {
         // With two or more values, every node, precise ones included, ends up holding at least
         // two strings. The transform below then folds every precise node into its box's summary.
         // Example: the precise node for "x" given {"a","b"} holds {"x","a","b"} and moves to the
         // summary. An empty set also takes this branch and adds nothing.
         List<Node> nodes = retrieveAllFlowInfoNodes();
         for (Node nd : nodes)
         {
            nd.concreteStringValues.addAll(strVals);
         }
      }
      transformPreciseToSummaryAfterUpdate();
      makeRelationConsistent();
   }

   public void setConcreteStringValues(Set<String> strVals)
   {
      if (strVals == null)
      {
         strVals = Collections.emptySet();
      }
      if (strVals.size() == 1)
      {
         String str = strVals.iterator().next();
         // For a single value, that value becomes the only precise key in every existing box. All
         // other precise nodes, number-keyed ones too, are joined into their box's summary.
         createPreciseFlowInfoNodes(str);
         makePreciseFlowInfoConsistent(str);
      }
      // Every node, summaries included, gets its own copy of the set, replacing its old strings.
      // With an empty set, precise nodes keep their keys but lose all strings. With two or more
      // values, every precise node is folded by the transform below.
      List<Node> nodes = retrieveAllFlowInfoNodes();
      for (Node nd : nodes)
      {
         nd.concreteStringValues = new HashSet<String>(strVals);
      }
      transformPreciseToSummaryAfterUpdate();
      makeRelationConsistent();
   }

   public boolean getMaybeStringFlag()
   {
      // This is true if any node, precise or summary, has the flag.
      List<Node> nodes = retrieveAllFlowInfoNodes();
      for (Node nd : nodes)
      {
         if (nd.maybeString)
         {
            return true;
         }
      }
      return false;
   }

   public void setMaybeStringFlag(boolean flagVal)
   {
      // A later join sets the flag again in any node that holds concrete strings.
      List<Node> nodes = retrieveAllFlowInfoNodes();
      for (Node nd : nodes)
      {
         nd.maybeString = flagVal;
      }
   }

   public Set<Number> getConcreteNumberValues()
   {
      Set<Number> numValues = new HashSet<Number>();
      List<Node> nodes = retrieveAllFlowInfoNodes();
      for (Node nd : nodes)
      {
         numValues.addAll(nd.concreteNumberValues);
      }
      return numValues;
   }

   public Set<Number> getConcreteNumberValuesFromBox(String boxName)
   {
      Set<Number> numValues = new HashSet<Number>();
      List<Node> nodes = retrieveAllFlowInfoNodesFromBox(boxName);
      for (Node nd : nodes)
      {
         numValues.addAll(nd.concreteNumberValues);
      }
      return numValues;
   }

   /**
    * Returns a new set of concrete number values which are related to a specific concrete key of related maps.
    * 
    * @param key - concrete key of related maps for which the returned number values are known
    * @return new set of number values related to the concrete key
    */
   public Set<Number> getConcreteNumberValuesRelatedToKey(Object key)
   {
      Set<Number> numValues = new HashSet<Number>();
      Node nd = relationPreciseVal2FlowInfo.get(key);
      if (nd != null)
      {
         numValues.addAll(nd.concreteNumberValues);
      }
      return numValues;
   }

   public void addConcreteNumberValues(Set<Number> numVals)
   {
      if (numVals == null)
      {
         return;
      }
      if (numVals.size() == 1)
      {
         Number num = numVals.iterator().next();
         List<Node> nodes = getPreciseFlowInfoNodes(num);
         for (Node nd : nodes)
         {
            nd.concreteNumberValues.add(num);
         }
      }
      else
      {
         List<Node> nodes = retrieveAllFlowInfoNodes();
         for (Node nd : nodes)
         {
            nd.concreteNumberValues.addAll(numVals);
         }
      }
      transformPreciseToSummaryAfterUpdate();
      makeRelationConsistent();
   }

   public void setConcreteNumberValues(Set<Number> numVals)
   {
      if (numVals == null)
      {
         numVals = Collections.emptySet();
      }
      if (numVals.size() == 1)
      {
         Number num = numVals.iterator().next();
         // Same rules as setConcreteStringValues, with the number as the key. String-keyed precise
         // nodes are folded into the summaries as well.
         createPreciseFlowInfoNodes(num);
         makePreciseFlowInfoConsistent(num);
      }
      List<Node> nodes = retrieveAllFlowInfoNodes();
      for (Node nd : nodes)
      {
         nd.concreteNumberValues = new HashSet<Number>(numVals);
      }
      transformPreciseToSummaryAfterUpdate();
      makeRelationConsistent();
   }

   public VarFlowData getDataCmdAssocDbConn()
   {
      // The result is never null. With no connection set, it is an empty instance with the default
      // box, since joining null does nothing. Connections from several boxes are joined into this
      // new object, leaving the stored ones unchanged.
      VarFlowData vfd = new VarFlowData(true);

      List<Node> nodes = retrieveSummaryFlowInfoNodes();
      for (Node nd : nodes)
      {
         vfd.joinWith(nd.dataCmdAssocDbConn);
      }

      return vfd;
   }

   public void setDataCmdAssocDbConn(VarFlowData vfd)
   {
      List<Node> nodes = retrieveSummaryFlowInfoNodes();
      for (Node nd : nodes)
      {
         // Every summary node gets the same instance, not a copy.
         nd.dataCmdAssocDbConn = vfd;
      }
   }

   public List<VarFlowData> getStringConstrFragments()
   {
      List<VarFlowData> fragments = new ArrayList<VarFlowData>();
      // The lists of all summaries are concatenated, not joined by position: two boxes with two
      // fragments each give four elements. The elements are the stored instances.
      List<Node> nodes = retrieveSummaryFlowInfoNodes();
      for (Node nd : nodes)
      {
         fragments.addAll(nd.stringConstrFragments);
      }
      return fragments;
   }

   public void addStringConstrFragment(VarFlowData fragmentVFD)
   {
      List<Node> nodes = retrieveSummaryFlowInfoNodes();
      for (Node nd : nodes)
      {
         nd.stringConstrFragments.add(fragmentVFD);
      }
   }

   public void setStringConstrFragments(List<VarFlowData> fragments)
   {
      List<Node> nodes = retrieveSummaryFlowInfoNodes();
      for (Node nd : nodes)
      {
         // Each node gets its own list, but all lists hold the same fragment instances.
         nd.stringConstrFragments = new ArrayList<VarFlowData>(fragments);
      }
   }

   public Map<String, Set<Object>> getAttributes()
   {
      return getAttributesCopy();
   }

   @SuppressWarnings("unused")
   public Map<String, Set<Object>> getAttributesCopy()
   {
      // Produce new(merged) copy of attributes map by merging attribute values from all known objects.
      Map<String, Set<Object>> mergedAttribsCopy = new HashMap<String, Set<Object>>();

      // The values of each attribute from all nodes, precise and summary, are merged into fresh
      // sets.
      List<Node> nodes = retrieveAllFlowInfoNodes();
      for (Node nd : nodes)
      {
         for (Map.Entry<String, Set<Object>> me : nd.attributes.entrySet())
         {
            String ndAttrName = me.getKey();
            Set<Object> ndAttrValues = me.getValue();

            Set<Object> mergedAttrValues = mergedAttribsCopy.get(ndAttrName);
            if (mergedAttrValues == null)
            {
               mergedAttrValues = new HashSet<Object>();
               mergedAttribsCopy.put(ndAttrName, mergedAttrValues);
            }
            mergedAttrValues.addAll(ndAttrValues);
         }
      }

      return mergedAttribsCopy;
   }

   public Set<String> getAttributeNames()
   {
      // Merges names of attributes from all known objects into one set.
      Set<String> mergedAttribNames = new HashSet<String>();

      List<Node> nodes = retrieveAllFlowInfoNodes();
      for (Node nd : nodes)
      {
         mergedAttribNames.addAll(nd.attributes.keySet());
      }

      return mergedAttribNames;
   }

   public Set<Object> getAttributeValues(String attrName)
   {
      return getAttributeValuesCopy(attrName);
   }

   public Set<Object> getAttributeValuesCopy(String attrName)
   {
      // Produce new(merged) copy of attribute values by merging values from all known objects.
      Set<Object> mergedAttribValuesCopy = new HashSet<Object>();

      List<Node> nodes = retrieveAllFlowInfoNodes();
      for (Node nd : nodes)
      {
         Set<Object> ndAttrValues = nd.attributes.get(attrName);
         if (ndAttrValues != null)
         {
            mergedAttribValuesCopy.addAll(ndAttrValues);
         }
      }

      return mergedAttribValuesCopy;
   }

   /**
    * @param attrName - name of attribute, for which merged value set from all known objects is tested
    * @param tgtValue - target attribute value to be found in the merged attribute value set from all known objects
    * @return true, if there exists some own attribute value which for the attribute, which is equal to specified target value
    */
   public boolean containsAttributeValue(String attrName, Object tgtValue)
   {
      // This method avoids to create copy of attribute value set.
      List<Node> nodes = retrieveAllFlowInfoNodes();
      for (Node nd : nodes)
      {
         Set<Object> ndAttrValues = nd.attributes.get(attrName);
         if (ndAttrValues != null)
         {
            if (ndAttrValues.contains(tgtValue))
            {
               return true;
            }
         }
      }
      return false;
   }

   public void addAttributeValue(String attrName, Object newValue)
   {
      // The value is added to every node, so it stays visible after precise nodes are folded into
      // summaries.
      List<Node> nodes = retrieveAllFlowInfoNodes();
      for (Node nd : nodes)
      {
         Set<Object> ndAttrValues = nd.attributes.get(attrName);
         if (ndAttrValues == null)
         {
            ndAttrValues = new HashSet<Object>();
            nd.attributes.put(attrName, ndAttrValues);
         }
         ndAttrValues.add(newValue);
      }
   }

   public void addAttributeValues(String attrName, Set<Object> newValues)
   {
      List<Node> nodes = retrieveAllFlowInfoNodes();
      for (Node nd : nodes)
      {
         Set<Object> ndAttrValues = nd.attributes.get(attrName);
         if (ndAttrValues == null)
         {
            ndAttrValues = new HashSet<Object>();
            nd.attributes.put(attrName, ndAttrValues);
         }
         ndAttrValues.addAll(newValues);
      }
   }

   public void replaceAttributeValues(String attrName, Set<Object> newValues)
   {
      setAttributeValues(attrName, newValues);
   }

   public void setAttributeValues(String attrName, Set<Object> newValues)
   {
      List<Node> nodes = retrieveAllFlowInfoNodes();
      for (Node nd : nodes)
      {
         // Each node gets its own copy of the set, so later per-node additions do not alias.
         Set<Object> ndAttrValues = new HashSet<Object>(newValues);
         nd.attributes.put(attrName, ndAttrValues);
      }
   }

   public void retainAttributes(Set<String> attrNames)
   {
      List<Node> nodes = retrieveAllFlowInfoNodes();
      for (Node nd : nodes)
      {
         // Removing through keySet removes the map entries. Only box nodes are touched; relation
         // nodes keep all their attributes.
         nd.attributes.keySet().retainAll(attrNames);
      }
   }

   // --------------------------------------------------------------------------------------------
   // Public manipulations with VarFlowData objects (joins, extractions, subsumptions)
   // --------------------------------------------------------------------------------------------

   /**
    * Simple wrapper for joinWithBoxes method. All boxes of the other VarFlowData are joined
    * into this VarFlowData without any restriction by the relation.
    * 
    * @param other VarFlowData to be joined with this VarFlowData.
    */
   public void joinWith(VarFlowData other)
   {
      joinWithBoxes(other, null, null, null);
   }

   /**
    * Joins other VarFlowData with this VarFlowData. The method also offers extract of
    * values from the other VarFlowData based on subset of boxes which should be merged
    * and based on concrete relation key and concrete relation value from just one box.
    * 
    * @param other - the other VarFlowData which is known in intramethod way and is joined with this object
    * @param preservedBoxes - names of boxes from the other VFD which are relevant for the join, others are ignored
    * @param concreteRelKey - concrete reduced key of relation in the other VFD for which specific further reducements are made before joins
    * @param relKeyBoxName - name of box which must exist in the other VFD for the relation to restrict the joined values
    */
   public void joinWithBoxes(VarFlowData other, Set<String> preservedBoxes, Object concreteRelKey, String relKeyBoxName)
   {
      if (other == null)
      {
         return;
      }
      // A null preservedBoxes means every box of the other. Names that the other does not have are
      // ignored.
      Set<String> boxesToJoin = new HashSet<String>();
      boxesToJoin.addAll(other.boxName2Info.keySet());
      if (preservedBoxes != null)
      {
         boxesToJoin.retainAll(preservedBoxes);
      }

      Set<Object> permittedValues =
         other.getPreciseValuesPermittedByRelation(boxesToJoin, concreteRelKey, relKeyBoxName);

      // Create boxes in this which are in the other and are in the preserved boxes also.
      for (String boxName : boxesToJoin)
      {
         BoxOfNodes thisBox = boxName2Info.get(boxName);
         if (thisBox == null)
         {
            thisBox = new BoxOfNodes();
            boxName2Info.put(boxName, thisBox);
         }
      }

      // The content of the other VarFlowData is used to update boxes in this VarFlowData,
      // but not a whole box is used, but content of flow info node which has permitted values.
      if (concreteRelKey == null || !other.relationPreciseVal2FlowInfo.containsKey(concreteRelKey))
      {
         // The source of data to transfer is a box or more.
         for (String boxName : boxesToJoin)
         {
            BoxOfNodes thisBox = boxName2Info.get(boxName);
            BoxOfNodes otherBox = other.boxName2Info.get(boxName);
            thisBox.joinWith(otherBox, permittedValues);
         }
      }
      else
      {
         // The concrete relation key selects the data already computed in the relation
         // of the other VarFlowData.
         for (String boxName : boxesToJoin)
         {
            BoxOfNodes thisBox = boxName2Info.get(boxName);
            // The whole relation node for the key goes into each joined box's summary, never into
            // precise entries. Its values are therefore not tracked as precise here.
            Node otherRelNode = other.relationPreciseVal2FlowInfo.get(concreteRelKey);
            thisBox.extendSummaryNodeWith(otherRelNode);
         }
      }

      // The other's relation entries are joined in, restricted to permittedValues when that set is
      // not null. This happens before extendRelation adds to the key's node.
      mergeCompleteRelation(other, permittedValues);

      // Extends info object referenced by concrete relation key with the joined boxes.
      extendRelation(concreteRelKey, other, boxesToJoin);

      // Possible additional work and consequences of relation use.
      transformPreciseToSummaryAfterUpdate();
      // This runs after the folding above. makeRelationConsistent keeps relation entries only for
      // keys that are still precise in some box. Run first, it would keep entries for values that
      // were just folded into a summary.
      makeRelationConsistent();
   }

   /**
    * Joins other VarFlowData with this VarFlowData. The method also offers extract of
    * values from the other VarFlowData based on concrete relation key and concrete
    * relation value from just one box.
    * 
    * @param other - the other VarFlowData which is known in intramethod way and is joined with this object
    * @param tgtBoxName - name of box where the extracted and joined values from the other VFD will be stored
    * @param concreteRelKey - concrete reduced key of relation in the other VFD for which specific further reducements are made before joins
    * @param relKeyBoxName - name of box which must exist in the other VFD for the relation to restrict the joined values
    */
   public void joinIntoBox(VarFlowData other, String tgtBoxName, Object concreteRelKey, String relKeyBoxName)
   {
      if (other == null)
      {
         return;
      }
      Set<String> preservedBoxes = other.boxName2Info.keySet();

      Set<Object> permittedValues =
         other.getPreciseValuesPermittedByRelation(preservedBoxes, concreteRelKey, relKeyBoxName);

      // The target box is created here if missing, even when the other has nothing to contribute.
      BoxOfNodes thisTgtBox = boxName2Info.get(tgtBoxName);
      if (thisTgtBox == null)
      {
         thisTgtBox = new BoxOfNodes();
         boxName2Info.put(tgtBoxName, thisTgtBox);
      }

      // The content of the other VarFlowData is used to update box in this VarFlowData.
      // as cumulative effect of extraction from all boxes in the box.
      if (concreteRelKey == null || !other.relationPreciseVal2FlowInfo.containsKey(concreteRelKey))
      {
         // The source of data to transfer is a box or more.
         for (BoxOfNodes otherBox : other.boxName2Info.values())
         {
            // Every box of the other is folded into one target box. Precise nodes with equal keys
            // from different source boxes, such as mapkeys and mapvalues, join into one node. If
            // that node then holds several constants, the transform below folds it into the
            // summary.
            thisTgtBox.joinWith(otherBox, permittedValues);
         }
      }
      else
      {
         // The concrete relation key selects the data already computed in the relation
         // of the other VarFlowData.
         Node otherRelNode = other.relationPreciseVal2FlowInfo.get(concreteRelKey);
         thisTgtBox.extendSummaryNodeWith(otherRelNode);
      }

      mergeCompleteRelation(other, permittedValues);
      extendRelation(concreteRelKey, other, preservedBoxes);

      // Possible additional work and consequences of relation use.
      transformPreciseToSummaryAfterUpdate();
      makeRelationConsistent();
   }

   private Set<Object> getPreciseValuesPermittedByRelation(Set<String> preservedBoxes, Object concreteRelKey,
      String relKeyBoxName)
   {
      // The most common case is that both are null.
      // Contract is that this method is not called with unproper combinations,
      // which would imply some data sources inaccessible.
      if (concreteRelKey != null && relKeyBoxName != null)
      {
         // This returns null, meaning no filtering, unless the key and box name are both given,
         // the box exists here and the key is in the relation.
         if (!boxName2Info.containsKey(relKeyBoxName))
         {
            return null;
         }
         Set<Object> permittedValues = new HashSet<Object>();
         Node crkFilterNode = relationPreciseVal2FlowInfo.get(concreteRelKey);

         if (crkFilterNode == null)
         {
            return null;
         }
         // A precise value is permitted when its node is subsumed by the relation node of the key.
         // Example: a relation node for "k" holding strings {"a","b"} permits a precise node
         // holding only {"a"}, but not one holding {"c"}.
         for (String boxName : preservedBoxes)
         {
            BoxOfNodes box = boxName2Info.get(boxName);

            for (Map.Entry<Object, Node> me : box.preciseInfo.entrySet())
            {
               Object piVal = me.getKey();
               Node nd = me.getValue();
               if (crkFilterNode.subsumes(nd))
               {
                  permittedValues.add(piVal);
               }
            }
         }
         return permittedValues;
      }
      return null;
   }

   private void mergeCompleteRelation(VarFlowData other, Set<Object> propagatedValues)
   {
      for (Map.Entry<Object, Node> me : other.relationPreciseVal2FlowInfo.entrySet())
      {
         Object preciseVal = me.getKey();
         if (propagatedValues != null)
         {
            if (!propagatedValues.contains(preciseVal))
            {
               continue;
            }
         }
         Node thisNode = relationPreciseVal2FlowInfo.get(preciseVal);
         Node otherNode = me.getValue();

         // Missing entries start as empty nodes and are then joined, so they do not share their
         // value sets with the other.
         if (thisNode == null)
         {
            thisNode = new Node();
            relationPreciseVal2FlowInfo.put(preciseVal, thisNode);
         }

         thisNode.joinWith(otherNode);
      }
   }

   private void extendRelation(Object concreteRelKey, VarFlowData other, Set<String> boxesToJoin)
   {
      if (concreteRelKey == null)
      {
         return;
      }

      // This entry survives the following makeRelationConsistent only if concreteRelKey is also a
      // precise key in some box of this instance.
      Node crkNode = relationPreciseVal2FlowInfo.get(concreteRelKey);
      if (crkNode == null)
      {
         crkNode = new Node();
         relationPreciseVal2FlowInfo.put(concreteRelKey, crkNode);
      }
      // Extends info object referenced by concrete relation key with all nodes of the joined boxes.
      for (String boxName : boxesToJoin)
      {
         // Boxes that are named but absent from the other are skipped.
         BoxOfNodes otherBox = other.boxName2Info.get(boxName);
         if (otherBox == null)
         {
            continue;
         }
         for (Node otherNode : otherBox.preciseInfo.values())
         {
            crkNode.joinWith(otherNode);
         }
         crkNode.joinWith(otherBox.summaryInfo);
      }
   }

   private void makeRelationConsistent()
   {
      // The purpose of the relation is to preserve symmetry between precise values which are precise
      // in all flow info objects. A node of relation survives only if its value is a precise value
      // in some box and the node subsumes at least one precise or summary flow info node.
      Set<Object> existingValues = new HashSet<Object>();
      for (BoxOfNodes box : boxName2Info.values())
      {
         existingValues.addAll(box.preciseInfo.keySet());
      }
      // Now let's find all values from relational nodes which are in any existing flow info object.
      Iterator<Map.Entry<Object, Node>> meIt = relationPreciseVal2FlowInfo.entrySet().iterator();
      while (meIt.hasNext())
      {
         Map.Entry<Object, Node> me = meIt.next();
         Object relPreciseVal = me.getKey();
         // This drops keys that are no longer precise in any box, for example those folded into a
         // summary by transformPreciseToSummaryAfterUpdate.
         if (!existingValues.contains(relPreciseVal))
         {
            meIt.remove();
            continue;
         }
         Node relFlowInfo = me.getValue();

         // Now there is a value to survive, let's check if its relFlowInfo subsumes an existing flow info node.
         boolean existsSubsumedNode = false;
         // An empty node is subsumed by any node. So while some box still has an empty summary,
         // every remaining entry passes this check.
         for (BoxOfNodes box : boxName2Info.values())
         {
            for (Node pvNode : box.preciseInfo.values())
            {
               if (relFlowInfo.subsumes(pvNode))
               {
                  existsSubsumedNode = true;
               }
            }
            if (relFlowInfo.subsumes(box.summaryInfo))
            {
               existsSubsumedNode = true;
            }
         }
         if (!existsSubsumedNode)
         {
            meIt.remove();
            continue;
         }
      }
   }

   public boolean subsumes(VarFlowData other)
   {
      if (other == null)
      {
         return true;
      }

      // Only boxes are compared; the relation takes no part, unlike in equals. Boxes present only
      // in this instance are allowed.
      if (boxName2Info.size() < other.boxName2Info.size())
      {
         return false;
      }

      for (Map.Entry<String, BoxOfNodes> me : other.boxName2Info.entrySet())
      {
         String boxName = me.getKey();
         BoxOfNodes otherBox = me.getValue();

         BoxOfNodes thisBox = boxName2Info.get(boxName);
         if (thisBox == null)
         {
            return false;
         }
         if (!thisBox.subsumes(otherBox))
         {
            return false;
         }
      }

      return true;
   }

   /**
    * Extracts single concrete value from all concrete String and Number values.
    * If there exist no values or at least two values, the method returns null.
    * 
    * @return non-null if the VarFlowData represents exactly one concrete value, it is the found value
    */
   public Object extractSingleConstantValueOrNull()
   {
      // On an instance with no boxes, this read adds the default box.
      Set<String> strSet = getConcreteStringValues();
      Set<Number> numSet = getConcreteNumberValues();

      // Strings and numbers are counted together, so "5" and 5 give 2 and the result is null.
      // Numbers also differ by class, so Integer 1 and Long 1 count as 2.
      int constCount = strSet.size() + numSet.size();
      if (constCount == 0)
      {
         return null;
      }
      if (constCount > 1)
      {
         return null;
      }
      if (strSet.size() == 1)
      {
         return strSet.iterator().next();
      }
      if (numSet.size() == 1)
      {
         return numSet.iterator().next();
      }
      return null;
   }
}

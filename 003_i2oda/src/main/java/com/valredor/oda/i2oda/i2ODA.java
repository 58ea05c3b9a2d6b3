package com.valredor.oda.i2oda;

import com.valredor.ODK.AgentProperty;
import com.valredor.ODK.BusObjDef;
import com.valredor.ODK.ODKAgentBase;
import com.valredor.ODK.ODKException;
import com.valredor.ODK.ODKUtility;
import com.valredor.ODK.TreeNode;
import com.valredor.oda.i2oda.Exceptions.i2AnalyzerException;
import com.valredor.oda.i2oda.Exceptions.i2BODefBuilderException;

import java.util.ResourceBundle;
import java.util.Vector;

/**
 * ODA i2ODA implementation class. this class extends from the ODAAgent base class
 * This class implements the method getAgentProperties, getTreeNodes, generateDefs methods specific for i2ODA
 */
public class i2ODA extends ODKAgentBase {

  /**
   * Static and shared: i2BODefBuilder copies it in its constructor, so an i2ODA must exist before
   * a builder is made.
   */
  public static ODKUtility odkUtil = null;
  AgentProperty[] agtProperties = null;

  /**
   * Created by the first getTreeNodes call and used statically by i2BODefBuilder, so tree browsing
   * must come before generateDefs.
   */
  public static i2Analyzer analyzer = null;
  /**
   * Loaded in getAgentProperties; i2BODefBuilder reads its labels, so that method must run before
   * definitions are built.
   */
  public static ResourceBundle i2ODALabels = null;

  /**
   * This is the constructor for the i2ODA class
   */
  public i2ODA() {
    odkUtil = ODKUtility.getODKUtility();
    // Room for the agent specific properties
    agtProperties = new AgentProperty[3];
  }
  // Implementation of getAgentProperties used to set and get agent specific properties

  public AgentProperty[] getAgentProperties() throws ODKException {
    odkUtil.trace(1, 9000, 4, "i2ODA's getAgentProperties()");
    //get property values from resource bundles
    // The bundle also supplies the labels shown for each property.
    i2ODALabels = ResourceBundle.getBundle("com.valredor.oda.i2oda.i2ODAMessages");
    String defaultBOPrefix = i2ODALabels.getString("DefaultBOPrefix");
    String fileLoc = i2ODALabels.getString("SchemaFileLocation");
    String hostLbl = i2ODALabels.getString("CISHostName");
    //initialize the Agentproperty for agent specific properties.
    odkUtil.trace(1, 10004, 4);
    //Initialize the Agent property DefaultBOPrefix.
    boolean required = false;
    boolean enabled = false;
    //AgentProperty class defined in ODK package will represent the meta data each property. 
    // constructor called with atributes of property.  
    agtProperties[0] = new AgentProperty("DefaultBOPrefix", 5, defaultBOPrefix, required, enabled, "1", null, null);
    //Initialize the Agent property SchemaFileLocation.
    required = true;
    agtProperties[1] = new AgentProperty("SchemaFileLocation", 5, fileLoc, required, enabled, "1", null, null);
    //Initialize the Agent property CISHostName.
    required = false;
    agtProperties[2] = new AgentProperty("CISHostName", 5, hostLbl, required, enabled, "1", null, null);
    
    odkUtil.trace(1, 9001, 4, "i2Oda's getAgentProperties()");
    odkUtil.trace(1, 9001, 4, hostLbl);
    return agtProperties;
  }

  //implements init() 
	public void init() throws ODKException{}

  // Implements getTreeNodes
  public TreeNode[] getTreeNodes(String location) throws ODKException {
      odkUtil.trace(1, 9000, 4, "i2Oda's getTreeNodes()");
      // The analyzer is created and connected once and reused by later calls; one whose connect
      // failed is dropped, so the next call connects again.
      if (analyzer == null) {
        try {
          analyzer = new i2Analyzer();
          analyzer.connect();
        } catch (i2AnalyzerException exp) {
          analyzer = null;
          odkUtil.trace(0, 10003, 4);
          odkUtil.sendMsg(odkUtil.getMsg(10003, 5), 64L);
          throw new ODKException(exp.getMessage().toString());
        }
      }
      //  Initialize variables used to operations and type schemas names
      TreeNode[] nodes = null;
      String[] ports = null;
      String[] operations = null;
      String[] types = null;
      String[] typeKinds = new String[2];

      Vector treeNodes = new Vector();
      String type = null;
      boolean isLeaf = true;
      boolean isNonLeaf = false;
      //  location would be null or "Metadata" for the below method

      // Root Node should be "Metadata" node,  node type should be set to "MetaData Service"
    if (location == null || location.trim().length() == 0) {
      TreeNode root = new TreeNode("Metadata", "Metadata Service", isNonLeaf, isLeaf);
      nodes = new TreeNode[1];
      nodes[0] = root;
      return nodes;

    }
    else if (location.equals("Metadata") && location.indexOf(":") == -1) {
      // get node list 
      try {
        // ports known to the analyzer
        ports = analyzer.geti2Ports();
      } catch (i2AnalyzerException exp) {
        odkUtil.trace(0, 10005, 6, exp.getMessage().toString());
        odkUtil.sendMsg(odkUtil.getMsg(10005, 6), 64L);
        odkUtil.sendMsg(odkUtil.getMsg(10007, 7), 80L);
        throw new ODKException(exp.getMessage().toString());
      }
      //Add node elements to the TreeNode
      for (int i = 0; i < ports.length; i++) {
        treeNodes.addElement(new TreeNode(ports[i], "Port", isNonLeaf, isLeaf));
      }
      // Create Tree node and set its Parameters
      nodes = new TreeNode[treeNodes.size()];
      treeNodes.copyInto(nodes);
    } // for building the children elements of the Root MetaData element 
    else if (location != null && location.indexOf(":") > 0) {
      String remStr = location.substring(location.indexOf(":") + 1);
      remStr = remStr.trim();
      if (remStr.indexOf(":") == -1) {// Getting all operations of selected port
        try {
         // from i2Analyzer
          operations = analyzer.geti2Operations(remStr);
        } catch (i2AnalyzerException exp) {
          odkUtil.trace(0, 10006, 6, exp.getMessage().toString());
          odkUtil.sendMsg(odkUtil.getMsg(10006, 6), 64L);
          odkUtil.sendMsg(odkUtil.getMsg(10007, 7), 80L);
          throw new ODKException(exp.getMessage().toString());
        }
      } else {
        // Strips the port, e.g. "P1:getOrder" becomes "getOrder".
        if (remStr.indexOf(":") > 0) { // Getting Type names
          remStr = remStr.substring(remStr.indexOf(":") + 1);
          remStr = remStr.trim();

          try {
            if (remStr.indexOf(":") == -1) {
              type = remStr;
              type = type.trim();
               // from i2Analyzer
              types = analyzer.geti2Types(type, typeKinds);
            }
          } catch (i2AnalyzerException exp) {
            odkUtil.trace(0, 10006, 6, exp.getMessage().toString());
            odkUtil.sendMsg(odkUtil.getMsg(10006, 6), 64L);
            odkUtil.sendMsg(odkUtil.getMsg(10007, 7), 80L);
            throw new ODKException(exp.getMessage().toString());

          }
        }
      }
      if (operations != null) {// Add node elements to the TreeNode
        for (int i = 0; i < operations.length; i++) {
          treeNodes.addElement(new TreeNode(operations[i], "Operation", isNonLeaf, isLeaf));
        }
      }
      if (types != null) {// Addnode elements to the TreeNode
        for (int i = 0; i < types.length; i++) {
          // Each type takes its kind from typeKinds at the same index, so at most two types fit;
          // the flags are passed in the opposite order from port and operation nodes.
          treeNodes.addElement(new TreeNode(types[i], typeKinds[i], isLeaf, isNonLeaf));
        }
      }// Create Tree node and set its Parameters
      nodes = new TreeNode[treeNodes.size()];
      treeNodes.copyInto(nodes);
    }

    odkUtil.trace(1, 9001, 4, "i2Oda's getTreeNodes()");
    // A location matching no branch, such as text without a colon other than "Metadata", returns
    // null.
    return nodes;
      
  }
  // implements generateDefs()
  public BusObjDef[] generateDefs(String[] location) throws ODKException {
    odkUtil.trace(1, 9000, 4, "i2Oda's generateDefs()");

    //Create the Bus Object Defs
    BusObjDef[] busOps = null;
    i2BODefBuilder defBuilder = null;

    //get the folder information to generate the BO in the selected directory
    try {
    	odkUtil.trace(1, 9001, 4, "before defbuider");
      // A fresh builder per call, so names recorded by an earlier run do not suppress definitions
      // in this one.
      defBuilder = new i2BODefBuilder();
      //Create the Bus Object Defs for all the selected Operations
      busOps = defBuilder.createDefs(location);
      // Must follow createDefs, which sets the prefix and the schema folder that this call uses;
      // each location must be a full path such as "Metadata:P1:getOrder:Order".
      defBuilder.generateSchemas(location);
    } catch (i2BODefBuilderException e) {
      odkUtil.trace(0, 10002, 6, e.getMessage().toString());
      odkUtil.sendMsg(odkUtil.getMsg(10002, 6, e.getMessage().toString()), 64L);
      odkUtil.sendMsg(odkUtil.getMsg(10007, 7), 80L);
      throw new ODKException(e.getMessage().toString());
    } catch (Exception exp) {
      odkUtil.trace(0, 10002, 6, exp.getMessage());
      odkUtil.sendMsg(odkUtil.getMsg(10002, 6, exp.getMessage()), 64L);
      odkUtil.sendMsg(odkUtil.getMsg(10007, 7), 80L);
      throw new ODKException(exp.getMessage());
    }

    odkUtil.trace(1, 9001, 4, "i2Oda's generateDefs()");
    return busOps;
  }
  
    //implements Versioning information.
  public String getVersion (){
      return "1.0.0";
  }
  
  @Override
	public void terminate() {
		
	}
}

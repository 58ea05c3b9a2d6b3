/*
 * Builds business object definitions and XSD schema files for selected tree nodes whose
 * colon-separated paths name, in order, a root, a port, an operation and a type. createDefs asks
 * the user once for a name prefix and a schema folder and stores them in the prefix and fileLoc
 * fields. It then builds one definition per new operation, whose attributes come from
 * getObjectAttributes. generateSchemas reads those two fields, so it must run after createDefs on
 * the same instance. Both methods get port and operation names from getPort and getOperation, and
 * input and output types and schemas from the shared i2ODA.analyzer.
 */
package com.valredor.oda.i2oda;

import com.valredor.ODK.AgentProperty;
import com.valredor.ODK.BusObjAttr;
import com.valredor.ODK.BusObjDef;
import com.valredor.ODK.BusObjInvalidAttrException;
import com.valredor.ODK.BusObjInvalidDefException;
import com.valredor.ODK.BusObjInvalidVerbException;
import com.valredor.ODK.BusObjVerb;
import com.valredor.ODK.ODKUtility;
import com.valredor.oda.i2oda.Exceptions.i2AnalyzerException;
import com.valredor.oda.i2oda.Exceptions.i2BODefBuilderException;
import com.i2.cis.util.FileUtil;

import java.io.FileNotFoundException;
import java.util.Vector;

  /**
   * This class is to create Business object defs based on the operations selected .
   */
public class i2BODefBuilder {

  /**
   * Declaring the Business Object specific properties
   */
  String prefix = "";
  /**
   * Schema folder chosen in createDefs; generateSchemas builds every output path from it.
   */
  String fileLoc = "";
  /**
   * Turned false when any selection yields no input or output type, and never set back to true on
   * this instance.
   */
  boolean wereAllAttrbsGenerated = true;
  /**
   * Static, so every builder shares it; the constructor copies it from i2ODA, which must have set
   * its own odkUtil first.
   */
  public static ODKUtility odkUtil = null;
  /**
   * Definition names already built by this builder, kept across calls so a repeated operation is
   * built only once.
   */
  Vector boNames = null;

  /**
   * constructor
   */
  public i2BODefBuilder() {
    boNames = new Vector();
    odkUtil = i2ODA.odkUtil;
  }

  /**
   * Creating business object definitions
   * @param operations names for which business object definitions to be generated
   * @return BusObjDef[]
   */
  public BusObjDef[] createDefs(String[] operations) throws i2BODefBuilderException {

    // BusObjDef - Represents the definition of a business object within the Integration Broker.
    odkUtil.trace(1, 9000, 4, "createDefs");
    //BusobjDef array will have the definition for all the selected Operations
    int num_selections = operations.length;
    // One slot per selection; a slot stays null when its operation was already built or has no
    // input or output type.
    BusObjDef[] busobjdefs = new BusObjDef[num_selections];
    boolean propsLoaded = false;
    AgentProperty boPrefix = null;
    AgentProperty fileLocation = null;

    // Each selection is a full node path, for example "Metadata:PortA:OpX:TypeY".
    for (int i = 0; i < num_selections; i++) {
      // get selected operations
      String selectedOperation = operations[i];
      odkUtil.trace(1, 9000, 4, selectedOperation);
      Vector allAttributes = new Vector(5);
      // Represents a verb.
      Vector vecVerbs = new Vector();

      //Get BO Specific properties from User
      if (propsLoaded == false) {
        odkUtil.trace(1, 10200, 4);
        propsLoaded = true;
        AgentProperty[] boSpecificProps = new AgentProperty[3];
        // Fills slots 0 and 1 only; slot 2 stays null.
        getObjectSpecificProperties(boSpecificProps);

        // The user can specify the Business Object-specific properties for all the Components selected
        try {
          // Shows the properties to the user, then reads each answer back by the propName set in
          // getObjectSpecificProperties; any failure aborts the whole run.
          odkUtil.getBOSpecificProps(boSpecificProps, "For all the Components selected");
          boPrefix = odkUtil.getBOSpecificProperty(boSpecificProps[0].propName);
          fileLocation = odkUtil.getBOSpecificProperty(boSpecificProps[1].propName);
        } catch (Exception e) {
          odkUtil.sendMsg(odkUtil.getMsg(10201, 5), 21L);
          odkUtil.trace(0, 10201, 6, e.getMessage());
          throw new i2BODefBuilderException(e.getMessage());
        }
      }

      //Getting DefaultBOPrefix property
      if (boPrefix.allValues[0] == null) {
        // With an empty prefix, definition, attribute and schema file names carry no prefix part.
        prefix = "";
      } else {
        prefix = boPrefix.allValues[0].toString();
      }

      //Gettting FileLocation property
      if (fileLocation.allValues[0] == null) {
        // A schema folder is mandatory, because generateSchemas writes files there.
        odkUtil.trace(0, 10202, 6);
        throw new i2BODefBuilderException("SchemaFileLocation not specified.");
      } else {
        fileLoc = fileLocation.allValues[0].toString();
      }

      //Get the attributes for Business Object
      allAttributes = getObjectAttributes(selectedOperation);

      // DummyKey and MO_Instance are always there; an input or output type must follow them
      if (allAttributes.size() > 2) {
        // Besides the two fixed attributes, at least one input or output type attribute was found.
        odkUtil.trace(1, 10203, 4);
        // For "Metadata:PortA:OpX:TypeY" this gives "OpX".
        String fullOperationName = getOperation(selectedOperation);
        String operation = null;

        if (prefix.equals("")) {
          operation = fullOperationName;

        } else {
          // With prefix "P" the definition is named "P_OpX".
          operation = prefix + "_" + fullOperationName;
        }

        //Checking whethere Business Object Definition is Already Generated
        boolean entryPresent = false;
        // Linear search of names built so far; selecting two type nodes under the same operation
        // gives the same name, and the second is skipped.
        for (int j = 0; j < boNames.size(); j++) {
          if (((String) boNames.elementAt(j)).equals(operation)) {
            entryPresent = true;
          }
        }

        if (entryPresent != true) {
          // BusObjDef represents the definition of a business object within the integration broker.
          // SetAppInfo is used  to  attach application-specific information to the Business Object.
          BusObjDef busobjdef;
          try {
            // Any failure in creating the definition ends the whole run with
            // i2BODefBuilderException.
            busobjdef = new BusObjDef(operation);
          } catch (BusObjInvalidAttrException e) {
            odkUtil.sendMsg("Invalid Attribute encountered", 21L);
            odkUtil.trace(0, 6, "Invalid Attribute Found!" + e.getMsg());
            throw new i2BODefBuilderException("Invalid Attribute! " + e.getMessage());

          } catch (BusObjInvalidDefException e) {
            odkUtil.sendMsg("Invalid BusObjDef", 21L);
            odkUtil.trace(0, 6, "Invalid Attribute Found!" + e.getMsg());
            throw new i2BODefBuilderException("Invalid BusObjDef! " + e.getMessage());
          } catch (java.lang.Exception e) {
            // default exception
            throw new i2BODefBuilderException(e.getMessage());
          }

          // For the path above this gives "PortA", stored as "Port=PortA".
          String busObjPort = getPort(selectedOperation);
          // appinfo is in the form "Port=<portname>"
          busobjdef.setAppInfo("Port=" + busObjPort);

          // Setting Verb for the object
          try {
            // The verb uses the operation name without the prefix, even when the definition name
            // has one.
            vecVerbs.add(new BusObjVerb(fullOperationName, ""));
          } catch (BusObjInvalidVerbException e) {
            odkUtil.trace(0, 6, "Invalid verb Found!" + e.getMsg());
            throw new i2BODefBuilderException(e.getMessage().toString());
          }

          // Set BO Attrributes and verbs
          try {
            busobjdef.setAttributeList(allAttributes);
            busobjdef.setVerbList(vecVerbs);
            busobjdefs[i] = busobjdef;
            // The name is recorded only after both lists were accepted, so a failed definition is
            // not marked as built.
            boNames.add(operation);
          } catch (BusObjInvalidAttrException e) {
            odkUtil.trace(0, 10204, 6, e.getMsg());
            throw new i2BODefBuilderException("Invalid Attribute! " + e.getMessage().toString());
          } catch (BusObjInvalidVerbException e) {
            throw new i2BODefBuilderException(e.getMessage().toString());
          }

        } //end if(entryPresent != true)

      } else {
        // No definition is made for this selection, and the status message below reports it once
        // after the loop.
        wereAllAttrbsGenerated = false;
      }
    }

    if (!wereAllAttrbsGenerated) {
      odkUtil.sendStatusMsg(odkUtil.getMsg(10208, 5), 64L);
    }

    odkUtil.trace(1, 9001, 4, "createDefs");
    return busobjdefs;

  }

  /**
   * This method returns the business object specific properties
   */
  public void getObjectSpecificProperties(AgentProperty[] boSpecificProps) {

    odkUtil.trace(1, 9000, 4, "getObjectSpecificProperties");

    // The agent-level property values become the defaults offered to the user.
    AgentProperty boPrefix = odkUtil.getAgentProperty("DefaultBOPrefix");
    String prefixVal = "";
    String fileLocation = "";

    if (boPrefix.allValues[0] != null) {
      prefixVal = boPrefix.allValues[0].toString();
    }
    Object[] defaultValues1 = {prefixVal};

    AgentProperty schemaFLoc = odkUtil.getAgentProperty("SchemaFileLocation");
    if (schemaFLoc.allValues[0] != null) {
      fileLocation = schemaFLoc.allValues[0].toString();
    }
    Object[] defaultValues2 = {fileLocation};

    boolean required = false;
    String boPrefLabel = i2ODA.i2ODALabels.getString("DefaultBOPrefix");
    // "BOPrefix" is optional; createDefs reads it back through slot 0's propName.
    boSpecificProps[0] = new AgentProperty("BOPrefix", 5, boPrefLabel, required, false, "1", null, defaultValues1);
    required = true;

    String fileLocLabel = i2ODA.i2ODALabels.getString("SchemaFileLocation");
    // "FileLocation" is required and is read back through slot 1's propName.
    boSpecificProps[1] = new AgentProperty("FileLocation", 5, fileLocLabel, required, false, "1", null, defaultValues2);

    odkUtil.trace(1, 9001, 4, "getObjectSpecificProperties");
  }

  /**
   * populate Attribute for the Business Object
   */
  public Vector getObjectAttributes(String operation) throws i2BODefBuilderException {

    odkUtil.trace(1, 9000, 4, "getObjectAttributes");
    // Order matters to callers: DummyKey first, MO_Instance second, then input and output type
    // attributes if present.
    Vector allAttributes = new Vector();

    try {
      String fullOperationName = getOperation(operation);
      String busObjName = null;

      // Creating Dummy Attribute for generated business object
      BusObjAttr dummyAttr = new BusObjAttr("DummyKey", 5);
      // DummyKey is the required key, at most 255 characters long and defaulting to "Dummy".
      dummyAttr.setIsKey(true);
      dummyAttr.setMaxLength(255);
      dummyAttr.setDefault("Dummy");
      dummyAttr.setIsRequiredKey(true);
      allAttributes.add(dummyAttr);

      //Creating MO_Instance for generated business object
      BusObjAttr moAttr = new BusObjAttr("MO_Instance", 0, "MO_Instance");
      // Single-cardinality child attribute whose type is also named MO_Instance.
      moAttr.setCardinality("1");
      moAttr.setBOVersion("1.0.0");
      allAttributes.add(moAttr);

      // Reads the field prefix, so createDefs must have set it before calling this method.
      String dataType = i2ODA.analyzer.getInputType(fullOperationName);

      if (dataType != null) {
        // Keeps only the part after the first colon, so "ns:OrderIn" becomes "OrderIn".
        if (dataType.indexOf(":") != -1) {
          dataType = dataType.substring(dataType.indexOf(":") + 1);
          dataType = dataType.trim();
        }

        if (prefix.equals("")) {
          // For example "in_OpX_OrderIn", or "P_in_OpX_OrderIn" with prefix "P"; generateSchemas
          // names the schema file the same way plus ".xsd".
          busObjName = "in_" + fullOperationName + "_" + dataType;
        } else {
          busObjName = prefix + "_" + "in_" + fullOperationName + "_" + dataType;
        }

        // Attribute name and child type name are the same string.
        BusObjAttr attrInput = new BusObjAttr(busObjName, 0, busObjName);
        attrInput.setCardinality("1");
        attrInput.setBOVersion("1.0.0");
        // App text marks the direction, input here and output below.
        attrInput.setAppText("Type=input");
        allAttributes.add(attrInput);

      }

      // Same steps as for the input type, using the "out_" name part.
      dataType = i2ODA.analyzer.getOutputType(fullOperationName);
      if (dataType != null) {
        if (dataType.indexOf(":") != -1) {
          dataType = dataType.substring(dataType.indexOf(":") + 1);
          dataType = dataType.trim();
        }

        if (prefix.equals("")) {
          busObjName = "out_" + fullOperationName + "_" + dataType;
        } else {
          busObjName = prefix + "_" + "out_" + fullOperationName + "_" + dataType;
        }

        BusObjAttr attrOutput = new BusObjAttr(busObjName, 0, busObjName);
        attrOutput.setCardinality("1");
        attrOutput.setBOVersion("1.0.0");
        attrOutput.setAppText("Type=output");
        allAttributes.add(attrOutput);
      }
    } catch (i2AnalyzerException exp) {
      odkUtil.trace(0, 10205, 6, exp.getMessage());
      // Analyzer and all other failures are rethrown as i2BODefBuilderException, so callers handle
      // one exception type.
      throw new i2BODefBuilderException(exp.getMessage().toString());
    } catch (Exception ex) {
      odkUtil.trace(0, 10205, 6, ex.getMessage());
      throw new i2BODefBuilderException(ex.getMessage());
    }

    odkUtil.trace(1, 9001, 4, "getObjectAttributes");
    return allAttributes;

  }

  /**
   * extracts the operation name (the third colon-separated part) of the selected node
   * @return substring of the Operation name
   */
  public String getOperation(String operation) {

    String substring = null;
    odkUtil.trace(1, 9000, 4, "getOperation");

    // Needs at least four colon-separated parts: "Metadata:PortA:OpX" gives null, since nothing
    // follows "OpX".
    if (operation.indexOf(":") > 0) {
      substring = operation.substring(operation.indexOf(":") + 1);
      substring = substring.trim();
      // If no further colon exists, indexOf gives -1 and the whole remaining text is kept, then
      // the check below returns null.
      substring = substring.substring(substring.indexOf(":") + 1);
      substring = substring.trim();

      if (substring.indexOf(":") > 0) {
        substring = substring.substring(0, substring.indexOf(":"));
        substring = substring.trim();
        odkUtil.trace(1, 10206, 4, substring);
        odkUtil.trace(1, 9001, 4, "getOperation");
        return substring;
      }
    }

    return null;
  }

  /**
   * method gets the port name (the second colon-separated part) of the selected node
   * @return substring of the port name
   */
  public String getPort(String operation) {
    odkUtil.trace(1, 9000, 4, "getPort");

    String substring = null;
    // Returns the text between the first and second colons, trimmed; a path with no colon after
    // its first character gives null.
    if (operation.indexOf(":") > 0) {
      substring = operation.substring(operation.indexOf(":") + 1);
      substring = substring.trim();
      substring = substring.substring(0, substring.indexOf(":"));
      substring = substring.trim();
      odkUtil.trace(1, 10207, 4, substring);
      odkUtil.trace(1, 9001, 4, "getPort");
      return substring;
    }

    return null;
  }

  /**
   * method creates the generated Business Object Defs Schemas in physical systems
   * @throws i2BODefBuilderException to handle schema creation funtions
   */
  public void generateSchemas(String[] operation) throws i2BODefBuilderException {

    odkUtil.trace(1, 9000, 4, "generateSchemas");

    int num_selections = operation.length;
    String busObjSchema = null;
    // A folder holding a backslash after its first character uses "\", otherwise "//"; for example
    // "C:\schemas" gives "C:\schemas\in_OpX_T.xsd".
    String fileSeparator = "\\";

    if (fileLoc.indexOf("\\") > 0) {
      fileSeparator = "\\";
    } else {
      fileSeparator = "//";
    }
     try {
      for (int i = 0; i < num_selections; i++) {
        String operationType = operation[i];
        // Text after the last colon, the selected type node name such as "TypeY".
        String typeNameFull = operationType.substring(operationType.lastIndexOf(":") + 1).trim();
        odkUtil.trace(1, 9000, 4, typeNameFull);
        String fullOperationName = null;
        if (typeNameFull == null) {
          odkUtil.trace(0, 10208, 6, operation[i]);
          throw new i2BODefBuilderException("Type is null");
        }
        fullOperationName = getOperation(operation[i]);
        String port = getPort(operation[i]);

        // A path without port and operation parts ends the whole run.
        if (fullOperationName == null || port == null) {
          odkUtil.trace(0, 10209, 6, operation[i]);
          throw new i2BODefBuilderException("Port/Operation is null.");
        }
        String dataType = i2ODA.analyzer.getInputType(fullOperationName);
        if (dataType != null) {
          if (dataType.indexOf(":") >= 0) {
            dataType = dataType.substring(dataType.indexOf(":") + 1);
            dataType = dataType.trim();
          }

        }
        odkUtil.trace(1, 9000, 4, dataType);
        // The input schema is written only when the selected type equals the operation's input
        // type after the namespace part is removed.
        if (dataType != null && dataType.equals(typeNameFull)) {
          busObjSchema = i2ODA.analyzer.geti2InputSchema(port, fullOperationName);
          if (busObjSchema != null) {
            // Keeps the text from the XML declaration onward, minus its last three characters.
            busObjSchema = busObjSchema.substring(busObjSchema.indexOf("<?xml version"), busObjSchema.length() - 3);
          }

          String schemaLocation = null;
          if (prefix.equals("")) {
            // Matches the attribute name from getObjectAttributes, so each file is named after the
            // child type it describes.
            schemaLocation = fileLoc + fileSeparator + "in_" + fullOperationName + "_" + dataType + ".xsd";
          } else {
            schemaLocation = fileLoc + fileSeparator + prefix + "_" + "in_" + fullOperationName + "_" + dataType + ".xsd";
          }
          // an existing schema file is left as it is
          try {
            // Reading acts as an existence check: only FileNotFoundException leads to writing, and
            // other read errors reach the outer IOException handler.
            FileUtil.readFile(schemaLocation);
          } catch (FileNotFoundException exp) {
            try {
              FileUtil.writeFile(schemaLocation, busObjSchema);
            } catch (java.io.IOException exp1) {
              odkUtil.trace(0, 10205, 6, exp1.getMessage());
              throw new i2BODefBuilderException(exp1.getMessage().toString());
            }
          }
        }
        // The output type is checked on its own, so one selection can write an input schema, an
        // output schema or both.
        dataType = i2ODA.analyzer.getOutputType(fullOperationName);
        if (dataType != null) {
          if (dataType.indexOf(":") >= 0) {
            dataType = dataType.substring(dataType.indexOf(":") + 1);
            dataType = dataType.trim();
          }
        }
        // As for the input, the output schema is written only when the selected type is the
        // operation's output type.
        if (dataType != null && dataType.equals(typeNameFull)) {

          busObjSchema = i2ODA.analyzer.geti2OutputSchema(port, fullOperationName);
          if (busObjSchema != null) {
            busObjSchema = busObjSchema.substring(busObjSchema.indexOf("<?xml version"), busObjSchema.length() - 3);
          }

          String schemaLocation = null;

          if (prefix.equals("")) {
            schemaLocation = fileLoc + fileSeparator + "out_" + fullOperationName + "_" + dataType + ".xsd";
          } else {
            schemaLocation = fileLoc + fileSeparator + prefix + "_" + "out_" + fullOperationName + "_" + dataType + ".xsd";
          }
          try {
            FileUtil.readFile(schemaLocation);
          } catch (FileNotFoundException exp) {
            try {
              FileUtil.writeFile(schemaLocation, busObjSchema);
            } catch (java.io.IOException exp1) {
              odkUtil.trace(0, 10205, 6, exp1.getMessage());
              throw new i2BODefBuilderException(exp1.getMessage().toString());
            }
          }
        }
      }
    } catch (java.io.IOException exp) {
      odkUtil.trace(0, 10205, 6, exp.getMessage());
      throw new i2BODefBuilderException(exp.getMessage().toString());
    } catch (i2AnalyzerException exp) {
      odkUtil.trace(0, 10205, 6, exp.getMessage());
      throw new i2BODefBuilderException(exp.getMessage().toString());
    }

    // Reports the folder once after every selection has been handled.
    odkUtil.sendMsg(odkUtil.getMsg(10209, 5, fileLoc), 64L);
    odkUtil.trace(1, 9001, 4, "generateSchemas");
  }

}

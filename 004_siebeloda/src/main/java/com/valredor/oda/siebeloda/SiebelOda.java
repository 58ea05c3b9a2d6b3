/*
 * Plugs a Siebel agent into the ODK agent framework. getAgentProperties declares seven settings,
 * init reads their values back through odkUtil and opens a SiebelConnectionManager, getTreeNodes
 * builds the browse tree one level at a time from colon-separated node paths, and generateDefs
 * turns the selected paths into BusObjDef specs. State passes between these calls through static
 * and instance fields: conxnMgr from init feeds the analyzers, boCnvtr is set when the Convert
 * node is expanded, and repositoryId and the analyzers are set when object nodes are first
 * expanded. So init must run before browsing, the needed nodes must be expanded before
 * generateDefs, and terminate releases the connections.
 */
package com.valredor.oda.siebeloda;

import com.valredor.ODK.AgentProperty;
import com.valredor.ODK.BusObjDef;
import com.valredor.ODK.ODKAgentBase;
import com.valredor.ODK.ODKException;
import com.valredor.ODK.ODKUtility;
import com.valredor.ODK.TreeNode;
import com.valredor.oda.siebeloda.exceptions.SiebelAppAnalyzerException;
import com.valredor.oda.siebeloda.exceptions.SiebelBOConverterException;
import com.valredor.oda.siebeloda.exceptions.SiebelBOSpecBuilderException;
import com.valredor.oda.siebeloda.exceptions.SiebelConnectionManagerException;

import java.util.ResourceBundle;
import java.util.Vector;

/**
 * 
 * This class contains the business logic of the ODK Agent for Siebel connectors.
 * It extends the Java abstract class com.valredor.ODK.ODKAgentBase and
 * implements the following methods:
 * 
 * init() getAgentProperties() terminate() generateDefs()
 * getTreeNodes() getVersion()
 * 
 */

public class SiebelOda extends ODKAgentBase {

	public static final String COPYRIGHT = "(C) Copyright IBM Corporation yyyy.";
	/**
	 * Shared by every method for tracing, messages and property lookup, and reassigned by each
	 * constructor call.
	 */
	public static ODKUtility odkUtil = null;

	/**
	 * Seven slots, filled in fixed order from index 0 to 6 by getAgentProperties; the array is
	 * returned as is, not copied.
	 */
	public static AgentProperty agtProperties[] = null;
	/**
	 * Stays null until init succeeds; terminate checks for null before releasing connections.
	 */
	public static SiebelConnectionManager conxnMgr = null;
	/**
	 * Replaced each time the Convert node is expanded; generateDefs uses whichever converter that
	 * expansion left here.
	 */
	public static SiebelBOConverter boCnvtr = null;
	public static boolean wrapperBOCreated = false;

	/**
	 * Read again from FileLocation on each getTreeNodes call, but it keeps its earlier value when
	 * the property has no first value.
	 */
	public static String boPath = null;
	/**
	 * Loaded in getAgentProperties and later passed to SiebelBOSpecBuilder by generateDefs.
	 */
	public static ResourceBundle siebelOdaLabels = null;

	/**
	 * repositoryName comes from init and is blank when unset; repositoryId is looked up from it
	 * when an analyzer is first created, and each such lookup overwrites it.
	 */
	public static String repositoryName = null;
	public static String repositoryId = null;

	/**
	 * Created lazily on first expansion and then reused. ioAnalyzer serves both the Integration
	 * Objects and the Application Services branches.
	 */
	private SiebelAppAnalyzer boAnalyzer = null;
	private SiebelAppAnalyzer ioAnalyzer = null;

	/**
	 * Constructor for SiebelOda class
	 */

	public SiebelOda() {
		odkUtil = ODKUtility.getODKUtility();
		// Sized for the seven properties that getAgentProperties stores.
		agtProperties = new AgentProperty[7];

	}

	/**
	 * This method returns the agent properties needed by the ODA.
	 * 
	 */

	public AgentProperty[] getAgentProperties() throws ODKException {

		odkUtil.trace(1, 9000, 4,
				"SiebelOda's getAgentProperties()");

		String sUserName = "";
		String sPassword = "";
		String sConxnString = "";
		String sBOPath = "";
		String sRepositoryName = "";
		String defaultBOPrefix = "";
		String languageVersion = "";

		// The bundle supplies one string per property key; it is kept in the static field so
		// generateDefs can reuse it.
		siebelOdaLabels = ResourceBundle
				.getBundle("com.valredor.oda.siebeloda.SiebelOdaMessages");

		sUserName = siebelOdaLabels.getString("UserName");
		sPassword = siebelOdaLabels.getString("Password");
		sConxnString = siebelOdaLabels
				.getString("SiebelConnectionString");
		sBOPath = siebelOdaLabels.getString("FileLocation");
		sRepositoryName = siebelOdaLabels.getString("RepositoryName");
		defaultBOPrefix = siebelOdaLabels.getString("DefaultBOPrefix");
		languageVersion = siebelOdaLabels.getString("LanguageVersion");

		odkUtil.trace(1, 1013, 4);

		boolean isMandatory = true;
		boolean isHidden = false;

		// UserName, Password, SiebelConnectionString and LanguageVersion are passed true as the
		// fourth argument. DefaultBOPrefix, FileLocation and RepositoryName are passed false
		// there.
		AgentProperty property = new AgentProperty("UserName",
				5, sUserName, isMandatory, isHidden,
				"1", null, null);
		agtProperties[0] = property;

		property = new AgentProperty("Password", 5,
				sPassword, isMandatory, isHidden, "1", null, null);
		// Password is the only property whose isHidden field is set to true after construction,
		// overriding the false passed in.
		property.isHidden = true;
		agtProperties[1] = property;

		// Only the connection string is trimmed before use.
		property = new AgentProperty("SiebelConnectionString",
				5, sConxnString.trim(), isMandatory,
				isHidden, "1", null, null);
		agtProperties[2] = property;

		property = new AgentProperty("LanguageVersion",
				5, languageVersion, isMandatory,
				isHidden, "1", null, null);
		agtProperties[3] = property;

		property = new AgentProperty("DefaultBOPrefix",
				5, defaultBOPrefix, false, isHidden,
				"1", null, null);
		agtProperties[4] = property;

		property = new AgentProperty("FileLocation",
				5, sBOPath, false, isHidden, "1",
				null, null);
		agtProperties[5] = property;

		property = new AgentProperty("RepositoryName",
				5, sRepositoryName, false, isHidden,
				"1", null, null);
		agtProperties[6] = property;

		odkUtil.trace(1, 9001, 4,
				"SiebelOda's getAgentProperties()");

		// The same static array is returned on every call, with its slots replaced each time.
		return agtProperties;
	}

	/**
	 * This method performs initialization functions needed by the Siebel ODA
	 * during startup
	 */
	public void init() throws ODKException {

		odkUtil.trace(1, 9000, 4,
				"SiebelOda's init()");
		odkUtil.trace(1, 1000, 4,
				this.getVersion());
		String sUserName = null;
		String sPassword = null;
		String sConxnStr = null;
		String sLangVersion = null;

		// Gets the user name
		AgentProperty property = odkUtil.getAgentProperty("UserName"); //$NON-NLS-1$
		// These four keys must have a non-null first value, because only RepositoryName below is
		// checked for null.
		sUserName = property.allValues[0].toString();

		// Gets the password
		property = odkUtil.getAgentProperty("Password"); //$NON-NLS-1$
		sPassword = property.allValues[0].toString();

		// Get the connection string
		property = odkUtil.getAgentProperty("SiebelConnectionString"); //$NON-NLS-1$
		sConxnStr = property.allValues[0].toString();

		// Get the language version
		property = odkUtil.getAgentProperty("LanguageVersion"); //$NON-NLS-1$
		sLangVersion = property.allValues[0].toString();

		// Getting the repository name which is used for filtering BOs.
		// If the RepositoryName value is not set, it is set to blank.
		property = odkUtil.getAgentProperty("RepositoryName"); //$NON-NLS-1$
		if (property.allValues[0] != null) {
			repositoryName = property.allValues[0].toString();
		} else {
			repositoryName = "";
		}
		// Both catch branches trace the message and rethrow it as ODKException, so callers see one
		// exception type.
		try {
			conxnMgr = new SiebelConnectionManager(sConxnStr, sUserName,
					sPassword, sLangVersion);
		} catch (SiebelConnectionManagerException e) {
			odkUtil.trace(0, 1001, 6, e
					.getMessage().toString());
			throw new ODKException(e.getMessage().toString());
		} catch (Exception e) {
			odkUtil.trace(0, 1001, 6, e
					.getMessage().toString());
			throw new ODKException(e.getMessage().toString());
		}

		odkUtil.trace(1, 9001, 4,
				"SiebelOda's init()");
	}

	/**
	 * This method gets the tree nodes for the particular level in the ODK
	 * tooling tree.
	 * 
	 */

	public TreeNode[] getTreeNodes(String parentNodePath) throws ODKException {
		odkUtil.trace(1, 9000, 4,
				"SiebelOda's getTreeNodes()");

		String[] criteria = null;
		TreeNode[] childTreeNodes = null;
		Vector treeNodeList = new Vector();
		// Both booleans start true and are passed, sometimes negated, as TreeNode's third and
		// fourth arguments; the component branch reassigns them.
		boolean flag = true;
		boolean isFolder = true;

		// Getting the boPath which stores the path to physical location of
		// the BO files
		AgentProperty agtProperty = odkUtil.getAgentProperty("FileLocation");
		if (agtProperty.allValues[0] != null) {
			boPath = agtProperty.allValues[0].toString();
		}
		// A null or blank path is the root level and yields Convert and Generate. Convert gets
		// false as its fourth argument when boPath is blank.
		if (parentNodePath == null || parentNodePath.trim().length() == 0) {

			if (boPath != null && boPath.trim().length() > 0) {
				treeNodeList.addElement(new TreeNode("Convert", "BO Conversion",
						!isFolder, flag));
			} else {
				treeNodeList.addElement(new TreeNode("Convert", "BO Conversion",
						!isFolder, false));
			}
			treeNodeList.addElement(new TreeNode("Generate", "BO/IO/ASI Generation", !isFolder,
					flag));
			// The size matches the two nodes added just above.
			childTreeNodes = new TreeNode[2];
			treeNodeList.copyInto(childTreeNodes);
			return childTreeNodes;
		} else if (parentNodePath.equals("Convert")) {

			// A new converter is built on each expansion and replaces the static one that
			// generateDefs relies on.
			boCnvtr = new SiebelBOConverter(boPath);

			String[] fileList = boCnvtr.getFileNames();

			// A null or empty file list sends a status message and returns an empty array,
			// skipping the exit trace.
			if (fileList == null || fileList.length <= 0) {
				odkUtil.sendStatusMsg(odkUtil.getMsg(1011,
						6), 64L);
				return new TreeNode[0];
			} else {

				for (int i = 0; i < fileList.length; i++) {
					treeNodeList.addElement(new TreeNode(fileList[i],
							"Repository File", isFolder, !flag));
				}

				childTreeNodes = new TreeNode[treeNodeList.size()];

				treeNodeList.copyInto(childTreeNodes);

				return childTreeNodes;
			}
		}

		else if (parentNodePath.equals("Generate")) {

			// Generate always has exactly these three children, matching the array size of 3
			// below.
			treeNodeList.addElement(new TreeNode("Business Objects",
					"BO Generation", !isFolder, flag));
			treeNodeList.addElement(new TreeNode("Integration Objects",
					"IO Generation", !isFolder, flag));
			treeNodeList.addElement(new TreeNode("Application Services",
					"ASI Generation", !isFolder, flag));

			childTreeNodes = new TreeNode[3];

			treeNodeList.copyInto(childTreeNodes);

			return childTreeNodes;

		} else if (parentNodePath.endsWith("Business Objects")
				|| parentNodePath.endsWith("Integration Objects")
				|| parentNodePath.endsWith("Application Services")
				|| parentNodePath.endsWith("ASI Objects")) {

			// This branch handles paths ending in one of the four suffixes, such as
			// "Generate:Business Objects" or "Generate:Application Services:SvcA:ASI Objects".
			try {

				if (parentNodePath.endsWith("Business Objects")) {
					// The first expansion creates the analyzer and looks up repositoryId once;
					// later expansions reuse both.
					if (boAnalyzer == null) {
						boAnalyzer = new SiebelAppAnalyzer(conxnMgr,
								parentNodePath);
						repositoryId = boAnalyzer.getReposId(repositoryName);
					}
					criteria = boAnalyzer.getSiebelBusObjNames(repositoryId);
					// The loop needs a non-null array from the analyzer.
					for (int i = 0; i < criteria.length; i++) {
						treeNodeList.addElement(new TreeNode(criteria[i], "Business Object", isFolder, flag));
					}
				}
				if (parentNodePath.endsWith("Integration Objects")
						|| parentNodePath.endsWith("Application Services")) {

					// The single ioAnalyzer is built with the path of whichever of the two
					// branches was expanded first.
					if (ioAnalyzer == null) {
						ioAnalyzer = new SiebelAppAnalyzer(conxnMgr,
								parentNodePath);
						repositoryId = ioAnalyzer.getReposId(repositoryName);
					}

					if (parentNodePath.endsWith("Integration Objects")) {
						criteria = ioAnalyzer.getSiebelIntObjNames(repositoryId);
						for (int i = 0; i < criteria.length; i++) {
							treeNodeList.addElement(new TreeNode(criteria[i],
									"Integration Object", isFolder, flag));
						}
					}
					if (parentNodePath.endsWith("Application Services")) {
						criteria = ioAnalyzer.getSiebelAppServiceNames(repositoryId);
						for (int i = 0; i < criteria.length; i++) {
							treeNodeList.addElement(new TreeNode(criteria[i],
									"Application Service", !isFolder, flag));
						}
					}
				}
				
				// For "Generate:Application Services:SvcA:ASI Objects" the two cuts give "SvcA:ASI
				// Objects", and the cut below leaves "SvcA". ioAnalyzer already exists here because the
				// Application Services node had to be expanded to reach this path.
				if(parentNodePath.endsWith("ASI Objects")){
					String compName= parentNodePath.substring(parentNodePath.indexOf(":") + 1).trim();
					compName = compName.substring(compName.indexOf(":") + 1).trim();
					String serviceName = null;
					criteria = new String[1];
					serviceName = compName.substring(0, compName.indexOf(":",0)).trim();
					
					try{
						criteria[0] = ioAnalyzer.getSiebelAppServObjNames(serviceName,repositoryId);
					}
					catch(SiebelAppAnalyzerException e){
						odkUtil.trace(0, 1003,
								6, e.getMessage().toString());
						throw new ODKException(e.getMessage().toString());
					}
					// A null object name sends a status message and returns an empty array.
					if(criteria[0] == null){
						odkUtil.sendStatusMsg(odkUtil.getMsg(1014, 1), 64L);
						return new TreeNode[0];
					}
					// At most one ASI object node is produced for a service.
					treeNodeList.addElement(new TreeNode(criteria[0],"ASI Integration Object", isFolder, flag));
				}
				
			} catch (SiebelAppAnalyzerException e) {
					odkUtil.trace(0, 1003, 6, e.getMessage()
							.toString());
					throw new ODKException(e.getMessage().toString());
			}

			// The array is sized to the nodes actually added, so it is empty if the analyzer
			// returned no names.
			childTreeNodes = new TreeNode[treeNodeList.size()];
			treeNodeList.copyInto(childTreeNodes);

		} else if (null != parentNodePath) {

			if (parentNodePath.endsWith("Business Components")
					|| parentNodePath.endsWith("Integration Components")
					|| parentNodePath.endsWith("ASI Components")) {
				
				// For "Generate:Business Objects:Account:Business Components", this step and the
				// next give "Account:Business Components", and the cut below leaves "Account".
				// The name itself must contain no ":", and a colon must follow it, or substring
				// fails.
				String parentName = parentNodePath.substring(
						parentNodePath.indexOf(":") + 1).trim();
				String busObjName = parentName.substring(parentName
						.indexOf(":") + 1).trim();
				
				// ASI paths carry the service name in front of the object name
				if(parentNodePath.endsWith("ASI Components")){
					// For "Generate:Application Services:SvcA:ASI Objects:ObjX:ASI Components",
					// the earlier cuts leave "SvcA:ASI Objects:ObjX:ASI Components". These two
					// cuts give "ASI Objects:ObjX:ASI Components" and then "ObjX:ASI Components",
					// and the cut below leaves "ObjX".
					busObjName = busObjName.substring(busObjName
							.indexOf(":") + 1).trim();
					busObjName = busObjName.substring(busObjName
							.indexOf(":") + 1).trim();
				}

				int iFind = busObjName.indexOf(":", 0);
				busObjName = busObjName.substring(0, iFind).trim();
				
				
				try {
					// Business components come from boAnalyzer, so the Business Objects node must
					// have been expanded before. Integration and ASI components both come from
					// ioAnalyzer through getSiebelIntObjComps.
					if (parentNodePath.endsWith("Business Components")) {
						criteria = boAnalyzer.getSiebelBusObjComps(busObjName,
								repositoryId);
					} else {
						criteria = ioAnalyzer.getSiebelIntObjComps(busObjName,
								repositoryId);
					}

				} catch (SiebelAppAnalyzerException e) {
					odkUtil.trace(0, 1003,
							6, e.getMessage().toString());
					throw new ODKException(e.getMessage().toString());
				}
				// A null component list sends a status message and returns an empty array.
				if (criteria == null) {
					odkUtil.sendStatusMsg(odkUtil.getMsg(1006,
							1), 64L);
					return new TreeNode[0];
				}

				// Business components get true as the third argument, integration and ASI
				// components get false, and all of them get false as the fourth.
				isFolder = false;
				flag = true;

				if (parentNodePath.endsWith("Business Components")) {
					for (int i = 0; i < criteria.length; i++) {
						treeNodeList.addElement(new TreeNode(criteria[i],
								"Business Component", flag, isFolder));
					}
				}
				if (parentNodePath.endsWith("Integration Components")) {
					for (int i = 0; i < criteria.length; i++) {
						treeNodeList.addElement(new TreeNode(criteria[i],
								"Integration Component", !flag, isFolder));
					}
				}
				if (parentNodePath.endsWith("ASI Components")) {
					for (int i = 0; i < criteria.length; i++) {
						treeNodeList.addElement(new TreeNode(criteria[i],
								"ASI Integration Component", !flag, isFolder));
					}
				}

				childTreeNodes = new TreeNode[treeNodeList.size()];
				treeNodeList.copyInto(childTreeNodes);
			} else {
				// Any other path is an object-level node and gets one fixed child. The checks
				// below run in order, so the last match wins. For example, "Generate:Application
				// Services:SvcA" gets ASI Objects, while "Generate:Application Services:SvcA:ASI
				// Objects:ObjX" also contains "ASI Objects" and so ends with ASI Components. If
				// nothing matches, the element stays null.
				childTreeNodes = new TreeNode[1];

				// Adding components for Siebel classic
				if (parentNodePath.startsWith("Generate:Business Objects")) {

					childTreeNodes[0] = new TreeNode("Business Components",
							"Business Component", !isFolder, flag);

				}
				if (parentNodePath.startsWith("Generate:Integration Objects")) {

					childTreeNodes[0] = new TreeNode("Integration Components",
							"Integration Component", !isFolder, flag);

				}
				if (parentNodePath.startsWith("Generate:Application Services")) {

					childTreeNodes[0] = new TreeNode("ASI Objects",
							"ASI Integration Object", !isFolder, flag);
				}

				// Adding components for ASI
				if (parentNodePath.indexOf("ASI Objects") >= 0) {

					childTreeNodes[0] = new TreeNode("ASI Components",
							"ASI Integration Component", !isFolder, flag);
				}

			}
		}

		odkUtil.trace(1, 9001, 4,
				"SiebelOda's getTreeNodes()");
		return childTreeNodes;
	}

	/**
	 * This method generates Business objects based on the user selection from
	 * the ODK tooling tree
	 * 
	 */

	public BusObjDef[] generateDefs(String[] selectedItemPaths)
			throws ODKException {
		odkUtil.trace(1, 9000, 4,
				"SiebelOda's generateDefs()");

		String selection = null;
		Vector cnvtrFiles = new Vector();
		String[] boFiles = null;
		String[] boNames = null;
		String[] intObjNames = null;
		String[] asiObjNames = null;
		Vector boNamSel = new Vector();
		Vector intObjNamSel = new Vector();
		Vector asiObjNamSel = new Vector();
		String serviceName = "";

		int index = 0, i = 0;

		BusObjDef[] createdBusObjSpecs = null;
		BusObjDef[] createdIntObjSpecs = null;
		BusObjDef[] createdASIObjSpecs = null;

		// Collects specs in a fixed order: converted files, then business objects, integration
		// objects and ASI objects.
		Vector allObjSpecs = new Vector();

		for (i = 0; i < selectedItemPaths.length; i++) {

			// Convert paths are kept whole, prefix included, and boFiles is rebuilt after each one
			// is added.
			if (selectedItemPaths[i].startsWith("Convert")) {
				cnvtrFiles.add(selectedItemPaths[i].trim());
				boFiles = new String[cnvtrFiles.size()];
				cnvtrFiles.copyInto(boFiles);

			}

			else {
				index = 0;
				// Drops everything up to the first colon, so "Generate:Business Objects:Account"
				// becomes "Business Objects:Account".
				index = selectedItemPaths[i].indexOf(":");
				selection = selectedItemPaths[i].substring(index + 1);

				if (selection.startsWith("Application Services")) {
					
					// For "Generate:Application Services:SvcA:ASI Objects:ObjX", the selection is
					// "Application Services:SvcA:ASI Objects:ObjX". This gives serviceSelection
					// "SvcA:ASI Objects:ObjX" and serviceName "SvcA", and leaves "ASI
					// Objects:ObjX", which the ASI branch below turns into "ObjX".
					String serviceSelection = selection.substring(selection.indexOf(":") + 1);
					serviceSelection.trim();
					serviceName = serviceSelection.substring(0, serviceSelection.indexOf(":"));
					selection = serviceSelection.substring(serviceSelection.indexOf(":") + 1);
				}

				if (selection.startsWith("Business Objects")) {
					// Keeps the trimmed text after the first colon, for example "Account" from
					// "Business Objects:Account".
					boNamSel.add(selection.substring(selection.indexOf(":") + 1)
							.trim());
					boNames = new String[boNamSel.size()];
					boNamSel.copyInto(boNames);

				} else if (selection.startsWith("Integration Objects")) {
					intObjNamSel.add(selection.substring(selection.indexOf(":") + 1)
							.trim());
					intObjNames = new String[intObjNamSel.size()];
					intObjNamSel.copyInto(intObjNames);
				} else if(selection.startsWith("ASI Objects")) {
					asiObjNamSel.add(selection.substring(selection.indexOf(":") + 1)
							.trim());
					asiObjNames = new String[asiObjNamSel.size()];
					asiObjNamSel.copyInto(asiObjNames);
				}
			}

		}
		// A converter exception is traced and rethrown. A null result sends status and error
		// messages before throwing. An empty array adds nothing.
		if (boFiles != null) {

			BusObjDef[] createConvertedObjectSpecs = null;
			try {
				createConvertedObjectSpecs = boCnvtr.createConvertedObjectSpecs(boFiles);
			} catch (SiebelBOConverterException e) {
				odkUtil.trace(0, 1007, 7);
				throw new com.valredor.ODK.ODKException(odkUtil.getMsg(
												1007, 7));
			}

			if (createConvertedObjectSpecs == null) {

				odkUtil.sendStatusMsg(odkUtil.getMsg(1012,
						6), 64L);
				
				odkUtil.sendMsg(odkUtil.getMsg(1010, 7),
						80L);
				throw new com.valredor.ODK.ODKException(odkUtil.getMsg(1010, 7));
			}

			if (createConvertedObjectSpecs.length > 0) {
				for (i = 0; i < createConvertedObjectSpecs.length; i++) {
					allObjSpecs.add(createConvertedObjectSpecs[i]);
				}
			}

		}
		SiebelBOSpecBuilder specBldr = null;
		// The builder is created only when at least one Generate selection was parsed, and it
		// receives the analyzers and repositoryId set during browsing.
		if (boNames != null || intObjNames != null || asiObjNames != null) {
			try {
				specBldr = new SiebelBOSpecBuilder(siebelOdaLabels, repositoryId,
						boAnalyzer, ioAnalyzer);
			} catch (SiebelBOSpecBuilderException e) {

						odkUtil.sendMsg(odkUtil.getMsg(1004,
								7), 80L);

						throw new com.valredor.ODK.ODKException(
								odkUtil.getMsg(1004, 7));
			}
			try {
				if (boNames != null) {
					createdBusObjSpecs = specBldr.createBusObjSpecs(boNames);
				}
			} catch (SiebelBOSpecBuilderException e) {
				odkUtil.sendStatusMsg(
						odkUtil.getMsg(1007, 6),
						64L);
				odkUtil.sendMsg(odkUtil.getMsg(1010, 7),
						80L);
				throw new com.valredor.ODK.ODKException(odkUtil.getMsg(1010, 7));
			}
			try {
				if (intObjNames != null) {
					// Integration objects are built with the fixed service name "EAI Siebel
					// Adapter". ASI objects use the same method with the service name parsed from
					// the path.
					createdIntObjSpecs = specBldr.createIntObjSpecs(intObjNames, "EAI Siebel Adapter");
				}
			} catch (SiebelBOSpecBuilderException e) {
				odkUtil.sendStatusMsg(
						odkUtil.getMsg(1007, 6),
						64L);
				odkUtil.sendMsg(odkUtil.getMsg(1010, 7),
						80L);
				throw new com.valredor.ODK.ODKException(odkUtil.getMsg(1010, 7));
			}

			try {
				if (asiObjNames != null) {
					createdASIObjSpecs = specBldr.createIntObjSpecs(asiObjNames, serviceName);
				}
			} catch (SiebelBOSpecBuilderException e) {
				odkUtil.sendStatusMsg(odkUtil.getMsg(1007, 6),64L);
				odkUtil.sendMsg(odkUtil.getMsg(1010,
					7), 80L);
				throw new com.valredor.ODK.ODKException(odkUtil.getMsg(1010,
						7));
			}

			// Generation fails only when all three results are null; a null result for one kind is
			// allowed when another kind produced specs.
			if (createdBusObjSpecs == null && createdIntObjSpecs == null && createdASIObjSpecs == null) {

				odkUtil.sendStatusMsg(
						odkUtil.getMsg(1007, 6),
						64L);
				odkUtil.sendMsg(odkUtil.getMsg(1010, 7),
						80L);
				throw new com.valredor.ODK.ODKException(odkUtil.getMsg(
						1010, 7));
			}

			odkUtil.trace(1, 9001, 4,
					"SiebelOda's generateDefs()");

			if(createdBusObjSpecs != null && createdBusObjSpecs.length > 0){
				for (i = 0; i < createdBusObjSpecs.length; i++) {
					allObjSpecs.add(createdBusObjSpecs[i]);
				}
			}
			if(createdIntObjSpecs != null && createdIntObjSpecs.length > 0){
				for (i = 0; i < createdIntObjSpecs.length; i++) {
					allObjSpecs.add(createdIntObjSpecs[i]);
				}
			}
			if(createdASIObjSpecs != null && createdASIObjSpecs.length > 0){
				for (i = 0; i < createdASIObjSpecs.length; i++) {
					allObjSpecs.add(createdASIObjSpecs[i]);
				}
			}
		}
		// Returns an empty array when no selection matched any prefix.
		BusObjDef[] createdObjSpecs = new BusObjDef[allObjSpecs.size()];
		allObjSpecs.copyInto(createdObjSpecs);
		return createdObjSpecs;
	}

	public String getVersion() { 
		// The same string is traced at the start of init.
		return "4.3.3"; } 

	/**
	 * This method performs the clean up activities during the end of the agent
	 * execution
	 * 
	 */

	public void terminate() {
		odkUtil.trace(1, 9000, 4, "SiebelOda's terminate()");
		// The null check covers an init that never ran or that failed. A release error is only
		// traced, so terminate never throws it.
		try {
			if(conxnMgr != null)
				conxnMgr.releaseAllConnections();
		} catch (SiebelConnectionManagerException e) {
			odkUtil.trace(0, 1005, 6,
					e.getMessage().toString());
		}
		odkUtil.trace(1, 9001, 4, "SiebelOda's terminate()");

	}

}

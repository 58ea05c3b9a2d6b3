package com.valredor.oda.siebeloda;

import com.valredor.ODK.AgentProperty;
import com.valredor.ODK.BusObjAttr;
import com.valredor.ODK.BusObjDef;
import com.valredor.ODK.BusObjVerb;
import com.valredor.ODK.ODKException;
import com.valredor.oda.siebeloda.exceptions.SiebelAppAnalyzerException;
import com.valredor.oda.siebeloda.exceptions.SiebelBOSpecBuilderException;

import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * 
 * Builds the business object definitions for the selected Siebel business objects, integration
 * objects and ASI objects, with the application info the Siebel connector reads.
 * 
 */

public class SiebelBOSpecBuilder {

	private String reposId = null;
	private SiebelAppAnalyzer boAnalyzer = null;
	private SiebelAppAnalyzer ioAnalyzer = null;
	private String prefix = "";

	/**
	 * Asks the user once for the prefix of the definition names; its default is the
	 * DefaultBOPrefix agent property.
	 */
	public SiebelBOSpecBuilder(ResourceBundle labels, String reposId,
			SiebelAppAnalyzer boAnalyzer, SiebelAppAnalyzer ioAnalyzer)
			throws SiebelBOSpecBuilderException {
		if (labels == null || (boAnalyzer == null && ioAnalyzer == null)) {
			throw new SiebelBOSpecBuilderException("No labels or no repository analyzer");
		}
		this.reposId = reposId == null ? "" : reposId;
		this.boAnalyzer = boAnalyzer;
		this.ioAnalyzer = ioAnalyzer;
		try {
			Object defPrefix = SiebelOda.odkUtil.getAgentProperty("DefaultBOPrefix").allValues[0];
			AgentProperty[] props = { new AgentProperty("BOPrefix", 5,
					labels.getString("DefaultBOPrefix"), false, false, "1", null,
					defPrefix == null ? null : new Object[] { defPrefix }) };
			SiebelOda.odkUtil.getBOSpecificProps(props, "For all the Components selected");
			Object value = SiebelOda.odkUtil.getBOSpecificProperty("BOPrefix").allValues[0];
			if (value != null) {
				prefix = value.toString().trim();
			}
		} catch (Exception e) {
			throw new SiebelBOSpecBuilderException(String.valueOf(e.getMessage()));
		}
	}

	/** A definition or attribute name: the Siebel name with "_" for characters other than A-Z, a-z, 0-9 and _ */
	private static String clean(String name) {
		return name.replaceAll("[^A-Za-z0-9_]", "_");
	}

	/** The definition name: the prefix and the Siebel names */
	private String defName(String name) {
		return clean(prefix.length() > 0 ? prefix + "_" + name : name);
	}

	private static String asi(String key, String value) {
		return key + SiebelASIConstants.EQUALS + value;
	}

	/** A definition with the application info, the verbs and the attributes */
	private static BusObjDef def(String name, String appInfo, Vector attrs)
			throws ODKException {
		Vector verbs = new Vector();
		String[] verbNames = { "Create", "Retrieve", "Update", "Delete", SiebelASIConstants.RBC };
		for (int i = 0; i < verbNames.length; i++) {
			verbs.add(new BusObjVerb(verbNames[i], ""));
		}
		BusObjDef def = new BusObjDef(name);
		def.setAppInfo(appInfo);
		def.setAttributeList(attrs);
		def.setVerbList(verbs);
		return def;
	}

	private static BusObjDef[] toArray(Vector defs) {
		BusObjDef[] result = new BusObjDef[defs.size()];
		defs.copyInto(result);
		return result;
	}

	/** An attribute holding the child definitions of the type, any number of them */
	private static BusObjAttr child(String typeName) {
		BusObjAttr attr = new BusObjAttr(typeName, 0, typeName);
		attr.setCardinality("N");
		attr.setBOVersion("1.0.0");
		return attr;
	}

	private static BusObjAttr field(String name, String length, String appText) {
		BusObjAttr attr = new BusObjAttr(clean(name), 5);
		if (length.length() > 0) {
			attr.setMaxLength(Integer.parseInt(length));
		}
		attr.setAppText(appText);
		return attr;
	}

	/**
	 * Builds, for each business object selected ("BO", or "BO:Business Components:BC" for one of its
	 * components), a definition per business component and a wrapper definition holding them.
	 */
	public BusObjDef[] createBusObjSpecs(String[] boNames) throws SiebelBOSpecBuilderException {
		if (boAnalyzer == null) {
			throw new SiebelBOSpecBuilderException("The business objects were not browsed");
		}
		// business object -> the selected components, or null for all of them
		Hashtable selected = new Hashtable();
		Vector order = new Vector();
		for (int i = 0; i < boNames.length; i++) {
			String[] parts = boNames[i].split(SiebelASIConstants.ASIDELIMITER);
			String bo = parts[0].trim();
			if (!order.contains(bo)) {
				order.add(bo);
				selected.put(bo, new Vector());
			}
			Vector comps = (Vector) selected.get(bo);
			if (parts.length < 3) {
				comps.add(null);
			} else if (!comps.contains(parts[2].trim())) {
				comps.add(parts[2].trim());
			}
		}
		Vector defs = new Vector();
		try {
			for (int b = 0; b < order.size(); b++) {
				String bo = (String) order.get(b);
				Vector comps = (Vector) selected.get(bo);
				if (comps.contains(null)) {
					String[] all = boAnalyzer.getSiebelBusObjComps(bo, reposId);
					comps = new Vector();
					for (int i = 0; all != null && i < all.length; i++) {
						comps.add(all[i]);
					}
				}
				Vector wrapperAttrs = new Vector();
				for (int c = 0; c < comps.size(); c++) {
					String bc = (String) comps.get(c);
					Vector attrs = new Vector();
					BusObjAttr id = field("Id", "", asi(SiebelASIConstants.FIELDNAME, "Id"));
					id.setIsKey(true);
					attrs.add(id);
					Vector fields = boAnalyzer.getBusCompFields(bc, reposId);
					for (int f = 0; f < fields.size(); f++) {
						// Name, Text Length, Required, Multi Value Link, Dest Field, Pick List, Association
						String[] fld = (String[]) fields.get(f);
						if (fld[0].equals("Id")) {
							continue;
						}
						String appText = asi(SiebelASIConstants.FIELDNAME, fld[0]);
						if (fld[3].length() > 0) {
							appText += SiebelASIConstants.SEMICOLON + asi(SiebelASIConstants.MVL, fld[3])
									+ SiebelASIConstants.SEMICOLON + asi(SiebelASIConstants.LINKFIELDNAME, fld[4]);
							if (fld[6].equals("Y")) {
								appText += SiebelASIConstants.SEMICOLON
										+ asi(SiebelASIConstants.ASSOCIATION, SiebelASIConstants.TRUE);
							}
						}
						if (fld[5].length() > 0) {
							appText += SiebelASIConstants.SEMICOLON + asi(SiebelASIConstants.PICKLIST, fld[5]);
						}
						BusObjAttr attr = field(fld[0], fld[1], appText);
						attr.setIsRequiredKey(fld[2].equals("Y"));
						attrs.add(attr);
					}
					String name = defName(bo + "_" + bc);
					defs.add(def(name, asi(SiebelASIConstants.OBJECTNAME, bo) + SiebelASIConstants.SEMICOLON
							+ asi(SiebelASIConstants.COMPONENTNAME, bc) + SiebelASIConstants.SEMICOLON
							+ asi(SiebelASIConstants.VIEWMODE, "3"), attrs));
					wrapperAttrs.add(child(name));
				}
				defs.add(def(defName(bo), asi(SiebelASIConstants.OBJECTNAME, bo), wrapperAttrs));
				SiebelOda.wrapperBOCreated = true;
			}
		} catch (SiebelAppAnalyzerException | ODKException | NumberFormatException e) {
			throw new SiebelBOSpecBuilderException(e.getMessage());
		}
		return toArray(defs);
	}

	/**
	 * Builds, for each integration object, a definition per integration component (its fields and
	 * its child components) and a top definition holding the root components, for the service.
	 */
	public BusObjDef[] createIntObjSpecs(String[] names, String serviceName)
			throws SiebelBOSpecBuilderException {
		if (ioAnalyzer == null) {
			throw new SiebelBOSpecBuilderException("The integration objects were not browsed");
		}
		Vector defs = new Vector();
		Vector done = new Vector();
		try {
			for (int n = 0; n < names.length; n++) {
				String io = names[n];
				if (done.contains(io)) {
					continue;
				}
				done.add(io);
				String ioInfo = asi(SiebelASIConstants.INTOBJECTNAME, io);
				String bsnInfo = SiebelASIConstants.SEMICOLON + asi(SiebelASIConstants.SERVICENAME, serviceName);
				// Id, Name, Parent Integration Component
				Vector comps = ioAnalyzer.getIntObjCompRows(io, reposId);
				Vector topAttrs = new Vector();
				for (int c = 0; c < comps.size(); c++) {
					String[] comp = (String[]) comps.get(c);
					Vector attrs = new Vector();
					Vector fields = ioAnalyzer.getIntCompFields(comp[0]);
					for (int f = 0; f < fields.size(); f++) {
						String[] fld = (String[]) fields.get(f);
						attrs.add(field(fld[0], fld[1], asi(SiebelASIConstants.FIELDNAME, fld[0])));
					}
					for (int k = 0; k < comps.size(); k++) {
						String[] kid = (String[]) comps.get(k);
						if (kid[2].equals(comp[1])) {
							attrs.add(child(defName(io + "_" + kid[1])));
						}
					}
					String name = defName(io + "_" + comp[1]);
					defs.add(def(name, ioInfo + SiebelASIConstants.SEMICOLON
							+ asi(SiebelASIConstants.INTCOMPONENTNAME, comp[1]) + bsnInfo, attrs));
					if (comp[2].length() == 0) {
						topAttrs.add(child(name));
					}
				}
				defs.add(def(defName(io), ioInfo + bsnInfo, topAttrs));
			}
		} catch (SiebelAppAnalyzerException | ODKException | NumberFormatException e) {
			throw new SiebelBOSpecBuilderException(e.getMessage());
		}
		return toArray(defs);
	}
}

package com.valredor.oda.siebeloda;

import com.valredor.ODK.BusObjAttr;
import com.valredor.ODK.BusObjDef;
import com.valredor.ODK.BusObjVerb;
import com.valredor.ODK.ODKException;
import com.valredor.oda.siebeloda.exceptions.SiebelBOConverterException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Vector;

/**
 * 
 * Converts definition files written with the older Siebel application info into definitions
 * with the newer one. The files are in the definition format (BO, VERB and ATTR lines, tab-separated,
 * a blank line between definitions). Older application info is made of parts joined by ":": a part
 * "word=value" or a bare word of the older vocabulary (a flag), or a bare value by its position
 * (object and component name of a definition, field name of an attribute).
 * 
 */

public class SiebelBOConverter {

	/** The older application info words and the newer ones they become */
	static final String[][] WORDS = {
			{ SiebelASIConstants.OMVG, SiebelASIConstants.MVL },
			{ SiebelASIConstants.OPICK, SiebelASIConstants.PICKLIST },
			{ SiebelASIConstants.ONM, SiebelASIConstants.FIELDNAME },
			{ SiebelASIConstants.ONMVL, SiebelASIConstants.LINKFIELDNAME },
			{ SiebelASIConstants.OASSC, SiebelASIConstants.ASSOCIATION },
			{ SiebelASIConstants.OSET, SiebelASIConstants.RESTRICT },
			{ SiebelASIConstants.OFROM, SiebelASIConstants.FROM },
			{ SiebelASIConstants.OTO, SiebelASIConstants.TO } };

	private String boPath = null;

	public SiebelBOConverter(String boPath) {
		this.boPath = boPath;
	}

	/**
	 * The sorted names of the files in the folder; none when the folder is not set or not there.
	 */
	public String[] getFileNames() {
		Vector names = new Vector();
		File[] files = boPath == null ? null : new File(boPath.trim()).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isFile()) {
				names.add(files[i].getName());
			}
		}
		String[] fileNames = new String[names.size()];
		names.copyInto(fileNames);
		Arrays.sort(fileNames);
		return fileNames;
	}

	/**
	 * Rewrites older application info into the newer form; positional values take the names given.
	 * Text already in the newer form stays as it is.
	 */
	static String convertAppInfo(String text, String[] positions) {
		if (text.length() == 0) {
			return text;
		}
		String[] parts = text.split(SiebelASIConstants.ASIDELIMITER);
		StringBuffer sb = new StringBuffer();
		int pos = 0;
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i].trim();
			int eq = part.indexOf(SiebelASIConstants.EQUALS);
			String key = eq < 0 ? part : part.substring(0, eq);
			String value = eq < 0 ? SiebelASIConstants.TRUE : part.substring(eq + 1);
			String newKey = null;
			for (int w = 0; w < WORDS.length; w++) {
				if (WORDS[w][0].equals(key)) {
					newKey = WORDS[w][1];
				}
			}
			if (newKey == null && eq < 0 && pos < positions.length) {
				newKey = positions[pos++];
				value = part;
			}
			sb.append(sb.length() > 0 ? SiebelASIConstants.SEMICOLON : "");
			sb.append(newKey == null ? part : newKey + SiebelASIConstants.EQUALS + value);
		}
		return sb.toString();
	}

	/**
	 * Converts the definitions of the selected files ("Convert:<file>", the file in the folder).
	 */
	public BusObjDef[] createConvertedObjectSpecs(String[] selections)
			throws SiebelBOConverterException {
		String[] boPositions = { SiebelASIConstants.OBJECTNAME, SiebelASIConstants.COMPONENTNAME };
		String[] attrPositions = { SiebelASIConstants.FIELDNAME };
		Vector defs = new Vector();
		for (int s = 0; s < selections.length; s++) {
			String name = selections[s].substring(selections[s].indexOf(":") + 1).trim();
			File file = new File(boPath == null ? "" : boPath.trim(), name);
			int lineNo = 0;
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						new FileInputStream(file), "UTF-8"));
				try {
					BusObjDef def = null;
					Vector attrs = null;
					Vector verbs = null;
					for (String line = in.readLine(); line != null; line = in.readLine()) {
						lineNo++;
						if (line.trim().length() == 0) {
							continue;
						}
						String[] f = line.split("\t", -1);
						if (f[0].equals("BO") && f.length == 3) {
							def = new BusObjDef(f[1]);
							def.setAppInfo(convertAppInfo(f[2], boPositions));
							attrs = new Vector();
							verbs = new Vector();
							defs.add(def);
						} else if (f[0].equals("VERB") && f.length == 3 && def != null) {
							verbs.add(new BusObjVerb(f[1], f[2]));
							def.setVerbList(verbs);
						} else if (f[0].equals("ATTR") && f.length == 8 && def != null) {
							BusObjAttr attr = f[2].equals("String") ? new BusObjAttr(f[1], 5)
									: new BusObjAttr(f[1], 0, f[2]);
							attr.setCardinality(f[3]);
							attr.setIsKey(f[4].indexOf('K') >= 0);
							attr.setIsForeignKey(f[4].indexOf('F') >= 0);
							attr.setIsRequiredKey(f[4].indexOf('R') >= 0);
							if (f[5].length() > 0) {
								attr.setMaxLength(Integer.parseInt(f[5]));
							}
							if (f[6].length() > 0) {
								attr.setDefault(f[6]);
							}
							attr.setAppText(convertAppInfo(f[7], attrPositions));
							attrs.add(attr);
							def.setAttributeList(attrs);
						} else {
							throw new SiebelBOConverterException(file + ":" + lineNo + ": not a definition line");
						}
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				throw new SiebelBOConverterException(file + ": " + e.getMessage());
			} catch (NumberFormatException e) {
				throw new SiebelBOConverterException(file + ":" + lineNo + ": " + e.getMessage());
			} catch (ODKException e) {
				throw new SiebelBOConverterException(file + ":" + lineNo + ": " + e.getMessage());
			}
		}
		BusObjDef[] result = new BusObjDef[defs.size()];
		defs.copyInto(result);
		return result;
	}
}

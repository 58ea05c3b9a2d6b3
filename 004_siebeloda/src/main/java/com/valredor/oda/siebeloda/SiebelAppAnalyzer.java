package com.valredor.oda.siebeloda;

import com.siebel.data.SiebelBusComp;
import com.siebel.data.SiebelBusObject;
import com.siebel.data.SiebelException;
import com.valredor.oda.siebeloda.exceptions.SiebelAppAnalyzerException;
import com.valredor.oda.siebeloda.exceptions.SiebelConnectionManagerException;

import java.util.TreeSet;
import java.util.Vector;

/**
 * 
 * Reads the Siebel repository through the connection manager's connection: repositories, business
 * objects and their components, business component fields, integration objects and their components,
 * and the application services with their ASI integration objects.
 * 
 */

public class SiebelAppAnalyzer {

	// The repository's business object and the business components and fields read from it
	static final String REPOSITORY = "Repository Details";
	static final String REPOS = "Repository Repository";
	static final String BUS_OBJ = "Repository Business Object";
	static final String BUS_OBJ_COMP = "Repository Business Object Component";
	static final String BUS_COMP = "Repository Business Component";
	static final String FIELD = "Repository Field";
	static final String INT_OBJ = "Repository Integration Object";
	static final String INT_COMP = "Repository Integration Component";
	static final String INT_COMP_FIELD = "Repository Integration Component Field";
	static final String SERVICE = "Repository Business Service";
	static final String ID = "Id";
	static final String NAME = "Name";
	static final String PARENT_ID = "Parent Id";
	static final String REPOS_ID = "Repository Id";
	static final String BUSCOMP = "Bus Comp";
	static final String PARENT_INT_COMP = "Parent Integration Component";
	static final String INT_OBJECT = "Integration Object";

	/** The columns of the rows getBusCompFields returns, in this order */
	static final String[] FIELD_COLUMNS = { NAME, "Text Length", "Required",
			"Multi Value Link", "Dest Field", "Pick List", "Association" };
	/** The columns of the rows getIntCompFields returns, in this order */
	static final String[] INT_FIELD_COLUMNS = { NAME, "Length" };

	private SiebelConnectionManager conxnMgr = null;

	/**
	 * The node path only tells which branch of the tree the analyzer serves.
	 */
	public SiebelAppAnalyzer(SiebelConnectionManager conxnMgr, String nodePath)
			throws SiebelAppAnalyzerException {
		if (conxnMgr == null) {
			throw new SiebelAppAnalyzerException("Not connected to the Siebel server");
		}
		this.conxnMgr = conxnMgr;
	}

	/**
	 * Queries a business component of the repository: the values of the fields of every record whose
	 * filter fields hold the filter values (an empty Repository Id filter is left out).
	 */
	private Vector query(String busComp, String[] fields, String[] filterFields,
			String[] filterValues) throws SiebelAppAnalyzerException {
		Vector rows = new Vector();
		try {
			SiebelBusObject busObj = conxnMgr.getConnection().getBusObject(REPOSITORY);
			SiebelBusComp comp = busObj.getBusComp(busComp);
			comp.setViewMode(3);
			comp.clearToQuery();
			for (int i = 0; i < fields.length; i++) {
				comp.activateField(fields[i]);
			}
			for (int i = 0; i < filterFields.length; i++) {
				if (!(filterFields[i].equals(REPOS_ID) && filterValues[i].length() == 0)) {
					comp.setSearchSpec(filterFields[i], "= '" + filterValues[i] + "'");
				}
			}
			comp.executeQuery(true);
			for (boolean more = comp.firstRecord(); more; more = comp.nextRecord()) {
				String[] row = new String[fields.length];
				for (int i = 0; i < fields.length; i++) {
					row[i] = comp.getFieldValue(fields[i]);
				}
				rows.add(row);
			}
			comp.release();
			busObj.release();
		} catch (SiebelException e) {
			throw new SiebelAppAnalyzerException(e.getErrorMessage());
		} catch (SiebelConnectionManagerException e) {
			throw new SiebelAppAnalyzerException(e.getMessage());
		}
		return rows;
	}

	/** The sorted distinct values of one column of the rows, or null when there are none */
	private static String[] names(Vector rows, int col) {
		TreeSet set = new TreeSet();
		for (int i = 0; i < rows.size(); i++) {
			String value = ((String[]) rows.get(i))[col];
			if (value.length() > 0) {
				set.add(value);
			}
		}
		return set.isEmpty() ? null : (String[]) set.toArray(new String[set.size()]);
	}

	/** The names of a repository business component's records, never null */
	private String[] listNames(String busComp, String reposId) throws SiebelAppAnalyzerException {
		String[] names = names(query(busComp, new String[] { NAME },
				new String[] { REPOS_ID }, new String[] { reposId }), 0);
		return names == null ? new String[0] : names;
	}

	/** The Id of the named record of a repository business component */
	private String idOf(String busComp, String name, String reposId) throws SiebelAppAnalyzerException {
		Vector rows = query(busComp, new String[] { ID }, new String[] { NAME, REPOS_ID },
				new String[] { name, reposId });
		if (rows.isEmpty()) {
			throw new SiebelAppAnalyzerException(busComp + " " + name + " not found");
		}
		return ((String[]) rows.firstElement())[0];
	}

	/**
	 * The Id of the named repository; an empty name gives "", which means no repository filter.
	 */
	public String getReposId(String reposName) throws SiebelAppAnalyzerException {
		if (reposName == null || reposName.trim().length() == 0) {
			return "";
		}
		Vector rows = query(REPOS, new String[] { ID }, new String[] { NAME },
				new String[] { reposName.trim() });
		if (rows.isEmpty()) {
			throw new SiebelAppAnalyzerException("Repository " + reposName + " not found");
		}
		return ((String[]) rows.firstElement())[0];
	}

	public String[] getSiebelBusObjNames(String reposId) throws SiebelAppAnalyzerException {
		return listNames(BUS_OBJ, reposId);
	}

	public String[] getSiebelIntObjNames(String reposId) throws SiebelAppAnalyzerException {
		return listNames(INT_OBJ, reposId);
	}

	public String[] getSiebelAppServiceNames(String reposId) throws SiebelAppAnalyzerException {
		return listNames(SERVICE, reposId);
	}

	/**
	 * The integration object of the service's ASI, or null when it has none.
	 */
	public String getSiebelAppServObjNames(String serviceName, String reposId)
			throws SiebelAppAnalyzerException {
		String[] names = names(query(SERVICE, new String[] { INT_OBJECT },
				new String[] { NAME, REPOS_ID }, new String[] { serviceName, reposId }), 0);
		return names == null ? null : names[0];
	}

	/**
	 * The business components of the business object, or null when it has none.
	 */
	public String[] getSiebelBusObjComps(String boName, String reposId)
			throws SiebelAppAnalyzerException {
		return names(query(BUS_OBJ_COMP, new String[] { BUSCOMP },
				new String[] { PARENT_ID }, new String[] { idOf(BUS_OBJ, boName, reposId) }), 0);
	}

	/**
	 * The integration components of the integration object, or null when it has none.
	 */
	public String[] getSiebelIntObjComps(String ioName, String reposId)
			throws SiebelAppAnalyzerException {
		return names(getIntObjCompRows(ioName, reposId), 1);
	}

	/**
	 * The fields of the business component, one row of FIELD_COLUMNS values per field.
	 */
	public Vector getBusCompFields(String bcName, String reposId) throws SiebelAppAnalyzerException {
		return query(FIELD, FIELD_COLUMNS, new String[] { PARENT_ID },
				new String[] { idOf(BUS_COMP, bcName, reposId) });
	}

	/**
	 * The integration components of the integration object, one row per component: Id, Name and
	 * the name of its parent component ("" for a root component).
	 */
	public Vector getIntObjCompRows(String ioName, String reposId) throws SiebelAppAnalyzerException {
		return query(INT_COMP, new String[] { ID, NAME, PARENT_INT_COMP },
				new String[] { PARENT_ID }, new String[] { idOf(INT_OBJ, ioName, reposId) });
	}

	/**
	 * The fields of the integration component with the Id, one row of INT_FIELD_COLUMNS values per
	 * field.
	 */
	public Vector getIntCompFields(String compId) throws SiebelAppAnalyzerException {
		return query(INT_COMP_FIELD, INT_FIELD_COLUMNS, new String[] { PARENT_ID },
				new String[] { compId });
	}
}

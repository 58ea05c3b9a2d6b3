package com.valredor.connectors.sap.visionframework;

import AppSide_Connector.JavaConnectorUtil;

import com.sap.mw.jco.JCO;

import java.util.Hashtable;
import java.util.Vector;

/**
 * What the SAP connector agent gives its business object handlers. The settings come from the
 * connector configuration: UserName and Password (the logon to the SAP system), PartnerCharset (the
 * SAP system's character set, default ISO-8859-1), RefreshLogonCycle (a pooled client logs on anew
 * after that many uses; 0, the default, never) and ABAPDebug (true switches ABAP debugging on around
 * each call). JCo clients come from a pool that all handlers share. Creating an agent logs on to
 * nothing.
 */
public class VisionConnectorAgent {
	private static JCO.Repository repository;
	private static Vector pool = new Vector();
	private static Hashtable uses = new Hashtable();

	private static String setting(String name, String absent) {
		String value = JavaConnectorUtil.getConfigProp(name);
		return value == null || value.trim().length() == 0 ? absent : value.trim();
	}

	private static JCO.Client newClient() {
		return new JCO.Client(setting("UserName", ""), setting("Password", ""));
	}

	public static synchronized JCO.Repository getJCORepository() {
		if (repository == null)
			repository = new JCO.Repository(newClient());
		return repository;
	}

	public static String getPartnerCharset() {
		return setting("PartnerCharset", "ISO-8859-1");
	}

	public static int getRefreshLogonCycle() {
		return Integer.parseInt(setting("RefreshLogonCycle", "0"));
	}

	/** A logged-on client from the pool, or a new one. */
	public JCO.Client getClient(int refreshLogonCycle) {
		synchronized (pool) {
			JCO.Client client = pool.isEmpty() ? newClient() : (JCO.Client) pool.remove(pool.size() - 1);
			Integer used = (Integer) uses.remove(client);
			int count = used == null ? 0 : used.intValue();
			if (refreshLogonCycle > 0 && count >= refreshLogonCycle) {
				client.disconnect();
				count = 0;
			}
			client.connect();
			uses.put(client, Integer.valueOf(count + 1));
			return client;
		}
	}

	public void releaseClient(JCO.Client client) {
		if (client != null)
			pool.add(client);
	}

	public void setABAPDebugIfConfigured(JCO.Client client, boolean on) {
		if (client != null && setting("ABAPDebug", "false").equalsIgnoreCase("true"))
			client.setAbapDebug(on);
	}
}

package com.valredor.oda.siebeloda;

import com.siebel.data.SiebelDataBean;
import com.siebel.data.SiebelException;
import com.valredor.oda.siebeloda.exceptions.SiebelConnectionManagerException;

import java.util.Vector;

/**
 * 
 * Opens the connection to the Siebel server (a logged-in data bean) and releases the connections it
 * opened.
 * 
 */

public class SiebelConnectionManager {

	private Vector connections = new Vector();

	/**
	 * Logs in to the Siebel server with the connection string, user, password and language.
	 */
	public SiebelConnectionManager(String connStr, String user, String pwd,
			String lang) throws SiebelConnectionManagerException {
		SiebelDataBean bean = new SiebelDataBean();
		try {
			bean.login(connStr, user, pwd, lang);
		} catch (SiebelException e) {
			throw new SiebelConnectionManagerException(e.getErrorMessage());
		}
		connections.add(bean);
	}

	/**
	 * Returns the open connection; there is none once the connections are released.
	 */
	public SiebelDataBean getConnection() throws SiebelConnectionManagerException {
		if (connections.isEmpty()) {
			throw new SiebelConnectionManagerException("No open connection to the Siebel server");
		}
		return (SiebelDataBean) connections.firstElement();
	}

	/**
	 * Logs off every connection opened here. All are tried; the first failure is thrown afterwards.
	 */
	public void releaseAllConnections() throws SiebelConnectionManagerException {
		String failure = null;
		for (int i = 0; i < connections.size(); i++) {
			try {
				((SiebelDataBean) connections.get(i)).logoff();
			} catch (SiebelException e) {
				if (failure == null) {
					failure = e.getErrorMessage();
				}
			}
		}
		connections.clear();
		if (failure != null) {
			throw new SiebelConnectionManagerException(failure);
		}
	}
}

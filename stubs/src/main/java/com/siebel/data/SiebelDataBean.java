// Stand-in for the Siebel server's Java Data Bean interface: a session with the server. The server's
// data is the repository file named by the system property siebel.repository, tab-separated lines:
//   login <user> <password> <connection string> <language>   an account the server accepts
//   busobject <name>                                         a business object; the buscomp lines after it are its components
//   buscomp <name> <field> ...                               a business component with its fields
//   row <value> ...                                          a record of the business component above
// Lines starting with '#' and blank lines are skipped.
package com.siebel.data;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

public class SiebelDataBean {
	private Hashtable busObjects;

	public boolean login(String connStr, String user, String pwd, String lang) throws SiebelException {
		String path = System.getProperty("siebel.repository");
		if (path == null)
			throw new SiebelException("The system property siebel.repository names no repository file");
		Vector logins = new Vector();
		Hashtable objects = new Hashtable();
		Hashtable comps = null;
		Vector rows = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			try {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					if (line.trim().length() == 0 || line.startsWith("#"))
						continue;
					String[] parts = line.split("\t", -1);
					if (parts[0].equals("login")) {
						logins.add(parts);
					} else if (parts[0].equals("busobject")) {
						comps = new Hashtable();
						objects.put(parts[1], comps);
					} else if (parts[0].equals("buscomp") && comps != null) {
						rows = new Vector();
						comps.put(parts[1], new Object[] { parts, rows });
					} else if (parts[0].equals("row") && rows != null) {
						rows.add(parts);
					} else {
						throw new SiebelException(path + ": unknown line: " + line);
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new SiebelException("Cannot read the repository file " + path + ": " + e.getMessage());
		}
		for (int i = 0; i < logins.size(); i++) {
			String[] l = (String[]) logins.get(i);
			if (l.length == 5 && l[1].equals(user) && l[2].equals(pwd) && l[3].equals(connStr) && l[4].equals(lang)) {
				busObjects = objects;
				return true;
			}
		}
		throw new SiebelException("Login refused for user " + user + " at " + connStr + " (" + lang + ")");
	}

	public boolean logoff() throws SiebelException {
		if (busObjects == null)
			throw new SiebelException("Not logged in");
		busObjects = null;
		return true;
	}

	public SiebelBusObject getBusObject(String name) throws SiebelException {
		if (busObjects == null)
			throw new SiebelException("Not logged in");
		Hashtable comps = (Hashtable) busObjects.get(name);
		if (comps == null)
			throw new SiebelException("No business object " + name);
		return new SiebelBusObject(name, comps);
	}
}

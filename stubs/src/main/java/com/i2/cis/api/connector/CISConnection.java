// Stand-in for the i2 service client: a connection to the metadata service's folder.
package com.i2.cis.api.connector;

import java.io.File;

import javax.resource.ResourceException;

public class CISConnection {
	private File folder;

	CISConnection(File folder) {
		this.folder = folder;
	}

	public CISInteraction createInteraction() throws ResourceException {
		return new CISInteraction(folder);
	}

	/** An empty request record; getPortTypes needs no input. */
	public CISRecord getInputRecord(String functionName) {
		return new CISRecord();
	}
}

// Stand-in for the i2 service client: opens connections to the metadata service, which here runs
// on this machine only and serves the folder named by the system property cis.metadata.
package com.i2.cis.api.connector;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;

import javax.resource.ResourceException;

public class CISConnectionFactory {
	private String host;

	/** The default server: this machine. */
	public CISConnectionFactory() {
		this("localhost");
	}

	public CISConnectionFactory(String host) {
		this.host = host;
	}

	public CISConnection getConnection(CISConnectionSpec spec) throws ResourceException {
		if (!isThisMachine(host))
			throw new ResourceException("Cannot connect to " + host + ": the metadata service runs on this machine only");
		if (!"MetadataService".equals(spec.getPortType()))
			throw new ResourceException("Unknown port type " + spec.getPortType());
		String folder = System.getProperty("cis.metadata");
		if (folder == null || !new File(folder).isDirectory())
			throw new ResourceException("No metadata folder: set the system property cis.metadata to one");
		return new CISConnection(new File(folder));
	}

	private static boolean isThisMachine(String host) {
		try {
			InetAddress address = InetAddress.getByName(host);
			return address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null;
		} catch (IOException e) {
			return false;
		}
	}
}

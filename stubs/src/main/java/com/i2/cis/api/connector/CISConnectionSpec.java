// Stand-in for the i2 service client: names the port type a connection is for.
package com.i2.cis.api.connector;

public class CISConnectionSpec {
	private String portType;

	public void setPortType(String portType) {
		this.portType = portType;
	}

	public String getPortType() {
		return portType;
	}
}

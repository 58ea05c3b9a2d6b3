// Stand-in for the i2 metadata service's reply bean: the list of port types.
package com.i2.cis.operation.service.metadata.beans;

public class SegPortTypes {
	private SegPortType[] portTypes;

	public void setPortTypeAsArray(SegPortType[] portTypes) {
		this.portTypes = portTypes;
	}

	public SegPortType[] getPortTypeAsArray() {
		return portTypes;
	}
}

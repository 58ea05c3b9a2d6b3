// Stand-in for the i2 metadata service's request bean: names an operation of a port type.
package com.i2.cis.operation.service.metadata.beans;

public class SegOperationID {
	private String operation;
	private String portType;

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getOperation() {
		return operation;
	}

	public void setPortType(String portType) {
		this.portType = portType;
	}

	public String getPortType() {
		return portType;
	}
}

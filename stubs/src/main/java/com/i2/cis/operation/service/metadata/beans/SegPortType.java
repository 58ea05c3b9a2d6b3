// Stand-in for the i2 metadata service's reply bean: a port type and its operations.
package com.i2.cis.operation.service.metadata.beans;

public class SegPortType {
	private String name;
	private SegOperation[] operations;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setOperationAsArray(SegOperation[] operations) {
		this.operations = operations;
	}

	public SegOperation[] getOperationAsArray() {
		return operations;
	}
}

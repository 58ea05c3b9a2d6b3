// Stand-in for the i2 metadata service's reply bean: an operation and its input and output type
// names (null when it has none; a name may carry a namespace prefix such as "tns:").
package com.i2.cis.operation.service.metadata.beans;

public class SegOperation {
	private String name;
	private String inputTypeName;
	private String outputTypeName;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setInputTypeName(String inputTypeName) {
		this.inputTypeName = inputTypeName;
	}

	public String getInputTypeName() {
		return inputTypeName;
	}

	public void setOutputTypeName(String outputTypeName) {
		this.outputTypeName = outputTypeName;
	}

	public String getOutputTypeName() {
		return outputTypeName;
	}
}

// Stand-in for the i2 metadata service's reply bean: the schemas of an operation's input and output
// types, each wrapped as CDATA (null when the operation has no such type).
package com.i2.cis.operation.service.metadata.beans;

public class SegInputOutputSchemas {
	private String inputSchema;
	private String outputSchema;

	public void setInputSchema(String inputSchema) {
		this.inputSchema = inputSchema;
	}

	public String getInputSchema() {
		return inputSchema;
	}

	public void setOutputSchema(String outputSchema) {
		this.outputSchema = outputSchema;
	}

	public String getOutputSchema() {
		return outputSchema;
	}
}

// Stand-in for the i2 service client: names the service function an interaction runs.
package com.i2.cis.api.connector;

public class CISInteractionSpec {
	private String functionName;

	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}

	public String getFunctionName() {
		return functionName;
	}
}

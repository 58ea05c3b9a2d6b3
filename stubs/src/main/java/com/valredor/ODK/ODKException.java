// Stand-in for the agent host (ODK): the checked exception of the agent interface.
package com.valredor.ODK;

public class ODKException extends Exception {
	public ODKException(String msg) {
		super(msg);
	}

	public String getMsg() {
		return getMessage();
	}
}

// Stand-in for the Siebel server's Java Data Bean interface: the error a Siebel call raises.
package com.siebel.data;

public class SiebelException extends Exception {
	public SiebelException(String msg) {
		super(msg);
	}

	public String getErrorMessage() {
		return getMessage();
	}
}

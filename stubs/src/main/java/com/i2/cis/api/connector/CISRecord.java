// Stand-in for the i2 service client: a request or reply record holding one bean.
package com.i2.cis.api.connector;

public class CISRecord {
	private Object body;

	public void setBody(Object body) {
		this.body = body;
	}

	public Object getAsObject() {
		return body;
	}
}

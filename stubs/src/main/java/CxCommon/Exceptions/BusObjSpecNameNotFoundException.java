// Stand-in for the connector framework: raised for a business object name with no definition.
package CxCommon.Exceptions;

public class BusObjSpecNameNotFoundException extends Exception {
	public BusObjSpecNameNotFoundException() {
		super();
	}

	public BusObjSpecNameNotFoundException(String msg) {
		super(msg);
	}
}

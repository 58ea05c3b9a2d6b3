// Stand-in for the connector framework: raised for a verb the business object does not take.
package CxCommon.Exceptions;

public class BusObjInvalidVerbException extends Exception {
	public BusObjInvalidVerbException() {
		super();
	}

	public BusObjInvalidVerbException(String msg) {
		super(msg);
	}
}

// Stand-in for the connector framework: raised for an attribute value of the wrong kind (a business object into a text attribute, or one of another type).
package CxCommon.Exceptions;

public class CxObjectInvalidAttrException extends Exception {
	public CxObjectInvalidAttrException() {
		super();
	}

	public CxObjectInvalidAttrException(String msg) {
		super(msg);
	}
}

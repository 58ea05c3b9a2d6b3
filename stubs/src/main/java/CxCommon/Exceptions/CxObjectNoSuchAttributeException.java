// Stand-in for the connector framework: raised for an attribute position or name the business object does not have.
package CxCommon.Exceptions;

public class CxObjectNoSuchAttributeException extends Exception {
	public CxObjectNoSuchAttributeException() {
		super();
	}

	public CxObjectNoSuchAttributeException(String msg) {
		super(msg);
	}
}

// Stand-in for the connector framework: the status a business object handler hands back with its
// return code.
package CxCommon;

public class ReturnStatusDescriptor {
	private String errorString;

	public void setErrorString(String errorString) {
		this.errorString = errorString;
	}

	public String getErrorString() {
		return errorString;
	}
}

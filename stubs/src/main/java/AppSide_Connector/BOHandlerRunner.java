// The connector framework's part, standing in for the host program: hands one business object to a
// business object handler.
// Usage: BOHandlerRunner <handler class> <business object> <verb> [attribute=value ...]
// It creates the business object, sets the attribute values and the verb (an empty verb is not set),
// calls the handler's doVerbForVision and prints the return code, the status text and the business
// object.
package AppSide_Connector;

import CxCommon.BusinessObjectInterface;
import CxCommon.ReturnStatusDescriptor;

public class BOHandlerRunner {
	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: BOHandlerRunner <handler class> <business object> <verb> [attribute=value ...]");
			System.exit(2);
		}
		Object handler = Class.forName(args[0]).getDeclaredConstructor().newInstance();
		BusinessObjectInterface bo = JavaConnectorUtil.createBusinessObject(args[1]);
		if (args[2].length() > 0)
			bo.setVerb(args[2]);
		for (int i = 3; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			bo.setAttrValue(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		ReturnStatusDescriptor status = new ReturnStatusDescriptor();
		Object rc = handler.getClass().getMethod("doVerbForVision", BusinessObjectInterface.class, ReturnStatusDescriptor.class)
				.invoke(handler, bo, status);
		System.out.println("Return code: " + rc);
		System.out.println("Status: " + (status.getErrorString() == null ? "" : status.getErrorString()));
		System.out.println("Business object:");
		System.out.print(bo.dump());
	}
}

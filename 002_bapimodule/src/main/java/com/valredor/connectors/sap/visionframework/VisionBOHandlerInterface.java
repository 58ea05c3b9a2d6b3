package com.valredor.connectors.sap.visionframework;

import CxCommon.BusinessObjectInterface;
import CxCommon.ReturnStatusDescriptor;

/**
 * A business object handler of the SAP connector.
 */
public interface VisionBOHandlerInterface {

	/**
	 * Carries out the business object's verb.
	 *
	 * @return 1 done, 0 verb not handled, -1 failed (the status says why), -2 failed so that the
	 * connector must stop
	 */
	int doVerbForVision(BusinessObjectInterface bo, ReturnStatusDescriptor status);
}

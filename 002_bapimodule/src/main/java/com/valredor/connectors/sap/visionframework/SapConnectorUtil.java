package com.valredor.connectors.sap.visionframework;

import AppSide_Connector.JavaConnectorUtil;

/**
 * Messages, log and trace of the SAP connector. A message is its number in brackets followed by its
 * parameters; log and trace lines go through the connector framework. The kill flag tells the
 * connector agent that the connector must stop.
 */
public class SapConnectorUtil {
	private static boolean killConnector = false;

	public static String generateMessage(int msgNum, int severity, String p1, String p2, String p3, String p4) {
		StringBuffer text = new StringBuffer("[" + msgNum + "]");
		String[] params = { p1, p2, p3, p4 };
		for (int i = 0; i < params.length; i++) {
			if (params[i] != null)
				text.append(' ').append(params[i]);
		}
		return text.toString();
	}

	/** Logs the message and returns its text. */
	public static String logMessage(int msgNum, int severity, String p1, String p2, String p3, String p4) {
		String text = generateMessage(msgNum, severity, p1, p2, p3, p4);
		logMessage(text);
		return text;
	}

	public static void logMessage(String text) {
		JavaConnectorUtil.logMsg(text);
	}

	public static void traceMessage(int traceLevel, int msgNum, int kind, String p1, String p2, String p3, String p4) {
		JavaConnectorUtil.traceWrite(traceLevel, generateMessage(msgNum, 0, p1, p2, p3, p4));
	}

	public static void traceWrite(int traceLevel, String text) {
		JavaConnectorUtil.traceWrite(traceLevel, text);
	}

	public static void setKillConnector(boolean kill, String where) {
		killConnector = kill;
		if (kill)
			logMessage("The connector must stop (set by " + where + ").");
	}

	public static boolean getKillConnector() {
		return killConnector;
	}
}

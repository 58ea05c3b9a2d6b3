// Stand-in for the agent host (ODK): the one utility object every agent shares. Traces and
// messages go to standard error; property answers come from the values the host (AgentRunner)
// was given, else from each property's defaults.
package com.valredor.ODK;

import java.util.Hashtable;
import java.util.Properties;

public class ODKUtility {
	private static final ODKUtility odkUtility = new ODKUtility();
	private Properties values = new Properties();
	private Hashtable agentProps = new Hashtable();
	private Hashtable boProps = new Hashtable();

	public static ODKUtility getODKUtility() {
		return odkUtility;
	}

	/** Host side: the user's answers, by property name; several values are comma-separated. */
	public void setValues(Properties values) {
		this.values = values;
		agentProps.clear();
		boProps.clear();
	}

	/** Host side: fills the agent's properties from the answers and keeps them for getAgentProperty. */
	public void setAgentProperties(AgentProperty[] props) {
		for (int i = 0; i < props.length; i++) {
			if (props[i] != null) {
				fill(props[i]);
				agentProps.put(props[i].propName, props[i]);
			}
		}
	}

	private void fill(AgentProperty prop) {
		String answer = values.getProperty(prop.propName);
		if (answer == null)
			return;
		if (answer.trim().length() == 0) {
			prop.allValues = new Object[1];
			return;
		}
		String[] parts = answer.split(",");
		prop.allValues = new Object[parts.length];
		for (int i = 0; i < parts.length; i++)
			prop.allValues[i] = parts[i].trim();
	}

	public AgentProperty getAgentProperty(String name) {
		AgentProperty prop = (AgentProperty) agentProps.get(name);
		if (prop == null) {
			prop = new AgentProperty(name, 5, name, false, false, "1", null, null);
			fill(prop);
		}
		return prop;
	}

	public void getBOSpecificProps(AgentProperty[] props, String prompt) throws ODKException {
		System.err.println("ASK " + prompt);
		for (int i = 0; i < props.length; i++) {
			if (props[i] != null) {
				fill(props[i]);
				boProps.put(props[i].propName, props[i]);
			}
		}
	}

	public AgentProperty getBOSpecificProperty(String name) throws ODKException {
		return (AgentProperty) boProps.get(name);
	}

	public String getMsg(int msgId, int type) {
		return "[" + msgId + "]";
	}

	public String getMsg(int msgId, int type, String arg) {
		return "[" + msgId + "] " + arg;
	}

	public void trace(int level, int msgId, int type) {
		System.err.println("TRACE " + level + " " + getMsg(msgId, type));
	}

	public void trace(int level, int msgId, int type, String arg) {
		System.err.println("TRACE " + level + " " + getMsg(msgId, type, arg));
	}

	public void trace(int level, int msgId, int type, String arg1, String arg2) {
		System.err.println("TRACE " + level + " " + getMsg(msgId, type, arg1) + " " + arg2);
	}

	public void trace(int level, int type, Object text) {
		System.err.println("TRACE " + level + " " + text);
	}

	public void sendMsg(String msg, long type) {
		System.err.println("MSG " + msg);
	}

	public void sendStatusMsg(String msg, long type) {
		System.err.println("STATUS " + msg);
	}
}

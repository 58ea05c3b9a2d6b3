// The agent host's part, standing in for the host program: runs one object discovery agent.
// Usage: AgentRunner <agent class> <values file> [selection ...]
// It prints the agent's properties, answers them from the values file (a .properties file, several
// values comma-separated, unset means the property's defaults), refuses a required property left
// without a value, calls init, prints the tree, calls generateDefs with the selections, prints the
// definitions and calls terminate, also when a step fails.
package com.valredor.ODK;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class AgentRunner {
	static final int MAX_DEPTH = 7;

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: AgentRunner <agent class> <values file> [selection ...]");
			System.exit(2);
		}
		ODKAgentBase agent = (ODKAgentBase) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		Properties values = new Properties();
		InputStream in = new FileInputStream(args[1]);
		try {
			values.load(in);
		} finally {
			in.close();
		}
		int status = 0;
		try {
			AgentProperty[] props = agent.getAgentProperties();
			System.out.print(configure(agent, props, values));
			checkRequired(props);
			agent.init();
			System.out.print(tree(agent));
			if (args.length > 2) {
				String[] selections = new String[args.length - 2];
				System.arraycopy(args, 2, selections, 0, selections.length);
				System.out.print(definitions(agent.generateDefs(selections)));
			}
		} catch (ODKException e) {
			System.err.println("ODKException: " + e.getMsg());
			status = 1;
		} finally {
			agent.terminate();
		}
		if (status != 0)
			System.exit(status);
	}

	/** Asks the agent for its properties, answers them from the values and describes them. */
	public static String configure(ODKAgentBase agent, Properties values) throws ODKException {
		return configure(agent, agent.getAgentProperties(), values);
	}

	private static String configure(ODKAgentBase agent, AgentProperty[] props, Properties values) {
		ODKUtility.getODKUtility().setValues(values);
		ODKUtility.getODKUtility().setAgentProperties(props);
		StringBuffer sb = new StringBuffer("Agent properties of " + agent.getClass().getName() + " " + agent.getVersion() + "\n");
		for (int i = 0; i < props.length; i++) {
			AgentProperty p = props[i];
			if (p == null)
				continue;
			sb.append("  ").append(p.propName).append(" (").append(p.description).append(") type ").append(p.propType)
					.append(p.isMandatory ? ", required" : "").append(p.isHidden ? ", hidden" : "").append(", card ").append(p.cardinality);
			if (p.validValues != null)
				sb.append(", valid ").append(join(p.validValues));
			if (p.defaultValues != null)
				sb.append(", default ").append(join(p.defaultValues));
			sb.append("\n");
		}
		return sb.toString();
	}

	/** The host holds the user to a required property: its first value must be there and not blank. */
	static void checkRequired(AgentProperty[] props) throws ODKException {
		for (int i = 0; i < props.length; i++) {
			AgentProperty p = props[i];
			if (p != null && p.isMandatory && (p.allValues == null || p.allValues.length == 0 || p.allValues[0] == null
					|| p.allValues[0].toString().trim().length() == 0))
				throw new ODKException("The required property " + p.propName + " has no value");
		}
	}

	/** The agent's tree, every expandable node expanded down to MAX_DEPTH levels. */
	public static String tree(ODKAgentBase agent) throws ODKException {
		StringBuffer sb = new StringBuffer("Tree\n");
		expand(agent, null, 1, sb);
		return sb.toString();
	}

	private static void expand(ODKAgentBase agent, String path, int depth, StringBuffer sb) throws ODKException {
		TreeNode[] nodes = agent.getTreeNodes(path);
		if (nodes == null)
			return;
		for (int i = 0; i < nodes.length; i++) {
			TreeNode n = nodes[i];
			if (n == null)
				continue;
			for (int d = 0; d < depth; d++)
				sb.append("  ");
			sb.append(n.name).append(" - ").append(n.description).append(n.isSelectable ? " [selectable]" : "")
					.append(n.isExpandable ? " [+]" : "").append("\n");
			if (n.isExpandable && depth < MAX_DEPTH)
				expand(agent, path == null ? n.name : path + ":" + n.name, depth + 1, sb);
		}
	}

	/** The definitions in the definition format, a blank line between them. */
	public static String definitions(BusObjDef[] defs) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; defs != null && i < defs.length; i++) {
			if (defs[i] != null)
				sb.append(defs[i]).append("\n");
		}
		return sb.toString();
	}

	private static String join(Object[] values) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < values.length; i++)
			sb.append(i > 0 ? "," : "").append(values[i]);
		return sb.toString();
	}
}

// Stand-in for the agent host (ODK): the base class every object discovery agent extends.
// The host (AgentRunner) calls getAgentProperties, init, getTreeNodes, generateDefs and terminate.
package com.valredor.ODK;

public abstract class ODKAgentBase {
	public ODKAgentBase() {
	}

	public abstract String getVersion();

	public abstract AgentProperty[] getAgentProperties() throws ODKException;

	public abstract void init() throws ODKException;

	public abstract TreeNode[] getTreeNodes(String parentNodePath) throws ODKException;

	public abstract BusObjDef[] generateDefs(String[] names) throws ODKException;

	public abstract void terminate();
}

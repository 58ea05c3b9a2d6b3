// Stand-in for the agent host (ODK): one node of the tree an agent shows for browsing.
package com.valredor.ODK;

public class TreeNode {
	public String name;
	public String description;
	public boolean isSelectable;
	public boolean isExpandable;

	public TreeNode(String name, String description, boolean isSelectable, boolean isExpandable) {
		this.name = name;
		this.description = description;
		this.isSelectable = isSelectable;
		this.isExpandable = isExpandable;
	}
}

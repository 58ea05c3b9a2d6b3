// Stand-in for the agent host (ODK): a property the host asks the user for. The host fills
// allValues with the user's answer, or with the defaults when there is none.
package com.valredor.ODK;

public class AgentProperty {
	public String propName;
	public int propType;
	public String description;
	public boolean isMandatory;
	public boolean isHidden;
	public String cardinality;
	public Object[] validValues;
	public Object[] defaultValues;
	public Object[] allValues;

	public AgentProperty(String name, int type, String description, boolean isMandatory, boolean isHidden,
			String cardinality, Object[] validValues, Object[] defaultValues) {
		this.propName = name;
		this.propType = type;
		this.description = description;
		this.isMandatory = isMandatory;
		this.isHidden = isHidden;
		this.cardinality = cardinality;
		// callers reuse and overwrite their arrays, so the property keeps copies
		this.validValues = validValues == null ? null : (Object[]) validValues.clone();
		this.defaultValues = defaultValues == null ? null : (Object[]) defaultValues.clone();
		this.allValues = defaultValues == null || defaultValues.length == 0 ? new Object[1] : (Object[]) defaultValues.clone();
	}
}

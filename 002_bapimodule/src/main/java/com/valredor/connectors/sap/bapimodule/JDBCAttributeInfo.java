package com.valredor.connectors.sap.bapimodule;

/**
 * Where an attribute is kept in the SAP system: its table and column, the operand of its condition
 * and its foreign key attribute. All are null for an attribute without application info.
 */
public class JDBCAttributeInfo {
	private String tableName;
	private String columnName;
	private String operand;
	private String foreignKeyAttribute;

	JDBCAttributeInfo(String tableName, String columnName, String operand, String foreignKeyAttribute) {
		this.tableName = tableName;
		this.columnName = columnName;
		this.operand = operand;
		this.foreignKeyAttribute = foreignKeyAttribute;
	}

	public String getTableName() {
		return tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getOperand() {
		return operand;
	}

	/**
	 * @return the attribute whose value the column must equal, "..NAME" for attribute NAME of the
	 * parent business object; null when there is none
	 */
	public String getForeignKeyAttribute() {
		return foreignKeyAttribute;
	}
}

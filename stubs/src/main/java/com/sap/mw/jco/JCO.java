// Stand-in for SAP's Java connector (JCo): the classes vDynRetBOH and VisionConnectorAgent use. The
// SAP system is the H2 database whose JDBC URL the system property sap.database gives; a logon is a
// connection with the client's user and password. The one function module it serves is
// RFC_READ_TABLE: it selects the FIELDS columns of QUERY_TABLE from the rows that the OPTIONS text
// (conditions COLUMN OPERATOR 'value' joined by AND) selects and returns one fixed-width DATA row (WA)
// per row, each field at the OFFSET and of the LENGTH that it sets in FIELDS.
package com.sap.mw.jco;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JCO {
	static final Template READ_TABLE = new Template("RFC_READ_TABLE", new String[] { "QUERY_TABLE" },
			new String[] { "OPTIONS", "FIELDS", "DATA" }, new String[][] { { "TEXT" }, { "FIELDNAME", "OFFSET", "LENGTH" }, { "WA" } });

	/** Raised for every failure, with a key that names its kind. */
	public static class Exception extends RuntimeException {
		private String key;

		public Exception(String key, String message) {
			super(message);
			this.key = key;
		}

		public String getKey() {
			return key;
		}
	}

	/** Named fields of the current row; a parameter list has one row, a table any number. */
	public static class Record {
		String[] names;
		Vector rows = new Vector();
		int row;

		Record(String[] names) {
			this.names = names;
		}

		private int field(String name) {
			int i = Arrays.asList(names).indexOf(name);
			if (i == -1)
				throw new Exception("JCO_ERROR_FIELD_NOT_FOUND", "Field " + name + " is not one of " + Arrays.asList(names));
			return i;
		}

		Object[] current() {
			if (row < 0 || row >= rows.size())
				throw new Exception("JCO_ERROR_ILLEGAL_ROW", "Row " + row + " of " + rows.size());
			return (Object[]) rows.get(row);
		}

		public void setValue(String value, String name) {
			current()[field(name)] = value;
		}

		public Object getValue(String name) {
			Object value = current()[field(name)];
			return value == null ? "" : value;
		}

		public String getString(String name) {
			return getValue(name).toString();
		}

		public Table getTable(String name) {
			return (Table) current()[field(name)];
		}
	}

	public static class ParameterList extends Record {
		ParameterList(String[] names) {
			super(names);
			rows.add(new Object[names.length]);
		}
	}

	public static class Table extends Record {
		Table(String[] names) {
			super(names);
		}

		public int getNumRows() {
			return rows.size();
		}

		public void setRow(int row) {
			this.row = row;
			current();
		}

		/** Adds an empty row and makes it the current one. */
		public void appendRow() {
			rows.add(new Object[names.length]);
			row = rows.size() - 1;
		}

		public void deleteAllRows() {
			rows.clear();
			row = 0;
		}
	}

	static class Template implements IFunctionTemplate {
		String name;
		String[] imports;
		String[] tables;
		String[][] tableFields;

		Template(String name, String[] imports, String[] tables, String[][] tableFields) {
			this.name = name;
			this.imports = imports;
			this.tables = tables;
			this.tableFields = tableFields;
		}
	}

	public static class Function {
		Template template;
		ParameterList imports;
		ParameterList tables;

		public Function(IFunctionTemplate template) {
			this.template = (Template) template;
			imports = new ParameterList(this.template.imports);
			tables = new ParameterList(this.template.tables);
			for (int i = 0; i < this.template.tables.length; i++)
				tables.current()[i] = new Table(this.template.tableFields[i]);
		}

		public ParameterList getImportParameterList() {
			return imports;
		}

		public ParameterList getTableParameterList() {
			return tables;
		}
	}

	/** The function modules of the SAP system; each look-up logs on with the client given. */
	public static class Repository {
		private Client client;

		public Repository(Client client) {
			this.client = client;
		}

		public IFunctionTemplate getFunctionTemplate(String function) {
			client.connect();
			client.disconnect();
			if (!function.equals(READ_TABLE.name))
				throw new Exception("FU_NOT_FOUND", "Function module " + function + " not found");
			return READ_TABLE;
		}
	}

	public static class Client {
		private static final Pattern CONDITION = Pattern.compile(
				"\\s*(AND\\s+)?(\\w+)\\s*(<>|<=|>=|=|<|>|EQ|NE|LT|GT|LE|GE|LIKE)\\s*'((?:[^']|'')*)'\\s*", Pattern.CASE_INSENSITIVE);
		private static final Hashtable OPERATORS = new Hashtable();
		static {
			String[] pairs = { "EQ", "=", "NE", "<>", "LT", "<", "GT", ">", "LE", "<=", "GE", ">=" };
			for (int i = 0; i < pairs.length; i += 2)
				OPERATORS.put(pairs[i], pairs[i + 1]);
		}

		private String user;
		private String password;
		private Connection connection;
		private boolean abapDebug;

		public Client(String user, String password) {
			this.user = user;
			this.password = password;
		}

		/** Logs on to the SAP system, unless already logged on. */
		public void connect() {
			if (connection != null)
				return;
			try {
				connection = DriverManager.getConnection(System.getProperty("sap.database"), user, password);
			}
			catch (SQLException e) {
				throw new Exception("JCO_ERROR_LOGON_FAILURE", e.getMessage());
			}
		}

		public void disconnect() {
			try {
				if (connection != null)
					connection.close();
			}
			catch (SQLException e) {
			}
			connection = null;
		}

		public boolean isAlive() {
			return connection != null;
		}

		/** While on, each statement the SAP system runs is shown on standard error. */
		public void setAbapDebug(boolean on) {
			abapDebug = on;
		}

		public void execute(Function function) {
			if (connection == null)
				throw new Exception("JCO_ERROR_NOT_CONNECTED", "The client is not logged on");
			String table = function.imports.getString("QUERY_TABLE").trim().toUpperCase();
			Table options = function.tables.getTable("OPTIONS");
			Table fields = function.tables.getTable("FIELDS");
			Table data = function.tables.getTable("DATA");
			try {
				Hashtable lengths = new Hashtable();
				try (ResultSet columns = connection.getMetaData().getColumns(null, connection.getSchema(), table, null)) {
					while (columns.next()) {
						if (columns.getString("TABLE_NAME").equals(table))
							lengths.put(columns.getString("COLUMN_NAME"), Integer.valueOf(columns.getInt("COLUMN_SIZE")));
					}
				}
				if (lengths.isEmpty())
					throw new Exception("TABLE_NOT_AVAILABLE", "Table " + table + " is not available. ");
				StringBuffer select = new StringBuffer();
				int[] widths = new int[fields.getNumRows()];
				int offset = 0;
				for (int i = 0; i < widths.length; i++) {
					fields.setRow(i);
					String name = fields.getString("FIELDNAME").trim().toUpperCase();
					if (!lengths.containsKey(name))
						throw new Exception("FIELD_NOT_VALID", "Field " + name + " is not in table " + table + ". ");
					widths[i] = ((Integer) lengths.get(name)).intValue();
					fields.setValue(String.format("%06d", offset), "OFFSET");
					fields.setValue(String.format("%06d", widths[i]), "LENGTH");
					offset += widths[i];
					select.append(i == 0 ? "" : ", ").append('"').append(name).append('"');
				}
				StringBuffer text = new StringBuffer();
				for (int i = 0; i < options.getNumRows(); i++) {
					options.setRow(i);
					text.append(options.getString("TEXT"));
				}
				Vector values = new Vector();
				String sql = "SELECT " + select + " FROM \"" + table + "\"" + where(text.toString(), lengths, values);
				if (abapDebug)
					System.err.println("ABAP debug: " + sql + " " + values);
				try (PreparedStatement statement = connection.prepareStatement(sql)) {
					for (int i = 0; i < values.size(); i++)
						statement.setString(i + 1, (String) values.get(i));
					ResultSet rows = statement.executeQuery();
					data.deleteAllRows();
					while (rows.next()) {
						StringBuffer wa = new StringBuffer();
						for (int i = 0; i < widths.length; i++) {
							String value = rows.getString(i + 1);
							wa.append(String.format("%-" + widths[i] + "." + widths[i] + "s", value == null ? "" : value));
						}
						data.appendRow();
						data.setValue(wa.toString(), "WA");
					}
				}
			}
			catch (SQLException e) {
				throw new Exception("SYSTEM_FAILURE", e.getMessage());
			}
		}

		/** The WHERE clause of the OPTIONS text, its values collected as parameters. */
		private static String where(String text, Hashtable columns, Vector values) {
			StringBuffer where = new StringBuffer();
			Matcher m = CONDITION.matcher(text);
			for (int at = 0; text.substring(at).trim().length() > 0; at = m.end()) {
				m.region(at, text.length());
				if (!m.lookingAt() || (at == 0) != (m.group(1) == null) || !columns.containsKey(m.group(2).toUpperCase()))
					throw new Exception("OPTION_NOT_VALID", "Condition '" + text + "' is not valid. ");
				String operator = m.group(3).toUpperCase();
				where.append(at == 0 ? " WHERE \"" : " AND \"").append(m.group(2).toUpperCase()).append("\" ")
						.append(OPERATORS.containsKey(operator) ? OPERATORS.get(operator) : operator).append(" ?");
				values.add(m.group(4).replace("''", "'"));
			}
			return where.toString();
		}
	}
}

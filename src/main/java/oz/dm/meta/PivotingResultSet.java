package oz.dm.meta;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

/**
 * The transposed view of a source ResultSet: one row for each source field from the start index on,
 * whose first column (FIELDNAME) is the field's name and whose next columns (1, 2, ...) are its values
 * in the source rows, in order. Reads the source when the first row is asked for.
 */
public class PivotingResultSet extends ArrayResultSet {

	private final ResultSet source;
	private final String[] fieldNames;
	private String name;
	private int startIndex = 0;
	private boolean loaded = false;

	public PivotingResultSet(ResultSet source, String[] fieldNames) {
		this.source = source;
		this.fieldNames = fieldNames;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex < 0 ? 0 : startIndex;
	}

	private void load() throws SQLException {
		if (loaded) return;
		loaded = true;

		Vector columns = new Vector();
		while (source.next()) {
			String[] values = new String[fieldNames.length];
			for (int i = startIndex; i < fieldNames.length; i++) {
				values[i] = source.getString(fieldNames[i]);
			}
			columns.add(values);
		}

		String[] names = new String[columns.size() + 1];
		int[] types = new int[names.length];
		names[0] = "FIELDNAME";
		types[0] = Types.VARCHAR;
		for (int c = 1; c < names.length; c++) {
			names[c] = String.valueOf(c);
			types[c] = Types.VARCHAR;
		}
		setColumns(names, types);

		for (int i = startIndex; i < fieldNames.length; i++) {
			Object[] row = new Object[names.length];
			row[0] = fieldNames[i];
			for (int c = 1; c < names.length; c++) {
				row[c] = ((String[])columns.elementAt(c - 1))[i];
			}
			addRow(row);
		}
	}

	public boolean next() throws SQLException {
		load();
		return super.next();
	}

	public java.sql.ResultSetMetaData getMetaData() throws SQLException {
		load();
		return super.getMetaData();
	}

	public int findColumn(String label) throws SQLException {
		load();
		return super.findColumn(label);
	}
}

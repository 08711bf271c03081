package oz.dm.meta;

import java.sql.SQLException;

import oz.dm.OZBindException;

/**
 * A ResultSet with one column per field and one row holding the fields' current values
 * (a parameter's value comes from the session when it has a session key). The set stands on its row
 * from the start (the parameter set reads it without next()); the first next() keeps it there.
 * Without a row, it is the empty result of a set whose query failed and whose errors are ignored.
 */
public class ParameterResultSet extends ArrayResultSet {

	private boolean first = true;

	public ParameterResultSet(OZField[] fields) throws SQLException {
		this(fields, true);
	}

	public ParameterResultSet(OZField[] fields, boolean withRow) throws SQLException {
		int count = fields == null ? 0 : fields.length;
		String[] names = new String[count];
		int[] types = new int[count];
		Object[] row = new Object[count];
		for (int i = 0; i < count; i++) {
			names[i] = fields[i].getFieldName();
			types[i] = fields[i].getFieldType();
			if (withRow) {
				try {
					row[i] = fields[i].getStringFromSession();
				} catch (OZBindException e) {
					throw new SQLException(e.getMessage(), e);
				}
			}
		}
		setColumns(names, types);
		if (withRow) {
			addRow(row);
			cursor = 0;
		}
	}

	public boolean next() throws SQLException {
		if (first) {
			first = false;
			return !rows.isEmpty();
		}
		cursor = rows.size();
		return false;
	}
}

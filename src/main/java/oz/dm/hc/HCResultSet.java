package oz.dm.hc;

import java.io.IOException;
import java.sql.SQLException;

import oz.dm.meta.ArrayResultSet;

/**
 * The rows of a read-back data set as a forward-only ResultSet (columns: the set's fields); the rows are
 * read at the first next().
 */
public class HCResultSet extends ArrayResultSet {

	private final HCAbstractDataSet set;
	private boolean loaded = false;

	public HCResultSet(HCAbstractDataSet set) {
		this.set = set;
		HCField[] fields = set.getFields();
		String[] names = new String[fields.length];
		int[] types = new int[fields.length];
		for (int i = 0; i < fields.length; i++) {
			names[i] = fields[i].getFieldName();
			types[i] = fields[i].getFieldType();
		}
		setColumns(names, types);
	}

	public boolean next() throws SQLException {
		if (!loaded) {
			loaded = true;
			HCField[] fields = set.getFields();
			try {
				set.first();
				while (set.next()) {
					Object[] row = new Object[fields.length];
					for (int i = 0; i < fields.length; i++) row[i] = fields[i].getObject();
					addRow(row);
				}
				set.first();
			} catch (IOException e) {
				throw new SQLException("Fail to read the rows of " + set.getName() + " : " + e.getMessage(), e);
			}
		}
		return super.next();
	}
}

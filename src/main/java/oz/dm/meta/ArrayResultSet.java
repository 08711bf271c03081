package oz.dm.meta;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLXML;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Vector;

/**
 * A forward-only, read-only ResultSet over rows held in memory (Object[] per row), with named, typed
 * columns. Values convert from their Java type or their text. Base of ParameterResultSet and
 * PivotingResultSet (and of oz.dm.hc.HCResultSet); what such a set has no use for throws
 * SQLFeatureNotSupportedException.
 */
public abstract class ArrayResultSet implements ResultSet {

	protected String[] columnNames = new String[0];
	protected int[] columnTypes = new int[0];
	protected Vector rows = new Vector();
	protected int cursor = -1;
	private boolean lastNull = false;
	private boolean closed = false;

	protected void setColumns(String[] names, int[] types) {
		this.columnNames = names;
		this.columnTypes = types;
	}

	protected void addRow(Object[] row) {
		rows.add(row);
	}

	private SQLException unsupported() {
		return new SQLFeatureNotSupportedException("Not supported by " + getClass().getName());
	}

	private Object value(int column) throws SQLException {
		if (closed) throw new SQLException("ResultSet is closed");
		if (cursor < 0 || cursor >= rows.size()) throw new SQLException("No current row");
		if (column < 1 || column > columnNames.length) throw new SQLException("Invalid column index " + column);
		Object v = ((Object[])rows.elementAt(cursor))[column - 1];
		lastNull = v == null;
		return v;
	}

	private String text(int column) throws SQLException {
		Object v = value(column);
		return v == null ? null : v.toString().trim();
	}

	public boolean next() throws SQLException {
		if (closed) throw new SQLException("ResultSet is closed");
		if (cursor < rows.size()) cursor++;
		return cursor < rows.size();
	}

	public void close() throws SQLException {
		closed = true;
		rows.clear();
	}

	public boolean isClosed() throws SQLException { return closed; }
	public boolean wasNull() throws SQLException { return lastNull; }
	public int getRow() throws SQLException { return cursor >= 0 && cursor < rows.size() ? cursor + 1 : 0; }
	public boolean isBeforeFirst() throws SQLException { return cursor < 0 && rows.size() > 0; }
	public boolean isAfterLast() throws SQLException { return cursor >= rows.size() && rows.size() > 0; }
	public int getType() throws SQLException { return TYPE_FORWARD_ONLY; }
	public int getConcurrency() throws SQLException { return CONCUR_READ_ONLY; }
	public int getFetchDirection() throws SQLException { return FETCH_FORWARD; }
	public void setFetchDirection(int direction) throws SQLException { }
	public int getFetchSize() throws SQLException { return 0; }
	public void setFetchSize(int rows) throws SQLException { }
	public int getHoldability() throws SQLException { return CLOSE_CURSORS_AT_COMMIT; }
	public Statement getStatement() throws SQLException { return null; }
	public SQLWarning getWarnings() throws SQLException { return null; }
	public void clearWarnings() throws SQLException { }
	public boolean isWrapperFor(Class iface) throws SQLException { return iface.isInstance(this); }
	public Object unwrap(Class iface) throws SQLException {
		if (iface.isInstance(this)) return this;
		throw unsupported();
	}

	public int findColumn(String label) throws SQLException {
		for (int i = 0; i < columnNames.length; i++) {
			if (columnNames[i].equalsIgnoreCase(label)) return i + 1;
		}
		throw new SQLException("Invalid column name " + label);
	}

	public Object getObject(int column) throws SQLException { return value(column); }
	public Object getObject(String label) throws SQLException { return getObject(findColumn(label)); }
	public String getString(int column) throws SQLException {
		Object v = value(column);
		return v == null ? null : v.toString();
	}
	public String getString(String label) throws SQLException { return getString(findColumn(label)); }
	public String getNString(int column) throws SQLException { return getString(column); }
	public String getNString(String label) throws SQLException { return getString(label); }

	public boolean getBoolean(int column) throws SQLException {
		Object v = value(column);
		if (v == null) return false;
		if (v instanceof Boolean) return ((Boolean)v).booleanValue();
		if (v instanceof Number) return ((Number)v).intValue() != 0;
		String s = v.toString().trim();
		return "true".equalsIgnoreCase(s) || "1".equals(s);
	}
	public boolean getBoolean(String label) throws SQLException { return getBoolean(findColumn(label)); }

	public BigDecimal getBigDecimal(int column) throws SQLException {
		Object v = value(column);
		if (v == null) return null;
		if (v instanceof BigDecimal) return (BigDecimal)v;
		String s = v.toString().trim();
		if (s.length() == 0) {
			lastNull = true;
			return null;
		}
		try {
			return new BigDecimal(s);
		} catch (NumberFormatException e) {
			throw new SQLException("Not a number : '" + s + "'", e);
		}
	}
	public BigDecimal getBigDecimal(String label) throws SQLException { return getBigDecimal(findColumn(label)); }
	public BigDecimal getBigDecimal(int column, int scale) throws SQLException {
		BigDecimal d = getBigDecimal(column);
		return d == null ? null : d.setScale(scale, BigDecimal.ROUND_HALF_UP);
	}
	public BigDecimal getBigDecimal(String label, int scale) throws SQLException { return getBigDecimal(findColumn(label), scale); }

	public byte getByte(int column) throws SQLException { BigDecimal d = getBigDecimal(column); return d == null ? 0 : d.byteValue(); }
	public byte getByte(String label) throws SQLException { return getByte(findColumn(label)); }
	public short getShort(int column) throws SQLException { BigDecimal d = getBigDecimal(column); return d == null ? 0 : d.shortValue(); }
	public short getShort(String label) throws SQLException { return getShort(findColumn(label)); }
	public int getInt(int column) throws SQLException { BigDecimal d = getBigDecimal(column); return d == null ? 0 : d.intValue(); }
	public int getInt(String label) throws SQLException { return getInt(findColumn(label)); }
	public long getLong(int column) throws SQLException { BigDecimal d = getBigDecimal(column); return d == null ? 0 : d.longValue(); }
	public long getLong(String label) throws SQLException { return getLong(findColumn(label)); }
	public float getFloat(int column) throws SQLException { BigDecimal d = getBigDecimal(column); return d == null ? 0 : d.floatValue(); }
	public float getFloat(String label) throws SQLException { return getFloat(findColumn(label)); }
	public double getDouble(int column) throws SQLException { BigDecimal d = getBigDecimal(column); return d == null ? 0 : d.doubleValue(); }
	public double getDouble(String label) throws SQLException { return getDouble(findColumn(label)); }

	public Timestamp getTimestamp(int column) throws SQLException {
		Object v = value(column);
		if (v == null) return null;
		if (v instanceof java.util.Date) return new Timestamp(((java.util.Date)v).getTime());
		if (v instanceof Number) return new Timestamp(((Number)v).longValue());
		String s = v.toString().trim();
		if (s.length() == 0) {
			lastNull = true;
			return null;
		}
		try {
			return s.length() == 10 ? new Timestamp(Date.valueOf(s).getTime()) : Timestamp.valueOf(s);
		} catch (IllegalArgumentException e) {
			throw new SQLException("Not a date : '" + s + "'", e);
		}
	}
	public Timestamp getTimestamp(String label) throws SQLException { return getTimestamp(findColumn(label)); }
	public Date getDate(int column) throws SQLException { Timestamp t = getTimestamp(column); return t == null ? null : new Date(t.getTime()); }
	public Date getDate(String label) throws SQLException { return getDate(findColumn(label)); }
	public Time getTime(int column) throws SQLException {
		Object v = value(column);
		if (v instanceof String && ((String)v).trim().length() == 8) {
			try {
				return Time.valueOf(((String)v).trim());
			} catch (IllegalArgumentException e) {
				throw new SQLException("Not a time : '" + v + "'", e);
			}
		}
		Timestamp t = getTimestamp(column);
		return t == null ? null : new Time(t.getTime());
	}
	public Time getTime(String label) throws SQLException { return getTime(findColumn(label)); }

	public byte[] getBytes(int column) throws SQLException {
		Object v = value(column);
		if (v == null) return null;
		if (v instanceof byte[]) return (byte[])v;
		try {
			return v.toString().getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}
	public byte[] getBytes(String label) throws SQLException { return getBytes(findColumn(label)); }
	public InputStream getBinaryStream(int column) throws SQLException { byte[] b = getBytes(column); return b == null ? null : new ByteArrayInputStream(b); }
	public InputStream getBinaryStream(String label) throws SQLException { return getBinaryStream(findColumn(label)); }
	public Reader getCharacterStream(int column) throws SQLException { String s = getString(column); return s == null ? null : new StringReader(s); }
	public Reader getCharacterStream(String label) throws SQLException { return getCharacterStream(findColumn(label)); }

	public ResultSetMetaData getMetaData() throws SQLException {
		return new ResultSetMetaData() {
			public int getColumnCount() { return columnNames.length; }
			public String getColumnLabel(int column) { return columnNames[column - 1]; }
			public String getColumnName(int column) { return columnNames[column - 1]; }
			public int getColumnType(int column) { return columnTypes[column - 1]; }
			public String getColumnTypeName(int column) { return columnTypes[column - 1] == Types.VARCHAR ? "VARCHAR" : String.valueOf(columnTypes[column - 1]); }
			public String getColumnClassName(int column) { return Object.class.getName(); }
			public int isNullable(int column) { return columnNullable; }
			public boolean isAutoIncrement(int column) { return false; }
			public boolean isCaseSensitive(int column) { return true; }
			public boolean isSearchable(int column) { return false; }
			public boolean isCurrency(int column) { return false; }
			public boolean isSigned(int column) { return true; }
			public int getColumnDisplaySize(int column) { return 0; }
			public int getPrecision(int column) { return 0; }
			public int getScale(int column) { return 0; }
			public String getSchemaName(int column) { return ""; }
			public String getTableName(int column) { return ""; }
			public String getCatalogName(int column) { return ""; }
			public boolean isReadOnly(int column) { return true; }
			public boolean isWritable(int column) { return false; }
			public boolean isDefinitelyWritable(int column) { return false; }
			public Object unwrap(Class iface) throws SQLException { throw unsupported(); }
			public boolean isWrapperFor(Class iface) { return false; }
		};
	}

	// not supported by an in-memory, read-only, forward-only set
	public Object getObject(String a0, Class a1) throws SQLException { throw unsupported(); }
	public Object getObject(String a0, java.util.Map a1) throws SQLException { throw unsupported(); }
	public Object getObject(int a0, Class a1) throws SQLException { throw unsupported(); }
	public Object getObject(int a0, java.util.Map a1) throws SQLException { throw unsupported(); }
	public String getCursorName() throws SQLException { throw unsupported(); }
	public boolean absolute(int a0) throws SQLException { throw unsupported(); }
	public boolean first() throws SQLException { throw unsupported(); }
	public boolean isFirst() throws SQLException { throw unsupported(); }
	public boolean isLast() throws SQLException { throw unsupported(); }
	public boolean last() throws SQLException { throw unsupported(); }
	public boolean previous() throws SQLException { throw unsupported(); }
	public boolean relative(int a0) throws SQLException { throw unsupported(); }
	public boolean rowDeleted() throws SQLException { throw unsupported(); }
	public boolean rowInserted() throws SQLException { throw unsupported(); }
	public boolean rowUpdated() throws SQLException { throw unsupported(); }
	public InputStream getAsciiStream(String a0) throws SQLException { throw unsupported(); }
	public InputStream getAsciiStream(int a0) throws SQLException { throw unsupported(); }
	public InputStream getUnicodeStream(String a0) throws SQLException { throw unsupported(); }
	public InputStream getUnicodeStream(int a0) throws SQLException { throw unsupported(); }
	public Reader getNCharacterStream(String a0) throws SQLException { throw unsupported(); }
	public Reader getNCharacterStream(int a0) throws SQLException { throw unsupported(); }
	public java.net.URL getURL(String a0) throws SQLException { throw unsupported(); }
	public java.net.URL getURL(int a0) throws SQLException { throw unsupported(); }
	public Array getArray(String a0) throws SQLException { throw unsupported(); }
	public Array getArray(int a0) throws SQLException { throw unsupported(); }
	public Blob getBlob(String a0) throws SQLException { throw unsupported(); }
	public Blob getBlob(int a0) throws SQLException { throw unsupported(); }
	public Clob getClob(String a0) throws SQLException { throw unsupported(); }
	public Clob getClob(int a0) throws SQLException { throw unsupported(); }
	public Date getDate(String a0, java.util.Calendar a1) throws SQLException { throw unsupported(); }
	public Date getDate(int a0, java.util.Calendar a1) throws SQLException { throw unsupported(); }
	public NClob getNClob(String a0) throws SQLException { throw unsupported(); }
	public NClob getNClob(int a0) throws SQLException { throw unsupported(); }
	public Ref getRef(String a0) throws SQLException { throw unsupported(); }
	public Ref getRef(int a0) throws SQLException { throw unsupported(); }
	public RowId getRowId(String a0) throws SQLException { throw unsupported(); }
	public RowId getRowId(int a0) throws SQLException { throw unsupported(); }
	public SQLXML getSQLXML(String a0) throws SQLException { throw unsupported(); }
	public SQLXML getSQLXML(int a0) throws SQLException { throw unsupported(); }
	public Time getTime(String a0, java.util.Calendar a1) throws SQLException { throw unsupported(); }
	public Time getTime(int a0, java.util.Calendar a1) throws SQLException { throw unsupported(); }
	public Timestamp getTimestamp(String a0, java.util.Calendar a1) throws SQLException { throw unsupported(); }
	public Timestamp getTimestamp(int a0, java.util.Calendar a1) throws SQLException { throw unsupported(); }
	public void afterLast() throws SQLException { throw unsupported(); }
	public void beforeFirst() throws SQLException { throw unsupported(); }
	public void cancelRowUpdates() throws SQLException { throw unsupported(); }
	public void deleteRow() throws SQLException { throw unsupported(); }
	public void insertRow() throws SQLException { throw unsupported(); }
	public void moveToCurrentRow() throws SQLException { throw unsupported(); }
	public void moveToInsertRow() throws SQLException { throw unsupported(); }
	public void refreshRow() throws SQLException { throw unsupported(); }
	public void updateArray(String a0, Array a1) throws SQLException { throw unsupported(); }
	public void updateArray(int a0, Array a1) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(String a0, InputStream a1) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(String a0, InputStream a1, int a2) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(String a0, InputStream a1, long a2) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(int a0, InputStream a1) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(int a0, InputStream a1, int a2) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(int a0, InputStream a1, long a2) throws SQLException { throw unsupported(); }
	public void updateBigDecimal(String a0, BigDecimal a1) throws SQLException { throw unsupported(); }
	public void updateBigDecimal(int a0, BigDecimal a1) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(String a0, InputStream a1) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(String a0, InputStream a1, int a2) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(String a0, InputStream a1, long a2) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(int a0, InputStream a1) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(int a0, InputStream a1, int a2) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(int a0, InputStream a1, long a2) throws SQLException { throw unsupported(); }
	public void updateBlob(String a0, InputStream a1) throws SQLException { throw unsupported(); }
	public void updateBlob(String a0, InputStream a1, long a2) throws SQLException { throw unsupported(); }
	public void updateBlob(String a0, Blob a1) throws SQLException { throw unsupported(); }
	public void updateBlob(int a0, InputStream a1) throws SQLException { throw unsupported(); }
	public void updateBlob(int a0, InputStream a1, long a2) throws SQLException { throw unsupported(); }
	public void updateBlob(int a0, Blob a1) throws SQLException { throw unsupported(); }
	public void updateBoolean(String a0, boolean a1) throws SQLException { throw unsupported(); }
	public void updateBoolean(int a0, boolean a1) throws SQLException { throw unsupported(); }
	public void updateByte(String a0, byte a1) throws SQLException { throw unsupported(); }
	public void updateByte(int a0, byte a1) throws SQLException { throw unsupported(); }
	public void updateBytes(String a0, byte[] a1) throws SQLException { throw unsupported(); }
	public void updateBytes(int a0, byte[] a1) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(String a0, Reader a1) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(String a0, Reader a1, int a2) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(String a0, Reader a1, long a2) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(int a0, Reader a1) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(int a0, Reader a1, int a2) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(int a0, Reader a1, long a2) throws SQLException { throw unsupported(); }
	public void updateClob(String a0, Reader a1) throws SQLException { throw unsupported(); }
	public void updateClob(String a0, Reader a1, long a2) throws SQLException { throw unsupported(); }
	public void updateClob(String a0, Clob a1) throws SQLException { throw unsupported(); }
	public void updateClob(int a0, Reader a1) throws SQLException { throw unsupported(); }
	public void updateClob(int a0, Reader a1, long a2) throws SQLException { throw unsupported(); }
	public void updateClob(int a0, Clob a1) throws SQLException { throw unsupported(); }
	public void updateDate(String a0, Date a1) throws SQLException { throw unsupported(); }
	public void updateDate(int a0, Date a1) throws SQLException { throw unsupported(); }
	public void updateDouble(String a0, double a1) throws SQLException { throw unsupported(); }
	public void updateDouble(int a0, double a1) throws SQLException { throw unsupported(); }
	public void updateFloat(String a0, float a1) throws SQLException { throw unsupported(); }
	public void updateFloat(int a0, float a1) throws SQLException { throw unsupported(); }
	public void updateInt(String a0, int a1) throws SQLException { throw unsupported(); }
	public void updateInt(int a0, int a1) throws SQLException { throw unsupported(); }
	public void updateLong(String a0, long a1) throws SQLException { throw unsupported(); }
	public void updateLong(int a0, long a1) throws SQLException { throw unsupported(); }
	public void updateNCharacterStream(String a0, Reader a1) throws SQLException { throw unsupported(); }
	public void updateNCharacterStream(String a0, Reader a1, long a2) throws SQLException { throw unsupported(); }
	public void updateNCharacterStream(int a0, Reader a1) throws SQLException { throw unsupported(); }
	public void updateNCharacterStream(int a0, Reader a1, long a2) throws SQLException { throw unsupported(); }
	public void updateNClob(String a0, Reader a1) throws SQLException { throw unsupported(); }
	public void updateNClob(String a0, Reader a1, long a2) throws SQLException { throw unsupported(); }
	public void updateNClob(String a0, NClob a1) throws SQLException { throw unsupported(); }
	public void updateNClob(int a0, Reader a1) throws SQLException { throw unsupported(); }
	public void updateNClob(int a0, Reader a1, long a2) throws SQLException { throw unsupported(); }
	public void updateNClob(int a0, NClob a1) throws SQLException { throw unsupported(); }
	public void updateNString(String a0, String a1) throws SQLException { throw unsupported(); }
	public void updateNString(int a0, String a1) throws SQLException { throw unsupported(); }
	public void updateNull(String a0) throws SQLException { throw unsupported(); }
	public void updateNull(int a0) throws SQLException { throw unsupported(); }
	public void updateObject(String a0, Object a1) throws SQLException { throw unsupported(); }
	public void updateObject(String a0, Object a1, int a2) throws SQLException { throw unsupported(); }
	public void updateObject(int a0, Object a1) throws SQLException { throw unsupported(); }
	public void updateObject(int a0, Object a1, int a2) throws SQLException { throw unsupported(); }
	public void updateRef(String a0, Ref a1) throws SQLException { throw unsupported(); }
	public void updateRef(int a0, Ref a1) throws SQLException { throw unsupported(); }
	public void updateRow() throws SQLException { throw unsupported(); }
	public void updateRowId(String a0, RowId a1) throws SQLException { throw unsupported(); }
	public void updateRowId(int a0, RowId a1) throws SQLException { throw unsupported(); }
	public void updateSQLXML(String a0, SQLXML a1) throws SQLException { throw unsupported(); }
	public void updateSQLXML(int a0, SQLXML a1) throws SQLException { throw unsupported(); }
	public void updateShort(String a0, short a1) throws SQLException { throw unsupported(); }
	public void updateShort(int a0, short a1) throws SQLException { throw unsupported(); }
	public void updateString(String a0, String a1) throws SQLException { throw unsupported(); }
	public void updateString(int a0, String a1) throws SQLException { throw unsupported(); }
	public void updateTime(String a0, Time a1) throws SQLException { throw unsupported(); }
	public void updateTime(int a0, Time a1) throws SQLException { throw unsupported(); }
	public void updateTimestamp(String a0, Timestamp a1) throws SQLException { throw unsupported(); }
	public void updateTimestamp(int a0, Timestamp a1) throws SQLException { throw unsupported(); }
}

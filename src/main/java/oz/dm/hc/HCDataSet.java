package oz.dm.hc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Types;

import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataSet;
import oz.framework.cp.io.OZDataInputStream;

/**
 * The rows of one bound set (IDataSet) read back from the body of its intermediate module, decoding the
 * values as the set wrote them: IByteArrayDataSet (set type 1) typed values, IUTFDataSet (set type 2)
 * mostly UTF2 text. A row shorter than the fields (calculated fields are written for web service clients
 * only) leaves the rest null.
 */
public class HCDataSet extends HCAbstractDataSet {

	private final IDataSet set;
	private final String name;
	private final HCField[] fields;
	private IDataModule module;
	private byte[] span;
	private int spanStart;
	private int row = -1;

	public HCDataSet(IDataSet set, IDataModule module, String name) {
		this.set = set;
		this.module = module;
		this.name = name == null ? set.GetName() : name;
		fields = new HCField[set.GetFieldCount()];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = new HCField(set.GetFieldName(i), set.GetFieldType(i));
		}
	}

	/** The module whose body holds the rows. */
	void setModule(IDataModule module) {
		if (this.module != module) span = null;
		this.module = module;
	}

	public String getName() {
		return name;
	}

	public boolean GetIsSet() {
		return set.GetRowCount() > 0;
	}

	public HCField[] getFields() {
		return fields;
	}

	public int getRowCount() {
		return set.GetRowCount();
	}

	public void first() throws IOException {
		row = -1;
		clearValues();
	}

	public boolean next() throws IOException {
		if (row + 1 >= set.GetRowCount()) {
			row = set.GetRowCount();
			clearValues();
			return false;
		}
		row++;
		load();
		int start = set.GetRowStart(row) - spanStart;
		OZDataInputStream in = new OZDataInputStream(new ByteArrayInputStream(span, start, set.GetRowLength(row)));
		for (int i = 0; i < fields.length; i++) {
			fields[i].setValue(in.available() > 0 ? readValue(in, fields[i].getFieldType()) : null);
		}
		return true;
	}

	private void clearValues() {
		for (int i = 0; i < fields.length; i++) fields[i].setValue(null);
	}

	/** Reads the body bytes the rows lie in, once. */
	private void load() throws IOException {
		if (span != null) return;
		if (module == null) throw new IOException("No data module to read the rows of " + name + " from");
		int start = Integer.MAX_VALUE;
		int end = 0;
		for (int r = 0; r < set.GetRowCount(); r++) {
			start = Math.min(start, set.GetRowStart(r));
			end = Math.max(end, set.GetRowStart(r) + set.GetRowLength(r));
		}
		spanStart = start;
		span = module.GetBodyBytes(start, end - start);
	}

	private Object readValue(OZDataInputStream in, int type) throws IOException {
		if (set.GetDataSetType() == 2) return readUTFValue(in, type);

		switch (type) {
			case Types.BIGINT:
				return in.readBoolean() ? null : Long.valueOf(in.readLong());
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
				return readBytes(in);
			case Types.DATE: {
				long t = in.readLong();
				return t == Long.MIN_VALUE ? null : new java.sql.Date(t);
			}
			case Types.TIME: {
				long t = in.readLong();
				return t == Long.MIN_VALUE ? null : new java.sql.Time(t);
			}
			case Types.TIMESTAMP: {
				long t = in.readLong();
				return t == Long.MIN_VALUE ? null : new java.sql.Timestamp(t);
			}
			case Types.BIT:
				return Boolean.valueOf(in.readBoolean());
			case Types.TINYINT:
			case Types.SMALLINT: {
				int i = in.readInt();
				return i == Integer.MIN_VALUE ? null : Integer.valueOf(i);
			}
			case Types.INTEGER:
				return in.readBoolean() ? null : Integer.valueOf(in.readInt());
			case Types.DECIMAL:
			case Types.NUMERIC:
				return emptyToNull(in.readUTF2());
			case Types.REAL:
				return in.readBoolean() ? null : Float.valueOf(in.readFloat());
			case Types.FLOAT:
			case Types.DOUBLE:
				return in.readBoolean() ? null : Double.valueOf(in.readDouble());
			default:
				return in.readBoolean() ? null : in.readUTF2();
		}
	}

	private Object readUTFValue(OZDataInputStream in, int type) throws IOException {
		switch (type) {
			case Types.BIT:
			case Types.TINYINT:
			case Types.BIGINT:
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				return emptyToNull(in.readUTF2());
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
				return readBytes(in);
			default:
				return in.readBoolean() ? null : in.readUTF2();
		}
	}

	private static byte[] readBytes(OZDataInputStream in) throws IOException {
		int len = in.readInt();
		if (len <= 0) return null;
		byte[] b = new byte[len];
		in.readFully(b);
		return b;
	}

	private static String emptyToNull(String s) {
		return s.length() == 0 ? null : s;
	}
}

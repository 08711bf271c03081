package oz.dm.hc;

import java.io.IOException;

/**
 * A data set read back from an intermediate module: its fields, and its rows walked with first (back
 * before the first row) and next (to the next row, whose values the fields then hold).
 */
public abstract class HCAbstractDataSet {

	public abstract String getName();

	/** True if the set holds rows. */
	public abstract boolean GetIsSet();

	public abstract HCField[] getFields();

	public abstract int getRowCount();

	/** Goes back before the first row. */
	public abstract void first() throws IOException;

	/** Goes to the next row; false after the last. */
	public abstract boolean next() throws IOException;
}

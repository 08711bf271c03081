package oz.dm.hc;

import java.util.Vector;

/**
 * The bound instances of one data set in an HCDataModule, walked with init / next and taken by index.
 */
public class HCBatchSetList {

	private final Vector sets = new Vector();
	private int cursor = -1;

	void add(HCAbstractDataSet set) {
		sets.addElement(set);
	}

	public void init() {
		cursor = -1;
	}

	public boolean next() {
		if (cursor + 1 >= sets.size()) return false;
		cursor++;
		return true;
	}

	public int size() {
		return sets.size();
	}

	public HCAbstractDataSet GetDataSet(int index) {
		return (HCAbstractDataSet)sets.elementAt(index);
	}
}

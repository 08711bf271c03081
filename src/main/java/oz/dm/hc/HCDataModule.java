package oz.dm.hc;

import java.util.Hashtable;
import java.util.Vector;

import oz.dm.intermediate.IDataModule;

/**
 * An intermediate data module read back: its bound sets by set name (ConvertI2HC fills it), reading their
 * rows from the module's body.
 */
public class HCDataModule {

	private final Hashtable setLists = new Hashtable();
	private final Vector sets = new Vector();

	public void AddDataSet(HCAbstractDataSet set) {
		HCBatchSetList list = (HCBatchSetList)setLists.get(set.getName());
		if (list == null) {
			list = new HCBatchSetList();
			setLists.put(set.getName(), list);
		}
		list.add(set);
		sets.addElement(set);
	}

	/** The bound instances of the named set (empty if there are none). */
	public HCBatchSetList getSetList(String setName) {
		HCBatchSetList list = (HCBatchSetList)setLists.get(setName);
		return list == null ? new HCBatchSetList() : list;
	}

	/** The sets read their rows from the body of the given module. */
	public void InitBatchReportStream(IDataModule module) {
		for (int i = 0; i < sets.size(); i++) {
			if (sets.elementAt(i) instanceof HCDataSet) ((HCDataSet)sets.elementAt(i)).setModule(module);
		}
	}
}

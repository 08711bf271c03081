package oz.dm.meta;

import java.util.Vector;

/**
 * The list of ODI files a data module includes (OZINCLUDESET, one INCLUDEFIELD each). The loader reads
 * each included file when its INCLUDEFIELD ends and merges its stores, sets and actions into the module;
 * the set itself is no data set of the module (it binds nothing).
 */
public class OZIncludeSet extends OZAbstractDataSet implements OZTextable {

	private OZDataModule module;
	private Vector includeFields = new Vector();

	public void setParent(OZComponent parent) {
		if (parent instanceof OZDataStore) {
			dataStore = (OZDataStore)parent;
			module = dataStore.getDataModule();
		} else {
			module = (OZDataModule)parent;
		}
		module.setIncludeSet(this);
	}

	public OZDataModule getDataModule() {
		return module;
	}

	public void addIncludeField(OZIncludeField field) {
		includeFields.add(field);
	}

	public OZIncludeField[] getIncludeFields() {
		OZIncludeField[] fields = new OZIncludeField[includeFields.size()];
		includeFields.copyInto(fields);
		return fields;
	}

	public void addChars(char[] ch, int start, int length) {
	}

	public String GetText() {
		return "";
	}

	/**
	 * Called when the element ends, after the included files were merged: what they brought still belongs
	 * to the included modules, so their stores are given this module, and their sets and actions this
	 * module's store of the same name when theirs was merged into it.
	 */
	public void completeText() {
		Vector stores = module.getDataStores();
		for (int i = 0; i < stores.size(); i++) {
			if (stores.elementAt(i) instanceof OZAbstractDataStore) {
				((OZAbstractDataStore)stores.elementAt(i)).module = module;
			}
		}
		Vector sets = module.getDataSets();
		for (int i = 0; i < sets.size(); i++) {
			if (!(sets.elementAt(i) instanceof OZAbstractDataSet)) continue;
			OZAbstractDataSet set = (OZAbstractDataSet)sets.elementAt(i);
			if (set.dataStore != null && !stores.contains(set.dataStore)) set.dataStore = findStore(stores, set.dataStore);
		}
		Vector actions = module.getActions();
		for (int i = 0; i < actions.size(); i++) {
			OZAction action = (OZAction)actions.elementAt(i);
			if (action.dataStore != null && !stores.contains(action.dataStore)) action.dataStore = findStore(stores, action.dataStore);
		}
	}

	private static OZDataStore findStore(Vector stores, OZDataStore store) {
		for (int i = 0; i < stores.size(); i++) {
			OZDataStore s = (OZDataStore)stores.elementAt(i);
			if (s.getName().equals(store.getName())) return s;
		}
		return store;
	}

	public int getODI_ClassID() {
		return 208;
	}
}

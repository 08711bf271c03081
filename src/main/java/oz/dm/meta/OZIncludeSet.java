package oz.dm.meta;

import java.util.Vector;

/**
 * The list of ODI files a data module includes (OZINCLUDESET, one INCLUDEFIELD each). The loader reads
 * each included file and merges its stores, sets and fields into the module; the set itself is no data
 * set of the module (it binds nothing).
 */
public class OZIncludeSet extends OZAbstractDataSet {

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

	public int getODI_ClassID() {
		return 208;
	}
}

package oz.framework.odm;

import java.io.InputStream;

import oz.dm.OZBindException;

/**
 * Collects the ODIs a report (.ozr, header fetched) takes its data from, as ODMReader reads them.
 */
public class ODMItemCollector extends ODMReader {

	/** @param category, itemName the report's */
	public ODMItemCollector(String category, String itemName) {
		super(category, itemName);
	}

	/** @param withDataSets read the data sets each ODI gives the report too */
	public ODMItemCollector parse(InputStream in, boolean withDataSets) throws OZBindException {
		parseDetailed(in, withDataSets, false);
		return this;
	}

	public ODMItemInfo[] getItems() {
		return getODMInfos();
	}
}

package oz.framework.odm;

import java.util.Hashtable;
import java.util.Vector;

import oz.util.OZAttributeList;

/**
 * A data source of a report, as ODMReader reads it: an ODI of the repository, FX data (taken by the viewer
 * from a framework URL) or a data service, and the data sets the report uses from it.
 */
public class ODMInfo extends ODMItemInfo {

	public static final int ODI = 0;
	public static final int FXDATA = 1;
	public static final int DATASERVICE = 2;

	private final int kind;
	/** Object[] { String set name, OZAttributeList field name to java.sql.Types code } */
	private final Vector dataSets = new Vector();
	private final Hashtable actions = new Hashtable();
	private final Hashtable positionStates = new Hashtable();
	private final Vector calculateSets = new Vector();

	public ODMInfo(int kind, String name, String category, String path) {
		super(name, category, name + ".odi", path);
		this.kind = kind;
	}

	/** the name of the source; for an ODI the file name without ".odi" */
	public String getName() {
		return getAlias();
	}

	public boolean isFXData() {
		return kind == FXDATA;
	}

	public boolean isDataService() {
		return kind == DATASERVICE;
	}

	/** the sets the report uses, each Object[] { String name, OZAttributeList fields } */
	public Vector getDataSetList() {
		return dataSets;
	}

	/** the ACTION of the set, null if the report gives none */
	public String getAction(String setName) {
		return (String)actions.get(setName);
	}

	/** the POSITION of the set ("true"/"false"), null if the report gives none */
	public String getPositionState(String setName) {
		return (String)positionStates.get(setName);
	}

	/** the sets the report calculates itself (CALCULATE="true") */
	public String[] getCalculateSets() {
		String[] sets = new String[calculateSets.size()];
		calculateSets.copyInto(sets);
		return sets;
	}

	/** adds a set the report uses; its fields are added to the list it answers */
	OZAttributeList addDataSet(String name, String action, String position, boolean calculate) {
		OZAttributeList fields = new OZAttributeList();
		dataSets.add(new Object[] { name, fields });
		if (action != null) actions.put(name, action);
		if (position != null) positionStates.put(name, position);
		if (calculate) calculateSets.add(name);
		return fields;
	}
}

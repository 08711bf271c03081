package oz.dm.meta;

import java.util.Vector;

/**
 * The sets that read the result sets of one query (same MULTISETNAME); the host, index 0, runs the
 * query, and the group is activated while the host's statement is open.
 */
public class OZMultiDataSetGroup {

	private final String name;
	private final Vector members = new Vector();
	private boolean activated = false;

	public OZMultiDataSetGroup(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void add(IMultiDataSet set) {
		if (!members.contains(set)) members.add(set);
	}

	/** The member with index 0. */
	public OZDataSet getHostDataSet() {
		for (int i = 0; i < members.size(); i++) {
			IMultiDataSet set = (IMultiDataSet)members.elementAt(i);
			if (set.getIndex() == 0) return (OZDataSet)set;
		}
		throw new IllegalStateException("Multi data set group '" + name + "' has no host data set (MULTIINDEX 0)");
	}

	public boolean IsActivated() {
		return activated;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}
}

package oz.framework.odm;

import oz.util.OZAttributeList;

/**
 * A data set a report uses (FrameworkRequestDataModule 389): its name, where it comes from ("ODI",
 * "FXData", "DataService"), whether the report resolves it without calculation, whether its position
 * state is kept, its attributes (for an ODI set: each field name to its java.sql.Types code) and its
 * action.
 */
public class OZDataSetInfo {

	private final String name;
	private final String kind;
	private final boolean resolved;
	private final boolean positionState;
	private final OZAttributeList attributes;
	private final int action;

	public OZDataSetInfo(String name, String kind, boolean resolved, boolean positionState, OZAttributeList attributes, int action) {
		this.name = name;
		this.kind = kind;
		this.resolved = resolved;
		this.positionState = positionState;
		this.attributes = attributes;
		this.action = action;
	}

	public String getName() {
		return name;
	}

	public String getKind() {
		return kind;
	}

	public boolean isResolved() {
		return resolved;
	}

	public boolean getPositionState() {
		return positionState;
	}

	public OZAttributeList getAttributes() {
		return attributes;
	}

	public int getAction() {
		return action;
	}
}

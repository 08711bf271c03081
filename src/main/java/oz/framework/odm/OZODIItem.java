package oz.framework.odm;

/**
 * An ODI a report uses, with its parameters, as the client API gives it.
 */
public class OZODIItem {

	private final String name;
	private final OZParameter[] parameters;

	public OZODIItem(String name, OZParameter[] parameters) {
		this.name = name;
		this.parameters = parameters == null ? new OZParameter[0] : parameters;
	}

	public String getName() {
		return name;
	}

	public OZParameter[] getParameters() {
		return parameters;
	}
}

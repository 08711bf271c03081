package oz.framework.odm;

/**
 * A parameter of a report or of one of its ODIs, as the client API gives it.
 */
public class OZParameter {

	private final String name;
	private final String value;

	public OZParameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		return name + "=" + value;
	}
}

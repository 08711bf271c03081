package oz.framework.ws;

/**
 * One NAME/VALUE pair of the OZATTRIBUTE block in the header of a SOAP request.
 */
public class OZAttribute {

	private String name;

	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}

package oz.udr;

/**
 * One resource of a resource item: a field name, its description and its values (one per language).
 */
public class Resource {

	private final String name;
	private final String desc;
	private final String[] value;

	public Resource(String name, String desc, String[] value) {
		this.name = name;
		this.desc = desc;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public String[] getValue() {
		return value;
	}
}

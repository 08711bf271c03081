package oz.udr;

/**
 * A resource item of the repository as a user defined resource sees it: where it is, its languages and
 * its resources.
 */
public class OZUDRInfo {

	private final String category;
	private final String itemName;
	private final String[] language;
	private final Resource[] resource;

	public OZUDRInfo(String category, String itemName, String[] language, Resource[] resource) {
		this.category = category;
		this.itemName = itemName;
		this.language = language;
		this.resource = resource;
	}

	public String getCategory() {
		return category;
	}

	public String getItemName() {
		return itemName;
	}

	public String[] getLanguage() {
		return language;
	}

	public Resource[] getResource() {
		return resource;
	}
}

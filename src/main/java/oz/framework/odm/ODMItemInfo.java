package oz.framework.odm;

/**
 * An ODI a report takes its data from (read by ODMItemCollector): the name the report gives its
 * parameters ("alias.parameter"), the repository category and file name of the ODI, and the path the
 * report wrote for it.
 */
public class ODMItemInfo {

	private final String alias;
	private final String category;
	private final String itemName;
	private final String path;

	public ODMItemInfo(String alias, String category, String itemName, String path) {
		this.alias = alias;
		this.category = category;
		this.itemName = itemName;
		this.path = path;
	}

	public String getAlias() {
		return alias;
	}

	/** the repository category of the ODI */
	public String getCategory() {
		return category;
	}

	/** the ODI file name, "NAME.odi" */
	public String getItemName() {
		return itemName;
	}

	/** the PATH the report gives, "" if none */
	public String getPath() {
		return path;
	}
}

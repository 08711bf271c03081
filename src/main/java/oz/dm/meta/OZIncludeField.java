package oz.dm.meta;

import oz.util.StringUtil2;

/**
 * One included ODI file (INCLUDEFIELD of OZINCLUDESET): NAME names the inclusion, OZURL is the item
 * ("ozp://category/file.odi"); CATEGORY and SERVERFILENAME, when given, name the item instead.
 */
public class OZIncludeField extends OZAbstractField {

	public void setParent(OZComponent parent) {
		set = (OZDataSet)parent;
		((OZIncludeSet)parent).addIncludeField(this);
	}

	public String getOZURL() {
		String url = getAttr() == null ? null : getAttr().getValue("OZURL");
		return url == null ? "" : url;
	}

	/** The item path of OZURL, without "ozp://", from the repository root ("/category/file.odi"). */
	private String getItemPath() {
		String url = getOZURL();
		String path = url.startsWith("ozp://") ? url.substring(6) : url;
		return path.startsWith("/") ? path : "/" + path;
	}

	public String getCategory() {
		String category = getAttr() == null ? null : getAttr().getValue("CATEGORY");
		if (!StringUtil2.isEmpty(category)) return category;
		String path = getItemPath();
		int slash = path.lastIndexOf('/');
		return slash > 0 ? path.substring(0, slash) : "/";
	}

	public String getServerFileName() {
		String file = getAttr() == null ? null : getAttr().getValue("SERVERFILENAME");
		if (!StringUtil2.isEmpty(file)) return file;
		String path = getItemPath();
		return path.substring(path.lastIndexOf('/') + 1);
	}
}

package oz.scheduler.json;

import java.io.File;
import java.io.FilenameFilter;

/**
 * The document folders of an HTML5 viewer job (docs/0, docs/1, ...).
 */
class DocDirFilter implements FilenameFilter {
	final SvgViewerProcApi owner;

	DocDirFilter(SvgViewerProcApi owner) {
		this.owner = owner;
	}

	public boolean accept(File dir, String name) {
		if (name.length() == 0 || !new File(dir, name).isDirectory()) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			if (!Character.isDigit(name.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}

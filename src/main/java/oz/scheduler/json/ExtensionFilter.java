package oz.scheduler.json;

import java.io.File;
import java.io.FilenameFilter;

/**
 * File names with the given extension.
 */
class ExtensionFilter implements FilenameFilter {
	final SvgViewerProcApi owner;
	private final String extension;

	ExtensionFilter(SvgViewerProcApi owner, String extension) {
		this.owner = owner;
		this.extension = extension;
	}

	public boolean accept(File dir, String name) {
		return name.endsWith(extension);
	}
}

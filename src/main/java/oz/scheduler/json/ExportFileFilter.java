package oz.scheduler.json;

import java.io.File;
import java.io.FileFilter;

/**
 * The output files of an HTML5 export folder: not the marks, the JSON and log files, nor a zip made of the outputs.
 */
class ExportFileFilter implements FileFilter {
	public boolean accept(File file) {
		String name = file.getName();
		return file.isFile() && !name.endsWith(".mark") && !name.endsWith(".json") && !name.endsWith(".log")
				&& !name.endsWith(".param") && !name.equals("noname.zip");
	}
}

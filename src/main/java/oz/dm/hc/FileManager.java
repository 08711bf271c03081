package oz.dm.hc;

import java.io.File;
import java.io.IOException;

import oz.client.OZInformation;

/**
 * Names the files of file data modules: new, unique files in a root directory (by default the working
 * directory of the data module engine).
 */
public class FileManager {

	private String dirRoot = OZInformation.getWorkingDir();

	public void SetDirRoot(String dirRoot) {
		if (dirRoot != null && dirRoot.length() > 0) this.dirRoot = dirRoot;
	}

	public String GetDirRoot() {
		return dirRoot;
	}

	/** Creates a new empty file named prefix + unique part + ".odm" in the root directory and returns its path. */
	public String CreateFileName(String prefix) throws IOException {
		File dir = new File(dirRoot);
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("Can't make directory : " + dir.getAbsolutePath());
		}
		String p = prefix == null ? "" : prefix;
		while (p.length() < 3) p += "_";
		return File.createTempFile(p, ".odm", dir).getAbsolutePath();
	}
}

package oz.scheduler;

import java.io.Serializable;

/**
 * A file or directory of the published-files or external-programs folder.
 */
public class FileInfo implements Serializable {
	public String name = "";
	public long size;
	public long lastModified;
	public boolean isDirectory;

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
}

package oz.scheduler.model;

/**
 * A task group folder: its ID (path from the server's folder, "/" for the top), name and parent ID.
 */
public class DirectoryInfo {
	private String id = "";
	private String name = "";
	private String pid = "";

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getPid() { return pid; }
	public void setPid(String pid) { this.pid = pid; }
}

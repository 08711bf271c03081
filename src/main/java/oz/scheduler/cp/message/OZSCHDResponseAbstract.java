/*
 * Base for scheduler response messages. It holds header fields, writes and reads that header, and
 * converts property lists to and from the stream as a count followed by key and value strings.
 * write fills the viewer counts from PeriodicCheckThread.taskCounter just before sending them.
 */
package oz.scheduler.cp.message;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.scheduler.thread.PeriodicCheckThread;
import oz.util.SortProperties;

public abstract class OZSCHDResponseAbstract {

	private String id = "";
	private String password = "";
	private String className ="";
	private int version = 0;
	/**
	 * On write this is running plus pending tasks, so 3 running and 2 pending sends 5. On read it
	 * is set only when the message version is at least 6552.
	 */
	public int viewer_cnt ;
	public int viewer_max = 50;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}

	public String getClassName() {
		return className;
	}
	public void setClassName(String className) {
		this.className = className;
	}
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	/**
	 * Starts at the version; the leading 6554 and class name that write emits first are not read
	 * here.
	 */
	public void read(OZDataInputStream dis, int messageVer) throws IOException {
		setVersion(dis.readInt());
		setClassName(dis.readString());
		
		if ( messageVer >= 6552) {
			viewer_cnt = dis.readInt();
			viewer_max = dis.readInt();
		}		
	}

	
	public void write(OZDataOutputStream dos) throws IOException {
		dos.writeInt(6554);
		dos.writeString(this.getClassName());
		dos.writeInt(this.getVersion());
		dos.writeString(this.getClassName());
		// Counts are appended only for versions 6552 and up, matching the check in read.
		if ( this.getVersion() >= 6552) {
			viewer_cnt = PeriodicCheckThread.taskCounter.getRunningCount() + PeriodicCheckThread.taskCounter.getPendingCount();
			viewer_max  = PeriodicCheckThread.taskCounter.getMaxCount();
			dos.writeInt(viewer_cnt );
			dos.writeInt(viewer_max);		
		}
	}
	
	
	public void writeProperties(OZDataOutputStream dos, SortProperties properties) throws IOException 
	{
		Vector names = properties.propertyNames();
		Vector v_key = new Vector();
		
		dos.writeInt(properties.size());
		
		String key = "";
		String value = "";
		
			for (int i = 0; i<names.size(); i++) 
			{
				key = (String) names.elementAt(i);
				// A value missing for a listed key is sent as an empty string.
				value = properties.getProperty(key, "");
				dos.writeString(key);
				dos.writeString(value);
			}
	}
	
	public SortProperties readProperties(OZDataInputStream dis) throws IOException 
	{
		int count = dis.readInt();
		SortProperties properties = new SortProperties();
		
		String key = "";
		String value = "";
		for (int i=0; i<count; i++)
		{
			key = dis.readString();
			value = dis.readString();
			properties.setProperty(key, value);
		}
		
		return properties;
	}
	
}

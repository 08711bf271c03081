package oz.scheduler;

import java.io.IOException;
import java.io.Serializable;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

/**
 * The OZ Server a task belongs to (daemon IP and port, or servlet URL) and the user who asks.
 * Two ServerInfo are equal when they name the same server, whoever the user is: the tasks of
 * one server are kept together (TaskManager) and each task remembers its owner.
 */
public class ServerInfo implements Serializable {
	private String url = "";
	private String ip = "";
	private int portNo = 0;
	private String id = "";
	private String pwd = "";
	private boolean isDaemon = false;
	private char userType = ' ';
	private String dirName = null;

	public String getURL() { return url; }
	public void setURL(String url) { this.url = url == null ? "" : url; }
	public String getIP() { return ip; }
	public void setIP(String ip) { this.ip = ip == null ? "" : ip; }
	public int getPortNo() { return portNo; }
	public void setPortNo(int portNo) { this.portNo = portNo; }
	public String getID() { return id; }
	public void setID(String id) { this.id = id == null ? "" : id; }
	public String getPWD() { return pwd; }
	public void setPWD(String pwd) { this.pwd = pwd == null ? "" : pwd; }
	public boolean getIsDaemon() { return isDaemon; }
	public void setIsDaemon(boolean isDaemon) { this.isDaemon = isDaemon; }
	public char getUserType() { return userType; }
	public void setUserType(char userType) { this.userType = userType; }
	/** Name of the server's folder under the task folder (ServerInfoUtil.getDirName) */
	public String getDirName() { return dirName; }
	public void setDirName(String dirName) { this.dirName = dirName; }

	/**
	 * Wire form: URL, IP, port, ID, password (strings as int length + UTF-16BE), then the daemon flag.
	 */
	public void write(OZDataOutputStream os) throws IOException {
		os.writeString(url);
		os.writeString(ip);
		os.writeInt(portNo);
		os.writeString(id);
		os.writeString(pwd);
		os.writeBoolean(isDaemon);
	}

	public void read(OZDataInputStream is) throws IOException {
		url = is.readString();
		ip = is.readString();
		portNo = is.readInt();
		id = is.readString();
		pwd = is.readString();
		isDaemon = is.readBoolean();
	}

	private String serverKey() {
		return isDaemon ? "D:" + ip + ":" + portNo : "U:" + url;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof ServerInfo) && serverKey().equals(((ServerInfo) o).serverKey());
	}

	@Override
	public int hashCode() {
		return serverKey().hashCode();
	}

	@Override
	public String toString() {
		return isDaemon ? ip + ":" + portNo : url;
	}
}

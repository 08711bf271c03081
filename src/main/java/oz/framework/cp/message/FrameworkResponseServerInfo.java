package oz.framework.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.IOException;
import java.util.Hashtable;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.license.RepositoryExternalLogin;
import oz.framework.log.OZLogManager;
import oz.server.monitor.MemoryStatus;
import oz.server.monitor.Versions;
import oz.system2.LicenseEntry;
import oz.util.OZAttributeList;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Answer to FrameworkRequestServerInfo: class name, Environment, int type, then by type
 * 411 Versions, 413 MemoryStatus, 414 int handler count, 419 int length + bytes of the monitor log,
 * 431 int entry count + each LicenseEntry (int attribute count, then name/value Strings),
 * 432 OZAttributeList of the system properties, 433 String thread dump, 434 String licence error;
 * 412, 424 and 1802 carry nothing more.
 */
public class FrameworkResponseServerInfo extends OZCPResponseAbstract implements OZFrameworkConst {
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".FrameworkResponseServerInfo");

	protected Versions versions;
	protected MemoryStatus memoryInfo;
	protected int handlerCount;
	protected byte[] logContent = new byte[0];
	protected Hashtable[] licenseInfo = new Hashtable[0];
	protected OZAttributeList systemProperty;
	protected String threadDump = "";
	protected String licenseError = "";

	public FrameworkResponseServerInfo() {
		setClassName("oz.framework.cp.message.FrameworkResponseServerInfo");
	}

	public void setVersion(Versions versions) {
		this.versions = versions;
	}

	public void setMemoryInfo(MemoryStatus memoryInfo) {
		this.memoryInfo = memoryInfo;
	}

	public void setHandlerCount(int handlerCount) {
		this.handlerCount = handlerCount;
	}

	public void setLogContent(byte[] logContent) {
		this.logContent = logContent;
	}

	public void setSystemProperty(OZAttributeList systemProperty) {
		this.systemProperty = systemProperty;
	}

	public void setThreadDump(String threadDump) {
		this.threadDump = threadDump;
	}

	public void setLicenseError(String licenseError) {
		this.licenseError = licenseError;
	}

	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());
			switch (type) {
				case 411:
					versions = new Versions();
					versions.read(in);
					break;
				case 413:
					memoryInfo = new MemoryStatus();
					memoryInfo.read(in);
					break;
				case 414:
					handlerCount = in.readInt();
					break;
				case 419:
					int length = in.readInt();
					if (length < 0) {
						throw new IOException("Invalid length: " + length);
					}
					logContent = new byte[length];
					in.readFully(logContent);
					break;
				case 431:
					int entries = in.readInt();
					licenseInfo = new Hashtable[Math.max(entries, 0)];
					for (int i = 0; i < licenseInfo.length; i++) {
						licenseInfo[i] = new Hashtable();
						int attributes = in.readInt();
						for (int j = 0; j < attributes; j++) {
							String key = in.readString();
							String value = in.readString();
							if (key != null && value != null) {
								licenseInfo[i].put(key, value);
							}
						}
					}
					break;
				case 432:
					systemProperty = new OZAttributeList();
					systemProperty.read(in);
					break;
				case 433:
					threadDump = in.readString();
					break;
				case 434:
					licenseError = in.readString();
					break;
				default:
					break;
			}
		} catch (IOException e) {
			cat.error("Error occured during reading Message via network", e);
			throw e;
		}
	}

	public void write(OZDataOutputStream out) throws IOException {
		try {
			out.writeString(getClassName());
			env.write(out);
			out.writeInt(getType());
			switch (type) {
				case 411:
					versions.write(out);
					break;
				case 413:
					memoryInfo.write(out);
					break;
				case 414:
					out.writeInt(handlerCount);
					break;
				case 419:
					out.writeInt(logContent.length);
					out.write(logContent);
					break;
				case 431:
					LicenseEntry[] entries = RepositoryExternalLogin.getLicenseEntries();
					if (entries == null) {
						entries = new LicenseEntry[0];
					}
					out.writeInt(entries.length);
					for (int i = 0; i < entries.length; i++) {
						entries[i].writeTo(out, entries.length, i);
					}
					break;
				case 432:
					systemProperty.write(out);
					break;
				case 433:
					out.writeString(threadDump);
					break;
				case 434:
					out.writeString(licenseError);
					break;
				default:
					break;
			}
			out.flush();
		} catch (IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}
}

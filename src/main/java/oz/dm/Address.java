package oz.dm;

import java.io.IOException;

import oz.dm.stream.DMOutputStream;
import oz.framework.cp.io.OZDataInputStream;

/**
 * The address that opens a bound data module on the wire and in stored modules:
 * UTF2 name, int version, UTF2 description, int count.
 */
public class Address {

	/** Version written by the current streaming protocol. */
	public static final int DEFAULT_VERSION = VersionInfo.STREAMING;

	private String name = "";
	private int version = DEFAULT_VERSION;
	private String description = "";
	private int count = 0;

	public void SetAddress(String name, int version, String description, int count) {
		this.name = name == null ? "" : name;
		this.version = version;
		this.description = description == null ? "" : description;
		this.count = count;
	}

	public String GetName() {
		return name;
	}

	public int GetVersion() {
		return version;
	}

	public String GetDescription() {
		return description;
	}

	public int GetCount() {
		return count;
	}

	public void Read(OZDataInputStream in) throws IOException {
		name = in.readUTF2();
		version = in.readInt();
		description = in.readUTF2();
		count = in.readInt();
	}

	public void Write(DMOutputStream out) throws IOException {
		out.writeUTF2(name);
		out.writeInt(version);
		out.writeUTF2(description);
		out.writeInt(count);
	}

	public String toString() {
		return name + " [version " + version + "]";
	}
}

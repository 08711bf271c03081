package oz.server.monitor;

import java.io.IOException;
import java.io.Serializable;

import oz.dm.VersionInfo;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * The versions of the running server's parts (server information type 411),
 * as name and version pairs; read back on the client by read().
 */
public class Versions implements Serializable
{
  private String[] names;
  private String[] versions;

  /** the versions of this server */
  public Versions()
  {
    this.names = new String[] {
      "OZ Server",
      "OZ Common Protocol",
      "OZ Common Protocol Release",
      "Data Module Streaming Protocol",
      "Data Module Release",
      "Java Version"
    };
    this.versions = new String[] {
      OZSERVERFRAMEWORKVER.getVersion(),
      "2007",
      "2.5.1905.08.09",
      String.valueOf(VersionInfo.STREAMING),
      "3.0.2003.07.24",
      System.getProperty("java.version")
    };
  }

  public String[] getNames() {
    return this.names;
  }

  /** the version of the named part, or null */
  public String getVersion(String name) {
    for (int i = 0; i < this.names.length; i++) {
      if (this.names[i].equals(name))
        return this.versions[i];
    }
    return null;
  }

  public void read(OZDataInputStream in)
    throws IOException
  {
    int count = in.readInt();
    this.names = new String[count];
    this.versions = new String[count];
    for (int i = 0; i < count; i++) {
      this.names[i] = in.readString();
      this.versions[i] = in.readString();
    }
  }

  public void write(OZDataOutputStream out) throws IOException {
    out.writeInt(this.names.length);
    for (int i = 0; i < this.names.length; i++) {
      out.writeString(this.names[i]);
      out.writeString(this.versions[i]);
    }
  }
}

package oz.server.monitor;

import java.io.IOException;
import java.io.Serializable;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

/**
 * The memory state of the server's JVM (server information type 413), in
 * bytes; read back on the client by read().
 */
public class MemoryStatus implements Serializable
{
  private long totalMemory;
  private long freeMemory;
  private long maxMemory;

  /** the memory state of this JVM now */
  public MemoryStatus()
  {
    Runtime runtime = Runtime.getRuntime();
    this.totalMemory = runtime.totalMemory();
    this.freeMemory = runtime.freeMemory();
    this.maxMemory = runtime.maxMemory();
  }

  public long getTotalMemory() {
    return this.totalMemory;
  }

  public long getFreeMemory() {
    return this.freeMemory;
  }

  public long getMaxMemory() {
    return this.maxMemory;
  }

  public void read(OZDataInputStream in)
    throws IOException
  {
    this.totalMemory = in.readLong();
    this.freeMemory = in.readLong();
    this.maxMemory = in.readLong();
  }

  public void write(OZDataOutputStream out) throws IOException {
    out.writeLong(this.totalMemory);
    out.writeLong(this.freeMemory);
    out.writeLong(this.maxMemory);
  }
}

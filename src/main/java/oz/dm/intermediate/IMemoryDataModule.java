package oz.dm.intermediate;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;

import oz.dm.MemoryOutputStream;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

/**
 * The intermediate data module kept in memory (module type 1): body and real-time cache are byte arrays.
 */
public final class IMemoryDataModule extends IDataModule {

  public IMemoryDataModule() {
    rawData = new MemoryStream();
  }

  public int GetType() {
    return 1;
  }

  public void Read(OZDataInputStream stream) throws IOException {
    ReadAddress(stream);
    ReadHeader(stream);
    bodySize = stream.readInt();
    ReadRecords(stream);
    rawData = new MemoryStream();
    ReadBody(stream);
  }

  public void Write(OZDataOutputStream stream) throws IOException {
    WriteAddress(stream);
    WriteHeader(stream);
    rawData.flush();
    stream.writeInt(rawData.size());
    WriteRecords(stream);
    WriteBody(stream);
  }

  public void SetConcurrentFlag() throws IOException {
    super.SetConcurrentFlag();
    if (rawRTData == null) rawRTData = new MemoryStream();
  }

  public void Close() throws IOException {
    rawData.flush();
    if (rawRTData != null) rawRTData.flush();
  }

  /** Nothing is kept outside memory. */
  public void CleanUp() throws IOException {
  }

  public void PrintInfo(PrintStream os) {
    os.println();
    os.println("<< Intermediate Memory DataModule >>");
    super.PrintInfo(os);
    os.println();
  }

  /** A data module stream over a MemoryOutputStream. */
  private static final class MemoryStream extends OZDataOutputStream {

    private final MemoryOutputStream memory;

    MemoryStream() {
      this(new MemoryOutputStream(4096));
    }

    private MemoryStream(MemoryOutputStream memory) {
      super(memory);
      this.memory = memory;
    }

    public byte[] GetBytes() throws IOException {
      return memory.toByteArray();
    }

    public byte[] GetBytes(int index, int len) throws IOException {
      return Arrays.copyOfRange(memory.getBuffer(), index, index + len);
    }
  }
}

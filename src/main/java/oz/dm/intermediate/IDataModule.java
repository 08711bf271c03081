package oz.dm.intermediate;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oz.dm.Address;
import oz.dm.stream.DMOutputStream;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * The intermediate (bound) data module: the groups of the bound data sets and the body their rows were
 * written to, kept in memory (IMemoryDataModule) or in a file (IFileDataModule).
 * <p>
 * A whole module (fetch mode 17, stored modules): Address, header (int group count, then each group's
 * header, see IDataSetGrp), int body size, the records of each group, the body.
 * <p>
 * A streamed module (fetch mode 16) goes to the client while the sets are bound: byte 16 and the Address,
 * per set byte 17, int group id and the group header, its rows in chunks (byte 18, int set id, int length,
 * the row bytes, byte 19, int set id), byte 20 and the UTF2 set name when the set is done, byte 21 at the
 * end. The same bytes are kept as the real-time cache (WriteRTCache*), which a cached response replays.
 */
public abstract class IDataModule {

  protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".dm.intermediate.IDataModule");

  /** the body: the rows of the bound sets */
  protected DMOutputStream rawData = null;
  /** the real-time cache: the streamed bytes */
  protected DMOutputStream rawRTData = null;
  protected Vector dataSetGrpList = new Vector();
  /** the body size a read module announced */
  protected int bodySize = 0;
  /** the module is streamed (fetch mode 16) */
  protected boolean concurrentFlag = false;
  /** streams of hidden (shadowed) sets, by file name */
  protected Hashtable m_hiddenSetStream = new Hashtable();
  /** the cached bytes a cached response replays */
  protected OZDataInputStream cachedInputStream = null;

  private Address address = new Address();
  private Vector dbSessionIDList = new Vector();
  private boolean rtNotCaching = false;

  /** 1: memory module, 3: file module */
  public abstract int GetType();

  public abstract void Read(OZDataInputStream stream) throws IOException;

  public abstract void Write(OZDataOutputStream stream) throws IOException;

  public abstract void Close() throws IOException;

  /** Removes what the module keeps (its files). */
  public abstract void CleanUp() throws IOException;

  //////////////////////////////////////////////////////////////////
  // groups

  /** The group of the given id, made if there is none; a negative id makes a new group with the next id. */
  public synchronized IDataSetGrp AddDataSetGrp(int grpID, boolean hidden) {
    if (grpID >= 0) {
      IDataSetGrp grp = GetDataSetGrpByID(grpID);
      if (grp != null) return grp;
    } else {
      grpID = 0;
      for (int i = 0; i < dataSetGrpList.size(); i++) {
        grpID = Math.max(grpID, ((IDataSetGrp)dataSetGrpList.elementAt(i)).GetGrpID() + 1);
      }
    }
    IDataSetGrp grp = new IDataSetGrp(grpID, hidden);
    dataSetGrpList.addElement(grp);
    return grp;
  }

  public IDataSetGrp GetDataSetGrpByID(int grpID) {
    for (int i = 0; i < dataSetGrpList.size(); i++) {
      IDataSetGrp grp = (IDataSetGrp)dataSetGrpList.elementAt(i);
      if (grp.GetGrpID() == grpID) return grp;
    }
    return null;
  }

  public int GetDataSetGrpCount() {
    return dataSetGrpList.size();
  }

  public IDataSetGrp GetDataSetGrp(int index) {
    return (IDataSetGrp)dataSetGrpList.elementAt(index);
  }

  //////////////////////////////////////////////////////////////////
  // body

  /** The stream a set writes its rows to: the body (hidden sets of a file module: a file of their own). */
  public DMOutputStream GetOutputStream(boolean fHiddenColumn, String hiddenColNm) {
    return rawData;
  }

  public void SetOutputStream(DMOutputStream oStream) {
    rawData = oStream;
  }

  /** len bytes of the body from index on. */
  public byte[] GetBodyBytes(int index, int len) throws IOException {
    if (rawData == null) throw new IOException("The data module has no body");
    rawData.flush();
    return rawData.GetBytes(index, len);
  }

  /** Ends the binding: the body is complete. */
  public void FillUp() {
    try {
      if (rawData != null) rawData.flush();
    } catch (IOException e) {
      cat.warn("Fail to flush the data module body : " + e.getMessage());
    }
  }

  //////////////////////////////////////////////////////////////////
  // whole module

  public Address GetAddress() {
    return address;
  }

  public void ReadAddress(OZDataInputStream stream) throws IOException {
    address.Read(stream);
  }

  public void WriteAddress(DMOutputStream stream) throws IOException {
    address.Write(stream);
  }

  public void ReadHeader(OZDataInputStream stream) throws IOException {
    dataSetGrpList.clear();
    int count = stream.readInt();
    for (int i = 0; i < count; i++) {
      IDataSetGrp grp = new IDataSetGrp(i, false);
      grp.ReadHeader(stream);
      dataSetGrpList.addElement(grp);
    }
  }

  public void WriteHeader(DMOutputStream stream) throws IOException {
    stream.writeInt(dataSetGrpList.size());
    for (int i = 0; i < dataSetGrpList.size(); i++) {
      ((IDataSetGrp)dataSetGrpList.elementAt(i)).WriteHeader(stream);
    }
  }

  public void ReadRecords(OZDataInputStream stream) throws IOException {
    for (int i = 0; i < dataSetGrpList.size(); i++) {
      ((IDataSetGrp)dataSetGrpList.elementAt(i)).ReadRecords(stream);
    }
  }

  public void WriteRecords(DMOutputStream stream) throws IOException {
    for (int i = 0; i < dataSetGrpList.size(); i++) {
      ((IDataSetGrp)dataSetGrpList.elementAt(i)).WriteRecords(stream);
    }
  }

  public void WriteBody(OZDataOutputStream stream) throws IOException {
    if (rawData == null) return;
    rawData.flush();
    if (rawData.size() > 0) stream.write(rawData.GetBytes(0, rawData.size()));
  }

  public void ReadBody(OZDataInputStream stream) throws IOException {
    byte[] body = new byte[bodySize];
    stream.readFully(body);
    if (rawData != null) rawData.write(body, 0, body.length);
  }

  //////////////////////////////////////////////////////////////////
  // streaming and the real-time cache

  public void SetConcurrentFlag() throws IOException {
    concurrentFlag = true;
  }

  public void SetRTNotCaching(boolean notCaching) {
    rtNotCaching = notCaching;
  }

  private boolean rtCaching() {
    return !rtNotCaching && rawRTData != null;
  }

  /** Writes a group's header to the client (byte 17, int group id, the header) and to the real-time cache. */
  public void WriteRTHeader(IDataSetGrp grp, OZDataOutputStream stream) throws IOException {
    stream.writeByte(17);
    stream.writeInt(grp.GetGrpID());
    grp.WriteHeader(stream);
    if (rtCaching()) {
      rawRTData.writeByte(17);
      rawRTData.writeInt(grp.GetGrpID());
      grp.WriteHeader(rawRTData);
    }
  }

  public void WriteRTCacheByte(byte b) throws IOException {
    if (rtCaching()) rawRTData.writeByte(b);
  }

  public void WriteRTCacheInt(int i) throws IOException {
    if (rtCaching()) rawRTData.writeInt(i);
  }

  public void WriteRTCacheUTF(String s) throws IOException {
    if (rtCaching()) rawRTData.writeUTF2(s);
  }

  public void WriteRTCache(byte[] b, int offset, int length) throws IOException {
    if (rtCaching()) rawRTData.write(b, offset, length);
  }

  public void WriteRTCacheAddress() throws IOException {
    if (rtCaching()) address.Write(rawRTData);
  }

  //////////////////////////////////////////////////////////////////
  // cache

  /**
   * Writes what the cache keeps of the module: for fetch mode 17 the whole module, else the streamed
   * bytes (the real-time cache).
   */
  public void WriteCachedData(OZDataOutputStream stream, int dmSetType) throws IOException {
    if (dmSetType == 17) {
      Write(stream);
      return;
    }
    DMOutputStream source = concurrentFlag ? rawRTData : rawData;
    if (source != null) {
      source.flush();
      if (source.size() > 0) stream.write(source.GetBytes(0, source.size()));
    }
    stream.flush();
  }

  /**
   * Reads a whole module the cache kept (fetch mode 17); the body is taken into the module's own body,
   * or skipped if the module keeps it elsewhere (a file module reads it from its file).
   */
  public void ReadCachedData(OZDataInputStream stream, int dmType) throws IOException {
    ReadAddress(stream);
    ReadHeader(stream);
    bodySize = stream.readInt();
    ReadRecords(stream);
    if (rawData != null) {
      ReadBody(stream);
    } else {
      stream.skipBytes(bodySize);
    }
  }

  public void SetCachedDataStream(OZDataInputStream stream) {
    cachedInputStream = stream;
  }

  /** Replays the cached streamed bytes to the client. */
  public void WriteCachedDataToOutputStream(OZDataOutputStream stream) throws IOException {
    byte[] b = new byte[4096];
    int size;
    while ((size = cachedInputStream.read(b, 0, b.length)) > 0) {
      stream.write(b, 0, size);
    }
    stream.flush();
  }

  /** Closes the streams of the hidden sets and removes their files. */
  public void CleanUpHiddenSet() {
    for (Enumeration e = m_hiddenSetStream.keys(); e.hasMoreElements();) {
      String fileName = (String)e.nextElement();
      try {
        ((DMOutputStream)m_hiddenSetStream.get(fileName)).close();
      } catch (Exception ex) {
        cat.debug("Can't close " + fileName, ex);
      }
      File file = new File(fileName);
      if (file.exists() && !file.delete()) {
        cat.debug("Fail to delete " + fileName);
      }
    }
    m_hiddenSetStream.clear();
  }

  //////////////////////////////////////////////////////////////////
  // DB sessions

  public void addDBSessionID(String sessionID) {
    if (sessionID != null && sessionID.length() > 0 && !dbSessionIDList.contains(sessionID)) {
      dbSessionIDList.addElement(sessionID);
    }
  }

  public Vector getDBSessionIDList() {
    return dbSessionIDList;
  }

  public void PrintInfo(PrintStream os) {
    os.println("address : " + address);
    os.println("groups : " + dataSetGrpList.size() + ", streamed : " + concurrentFlag);
    for (int i = 0; i < dataSetGrpList.size(); i++) {
      IDataSetGrp grp = (IDataSetGrp)dataSetGrpList.elementAt(i);
      os.println("  [" + grp.GetGrpID() + "] " + grp.GetName() + " : " + grp.GetDataSetCount() + " set(s)");
    }
  }
}

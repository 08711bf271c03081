/*
 * Backs an intermediate data module with a file on disk. The constructor fixes the file name,
 * either the given one or one that FileManager generates with the cache prefix, and can open a
 * file stream on it as the inherited rawData. Serialization writes the address, the header, the
 * body length, the records and then the file's bytes, copied in 4096-byte chunks. After
 * SetConcurrentFlag a second file and stream (rtFileName, rawRTData) hold runtime data, and
 * GetCachedFileName switches to that file once the primary file is deleted. Hidden columns get
 * side files named fileName_column, kept in the inherited m_hiddenSetStream map.
 */
package oz.dm.intermediate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;

import oz.client.OZInformation;
import oz.dm.hc.FileManager;
import oz.dm.stream.DMOutputStream;
import oz.dm.stream.FOStream;
import oz.framework.cache.CacheFrameworkManager;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

public final class IFileDataModule extends IDataModule
{

  /**
   * Path of the primary data file; every shadow file name is derived from it by appending an
   * underscore and the column name.
   */
  private String fileName = null;

  /**
   * Stays null until SetConcurrentFlag creates the runtime file, and CleanUp stops early while it
   * is null.
   */
  private String rtFileName =null;

  /**
   * Makes Close act once, so a second call does not flush or close rawData again.
   */
  private boolean closed = false;

  public IFileDataModule() throws IOException
  {
  }

  public IFileDataModule(String fileName, boolean fillPrm) throws IOException {
    FileManager fManager = new FileManager();
    if(fileName!=null)
    {
      // A given name is copied, while a null name makes FileManager generate one from the cache
      // prefix.
      this.fileName = new String(fileName);
    }
    else
    {
      this.fileName = fManager.CreateFileName(CacheFrameworkManager.getFileNamePrefix());
    }

    // The stream is opened only when requested and when no rawData exists yet, so a stream already
    // set is kept.
    if( fillPrm && rawData == null ){
      rawData = new FOStream(this.fileName);
      if( rawData == null ){
        throw new IOException("out of memory");
      }
    }
  }

  public int GetType(){
    return 3;
  }

  public String GetFileName(){
    return fileName;
  }

  public String GetRTFileName(){
    return rtFileName;
  }

  public String GetCachedFileName(){

    // In concurrent mode the primary file is deleted (a failure is ignored) and the runtime file
    // name is returned instead.
    if(concurrentFlag)
    {
       try
       {
         CleanUp(fileName);
       }
       catch(IOException ioe)
       {}

       return rtFileName;
    }

    return fileName;
  }

  public void ReadRecords(OZDataInputStream stream, int version) throws IOException{

    if(version == 2)
    {
      // In version 2 each group reads at a running offset that starts at the current body size;
      // for example, with a size of 100 and a first group returning 40, the second group starts at
      // 140.
      int offset = rawData.size();

      for(int i=0; i < dataSetGrpList.size(); i++){
        IDataSetGrp dsg = (IDataSetGrp)dataSetGrpList.elementAt(i);
        offset += dsg.ReadRecords(stream, offset);
      }
    }
    else
    {
      for(int i=0; i < dataSetGrpList.size(); i++){
        IDataSetGrp dsg = (IDataSetGrp)dataSetGrpList.elementAt(i);
        dsg.ReadRecords(stream);
      }
    }
  }
  /**
   *@exception IOException deserialization error.
   */
  public void Read(OZDataInputStream stream) throws IOException{
    ReadAddress(stream);
    ReadHeader(stream);

    //rawData size
    bodySize = stream.readInt();

  }

  public void Write(OZDataOutputStream stream) throws IOException{
    WriteAddress(stream);
    WriteHeader(stream);

    //rawData size
    int size = 0;

    // The length comes from the file on disk, so only bytes that have already reached the file are
    // counted.
    RandomAccessFile raf = new RandomAccessFile(fileName,"r");
    size = (int)(raf.length());
    raf.close();

    stream.writeInt(size);

    //records
    WriteRecords(stream);

    //body
    WriteBody(stream);
  }

  public void ReadBody(OZDataInputStream stream) throws IOException{

    throw new IOException("unsupported");
  }

  public void WriteBody(OZDataOutputStream stream) throws IOException{

    //File Copy
    RandomAccessFile raf = new RandomAccessFile(fileName, "r");
    int size = (int)(raf.length());
    byte[] b = new byte[4096];
    int len = 4096;
    int tmp;
    if( b == null ){
      throw new IOException("out of memory");
    }

    // A length of 10000 is copied as reads of 4096, 4096 and 1808, and a short read just lowers
    // size by the bytes actually read.
    while(size>0){

      len = (size>=4096)?(4096):(size);

      if((tmp = raf.read(b,0,len)) < 0){
        throw new IOException("read data error");
      }
      else{
        stream.write(b,0,tmp);
      }

      size -= tmp;
    }

    raf.close();
  }

  public void Write(OZDataOutputStream stream, String strClass, int hashValue) throws IOException{

    throw new IOException("unsupported");
  }

  public void Read(String rmiFlag) throws IOException{

    throw new IOException("unsupported");
  }

  public void Read(FileInputStream fis) throws IOException{

    throw new IOException("unsupported");
  }

  public void Write(FileOutputStream fos) throws IOException{

    OZDataOutputStream stream = new OZDataOutputStream(fos);
    WriteAddress(stream);
    WriteHeader(stream);

    // The check runs after the address and header are already written, and the length written here
    // is rawData's size, not the file's length.
    if( rawData == null ){
      throw new IOException("raw data is null");
    }

    //rawData size
    stream.writeInt(rawData.size());

    //records
    WriteRecords(stream);

    //body
    WriteBody(stream);

    stream.close();
  }

  public void Write(byte[] buf, int len) throws IOException{

    rawData.write(buf,0,len);
  }

  public void Close() throws IOException{

    // Flushing before closing makes buffered bytes reach the file before later steps read its
    // length.
    if( rawData != null && !closed){

      rawData.flush();
      rawData.close();
      closed = true;
    }
  }

  public void SetOutputStream( DMOutputStream oStream ){

    rawData = oStream;
  }

  public DMOutputStream GetOutputStream(boolean fHiddenColumn, String hiddenColNm) {

    // With a hidden column the stream goes to fileName_column, for example "data" and "COL" give
    // "data_COL", and it is registered under that full path.
    if ( fHiddenColumn ) {
      FOStream fOStream = null;
      try {
        String shadowSourceFile = fileName + "_" + hiddenColNm;
        fOStream = new FOStream( shadowSourceFile );
        m_hiddenSetStream.put( shadowSourceFile, fOStream );
        return fOStream;
      } catch ( IOException e ) {
        m_hiddenSetStream.remove( hiddenColNm );
        if ( fOStream != null ) {
          try {
            fOStream.close();
          } catch ( Exception e2 ) {
          }
        }
      }
    }
    // Without a hidden column, or when opening the side file fails, the primary stream is
    // returned.
    return rawData;
  }

  public DMOutputStream GetShadowSourceStream(String hiddenColNm) throws IOException {

    FOStream fOStream = null;
    try {
      String shadowSourceFile = getShadowSourceStreamFilename( hiddenColNm );
      fOStream = new FOStream( shadowSourceFile );
      m_hiddenSetStream.put( shadowSourceFile, fOStream );
      return fOStream;
    } catch ( IOException e ) {
      m_hiddenSetStream.remove( hiddenColNm );
      if ( fOStream != null ) {
        try {
          fOStream.close();
        } catch ( Exception e2 ) {
        }
      }
      // Unlike GetOutputStream, a failure here is rethrown to the caller instead of falling back
      // to rawData.
      throw e;
    }
  }

  public String getShadowSourceStreamFilename(String hiddenColNm){
    return fileName + "_" + hiddenColNm;
  }

  public void cleanShadowSourceStream( String hiddenColNm ) {
    String shadowSourceFile = fileName + "_" + hiddenColNm;
    DMOutputStream fOStream = (DMOutputStream)m_hiddenSetStream.get( shadowSourceFile );
    try {
      // Any exception, including an entry missing from the map, is only logged at debug level, so
      // deleting the file still goes ahead.
      fOStream.close();
    } catch ( Exception e ) {
       cat.debug("Can't close " + shadowSourceFile, e);
    }

    File file = new File(shadowSourceFile);
    if(file.exists()){
      if(!file.delete()){
        cat.debug("Fail to delete "+shadowSourceFile);
      }
    }
  }

  public void SetConcurrentFlag() throws IOException
  {
    // The superclass is called first, then the runtime file is created under the working
    // directory, and its stream is opened only if none exists.
    super.SetConcurrentFlag();

    FileManager fManager = new FileManager();

    fManager.SetDirRoot(OZInformation.getWorkingDir());

    rtFileName = fManager.CreateFileName(CacheFrameworkManager.getFileNamePrefix());

    if( rawRTData == null ){
      rawRTData = new FOStream(this.rtFileName);
      if( rawRTData == null ){
        throw new IOException("out of memory");
      }
    }
  }

  public void SetOutputFileName(String fileName)
  {
    this.fileName = fileName;
  }

  public void WriteCachedDataToOutputStream(OZDataOutputStream stream) throws IOException{

    byte[] b = new byte[4096];

    // Copies the inherited cachedInputStream until a read returns zero or less, flushing after
    // each chunk.
    for(int size=0,total=0;(size=cachedInputStream.read(b,0,4096))>0;){

      total += size;

      stream.write(b,0,size);
      stream.flush();

    }
  }

  public void WriteCachedData(OZDataOutputStream stream, int dmSetType) throws IOException{

    // Set type 17 gets the same full layout as Write; any other type writes only the in-memory
    // bytes of the active stream.
    if( dmSetType == 17){

       WriteAddress(stream);
       WriteHeader(stream);

       //RawData size
       int size = 0;

       RandomAccessFile raf = new RandomAccessFile(fileName,"r");
       size = (int)(raf.length());
       raf.close();

       stream.writeInt(size);

       //records
       WriteRecords(stream);

       //body
       WriteBody(stream);
    }
    else
    {
      byte[] cd = null;

      if(!concurrentFlag)
      {
         rawData.flush();
         cd = rawData.GetBytes();
      }
      else
      {
        rawRTData.flush();
        cd = rawRTData.GetBytes();
        // In concurrent mode the runtime stream is closed once its bytes are taken, so it cannot
        // be written to afterwards.
        rawRTData.close();
      }

      //write rawdata
      stream.write(cd);

      stream.flush();
    }
  }

  public void CleanUp() throws IOException{

    // A null primary name returns before the runtime file is looked at, and a failed delete is
    // only logged as a warning.
    if( fileName == null ){
      return;
    }
    try{
      File file = new File(fileName);
      if(file.exists()){
        // The stream is closed before the delete because the open stream may still hold the file.
        if(rawData!=null)rawData.close();
        if(!file.delete()){
          cat.warn("Fail to delete "+fileName);
        }
      }
    }
    catch(SecurityException e){
      throw new IOException("Fail to delete "+fileName+": "+e.getMessage());
    }

    if( rtFileName == null ){
       return;
    }
    try{
      File file = new File(rtFileName);
      if(file.exists()){
        if(rawRTData!=null)rawRTData.close();
        if(!file.delete()){
          cat.warn("Fail to delete "+rtFileName);
        }
      }
    }
    catch(SecurityException e){
      throw new IOException("Fail to delete "+rtFileName+": "+e.getMessage());
    }
  }

  public void CleanUp(String cFileName) throws IOException{

    if( cFileName == null ){
      return;
    }
    try{
      File file = new File(cFileName);
      if(file.exists()){
        // rawData is closed whichever file name is passed in.
        if(rawData!=null)rawData.close();
        if(!file.delete()){
          cat.warn("Fail to delete "+cFileName);
        }
      }
    }
    catch(SecurityException e){
      throw new IOException("Fail to delete "+fileName+": "+e.getMessage());
    }
  }

  public void PrintInfo(PrintStream os){
    os.println();
    os.println("<< Intermediate File DataModule >>");
    // Superclass details are printed between a banner and blank lines.
    super.PrintInfo(os);
    os.println();
  }
}

/*
 * Keeps a version history for items in a local repository. backUp first prunes old versions by
 * count or age, then copies the live item into the history area as "<item>~<n>" next to a
 * ".cmt~<n>" record written through HistoryRecordStore. getHistoryInfos finds those records beside
 * an item and returns them sorted, and most other operations (list, clear, rollback, rename,
 * purge, and through getHistoryList also open and has) work from that array. Paths, buffer size,
 * maxVersions and retentionDays are static, so every instance shares them and the latest
 * constructor or setter call wins. The constructor must run first, since it sets
 * HistoryRecordStore.adapter and creates or reads version.dat.
 */
package oz.framework.repositoryex.adapter.local;

import com.forcs.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import oz.OZThreadLocal;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZFileWapper;
import oz.framework.repositoryex.adapter.impl.OZHistoryInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZHistoryInfoListImpl;
import oz.util.path.PathNormalizer;
import oz.version.OZSERVERFRAMEWORKVER;

public class LocalBackUpHistory
{
  /**
   * Normal logger. The force-debug logger below is used instead whenever OZThreadLocal holds a
   * non-empty value, as the log helpers at the end decide.
   */
  public static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+ ".OZLocalBackUpHistory");
  final static OZLog forceDebugLogger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+ OZThreadLocal.FORCEDEBUG + "OZLocalBackUpHistory");

  /**
   * Static and overwritten by every constructor call, so the last instance built sets it for all.
   */
  public static int bufferSize = 8192;

  /**
   * Caps the number of stored versions; 0 disables the count limit. The setter is an instance
   * method but changes the shared static value.
   */
  private static int maxVersions = 10;

  public void setMaxVersions(int max) {
    maxVersions = max;
  }

  /**
   * Age limit in days; 0 disables it. When this and maxVersions are both 0, backUp writes nothing.
   */
  private static int retentionDays = 0;

  public void setRetentionDays(int d)
  {
    retentionDays = d;
  }

  /**
   * Static roots shared by all instances: repositoryPath holds live items and historyPath holds
   * backups and records.
   */
  private static String repositoryPath;
  public static String historyPath;
  public static String historyName;

  /**
   * Turns a history file into a name relative to the repository path; getHistoryInfos builds its
   * ".cmt~" prefix from that name.
   */
  private RelativePathResolver nameEncoder  = null;
  private OZLocalRepositoryAdapter adapter = null;

  public LocalBackUpHistory(OZLocalRepositoryAdapter adapter, String path_, String history_, String name_, int bufSize_)
  {
    this.adapter = adapter;
    repositoryPath  = path_;
    historyPath     = history_;
    historyName     = name_;
    bufferSize = bufSize_;

    // Built after repositoryPath is assigned, so it resolves against the path just passed in.
    nameEncoder = new RelativePathResolver(repositoryPath);

    // Must be set before checkVersionInfo, because legacy conversion writes records through
    // HistoryRecordStore.
    HistoryRecordStore.adapter = adapter;
    try
    {
    	// An IOException here is only logged as a warning, so construction still succeeds without
    	// the version file.
    	checkVersionInfo();
    }
    catch (IOException e)
    {
      logWarn("Error occurred during handling version information. ", e);
    }

    forceDebugLogger.setPriority("FORCEDEBUG");
  }


  // Creates version.dat on first use and converts legacy history entries; otherwise logs the stored version.
  private void checkVersionInfo() throws IOException
  {
    // The marker file sits in the history root; whether it exists decides whether legacy
    // conversion runs.
    OZFileWapper curVerFile = new OZFileWapper(this.adapter.getHistoryWebDAV(), historyPath, "version.dat");
    if (!curVerFile.exists())
    {
      logDebug("Creating repository version information file. ");
      OZDataOutputStream dos = new OZDataOutputStream(curVerFile.getOutputStream());
      try
      {
        // Writes a fixed long marker; later starts only read it back for logging.
        dos.writeLong(20201209);
      }
      finally
      {
        dos.close();
      }

      try
      {
        // Runs only on the start that creates the marker. If conversion fails, the marker still
        // exists, so later starts do not try again.
        this.convertLegacyHistory();
        logInfo("Success to convert legacy history entries. ");
      }
      catch (OZRepositoryException e)
      {
        logException("Error occurred during converting legacy history entries. ", e);
      }

    }
    else
    {
      // An existing marker is only read and logged; its value does not change behaviour.
      long storedVersion = 0L;
      OZDataInputStream curVerStream = new OZDataInputStream(curVerFile.getInputStream());
      try
      {
        storedVersion = curVerStream.readLong();
      }
      finally
      {
        curVerStream.close();
      }

      logDebug("Current repository version : "+storedVersion);
    }
  }

/**
 * Returns true on every path that does not throw. Synchronized on this instance so that two
 * backups through it cannot pick the same next version number.
 */
public synchronized boolean backUp (String userName, String name, String description) throws OZRepositoryException
{
	boolean doBackup = false;
	// Both limits 0 means history is switched off: no copy and no record.
	if (maxVersions == 0 && retentionDays == 0)
	{
		return true;
	}

	try
	{


		OZHistoryInfoImpl[] hInfos = getHistoryInfos(name);

  	String filePath = name;
  	// The last element of the sorted array gives the current version, or -1 when there is no
  	// history so the first backup becomes 0. With versions 0..4 recorded, the new copy is "~5".
  	int version = 0 == hInfos.length ? -1 : hInfos[hInfos.length-1].getHistoryItemVersion();

		OZFileWapper srcFile = new OZFileWapper(
				this.adapter.getRootWebDAV(),
				repositoryPath,
				filePath);
		OZFileWapper srcFileParent = srcFile.getParentFile();
		// Creates the repository directory for the item if it is missing.
		srcFileParent.mkdirs();

		OZFileWapper desFile = new OZFileWapper(
				this.adapter.getHistoryWebDAV(),
				historyPath,
				filePath);
		OZFileWapper desFileParent = desFile.getParentFile();
		// Creates the history directory so that the output streams below can be opened.
		desFileParent.mkdirs();


		// With both limits set, expiry runs only once the count has reached maxVersions, and
		// deleteExpiredVersions then also caps how many it removes.
		if ((maxVersions != 0) && (retentionDays != 0))
		{
			if (hInfos.length >= maxVersions)
			{
				deleteExpiredVersions(srcFileParent.getCanonicalPath(), hInfos);
			}
			doBackup = true;
		}
		else if((maxVersions == 0) && (retentionDays != 0))
		{
			// With only retention set, expired versions are checked on every backup.
			deleteExpiredVersions(srcFileParent.getName(), hInfos);
			doBackup = true;
		}
		else if((maxVersions != 0) && (retentionDays == 0))
		{
			// With only a count limit, the oldest surplus entries go. With maxVersions 10 and 10
			// records, deleteCnt is 0, so nothing is removed and the new backup makes 11; from
			// then on each backup removes one, keeping 11.
			if (hInfos.length >= maxVersions)
			{
				deleteExcessVersions(srcFileParent, hInfos, maxVersions);
			}
			doBackup = true;
		}

		if(doBackup)
		{
			OZFileWapper historyZip = new OZFileWapper(
					this.adapter.getHistoryWebDAV(),
					desFileParent.getPath(),
					srcFile.getName()+'~'+(version+1));

			if (srcFile.exists())
			{
				// The record is stamped with the current time and written before the copy; both
				// carry the same version suffix.
				HistoryRecordStore.set(historyPath +File.separator +name +".cmt~"+(version+1), System.currentTimeMillis(), userName, description);
				copyFile(srcFile, historyZip);
			}
			else
				HistoryRecordStore.set(historyPath +File.separator +name +".cmt", System.currentTimeMillis(), userName, description);

		}


	}
	catch (Exception e)
	{
		// Any failure is logged and rethrown as OZRepositoryException carrying only the original
		// message.
		logError("fileHistoryBackUp error.." + e.getMessage());
		throw new OZRepositoryException (e.getMessage());
	}


	return true;
}


	/**
	 * Streams the whole source into the destination through a 100000-byte buffer. Errors are
	 * logged rather than thrown, so backUp still returns true after a failed copy.
	 */
	private static void copyFile(OZFileWapper oldFile, OZFileWapper newFile)
	{
		byte [] p1DataBuf = new byte [100000];
		InputStream  bis = null;
		OutputStream bos = null;

		try
		{
		   bis = oldFile.getInputStream();
		   bos = newFile.getOutputStream();

		   int nRead;
		   while(true){
			   synchronized(p1DataBuf)
			   {
				   nRead = bis.read(p1DataBuf);
				   // read returns -1 at end of stream, which ends the copy; otherwise exactly
				   // nRead bytes are written.
				   if(nRead == -1)
				   {
					   break;
				   }
				   else
				   {
					   bos.write(p1DataBuf, 0, nRead);
				   }
			   }
		   }
		}
		catch (Exception e)
		{
		   logException("fileCopy synchronized error = " + e.getMessage(), e);
		}
		finally
		{
			// Closes both streams in one try; an error there is logged only.
			try{bis.close();bos.close();}catch(Exception e){logException("fileCopy finally error" + e.getMessage(), e);}
		}

	}


  // Legacy entries are named "<item>~<user>_<version>_<x>"; they are moved to "<item>~<version>" with a ".cmt~<version>" record.
  private void convertLegacyHistory() throws OZRepositoryException, IOException
  {
    // The walk starts at the static history root and stops quietly if that root does not exist.
    OZFileWapper curDir = new OZFileWapper(this.adapter.getHistoryWebDAV(), this.historyPath);
    if (!curDir.exists())
    {
      return;
    }

    // Breadth-first walk without recursion: subdirectories are appended to the Vector while the
    // index loop runs, so they are visited later in the same loop.
    Vector dirsToSearch = new Vector();
    dirsToSearch.add(curDir);

    // Matches are collected first and renamed in a second pass, so renames cannot change the
    // listings during the walk.
    Vector backupTargets = new Vector();
    for(int idx = 0; idx < dirsToSearch.size(); idx++)
    {
      OZFileWapper toSearch = (OZFileWapper)dirsToSearch.elementAt(idx);
      OZFileWapper [] foundFiles = toSearch.listFiles();
      for(int fidx = 0; fidx < foundFiles.length; fidx++)
      {
        OZFileWapper foundFile = foundFiles[fidx];
        if (foundFile.isDirectory())
        {
          dirsToSearch.add(foundFile);
        }
        else
        {
          // The canonical path is used, so nameOnly is a full path. For "/h/a/r.ozr~u1_3_x",
          // nameOnly is "/h/a/r.ozr" and verSegs is ["u1","3","x"].
          String foundName = foundFile.getCanonicalPath();
          int verIndex = foundName.lastIndexOf('~');
          if (0 > verIndex)
          {
            continue;
          }

          String nameOnly = foundName.substring(0, verIndex);

          String verOnly = foundName.substring(verIndex + 1);
          String [] verSegs = oz.util.StringUtil2.split(verOnly, "_");
          // Only names with exactly three "_" segments after the last '~' count as legacy.
          // Converted files such as "r.ozr~3" have one segment and are skipped.
          if (null == verSegs || verSegs.length != 3)
          {
            continue;
          }

          // Layout: [0] item path, [1] user segment, [2] version segment, [3] file to move.
          Object [] entry = new Object[4];
          entry[0] = nameOnly;
          entry[1] = verSegs[0];
          entry[2] = verSegs[1];
          entry[3] = foundFile;

          backupTargets.add(entry);
        }
      }
    }

    for(int bkidx = 0; bkidx < backupTargets.size(); bkidx++)
    {
      Object [] backup = (Object [])backupTargets.elementAt(bkidx);
      String nameOnly = (String)backup[0];
      String newVer   = (String)backup[2];
      OZFileWapper toBackup = (OZFileWapper)backup[3];

      // The record takes the file's last-modified time and the user segment, with no description.
      HistoryRecordStore.set(nameOnly+".cmt~"+newVer, toBackup.lastModified(), (String)backup[1], null);

      // The new name is built from the full nameOnly path, giving "<item>~<version>" in the same
      // directory.
      OZFileWapper newHist = new OZFileWapper(this.adapter.getHistoryWebDAV(), nameOnly+'~'+newVer);
      toBackup.renameToFile(newHist);
    }

  }



	/**
	 * Deletes the record and copy of the first hInfos.length - maxVersions entries in sorted
	 * order; a zero or negative count deletes nothing. With 12 entries and a limit of 10, indexes
	 * 0 and 1 go.
	 */
	private static boolean deleteExcessVersions ( OZFileWapper historyRootFile, OZHistoryInfoImpl[] hInfos, int maxVersions ) throws OZRepositoryException
	{

		Hashtable hashInfo = new Hashtable();

		long begintime = Long.MAX_VALUE;

		int deleteCnt = hInfos.length - maxVersions;
		int i =0;

		OZHistoryInfoImpl versionInfo =null;
		for(;i<deleteCnt;i++)
		{
			versionInfo = hInfos[i];
			versionInfo.getCommentPath().delete();
			versionInfo.getItemPath().delete();

			logDebug("Deleting history record; "+versionInfo.getItemID()+" ver "+versionInfo.getHistoryItemVersion());
		}

		return true;
	}

	private static boolean deleteExpiredVersions ( String itemID, OZHistoryInfoImpl[] hInfos ) throws OZRepositoryException
	{
		int index = 0;
		// 24L forces long arithmetic: 30 days is 2,592,000,000 ms, which would overflow an int.
		long expireDate = System.currentTimeMillis() - (retentionDays*24L*60*60*1000);
		OZHistoryInfoImpl versionInfo = null;
		// Used as a cap only when maxVersions is non-zero; with maxVersions 0 the break below
		// never applies and every expired entry is deleted.
		int deleteCnt = hInfos.length - maxVersions;

		for(int i = 0; i<hInfos.length; i++)
		{
			versionInfo = hInfos[i];

			if(versionInfo.getHistoryCheckInTime()<expireDate)
			{
				versionInfo.getItemPath().delete();
				versionInfo.getCommentPath().delete();

				logDebug("Deleting history record; "+versionInfo.getItemID()+" ver "+versionInfo.getHistoryItemVersion());
				++index;
			}
			// Checked after each entry, so at most deleteCnt + 1 expired entries are removed. With
			// 10 entries and maxVersions 10, deleteCnt is 0 and the loop stops after the first
			// deletion.
			if((maxVersions != 0 )&& (index > deleteCnt) )
			{
				break;
			}
		}
		return true;
	}

  /**
   * Lists the records named "<relative name>.cmt~<n>" in the item's history directory, loads each
   * through HistoryRecordStore, and fills in the item id, name, version, copy path and record
   * path. Returns an empty array when the directory is missing.
   */
  private OZHistoryInfoImpl [] getHistoryInfos(String id) throws OZRepositoryException
  {
    OZFileWapper historyItem = new OZFileWapper(this.adapter.getHistoryWebDAV(), historyPath, id);
    String name = this.nameEncoder.getRelativeName(historyItem);
    OZFileWapper historyFile = historyItem.getParentFile();
    if (!historyFile.exists())
    {
      return new OZHistoryInfoImpl[0];
    }

    Vector searchResult = new Vector();
    OZFileWapper [] versionFiles = historyFile.listFiles(new VersionFileFilter(this, name + ".cmt~"), name + ".cmt~");
    for (int idx = 0; idx < versionFiles.length; idx++)
    {
      int verIdx = versionFiles[idx].getName().lastIndexOf('~');
      OZHistoryInfoImpl histInfo = null;
      try
      {
        histInfo = HistoryRecordStore.getHistoryInfo(versionFiles[idx].getCanonicalPath());
      }
      catch (IOException e)
      {
        throw new OZRepositoryException("Failed to retrieve path; "+e.getMessage());
      }
      histInfo.setItemID(id);
      histInfo.setItemName(name);
      // The version is the text after the last '~'; a non-numeric suffix makes parseInt throw
      // NumberFormatException.
      histInfo.setHistoryItemVersion(Integer.parseInt(versionFiles[idx].getName().substring(verIdx+1)));
      histInfo.setItemPath(new OZFileWapper(this.adapter.getHistoryWebDAV(), historyPath, id+'~'+histInfo.getHistoryItemVersion()));
      histInfo.setCommentPath(versionFiles[idx]);

      searchResult.add(histInfo);
    }

    // Callers rely on this order: backUp reads the last entry and deleteExcessVersions removes the
    // first ones.
    Collections.sort(searchResult, new VersionComparator(this));

    OZHistoryInfoImpl [] toRet = new OZHistoryInfoImpl[searchResult.size()];
    searchResult.copyInto(toRet);
    return toRet;
  }

	/**
	 * Deletes every versioned record and copy, plus the unversioned ".cmt" record. Always returns
	 * the count + 1, so 3 versions give 4 whether or not ".cmt" existed.
	 */
	public int purgeHistory(String path,String name) throws Exception
	{
		OZHistoryInfoImpl[] hInfos = getHistoryInfos(name);
		for(int i =0;i<hInfos.length;i++)
		{
			hInfos[i].getCommentPath().delete();
			hInfos[i].getItemPath().delete();
		}

		OZFileWapper delZiPparent =
			new OZFileWapper(this.adapter.getHistoryWebDAV(), historyPath, name+".cmt");
		if (delZiPparent.exists())
		{
			delZiPparent.delete();
		}
		return hInfos.length+1;
	}

  /**
   * Finds the history under newItemName and renames each copy and record to oldItemName, keeping
   * each version suffix. Returns the number of versions renamed.
   */
  public int renameHistory(String path, String newItemName, String oldItemName) throws OZRepositoryException
  {
    try
    {

      String hispath = PathNormalizer.normalize(path+"/"+newItemName);
      (new OZFileWapper(this.adapter.getRootWebDAV(), hispath)).getName();

      hispath = PathNormalizer.normalize(this.historyPath+"/"+newItemName);

      OZFileWapper hispathLV = new OZFileWapper(this.adapter.getHistoryWebDAV(), hispath);

      OZHistoryInfoImpl[] hInfos = getHistoryInfos(newItemName);

      PathNormalizer.normalize(this.historyPath+"/"+oldItemName);

      for (int i = 0; i< hInfos.length; i++)
      {
        OZHistoryInfoImpl oldhisinfo = hInfos[i];
        OZFileWapper oldfileitempath = oldhisinfo.getItemPath();
        OZFileWapper oldfilecommentpath = oldhisinfo.getCommentPath();

        // The suffix includes the '~', so "a.ozr~3" becomes oldItemName + "~3" in the same
        // directory.
        OZFileWapper newfileitempath = new OZFileWapper(this.adapter.getHistoryWebDAV(), oldfileitempath.getParent(), oldItemName+oldfileitempath.getName().substring(oldfileitempath.getName().lastIndexOf('~')));

        // Only the digits after '~' are kept, then re-joined with ".cmt~".
        String tmp = oldfilecommentpath.getName().substring(oldfilecommentpath.getName().lastIndexOf('~')+1);
        OZFileWapper newfilecommentpath = new OZFileWapper(this.adapter.getHistoryWebDAV(), oldfilecommentpath.getParent(), oldItemName+".cmt~"+tmp);

        oldfileitempath.renameToFile(newfileitempath);
        oldfilecommentpath.renameToFile(newfilecommentpath);
      }


      return hInfos.length;
    }
    catch (Exception e)
    {
      String errMsg = "Failed to rename history records; "+e.getMessage();
      logError(errMsg);
      throw new OZRepositoryException(e.getMessage());
    }
  }

	/**
	 * Wraps the sorted history entries in a list. Non-repository errors are logged, and all errors
	 * are rethrown with code 10606017.
	 */
	public OZHistoryInfoListImpl getHistoryList(String item) throws OZRepositoryException
  {
    try
    {
      OZHistoryInfoListImpl listGen = new OZHistoryInfoListImpl();
      int latestVersionNo = -1;

      OZHistoryInfoImpl[] hInfos = getHistoryInfos(item);
      for (int i = 0; i < hInfos.length; i++)
      {
        listGen.addHistoryInfo(hInfos[i]);
        latestVersionNo = (Math.max(hInfos[i].getHistoryItemVersion(), latestVersionNo));
      }

      return listGen;

    }
    catch (Exception e)
    {
      String errMsg = "fail to get item history: ";
      if (!(e instanceof OZRepositoryException))
      {
        logException(errMsg, e);
      }

      throw new OZRepositoryException(10606017, errMsg+e.getMessage());
    }

  }

  /**
   * Deletes every entry whose version equals the one given; if none matches, nothing happens.
   * Lookup errors from getHistoryInfos pass through unwrapped, since that call sits outside the
   * try.
   */
  public void clearItemVersion(String item, int version) throws OZRepositoryException
  {
    OZHistoryInfoImpl[] hInfos = getHistoryInfos(item);

    try
    {

      for (int i=0; i<hInfos.length; i++)
      {
        if (hInfos[i].getHistoryItemVersion() == version)
        {
          hInfos[i].getCommentPath().delete();
          hInfos[i].getItemPath().delete();
        }
      }
    }
    catch (Exception e)
    {
      String errMsg = "fail to clear item history: ";
      if (!(e instanceof OZRepositoryException))
      {
        logException(errMsg, e);
      }
      throw new OZRepositoryException(10606016, errMsg + e.getMessage());
    }
  }


  /**
   * Returns a buffered stream over the matching version, which the caller must close. Because the
   * last entry is pointed at the live file first, asking for the newest version reads the live
   * item. A missing version throws 10606015.
   */
  public InputStream openVersion(String item, int version) throws OZRepositoryException
  {
    try
    {
      OZHistoryInfoListImpl hInfos = getHistoryList(item);

    // The newest entry points at the live item in the repository.
    OZHistoryInfoImpl historyInfo =
    (OZHistoryInfoImpl)hInfos.getHistoryInfo(hInfos.getSize() -1);
    OZFileWapper latestFile = new OZFileWapper(this.adapter.getRootWebDAV(),
                PathNormalizer.normalize(this.repositoryPath),item);
    historyInfo.setItemPath(latestFile);

    for (int i=0; i<hInfos.getSize(); i++)
    {
      OZHistoryInfoImpl hisinfo = (OZHistoryInfoImpl)hInfos.getHistoryInfo(i);
      if (hisinfo.getHistoryItemVersion() == version)
      {
        OZFileWapper itemfile = hisinfo.getItemPath();
            BufferedInputStream bis = new BufferedInputStream(itemfile.getInputStream());
            return bis;

      }
    }

    }
    catch (Exception e)
    {
      String errMsg = "fail to get item at '"+item+"'";
      if (!(e instanceof OZRepositoryException))
      {
        logException(errMsg, e);
      }
      throw new OZRepositoryException(10606015,
                    errMsg + e.getMessage());
    }
    throw new OZRepositoryException(10606015,
              "Failed to get specified item; "+item+", ver : "+version);
  }

  /**
   * Reports whether the history list holds the version. Any exception is swallowed and gives
   * false.
   */
  public boolean hasVersion(String item, int version) throws OZRepositoryException
  {
    boolean result = false;
  try
  {
    OZHistoryInfoListImpl hInfos = getHistoryList(item);
    OZHistoryInfoImpl historyInfo = (OZHistoryInfoImpl)hInfos.getHistoryInfo(hInfos.getSize()-1);
      OZFileWapper latestFile = new OZFileWapper(this.adapter.getRootWebDAV(), PathNormalizer.normalize(this.repositoryPath), item);
    historyInfo.setItemPath(latestFile);

    for (int i = 0; i < hInfos.getSize(); i++)
    {
      OZHistoryInfoImpl hisinfo = (OZHistoryInfoImpl)hInfos.getHistoryInfo(i);
      if (hisinfo.getHistoryItemVersion() == version)
      {
          result = true;
        }
      }
    }
    catch (Exception e)
    {
    }
    return result;
  }

  /**
   * Deletes every version newer than the target, deletes the target's record, and moves the
   * target's copy over the live item. Returns only the count of newer versions removed: with
   * versions 0..5 and target 3, versions 4 and 5 go, 3 replaces the live file, and 2 is returned.
   */
  public int rollbackItem(String item, int version) throws OZRepositoryException
  {
    item = PathNormalizer.normalize(item);

    OZFileWapper newItemFile = new OZFileWapper(this.adapter.getRootWebDAV(), repositoryPath, item);

    int toRemoveCnt = 0;
  try
  {
    OZHistoryInfoImpl [] hInfos = this.getHistoryInfos(item);
    for (int j=0; j<hInfos.length; j++)
    {
      if (hInfos[j].getHistoryItemVersion() > version)
      {
                 hInfos[j].getCommentPath().delete();
                 hInfos[j].getItemPath().delete();
                 ++toRemoveCnt;
            }
      else if (hInfos[j].getHistoryItemVersion() == version)
      {
                 hInfos[j].getCommentPath().delete();
                 hInfos[j].getItemPath().renameToFile(newItemFile);
            }
    }
  }
  catch (Exception e)
  {
    String errMsg = "fail to rollback item: ";
    if (!(e instanceof OZRepositoryException))
    {
      logException(errMsg, e);
    }

    throw new OZRepositoryException(10606014,
                      errMsg + e.getMessage());
  }

    return toRemoveCnt;
}


  /**
   * Reads from the unversioned ".cmt" record and returns "" when there is none; getComment below
   * works the same way.
   */
  protected String getDescription(String name) throws OZRepositoryException
  {
	OZFileWapper itemHistory = new
    OZFileWapper(this.adapter.getHistoryWebDAV(),historyPath,name+".cmt");
    if(!itemHistory.exists()) { return ""; }
    return HistoryRecordStore.getDescription(itemHistory.getAbsolutePath());
  }
  protected String getComment(String name) throws OZRepositoryException
  {
    OZFileWapper itemHistory = new
    OZFileWapper(this.adapter.getHistoryWebDAV(),historyPath,name+".cmt");

  	if(!itemHistory.exists()) { return ""; }

    return HistoryRecordStore.getComment(itemHistory.getAbsolutePath());
  }

  protected void setDescription(String name, String description) throws OZRepositoryException
  {

    // Writes to the same unversioned ".cmt" record that getDescription reads.
    HistoryRecordStore.setDescription(historyPath+File.separator+name+".cmt", description);
  }

  /**
   * Category text lives in "category.cmt" inside the directory named by name, not beside it.
   */
  protected void setCategoryDescription(String name, String description) throws OZRepositoryException
  {
  	HistoryRecordStore.setDescription(historyPath+File.separator+name+File.separator+"category.cmt", description);
  }

  protected String getCategoryDescription(String name) throws OZRepositoryException
  {

	OZFileWapper itemHistory = new OZFileWapper(this.adapter.getHistoryWebDAV(),historyPath,name+File.separator+"category.cmt");
	if(!itemHistory.exists()) { return ""; }

    return HistoryRecordStore.getDescription(itemHistory.getAbsolutePath());
  }

  /**
   * Changes a versioned record only; a missing record throws 10606005 instead of creating one.
   */
  protected boolean setHistoryComment(String name, String description, int version) throws OZRepositoryException
  {
    OZFileWapper histFile = new OZFileWapper(this.adapter.getHistoryWebDAV(), historyPath, name+ ".cmt~" + version);
    if (!histFile.exists())
    {
      throw new OZRepositoryException(10606005, "HistoryItem file name is not exists " + "["+name+"]");
    }

    HistoryRecordStore.setComment(histFile.getAbsolutePath(), description);
    return true;
  }


  /**
   * Takes the last file in the listFiles result, without the sort getHistoryInfos applies, and
   * returns null when the directory or records are missing.
   */
  protected OZHistoryInfoImpl getHistoryItemLastVersion(String item) throws OZRepositoryException
  {
      OZFileWapper historyItem = new OZFileWapper(this.adapter.getHistoryWebDAV(), PathNormalizer.normalize(this.historyPath), item);
      String name = this.nameEncoder.getRelativeName(historyItem);
      OZFileWapper historyFile = historyItem.getParentFile();
      if (!historyFile.exists())
      {
        return null;
      }

      Vector searchResult = new Vector();

    OZFileWapper [] versionFiles = historyFile.listFiles(new VersionFileFilter(this, name + ".cmt~"), name + ".cmt~");
    int endIdx = versionFiles.length-1;
    if (0 > endIdx)
    {
      return null;
    }

    OZHistoryInfoImpl histInfo = null;
    try
    {
      histInfo = HistoryRecordStore.getHistoryInfo(versionFiles[endIdx].getCanonicalPath());
    }
    catch (IOException e)
    {
      throw new OZRepositoryException("Failed to retrieve path; "+e.getMessage());
    }
    int verIdx = versionFiles[endIdx].getName().lastIndexOf('~');
    histInfo.setItemID(item);
    histInfo.setItemName(name);
    histInfo.setHistoryItemVersion(Integer.parseInt(versionFiles[endIdx].getName().substring(verIdx+1)));
    histInfo.setItemPath(new OZFileWapper(this.adapter.getHistoryWebDAV(), historyPath, item+'~'+histInfo.getHistoryItemVersion()));
    histInfo.setCommentPath(versionFiles[endIdx]);

      return histInfo;
  }

  /**
   * Each log helper sends the message to the force-debug logger at FORCEDEBUG priority when the
   * thread-local value is non-empty, and to the normal logger otherwise.
   */
  public static void logDebug(String message)
  {
    if (!oz.util.StringUtil2.isEmpty(oz.OZThreadLocal.get()))
    {
      forceDebugLogger.setPriority("FORCEDEBUG");
      forceDebugLogger.debug(message);
    }
    else
    {
      LocalBackUpHistory.logger.debug(message);
    }
  }

  public static void logWarn(String message, Throwable warn)
  {
    if (!oz.util.StringUtil2.isEmpty(oz.OZThreadLocal.get()))
    {
      forceDebugLogger.setPriority("FORCEDEBUG");
      forceDebugLogger.warn(message, warn);
    }
    else
    {
      LocalBackUpHistory.logger.warn(message, warn);
    }
  }

  public static void logInfo(String message)
  {
    if (!oz.util.StringUtil2.isEmpty(oz.OZThreadLocal.get()))
    {
      forceDebugLogger.setPriority("FORCEDEBUG");
      forceDebugLogger.info(message);
    }
    else
    {
      LocalBackUpHistory.logger.info(message);
    }
  }

  public static void logError(String message)
  {
    if (!oz.util.StringUtil2.isEmpty(oz.OZThreadLocal.get()))
    {
      forceDebugLogger.setPriority("FORCEDEBUG");
      forceDebugLogger.error(message);
    }
    else
    {
      LocalBackUpHistory.logger.error(message);
    }
  }

  public static void logException(String method, Throwable t)
  {
    if (!oz.util.StringUtil2.isEmpty(oz.OZThreadLocal.get()))
    {
      forceDebugLogger.setPriority("FORCEDEBUG");
      forceDebugLogger.error(method, t);
    }
    else
    {
      LocalBackUpHistory.logger.error(method, t);
    }
  }

}

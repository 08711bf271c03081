/*
 * Reads and writes repository items as files under categoryPath, rooted at the adapter's WebDAV
 * root: creating, renaming, deleting, reading, checking out and checking in. Most ID-taking
 * methods first reject IDs with a ".." segment, then build an OZFileWapper from the root,
 * categoryPath and ID; RelativePathResolver turns files back into root-relative IDs and names.
 * Write operations refuse the guest user and names that BackupFileManager protects, and when the
 * adapter has an item history they record backups, renames or purges in its store. Batch methods
 * report per-index failures through caller-supplied errorCodes and errorMessages arrays. Several
 * operations simply throw "Not supported." with code 10611001.
 */
package oz.framework.repositoryex.adapter.local;

import com.forcs.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import oz.OZThreadLocal;
import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZFileWapper;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.OZRepositoryItem;
import oz.framework.repositoryex.adapter.impl.OZHistoryInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoImpl;
import oz.framework.repositoryex.info.IOZHistoryInfoList;
import oz.framework.repositoryex.info.IOZItemInfo;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.server.OZServer;
import oz.util.StringUtil2;

public class LocalRepositoryItem implements OZRepositoryItem{
	private OZLocalRepositoryAdapter adapter = null;
	public OZLog log = null;
	public OZLog debugLog = null;
	public String categoryPath = "";
	/**
	 * Size of the byte array used for each copy in createItem and checkInItem, and of every
	 * BufferedInputStream returned by getItems and checkOutItem; the constructor overwrites this
	 * default.
	 */
	public int bufferSize = 8192;
	/**
	 * Maps files back to IDs: getPathFromRoot gives the root-relative path returned as an item ID,
	 * and getRelativeName gives the name used for protected-file checks and item info.
	 */
	private RelativePathResolver naming = null;
	/**
	 * Only read by the time-based branches of getItems, to fetch an item's history list.
	 */
	private OZRepositoryAdapterManager adapterManager = null;
	/**
	 * Characters that modifyItemName rejects anywhere in the new item name, including the
	 * typographic opening double quote.
	 */
	private static String invalidNameChars = "\\/:*?\u201c<>|";
	
	/**
	 * Decides which relative names are protected from writes and deletes, and removes an item's
	 * backup copy from the temp directory after a rename or delete.
	 */
	private BackupFileManager backupManager = new BackupFileManager();
	
	public LocalRepositoryItem(OZLocalRepositoryAdapter adapter, OZLog _log, String categoryPath, int bufferSize)
	{
		this.adapter = adapter;
		this.log = _log;
		this.categoryPath = categoryPath;
		this.bufferSize = bufferSize;
		this.naming = new RelativePathResolver(categoryPath);
		// If the factory throws, the exception is swallowed and adapterManager stays null, so
		// construction never fails on it.
		try{
			adapterManager = OZRepositoryAdapterFactory.getInstance();
		}catch(Exception e){
			
		}
	}

	@Override
	public IOZRepository getOZRepository() {
		return this.adapter;
	}

	@Override
	public int getAccessTypeItem() {
		return 262135;
	}

	/**
	 * Writes each stream to a file under categoryPath and returns the same itemNames array, each
	 * entry replaced by the item's root-relative ID, or by "" when writing it failed. errorCodes
	 * and errorMessages must be at least as long as itemNames.
	 */
	@Override
	public String[] createItem(
			Object user,
			String[] itemNames,String[] extraNames,
			InputStream[] ioss, String comment,
			int[] errorCodes,
			String[] errorMessages) throws OZRepositoryException {
		
		if(itemNames==null) {
			throw new OZRepositoryException("ERROR : Item Name is null.");
		}
		// user.toString() is compared with the guest ID, so user must be non-null; the guest may
		// not create items.
		if(OZLocalRepositoryAdapter.GUEST_ID.equals(user.toString()))
		{
			throw new OZRepositoryException(10606001,"To create item user must have WRITE permission to item");
		}
		BufferedOutputStream dos = null;
		OZFileWapper file = null;
		for(int i=0; i< itemNames.length; i++)
		{
			// A ".." or protected-name check throws out of the whole call, so items already
			// written earlier in the loop stay on disk while later ones are never attempted.
			if(hasParentReference(itemNames[i]))
			{
				throw new OZRepositoryException(10606001,"Invalid item name : "+itemNames[i]);
			}
			file = new OZFileWapper(this.adapter.getRootWebDAV(), this.categoryPath, itemNames[i]);
			String itemName = naming.getRelativeName(file);
			if(backupManager.isProtectedFile(itemName))
			{
				throw new OZRepositoryException(10606030,"'"+itemNames[i]+"' is System protection file");
			}
			try{
				dos = new BufferedOutputStream(file.getOutputStream());
				byte data[] = new byte[this.bufferSize];
				int len = 0;
				// A null input stream skips the copy, so nothing is written through the opened
				// output stream; read returning -1 ends the loop.
				while(ioss[i]!=null  && (len=ioss[i].read(data))>=0){
					dos.write(data, 0, len);
				}
				dos.close();
				// Only reached after a complete copy, so itemNames[i] becomes an ID only for
				// stored items.
				itemNames[i] = naming.getPathFromRoot(file);
			}catch (Exception e) {
				log.error(e.getMessage(), e);
				errorCodes[i] = 10606001;
				// Error text is the message, "//", then the full stack trace; every batch method
				// here uses this layout.
				StringBuffer sb = new StringBuffer();
				sb.append(e.getMessage());
				sb.append("//");
				sb.append(StringUtil2.stackTraceToString(e));
				errorMessages[i] = sb.toString();
				itemNames[i] = "";
			}finally{
				// Closes the stream when the copy threw before the explicit close.
				if(dos!=null){try{dos.close();}catch(IOException e){}}
			}
			// History backup runs after each item's write attempt, whether it succeeded or not,
			// using the current itemNames[i].
			if (adapter.getRepositoryItemHistory() != null) {
				((LocalItemHistory) adapter.getRepositoryItemHistory()).store.backUp(
						user.toString(), itemNames[i], comment);
			}
		}
		return itemNames;
	}

	/**
	 * Renames an item and returns its new root-relative ID. Checks run in order: empty ID, ".." in
	 * the ID, forbidden characters in the new name, empty new name, guest user; each throws before
	 * the file system is touched.
	 */
	@Override
	public String modifyItemName(Object user, String itemID, String itemName, String comment) throws OZRepositoryException 
	{
		if(itemID==null || "".equals(itemID)) throw new OZRepositoryException("ERROR : Item ID :"+itemID);
		if(hasParentReference(itemID)) throw new OZRepositoryException("ERROR : Source file name is not exists.");
		if(StringUtil2.containsAnyChar(invalidNameChars, itemName)) throw new OZRepositoryException(10607006,"Catagory name can not contain '\\, /, :, *, ?, \u201c, <, >, |'  characters.");
		if(itemName==null || "".equals(itemName)) throw new OZRepositoryException("ERROR : New ItemName :"+itemName);
		if(OZLocalRepositoryAdapter.GUEST_ID.equals(user.toString()))
		{
			throw new OZRepositoryException(10606008,"To modify item name user must have WRITE permission to item");
		}
		OZFileWapper prevFile = new OZFileWapper(this.adapter.getRootWebDAV(), this.categoryPath, itemID);
		if(prevFile.exists()){
			// The target is built from the source file's parent directory and the new name, so an
			// existing file there blocks the rename instead of being replaced.
			OZFileWapper newOZFile = new OZFileWapper(this.adapter.getRootWebDAV(), categoryPath, prevFile.getParentFile().getAbsolutePath(), itemName);
			if(newOZFile.exists()){
				throw new OZRepositoryException("ERROR : Target file name is exists.");
			}
			// History is renamed only after the file rename succeeds; a failed rename throws and
			// leaves history untouched.
			if(prevFile.renameToFile(newOZFile)){ // renaming item
				if (adapter.getRepositoryItemHistory() != null) {
					((LocalItemHistory) adapter.getRepositoryItemHistory()).store.renameHistory(categoryPath,itemID,naming.getPathFromRoot(newOZFile)); // renaming item
				}
			}else{
				throw new OZRepositoryException("ERROR : Fail to rename item :"+itemID);
			}
			// The backup keyed by the old ID is removed once the rename is done.
			backupManager.removeBackupFile(OZRepositoryAdapterManager.getTempDirectory(), itemID);
			return naming.getPathFromRoot(newOZFile);
		}else{
			throw new OZRepositoryException("ERROR : Source file name is not exists.");
		}
	}

	/**
	 * Deletes each item file and returns one flag per ID. A null ID array returns an empty array
	 * before the guest check; other failures, including ".." and protected names, are recorded at
	 * their index and the loop continues.
	 */
	@Override
	public boolean[] deleteItem(Object user, String[] itemIDs, boolean[] recursive,
			String comment, int[] errorCodes, String[] errorMessages)
			throws OZRepositoryException {
		if(itemIDs == null) {
			return new boolean[0];
		}
		if(OZLocalRepositoryAdapter.GUEST_ID.equals(user.toString()))
		{
			throw new OZRepositoryException(10606002,"To delete item user must have WRITE permission to item");
		}
		OZFileWapper file = null;
		boolean[] results = new boolean[itemIDs.length];
		for(int i=0; i< itemIDs.length; i++){
			try{
				if(hasParentReference(itemIDs[i]))
				{
					throw new OZRepositoryException(10606002,"fail to delete item : " + itemIDs[i]);
				}
				file = new OZFileWapper(this.adapter.getRootWebDAV(), this.categoryPath, itemIDs[i]);
				String itemName = naming.getRelativeName(file);
				if(backupManager.isProtectedFile(itemName))
				{
					throw new OZRepositoryException(10606030,"'"+itemIDs[i]+"' is System protection file");
				}
				results[i] = file.delete();
				// History purge and backup removal happen only for files the delete actually
				// removed, so a failed delete keeps its history.
				if(results[i]){
					if (adapter.getRepositoryItemHistory() != null) {
						((LocalItemHistory) adapter.getRepositoryItemHistory()).store.purgeHistory(this.categoryPath, itemIDs[i]); // remove all history file
					}
				}
				if(results[i]){
					backupManager.removeBackupFile(OZRepositoryAdapterManager.getTempDirectory(), itemIDs[i]);
				}
				// A delete that returns false without throwing gets a short message with no stack
				// trace.
				if(!results[i]){
					errorCodes[i] =10606002;
					errorMessages[i] = "fail to delete item : " + itemIDs[i];
				}
			}catch(Exception e){
				log.error(e.getMessage(), e);
				errorCodes[i] =10606002;
				StringBuffer sb = new StringBuffer();
				sb.append(e.getMessage());
				sb.append("//");
				sb.append(StringUtil2.stackTraceToString(e));				
				errorMessages[i] = sb.toString();
				results[i] = false;
			}
		}
		return results;
	}

	@Override
	public boolean[] unDeleteItem(Object user, String[] itemIDs, String comment,
			int[] errorCodes, String[] errorMessages)
			throws OZRepositoryException {
		throw new OZRepositoryException(10611001,"Not supported.");
	
	}

	@Override
	public boolean modifyItemDesc(Object user, String itemID, String desc)
			throws OZRepositoryException {
		// Descriptions live in the item history component; without one the call fails as
		// unsupported.
		if (adapter.getRepositoryItemHistory() == null) throw new OZRepositoryException(10611001,"Not supported.");
		((LocalItemHistory) adapter.getRepositoryItemHistory()).setDescription(itemID, desc);
		return true;
	}
	
	/**
	 * Builds item info from the file on disk: IDs and names from naming, size and modification
	 * time from the file, and fixed values for checkout state (checked out by the caller), creator
	 * and deletable. Permission is 7 in bare standalone mode or for non-guest users, and 3 for the
	 * guest.
	 */
	@Override
	public IOZItemInfo getItemInfo(Object user, String itemID) 	throws OZRepositoryException {
		if(itemID==null || "".equals(itemID)) throw new OZRepositoryException("ERROR : Item ID :"+itemID);
		if(hasParentReference(itemID)){
			throw new OZRepositoryException("ERROR : Item file name is not exists :"+itemID);
		}
		OZFileWapper file  = new OZFileWapper(this.adapter.getRootWebDAV(), categoryPath, itemID);
		if(file.exists()){
			OZItemInfoImpl itemInfo = new OZItemInfoImpl();
			itemInfo.setCategoryID(naming.getPathFromRoot(file.getParentFile()));
			itemInfo.setCategoryName(naming.getRelativeName(file.getParentFile()));
			itemInfo.setCheckOut(true);
			itemInfo.setCheckOutLocalPath("");
			itemInfo.setCheckOutUser(user.toString());
			itemInfo.setComment("");
			itemInfo.setComment("");
			itemInfo.setCreateUserID("");
			itemInfo.setCreateUserName("");
			itemInfo.setDeletable(false);
			itemInfo.setDesc("");
			itemInfo.setItemID(naming.getPathFromRoot(file));
			itemInfo.setItemName(naming.getRelativeName(file));
			if(OZServer.isBareStandAlone){
				itemInfo.setPerm(7);
			}else{
				if(OZLocalRepositoryAdapter.GUEST_ID.equals(user.toString()))
				{
					itemInfo.setPerm(3);
				}else{
					itemInfo.setPerm(7);
				}
			}
			itemInfo.setUpdateTime(file.lastModified());
			itemInfo.setSize(file.length());
			// With history present, the description and the latest check-in comment replace the
			// empty defaults set above.
			if (null != adapter.getRepositoryItemHistory()) {
				itemInfo.setDesc(((LocalItemHistory) adapter.getRepositoryItemHistory()).getDescription(itemID));
				OZHistoryInfoImpl itemHistory = ((LocalItemHistory) adapter.getRepositoryItemHistory()).getHistoryItemLastVersion(itemID);
				if (itemHistory != null) {
					itemInfo.setComment(itemHistory.getHistoryCheckInComment());
				}
			}
			return itemInfo;
		}else{
			throw new OZRepositoryException("ERROR : Item file name is not exists :"+itemID);
		}
	}

	@Override
	public boolean hasTheItem(Object user, String itemID)
			throws OZRepositoryException {
		// Only a null or empty ID throws; an ID with a ".." segment reports false and the file is
		// never looked up.
		if(itemID==null || "".equals(itemID)) throw new OZRepositoryException("ERROR : Item ID :"+itemID);
		if(!hasParentReference(itemID) && new OZFileWapper(this.adapter.getRootWebDAV(), this.categoryPath, itemID).exists()){
			return true;
		}else{
			return false;
		}
	}

	@Override
	public InputStream[] getItems(Object user, String[] itemIDs, int[] errorCodes, String[] errorMessages)
			throws OZRepositoryException {
		// Plain read of the current files; time 0 disables the history lookup.
		return this.getItems(user, itemIDs, errorCodes, errorMessages, 0);
	}
	
	
	/**
	 * Opens a buffered stream per ID; a failed entry gets null, code 10606004 and a message. When
	 * time > 0 the stream reads the version in effect at that time, found through the item
	 * history.
	 */
	@Override
	public InputStream[] getItems(Object user, String[] itemIDs, int[] errorCodes, String[] errorMessages, long time) throws OZRepositoryException{
		if(itemIDs==null) throw new OZRepositoryException("ERROR : Item ID is null.");
		OZFileWapper file = null;
		BufferedInputStream[] bis = new BufferedInputStream[itemIDs.length];
		for(int i=0; i< itemIDs.length; i++)
		{
			file = null;
			try{
				if(hasParentReference(itemIDs[i])){
					throw new OZRepositoryException(10606004,"File Not Found :"+itemIDs[i]);
				}
				try{
					if(time>0){
						// Walks the history list from newest to oldest and stops at the first
						// check-in no later than time. Example: check-in times 100, 200, 300 with
						// time 250 skip index 2 and pick the archived file at index 1; time 350
						// picks index 2, the newest, so the live file is read; time 50 matches
						// nothing and the item fails.
						IOZHistoryInfoList infoList = adapterManager.getOZRepositoryItemHistory().getHistoryItemList(user, itemIDs[i]);
						int size = infoList.getSize()-1;
						for(int j=size; 0<=j; j--){
							if(infoList.getHistoryInfo(j).getHistoryCheckInTime()>time){ // find archive file 
							}else{
								if(j==size){ // current is lastest
									file = new OZFileWapper(this.adapter.getRootWebDAV(), categoryPath, itemIDs[i]);
								}else{
									file = ((OZHistoryInfoImpl)infoList.getHistoryInfo(j)).getItemPath();
								}
								break;
							}
						}
						if(file==null) throw new OZRepositoryException(10606004,"File Not Found :"+itemIDs[i]);
					}else{
						file = new OZFileWapper(this.adapter.getRootWebDAV(), categoryPath, itemIDs[i]);
					}
					// The inner catch turns any failure here, including opening the stream, into a
					// "File Not Found" error that the outer catch records.
					bis[i] = new BufferedInputStream(file.getInputStream(), bufferSize);
				}catch(Exception e){
					throw new OZRepositoryException(10606004,"File Not Found :"+file.getAbsolutePath());
				}
			}catch (Exception e) {
				// logError rather than log.error, so the destination depends on the thread's debug
				// setting.
				logError(e.getMessage(), e);
				errorCodes[i] = 10606004;
				StringBuffer sb = new StringBuffer();
				sb.append(e.getMessage());
				sb.append("//");
				sb.append(StringUtil2.stackTraceToString(e));				
				errorMessages[i] = sb.toString();
				bis[i] = null;
			}
		}
		return bis;
	}

	@Override
	public InputStream[] getItems(Object user, String[] itemIDs, boolean[] asinc,
			long[] dates, int[] errorCodes, String[] errorMessages) throws OZRepositoryException {
		return this.getItems(user, itemIDs, asinc, dates, errorCodes, errorMessages,0);
	}
	
	
	/**
	 * Same file selection as the five-argument time-based getItems, plus a freshness check that
	 * both reads and writes dates. Failed entries also get dates[i] = 0.
	 */
	@Override
	public InputStream[] getItems(Object user, String[] itemIDs, boolean[] asinc,
			long[] dates, int[] errorCodes, String[] errorMessages, long time) throws OZRepositoryException {
		if(itemIDs==null){
			throw new OZRepositoryException("ERROR : Item ID is null.");
		}
		OZFileWapper file = null;
		BufferedInputStream[] bis = new BufferedInputStream[itemIDs.length];
		for(int i=0; i< itemIDs.length; i++)
		{
			file = null;
			try{
				if(hasParentReference(itemIDs[i])){
					throw new OZRepositoryException("ERROR : Item file name is not exists :"+itemIDs[i]);
				}
				try{
					if(time>0){
						IOZHistoryInfoList infoList = adapterManager.getOZRepositoryItemHistory().getHistoryItemList(user, itemIDs[i]);
						int size = infoList.getSize()-1;
						for(int j=size; 0<=j; j--){
							if(infoList.getHistoryInfo(j).getHistoryCheckInTime()>time){ // find archive file 
							}else{
								if(j==size){ // current is lastest
									file = new OZFileWapper(this.adapter.getRootWebDAV(), categoryPath, itemIDs[i]);
								}else{
									file = ((OZHistoryInfoImpl)infoList.getHistoryInfo(j)).getItemPath();
								}
								break;
							}
						}
						if(file==null) throw new OZRepositoryException(10606004,"File Not Found :"+itemIDs[i]);
					}else{
						file = new OZFileWapper(this.adapter.getRootWebDAV(), categoryPath, itemIDs[i]);
					}
					
					if(!file.exists()){
						throw new OZRepositoryException(10606004,"File Not Found :"+file.getAbsolutePath());
					}else{
						// Example: a caller holding 1700 for a file last modified at second 1700
						// gets a null stream and dates[i] = 0; if the file changed at 1750, it
						// gets a stream and 1750. A null stream with no error code means
						// unchanged, not failed.
						if(dates[i] == RelativePathResolver.getModifiedTimeSeconds(file))
						{
							dates[i] = 0;
							bis[i] = null;
						}else{
							bis[i] = new BufferedInputStream(file.getInputStream(), bufferSize);
							dates[i] = RelativePathResolver.getModifiedTimeSeconds(file);
						}
					}
				}catch(Exception e){
					throw new OZRepositoryException(10606004,"File Not Found :"+file.getAbsolutePath());
				}
				file = null;
			}catch (Exception e) {
				logError(e.getMessage(), e);
				errorCodes[i] = 10606004;
				StringBuffer sb = new StringBuffer();
				sb.append(e.getMessage());
				sb.append("//");
				sb.append(StringUtil2.stackTraceToString(e));	
				errorMessages[i] = sb.toString();
				bis[i] = null;
				dates[i] = 0;
			}
		}
		return bis;
	}

	@Override
	public boolean modifyItemTime(Object user, String itemID, long date)
			throws OZRepositoryException {
		throw new OZRepositoryException(10611001,"Not supported.");
	}

	/**
	 * Returns a stream only when the file's modification time in seconds is later than dates[i];
	 * an equal or older time gives null with no error code. Guests are refused for the whole call.
	 */
	@Override
	public InputStream[] checkOutItem(Object user, String[] itemIDs,
			String[] extras, long[] dates, String[] localPaths, int[] errorCodes,
			String[] errorMessages) throws OZRepositoryException {
		 
		if(itemIDs==null) throw new OZRepositoryException("ERROR : Item ID is null.");
		if(OZLocalRepositoryAdapter.GUEST_ID.equals(user.toString()))
		{
			throw new OZRepositoryException(10606012,"To checkout item user must have WRITE permission to item");
		}
		OZFileWapper file = null;
		BufferedInputStream[] bis = new BufferedInputStream[itemIDs.length];
		for(int i=0; i< itemIDs.length; i++){
			try{
				if(hasParentReference(itemIDs[i])){
					throw new OZRepositoryException(10606012,"File Not Found :"+itemIDs[i]);
				}
				file = new OZFileWapper(this.adapter.getRootWebDAV(), categoryPath, itemIDs[i]);
				long time = RelativePathResolver.getModifiedTimeSeconds(file);
				if(time > dates[i]){
					bis[i] = new BufferedInputStream(file.getInputStream(), bufferSize);
				}else{
					bis[i] = null;
				}
			}catch (Exception e) {
				log.error(e.getMessage(), e);
				errorCodes[i] = 10606012;
				StringBuffer sb = new StringBuffer();
				sb.append(e.getMessage());
				sb.append("//");
				sb.append(StringUtil2.stackTraceToString(e));
				errorMessages[i] = sb.toString();
				bis[i] = null;
			}
		}
		return bis;
	}

	@Override
	public String[] createItem(Object user, String[] itemNames,
			String[] localPaths, InputStream[] ioss, String comment ,
			long[] dates, int[] errorCodes, String[] errorMessages)
			throws OZRepositoryException {
		throw new OZRepositoryException(10611001,"Not supported.");
	}

	/**
	 * Overwrites each item's file with its stream and reports success per ID. Unlike createItem,
	 * ".." and protected names are recorded as per-item failures inside the try instead of
	 * aborting the call; a history backup still follows every attempt.
	 */
	@Override
	public boolean[] checkInItem(Object user, String[] itemIDs, InputStream[] ioss,
			String comment,boolean[] complete, int[] errorCodes, String[] errorMessages)
			throws OZRepositoryException {
		if(itemIDs==null){
			throw new OZRepositoryException("ERROR : Item IDs is null.");
		}
		if(OZLocalRepositoryAdapter.GUEST_ID.equals(user.toString()))
		{
			throw new OZRepositoryException(10606011,"To checkin item user must have WRITE permission to item");
		}
		boolean[] results = new boolean[itemIDs.length];
		BufferedOutputStream dos = null;
		OZFileWapper file = null;
		for(int i=0; i< itemIDs.length; i++){
			try{
				if(hasParentReference(itemIDs[i])){
					throw new OZRepositoryException(10606011,"Invalid item ID : "+itemIDs[i]);
				}
				file = new OZFileWapper(this.adapter.getRootWebDAV(), categoryPath, itemIDs[i]);
				String itemName = naming.getRelativeName(file);
				if(backupManager.isProtectedFile(itemName))
				{
					throw new OZRepositoryException(10606030,"'"+itemIDs[i]+"' is System protection file");
				}
				dos = new BufferedOutputStream(file.getOutputStream());
				byte data[] = new byte[this.bufferSize];
				int len = 0;
				while(ioss[i]!=null  && (len=ioss[i].read(data))>=0){
					dos.write(data, 0, len);
				}
				dos.close();
				results[i] = true;
			}catch(Exception e){
				log.error(e.getMessage(), e);
				errorCodes[i] = 10606011;
				StringBuffer sb = new StringBuffer();
				sb.append(e.getMessage());
				sb.append("//");
				sb.append(StringUtil2.stackTraceToString(e));
				errorMessages[i] = sb.toString();
				results[i] = false;
			}finally{
				if(dos!=null){try{dos.close();}catch(IOException e){}}
			}
			if (adapter.getRepositoryItemHistory() != null) {
				((LocalItemHistory) adapter.getRepositoryItemHistory()).store.backUp(
						user.toString(), itemIDs[i], comment);
			}
		}
		return results;
	}

	@Override
	public boolean[] checkInItem(Object user, String[] itemIDs,
			InputStream[] ioss, String comment, boolean[] recursive,
			long[] dates, int[] errorCodes, String[] errorMessages)
			throws OZRepositoryException {
		throw new OZRepositoryException(10611001,"Not supported.");
	}

	@Override
	public InputStream[] undoCheckOutItem(Object user, String[] itemIDs,
			boolean[] recursive, int[] errorCodes, String[] errorMessages)
			throws OZRepositoryException {
		throw new OZRepositoryException(10611001,"Not supported.");
	}

	/**
	 * Every requested ID is reported as checked out by the caller, one true per entry; itemIDs
	 * must be non-null.
	 */
	public boolean[] isCheckOutUser(Object user, String[] itemIDs) throws OZRepositoryException {
		boolean[] results = new boolean[itemIDs.length];
		Arrays.fill(results, true);
		return results;
	}

	@Override
	public IOZItemInfoList getItemInfoListInCategory(Object user,
			String categoryID, boolean isRange)
			throws OZRepositoryException {
		throw new OZRepositoryException(10611001,"Not supported.");
	}

	@Override
	public int getItemVersionByDatetime(Object user, String itemID) throws OZRepositoryException {
		throw new OZRepositoryException(10611001,"Not supported.");
	}

	@Override
	public String[] createItem(Object user, String[] itemNames,
			String[] localPaths, InputStream[] ioss, String comment, int[] errorCodes,
			String[] errorMessages,String extra) throws OZRepositoryException {
		// Delegates to the seven-argument createItem, passing localPaths as extraNames; extra is
		// dropped.
		return createItem(user, itemNames, localPaths, ioss, comment, errorCodes, errorMessages);
	}

	@Override
	public String modifyItemName(Object user, String itemID, String itemName, String localPath, String extra)
			throws OZRepositoryException {
		// Delegates to the four-argument modifyItemName with localPath in the comment position;
		// extra is dropped.
		return modifyItemName(user, itemID, itemName, localPath);
	}

	@Override
	public boolean[] deleteItem(Object user, String[] itemIDs, boolean[] recursive,
			String comment, int[] errorCodes, String[] errorMessages,String extra)
			throws OZRepositoryException {
		return deleteItem(user, itemIDs, recursive, comment, errorCodes, errorMessages);
	}

	@Override
	public boolean[] checkInItem(Object user, String[] itemIDs,
			InputStream[] ioss, String comment, boolean[] recursive,
			int[] errorCodes, String[] errorMessages,String extra)
			throws OZRepositoryException {
		// Delegates to the seven-argument checkInItem, whose complete parameter receives
		// recursive; extra is dropped.
		return checkInItem(user, itemIDs, ioss,comment, recursive, errorCodes, errorMessages);
	}

	
	/**
	 * Splits on both '/' and '\' and matches only whole ".." segments. Example: "a/../b" and
	 * "..\x" give true, while "a..b" and "..." give false; null gives false.
	 */
	private static boolean hasParentReference(String path){
		if(path==null) return false;
		String[] parts = path.split("[/\\\\]");
		for(int i=0; i<parts.length; i++){
			if("..".equals(parts[i])) return true;
		}
		return false;
	}

	/**
	 * When debug is not enabled for the current thread's context, the error goes to debugLog at
	 * FORCEDEBUG priority; otherwise it goes to log.
	 */
	public void logError(String message, Throwable tr){
		if(!StringUtil2.isDebugEnabled(OZThreadLocal.get())){
			debugLog.setPriority("FORCEDEBUG");
			debugLog.error(message, tr);
		}else{
			log.error(message, tr);
		}
	}

	
}

/*
 * Maps repository category operations onto a directory tree under basePath, reached through the
 * adapter's root WebDAV handle: categories are directories and items are files inside them. Each
 * caller-supplied path normally passes through checkPath before it is joined to basePath, and
 * files are turned back into IDs by a RelativePathResolver built from the same basePath. Batch
 * operations record each entry's failure at the same index of the caller's comErr and errMessage
 * arrays and continue, while single-target operations throw OZRepositoryException. Most writes
 * refuse callers whose accessInfo string equals GUEST_ID. Extended overloads drop their extra
 * arguments and delegate to the basic forms.
 */
package oz.framework.repositoryex.adapter.local;

import com.forcs.log4oz.OZLog;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;

import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZFileWapper;
import oz.framework.repositoryex.adapter.OZRepositoryCategory;
import oz.framework.repositoryex.adapter.impl.OZCategoryInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZCategoryInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoListImpl;
import oz.framework.repositoryex.info.IOZCategoryInfo;
import oz.framework.repositoryex.info.IOZCategoryInfoList;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.server.OZServer;
import oz.util.FilePathUtil;
import oz.util.StringUtil2;

/**
 * Implements OZRepositoryCategory for the local adapter. The adapter supplies the WebDAV root,
 * builds item infos and keeps item history backups.
 */
public class LocalCategoryAdapter implements OZRepositoryCategory{

	/**
	 * Supplies getRootWebDAV for every path, getRepositoryItem for item listings and
	 * getRepositoryItemHistory for backups after item creation. It is also returned as the owning
	 * repository.
	 */
	private OZLocalRepositoryAdapter aAdapter = null;

	/**
	 * Receives each caught exception before it is mapped to an error code, an array slot or a
	 * rethrown OZRepositoryException.
	 */
	public OZLog log = null;

	/**
	 * Directory that all category and item IDs are resolved against. IDs returned to callers are
	 * relative to it through codec.
	 */
	public String basePath = "";

	/** file read buffer size for IO.*/
	public int bufferSize = 8192;

	/**
	 * Turns wrapped files back into root-relative IDs and display names, and removes a category's
	 * contents before deletion.
	 */
	private RelativePathResolver codec = null;

	/**
	 * Characters refused in a new category name by modifyCategoryName. The quote in this set is
	 * the typographic left double quote, not the ASCII one.
	 */
	private static String INVALID_NAME_CHARS = "\\/:*?\u201c<>|";

	/** Optional provider of category descriptions.*/
	public LocalBackUpHistory descriptionProvider = null;



	/**
	 * The codec is created from basePath here, so assigning the public basePath field afterwards
	 * leaves codec resolving against the old value.
	 */
	public LocalCategoryAdapter(OZLocalRepositoryAdapter adapter, OZLog log, String basePath, LocalBackUpHistory descriptionProvider, int bufferSize) {
		this.aAdapter = adapter;
		this.log = log;
		this.basePath = basePath;
		this.bufferSize = bufferSize;
		this.descriptionProvider = descriptionProvider;
		this.codec = new RelativePathResolver(this.basePath);

	}

	public IOZRepository getOZRepository() {
		return aAdapter;
	}
	
	public int getAccessTypeCategory() {
		return 127983;
	}

	/**
	 * For each index i, writes dataList[i] as file itemNames[i] inside category categoryIDList[i].
	 * categoryIDList, dataList, comErr and errMessage must be at least as long as itemNames.
	 * itemNames is changed in place and returned: a success slot becomes the item's root-relative
	 * ID and a failed slot becomes the empty string.
	 */
	public String[] createItemInCategory(Object accessInfo, String[] itemNames, String[] itemPhisicalTypeList, String[] categoryIDList, InputStream[] dataList, String comment, int[] comErr, String[] errMessage) throws OZRepositoryException {

		if (null == itemNames) {
			throw new OZRepositoryException(10606001, "ERROR : Item Name is null.");
		}
		// accessInfo must not be null, because its string form is compared with the guest ID
		// before any work starts.
		if(OZLocalRepositoryAdapter.GUEST_ID.equals(accessInfo.toString())){ // Guest User can't make item.
			throw new OZRepositoryException(10606001, "To create item in category user must have WRITE permission to category");
		}

		OZFileWapper file = null;
		OZFileWapper parent = null;
		BufferedOutputStream output = null;
		for(int i=0;i< itemNames.length;i++) {
			try {
				parent = new OZFileWapper(aAdapter.getRootWebDAV() ,basePath, checkPath(categoryIDList[i]));
				file = new OZFileWapper(aAdapter.getRootWebDAV() ,basePath, checkPath(categoryIDList[i]) ,checkPath(itemNames[i]) );
				// Creates the category directories before the item's output stream is opened in
				// them.
				parent.mkdirs();
				output = new BufferedOutputStream(file.getOutputStream());
				byte[] b = new byte[bufferSize];
				int readLen = 0;
				// A null stream in dataList[i] skips the loop and leaves an empty file. The loop
				// ends only when read returns -1, so a zero-length read just continues.
				while(null != dataList[i] && 0 <= (readLen = dataList[i].read(b))) {
					output.write(b,0,readLen);
				}
				// Closing here flushes the buffered bytes before the ID is computed. The finally
				// block closes again on paths where an exception came first.
				output.close();
				itemNames[i] = this.codec.getPathFromRoot(file) ;
			} catch(Exception e) {
				log.error(e.getMessage(),e);
				comErr[i] = 10606001;
				StringBuffer sb = new StringBuffer();
				sb.append(e.getMessage());
				sb.append("//");
				sb.append(StringUtil2.getStackTrace(e));
				errMessage[i] = sb.toString();
				itemNames[i] = "";
			}finally {
				if(null != output) {
					try{output.close();}catch(IOException e){}
				}
			}
			// Runs after both success and failure, so a failed item is backed up with an empty
			// path. The cast requires the adapter's item history to be a LocalItemHistory.
			if (aAdapter.getRepositoryItemHistory() != null) {
				((LocalItemHistory)aAdapter.getRepositoryItemHistory()).store.backUp(accessInfo.toString() ,itemNames[i] ,comment);
			}
		}

		return itemNames;
	}

	/**
	 * Returns a new array parallel to categoryNames: the created category's root-relative ID, or
	 * the empty string when that entry failed. Its failures go to comErr and errMessage at the
	 * same index.
	 */
	public String[] createCategory(Object accessInfo, String[] categoryNames, String[] parentCategoryIDList, String comment, int[] comErr, String[] errMessage) throws OZRepositoryException {
		if (null == categoryNames) {
			throw new OZRepositoryException(10607001, "ERROR : Category Name is null.");
		}

		if(OZLocalRepositoryAdapter.GUEST_ID.equals(accessInfo.toString())){ // Guest User can't make category.
			throw new OZRepositoryException(10607001, "To create category user must have WRITE permission to category");
		}

		OZFileWapper file = null;
		String[] createdCategoryNameList = new String[categoryNames.length];
		for(int i=0;i< categoryNames.length;i++) {
			try {
				// The boolean from mkdirs alone decides success. A false result is reported as an
				// already existing category rather than raised.
				boolean modifyResult = (new OZFileWapper(aAdapter.getRootWebDAV() ,basePath, checkPath(parentCategoryIDList[i]) ,checkPath(categoryNames[i]) )).mkdirs();
				file = new OZFileWapper(aAdapter.getRootWebDAV() ,basePath, parentCategoryIDList[i] ,categoryNames[i] );
				if(!modifyResult) {
					comErr[i] = 10607001;
					errMessage[i] = "can't create category : category " + categoryNames[i] + " already exists. ";
					createdCategoryNameList[i] = "";
				} else {
					createdCategoryNameList[i] = this.codec.getPathFromRoot(file) ;
				}
			} catch(Exception e) {
				log.error(e.getMessage(),e);
				comErr[i] = 10607001;
				errMessage[i] = e.getMessage();
				createdCategoryNameList[i] = "";
			}
		}

		return createdCategoryNameList;
	}

	/**
	 * Renames a directory inside its current parent and returns the new root-relative ID. The
	 * source must exist and the destination must not, otherwise code 10607006 is thrown.
	 */
	public String modifyCategoryName(Object accessInfo, String categoryID, String newCategoryName, String comment) throws OZRepositoryException {

		if(null == categoryID || "".equals(categoryID) ) {
			throw new OZRepositoryException(10607006 , "ERROR : Category ID is null.");
		}
		if(StringUtil2.containsAnyChar(INVALID_NAME_CHARS ,newCategoryName) ){
			throw new OZRepositoryException(10607006, "Catagory name can not contain '\\, /, :, *, ?, \u201c, <, >, |'  characters.");
		}
		if(null == newCategoryName || "".equals(newCategoryName) ) {
			throw new OZRepositoryException(10607006 , "ERROR : New Category Name is null.");
		}
		if(OZLocalRepositoryAdapter.GUEST_ID.equals(accessInfo.toString())){ // Guest User can't modify category name.
			throw new OZRepositoryException(10607006 , "To modify category name user must have WRITE permission to category");
		}

		OZFileWapper sourceFile = new OZFileWapper(aAdapter.getRootWebDAV() ,basePath, checkPath(categoryID));
		if(!sourceFile.exists()) {
			throw new OZRepositoryException(10607006, "ERROR : Source file name is not exists.");
		}
		// The destination keeps the source's parent, so this method never moves a category to a
		// different parent; transferCategory does that.
		String parentPath = FilePathUtil.getParentPath(categoryID) ;
		OZFileWapper destFile = new OZFileWapper(aAdapter.getRootWebDAV() ,basePath, parentPath ,checkPath(newCategoryName) );
		if(destFile.exists()) {
			throw new OZRepositoryException(10607006, "ERROR : Target file name is exists.");
		}

		// A false result from the rename becomes an exception, so a returned ID always means the
		// rename reported success.
		boolean result = sourceFile.renameToDir(destFile);
		if(!result) {
			throw new OZRepositoryException(10607006, "Category change failed. If you are using will not be able to change in another program.");
		}
		log.debug(categoryID +  " rename  " + newCategoryName + "=" + result);

		return this.codec.getPathFromRoot(destFile);

	}

	/**
	 * Deletes each listed category with its contents. result[i] is true only when both steps
	 * succeed for that index, and failures are stored in comErr and errMessage.
	 */
	public boolean[] deleteCategory(Object accessInfo, String[] categoryIDList, boolean[] deleteChildElements, String comment, int[] comErr, String[] errMessage) throws OZRepositoryException {

		if (categoryIDList == null) {
			throw new OZRepositoryException(10607002, "ERROR : Category ID is null.");
		}
		if(OZLocalRepositoryAdapter.GUEST_ID.equals(accessInfo.toString())){ // Guest User can't delete item.
			throw new OZRepositoryException(10607002, "To delete category user must have WRITE permission to category");
		}

		OZFileWapper file = null;
		boolean[] result = new boolean[categoryIDList.length];
		try {
			for(int i=0;i< categoryIDList.length;i++) {
				try{
					file = new OZFileWapper(aAdapter.getRootWebDAV() ,basePath, checkPath(categoryIDList[i]));

					// Contents go first because the directory delete below runs right after. For
					// the ID "/", only the contents are removed and the base directory stays.
					this.codec.deleteChildren(aAdapter.getRootWebDAV() ,file);

					// Remove holder directory unless it is the root.
					if(!StringUtil2.equalsPath("/" ,categoryIDList[i]) && !file.delete()) {
						// Turning the failed delete into an IOException lets the catch below
						// record it like any other failure for this index.
						String message = new StringBuilder().append("[File : ")
								  .append(file.getPath())
								  .append("] Removing file failed.\n")
								  .append("check if the file is used by another process").toString();
						throw new IOException(message);
					}

					result[i] = true;
				}catch(Exception e) {
					log.error(e.getMessage(),e);
					comErr[i] = 10607002;
					errMessage[i] = e.getMessage();
					result[i] = false;
				}
			}
		}catch(Exception e) {
			log.error(e.getMessage(),e);
			throw new OZRepositoryException(10607002, e.getMessage());
		}

		return result;
	}

	public boolean[] unDeleteCategory(Object accessInfo, String[] categoryIDOfDeletedList, String comment, int[] comErr, String[] errMessage) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	/**
	 * True whenever the path exists. Existence is the only check, so a category path also returns
	 * true.
	 */
	public boolean hasTheItemInCategory(Object accessInfo, String itemID) throws OZRepositoryException {
		if(null == itemID ) {
			throw new OZRepositoryException("ERROR : Item ID is null.");
		}

		OZFileWapper file = null;
		try {
			file = new OZFileWapper(aAdapter.getRootWebDAV() ,basePath, checkPath(itemID));
			return file.exists();

		}catch(Exception e) {
			log.error(e.getMessage(),e);
			throw new OZRepositoryException(10606005, e.getMessage());
		}

	}

	/**
	 * Counts only direct children that are files. Subdirectories and the files inside them are not
	 * counted.
	 */
	public int getItemCountInCategory(Object accessInfo, String categoryID) throws OZRepositoryException {
		if(null == categoryID ) {
			throw new OZRepositoryException(10607017, "ERROR : Category ID is null.");
		}

		OZFileWapper file = null;
		int itemCount = 0;
		try {

			file = new OZFileWapper(aAdapter.getRootWebDAV() ,basePath, checkPath(categoryID));
			OZFileWapper[] children = file.listFiles() ;
			for(int i=0;i< children.length;i++) {
				if(children[i].isFile()) {
					itemCount++;
				}
			}


		}catch(Exception e) {
			log.error(e.getMessage(),e);
			throw new OZRepositoryException(10607017, e.getMessage());
		}

		return itemCount;
	}

	/**
	 * Builds one item info per direct file child by asking the adapter's item interface with that
	 * child's root-relative ID. A null listing gives an empty list. A failure on any one item
	 * discards the whole list and throws 10607016.
	 */
	public IOZItemInfoList getItemListInCategory(Object accessInfo, String categoryID) throws OZRepositoryException {
		if(null == categoryID ) {
			throw new OZRepositoryException(10607016, "ERROR : Category ID is null.");
		}

		OZFileWapper itemFile = null;
		OZItemInfoListImpl list = new OZItemInfoListImpl();
		try {

			itemFile = new OZFileWapper(aAdapter.getRootWebDAV() ,basePath, checkPath(categoryID));
			OZFileWapper[] children = itemFile.listFiles() ;
			if(null != children) {
				for(int i=0;i< children.length;i++) {
					if(children[i].isFile()) {
						String itemID = codec.getPathFromRoot(children[i]);
						list.addItemInfo(aAdapter.getRepositoryItem().getItemInfo(accessInfo, itemID));
					}
				}
			}

		}catch(Exception e) {
			log.error(e.getMessage(),e);
			throw new OZRepositoryException(10607016, e.getMessage());
		}

		return list;
	}

	/**
	 * Returns the root-relative ID of the directory holding an existing item. A missing item
	 * throws without an error code.
	 */
	public String getCategoryIdOfItem(Object accessInfo, String itemID) throws OZRepositoryException {
		if(null == itemID || "".equals(itemID) ) {
			throw new OZRepositoryException("ERROR : Item ID :" + itemID );
		}
		OZFileWapper file = new OZFileWapper(aAdapter.getRootWebDAV() ,basePath, checkPath(itemID));
		if(file.exists()) {
			return codec.getPathFromRoot(file.getParentFile()) ;
		}else {
			throw new OZRepositoryException("ERROR : Item name is not exist :" + itemID );
		}
	}

	/**
	 * Builds the info from the directory itself. Comment and creator fields stay empty, and the
	 * description is filled only when a provider is set. Standalone and non-guest callers both get
	 * perm 7, and guests get 3.
	 */
	public IOZCategoryInfo getCategoryInfo(Object accessInfo, String categoryID) throws OZRepositoryException {

		if(null == categoryID || "".equals(categoryID) ) {
			throw new OZRepositoryException(10606028,"ERROR : Category ID :" + categoryID );
		}

		OZFileWapper sourceFile = new OZFileWapper(aAdapter.getRootWebDAV() ,basePath, checkPath(categoryID));
		IOZCategoryInfo result = null;

		// Only existence is checked, so an item path also yields a category info here.
		if(sourceFile.exists()) {
			OZCategoryInfoImpl info = new OZCategoryInfoImpl();
			info.setCategoryID(codec.getPathFromRoot(sourceFile));
			info.setCategoryName(this.codec.getRelativeName(sourceFile));
			info.setComment("");
			info.setCreateUserID("");
			info.setCreateUserName("");
			info.setDesc("");
			// Unlike addCategoryInfoTree, this method has no special case for the root ID "/" when
			// it fills in the parent.
			info.setParentCategoryID(codec.getPathFromRoot(sourceFile.getParentFile())) ;
			info.setParentCategoryName(this.codec.getRelativeName(sourceFile.getParentFile()));
			if(OZServer.isBareStandAlone){ // Standalone user Super User
				info.setPerm(7);
			}else if(OZLocalRepositoryAdapter.GUEST_ID.equals(accessInfo.toString())){ // Guest User Can Not Write
				info.setPerm(3);
			}else{
				info.setPerm(7);
			}
			info.setUpdateTime(sourceFile.lastModified());
			if (null != this.descriptionProvider) {
				// find the category description.
				info.setDesc(this.descriptionProvider.getCategoryDescription(categoryID));
			}
			result = info;
		}else{
			throw new OZRepositoryException(10606028,"ERROR : Category file is not exists :" + categoryID );
		}
		return result;
	}


	/**
	 * The first entry is the category itself. Each direct child directory follows, and with
	 * recursive set its whole subtree follows too, in depth-first pre-order. For /a holding /a/b,
	 * /a/b/c and a file /a/x: recursive gives /a, /a/b, /a/b/c; non-recursive gives /a, /a/b.
	 */
	public IOZCategoryInfoList getCategoryListInCategory(Object accessInfo, String categoryID, boolean recursive) throws OZRepositoryException {

		if(null == categoryID || "".equals(categoryID) ) {
			throw new OZRepositoryException(10607000,"ERROR : Category ID :" + categoryID );
		}

		OZFileWapper sourceFile = new OZFileWapper(aAdapter.getRootWebDAV() ,basePath, checkPath(categoryID));
		if(sourceFile.exists()) {
			IOZCategoryInfoList result = new OZCategoryInfoListImpl();

			addCategoryInfoTree(accessInfo ,(OZCategoryInfoListImpl) result ,null ,sourceFile ,false );

			OZFileWapper[] childFileLIst = sourceFile.listFiles();
			for(int i=0;i<childFileLIst.length;i++) {
				this.addCategoryInfoTree(accessInfo ,(OZCategoryInfoListImpl) result ,null ,childFileLIst[i] ,recursive );
			}
			return result;
		}else{
			throw new OZRepositoryException(10607000,"ERROR : Category file is not exists :" + categoryID );
		}

	}

	/**
	 * Does nothing for non-directories, which is how files are left out of category listings. A
	 * directory is added before its children, so the list stays in pre-order.
	 */
	private void addCategoryInfoTree(Object accessInfo, OZCategoryInfoListImpl categoryInfoListImpl, OZCategoryInfoImpl categoryInfoImpl, OZFileWapper categoryFile, boolean recursive) throws OZRepositoryException {
		if(categoryFile.isDirectory()) {

			OZCategoryInfoImpl info = new OZCategoryInfoImpl();
			info.setCategoryID(codec.getPathFromRoot(categoryFile));
			info.setCategoryName(codec.getRelativeName(categoryFile));
			info.setComment("");
			info.setCreateUserID("");
			info.setCreateUserName("");
			info.setDesc("");

			info.setParentCategoryID(codec.getPathFromRoot(categoryFile.getParentFile())) ;
			// The root "/" gets an empty parent ID and name, so it reads as the top of the tree.
			if(!info.getCategoryID().equals("/")){
				info.setParentCategoryID(codec.getPathFromRoot(categoryFile.getParentFile())) ;
				info.setParentCategoryName(codec.getRelativeName(categoryFile.getParentFile()));
			}else{
				info.setParentCategoryID("") ;
				info.setParentCategoryName("") ;
			}

			if(OZServer.isBareStandAlone){ // Standalone user Super User
				info.setPerm(7);
			}else if(OZLocalRepositoryAdapter.GUEST_ID.equals(accessInfo.toString())){ // Guest User Can Not Write
				info.setPerm(3);
			}else{
				info.setPerm(7);
			}

			info.setUpdateTime(categoryFile.lastModified());
			if (null != this.descriptionProvider) {
				// Looks up the description by the root-relative ID computed from the underlying
				// file, the same form of ID this class returns.
				info.setDesc(this.descriptionProvider.getCategoryDescription(this.codec.getPathFromRoot(categoryFile.getFile())));
			}
			categoryInfoListImpl.addCategoryInfo(info);

			if(recursive) {
				OZFileWapper[] childFileList = categoryFile.listFiles();
				for(int i=0;i< childFileList.length;i++) {
					addCategoryInfoTree(accessInfo ,categoryInfoListImpl ,info ,childFileList[i] ,recursive);
				}
			}
		}
	}

	public IOZItemInfoList getDeletedItemListInCategory(Object accessInfo, String categoryID) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}
	public IOZItemInfoList getSearchItemListInCategory(Object accessInfo, String categoryID, String keyword, long fromDate, long toDate, int searchRangeInCategory, String forUserId, String forDeptName) throws OZRepositoryException{
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	/**
	 * Moves each item into destCategoryID and keeps its file name. An exception stops the loop and
	 * returns false, leaving earlier moves in place. A ".." in a source ID is checked outside the
	 * try and propagates as an exception, while one in destCategoryID is caught and yields false.
	 */
	public boolean transferItem(Object accessInfo, String[] srcItemIDList, String destCategoryID) throws OZRepositoryException {

		if(null == srcItemIDList ) {
			throw new OZRepositoryException("ERROR : Item ID is null.");
		}
		if(OZLocalRepositoryAdapter.GUEST_ID.equals(accessInfo.toString())){ // Guest User can't cut or copy and paste category .
			throw new OZRepositoryException(10607004 ,"To transfer item in category user must have WRITE permission to category");
		}

		OZFileWapper sourceFile = null;
		OZFileWapper destFile = null;
		boolean result = true;
		int i=0;
		while(i< srcItemIDList.length) {
			sourceFile = new OZFileWapper(aAdapter.getRootWebDAV() ,basePath, checkPath(srcItemIDList[i]));
			String fileName = sourceFile.getName();
			try {
				destFile = new OZFileWapper(aAdapter.getRootWebDAV() ,basePath, checkPath(destCategoryID) ,fileName );
				// The rename comes before "&& result" so it still runs after an earlier false.
				// With the operands swapped, short-circuiting would skip every later move. For
				// three items where the second rename fails, all three are attempted and false is
				// returned.
				result = sourceFile.renameToFile(destFile) && result;
				i++;
			}catch(Exception e) {
				log.error(e.getMessage(),e);
				return false;
			}
		}
		return result;
	}

	/**
	 * Moves the directory under destCategoryID and keeps its name. It throws when the source is
	 * missing, the target exists or the rename fails, so true is the only value it returns.
	 */
	public boolean transferCategory(Object accessInfo, String srcCategoryID, String destCategoryID) throws OZRepositoryException {

		if(null == srcCategoryID ) {
			throw new OZRepositoryException("ERROR : category ID is null.");
		}
		if(OZLocalRepositoryAdapter.GUEST_ID.equals(accessInfo.toString())){ // Guest User can't cut or copy and paste category .
			throw new OZRepositoryException(10607004 ,"To transfer category user must have WRITE permission to category");
		}

		OZFileWapper sourceFile = new OZFileWapper(aAdapter.getRootWebDAV() ,basePath, checkPath(srcCategoryID));
		if(sourceFile.exists()) {
			String sourceCategoryName = sourceFile.getName() ;
			OZFileWapper destFile = new OZFileWapper(aAdapter.getRootWebDAV() ,basePath, checkPath(destCategoryID) ,sourceCategoryName ,"/" );
			if(destFile.exists()) {
				throw new OZRepositoryException(10607006, "ERROR : Target file name is exists.");
			}
			boolean result = sourceFile.renameToDir(destFile);
			if(!result) {
				throw new OZRepositoryException(10607006, "Category change failed. If you are using will not be able to change in another program.");
			}
			log.debug(srcCategoryID +  " rename  " + destCategoryID + "=" + result);
			return true;
		}else{
			throw new OZRepositoryException(10607006, "ERROR : Source file name is not exists.");
		}
	}

	/**
	 * Unlike the other createItemInCategory overloads, the variant with sizeList does not delegate
	 * and always throws.
	 */
	public String[] createItemInCategory(Object accessInfo, String[] itemNames, String[] itemPhisicalTypeList, String[] categoryIDList, InputStream[] dataList, String comment, long[] sizeList, int[] comErr, String[] errMessage) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}
	/**
	 * Requires a description provider. The description is stored under the checked categoryID as
	 * given, which is the key getCategoryInfo reads back.
	 */
	public boolean modifyCategoryDesc(Object accessInfo, String categoryID, String categoryDesc) throws OZRepositoryException {
		if (null == descriptionProvider) {
			throw new OZRepositoryException(10611001, "Not supported.");
		}
		this.descriptionProvider.setCategoryDescription(checkPath(categoryID), categoryDesc);
		return true;
	}

	/**
	 * This overload and those that follow discard their extra arguments, such as presetValue,
	 * isCategoryCopy and desc, and delegate to the basic form.
	 */
	public String[] createItemInCategory(Object accessInfo, String[] itemNames, String[] itemPhisicalTypeList, String[] categoryIDList, InputStream[] dataList, String comment, int[] comErr, String[] errMessage, String presetValue) throws OZRepositoryException{
		return createItemInCategory(accessInfo, itemNames, itemPhisicalTypeList, categoryIDList, dataList, comment, comErr, errMessage);
	}
	public String[] createCategory (Object accessInfo, String[] categoryNameList, String[] parentCategoryIDList, String comment, int[] comErr, String[] errMessage, String presetValue) throws OZRepositoryException{
		return createCategory(accessInfo, categoryNameList, parentCategoryIDList, comment, comErr, errMessage);
	}
	public String[] createCategory (Object accessInfo, String[] categoryNameList, String[] parentCategoryIDList, String comment, int[] comErr, String[] errMessage, String presetValue, boolean isCategoryCopy) throws OZRepositoryException{
		return createCategory(accessInfo, categoryNameList, parentCategoryIDList, comment, comErr, errMessage);
	}
	public String modifyCategoryName(Object accessInfo, String categoryID, String categoryName, String comment, String desc) throws OZRepositoryException{
		return modifyCategoryName(accessInfo, categoryID, categoryName, comment);
	}
	public boolean[] deleteCategory(Object accessInfo, String[] categoryIDList, boolean[] deleteChildElements, String comment, int[] comErr, String[] errMessage, String presetValue) throws OZRepositoryException{
		return deleteCategory(accessInfo, categoryIDList, deleteChildElements, comment, comErr, errMessage);
	}
	/**
	 * newItemName is dropped, so moved items keep their file names.
	 */
	public boolean transferItem(Object accessInfo, String[] itemIDList, String categoryID, String newItemName) throws OZRepositoryException{
		return transferItem(accessInfo, itemIDList, categoryID);
	}
	/**
	 * newCategoryName is dropped, so the category keeps its name under destParentCategoryID.
	 */
	public boolean transferCategory(Object accessInfo, String srcCategoryID, String destParentCategoryID, String newCategoryName) throws OZRepositoryException{
		return transferCategory(accessInfo, srcCategoryID, destParentCategoryID);
	}
	/**
	 * Like hasTheItemInCategory, this only tests existence, so an item path also returns true.
	 */
	public boolean hasTheCategory(Object accessInfo, String categoryID) throws OZRepositoryException{
    if (null == categoryID ) {
		throw new OZRepositoryException("ERROR : category ID is null.");
	}
    
    OZFileWapper file = null;
    try {
        file = new OZFileWapper(aAdapter.getRootWebDAV() ,basePath, checkPath(categoryID));
        return file.exists();
    } catch(Exception e) {
        log.error(e.getMessage(),e);
        throw new OZRepositoryException(10607005, e.getMessage());
    }
	}	
	/**
	 * Counts every directory below parentCategoryID at any depth, not just direct children. For /a
	 * holding /a/b, /a/b/c and a file, the result is 2.
	 */
	public int getCategoryCount(Object accessInfo, String parentCategoryID) throws OZRepositoryException{
	    int categoryCount = 0;
	    OZFileWapper[] children = null ;

	    try {
	       children = new OZFileWapper(aAdapter.getRootWebDAV() ,basePath, checkPath(parentCategoryID)).listFiles();
	       categoryCount = countDirectories(children ,categoryCount);

	    }catch(Exception e) {
	        log.error(e.getMessage(),e);
	        throw new OZRepositoryException(10607005, e.getMessage());
	    }

	    return categoryCount;
	}

	/**
	 * Threads a running total through the recursion: each directory adds one, then its own
	 * subdirectories. From 0 with [b containing c, file x]: b makes 1, c makes 2, and x is
	 * skipped, so the result is 2.
	 */
	private int countDirectories(OZFileWapper[] files ,int categoryCount){
		int cnt = categoryCount ;
		for(OZFileWapper file : files){
			if(file.isDirectory()){
				cnt++;
				cnt = countDirectories(file.listFiles() ,cnt);
			}
		}
		return cnt ;
	}

	/**
	 * Splits on both "/" and "\" and rejects any segment that equals ".." after trimming. "a/ ..
	 * /b" is rejected but "a/..b" passes. Null and every other path are returned unchanged.
	 */
	private static String checkPath(String path) throws OZRepositoryException {
		if (null != path) {
			String[] segments = path.split("[/\\\\]");
			for (String segment : segments) {
				if ("..".equals(segment.trim())) {
					throw new OZRepositoryException("ERROR : Invalid path : " + path);
				}
			}
		}
		return path;
	}
}

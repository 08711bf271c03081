/*
 * Implements item-level operations for a repository whose metadata lives in relational tables
 * (oz_item, oz_item_history_ex, oz_perm_item, oz_user_history) and whose content lives in files
 * reached through the adapter's `fu` helper, which maps an item id and version to a directory and
 * a file name. Operations find an item by its full_path, check admin status or a permission mask
 * through the owning adapter, then run SQL built as strings on one Statement. Operations that
 * change data roll back on failure, and every operation frees its connection in finally. Batch
 * methods loop over parallel arrays and record per-index failures in caller-supplied error_code
 * and error_msg arrays instead of aborting. When storeOnDisk is set, renames, deletes and
 * check-ins also mirror the item as a plain file under basePath; guest reads for access values 1
 * and 16 go straight to basePath.
 */
package oz.framework.repositoryex.adapter.rdb;

import com.forcs.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

import oz.framework.db.OZConnection;
import oz.framework.errorcode.OZErrorCode;
import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryItem;
import oz.framework.repositoryex.adapter.impl.OZItemInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoListImpl;
import oz.framework.repositoryex.adapter.local.BackupFileManager;
import oz.framework.repositoryex.adapter.local.RelativePathResolver;
import oz.framework.repositoryex.info.IOZItemInfo;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.server.OZServer;
import oz.util.StringUtil2;
import oz.util.path.PathNormalizer;
import oz.webconsole.util.CloseUtil;

public class RDBRepositoryItem implements OZRepositoryItem {

	/**
	 * Owning adapter; supplies the database helper, the auth adapter, the admin check, the
	 * permission-mask builder and the `fu` file helper used for all stored content.
	 */
	private OZRDBRepositoryAdapter repositoryAdapter = null;
	public OZLog logger = null;

	public String itemId = "";

	/**
	 * Chunk size for writeItemFile and buffer size for the guest file streams; the constructor
	 * argument replaces the 8192 default.
	 */
	public int bufferSize = 8192;
	/**
	 * Root directory for the storeOnDisk mirror and for guest reads; item ids are resolved
	 * relative to it with new File(basePath, id).
	 */
	public String basePath = "";

	/** 바이너리 파일을 파일 시스템에 저장하는가? (기본값:false) */
	private boolean storeOnDisk = false;

	/** 실제 파일 시스템에서 사용하는 파일명 생성기 */
	private RelativePathResolver localRepository = null;
	/**
	 * Consulted only by writeItemFile, which refuses to overwrite any file this checker reports as
	 * protected.
	 */
	private BackupFileManager protectedFileChecker = new BackupFileManager();

	/**
	 * Characters rejected in a new item name by modifyItemName; the quote entry is the typographic
	 * left double quote U+201C, so an ASCII double quote does not match it.
	 */
	private static String illegalNameChars = "\\/:*?\u201c<>|";

	/**
	 * Same helper object as the adapter's `db`, so every item shares the adapter's connection
	 * source and SQL helpers.
	 */
	OZRDBUtil dbUtil = null;

	/**
	 * Stores the adapter, logger, item id and buffer size, then derives dbUtil from the adapter;
	 * the adapter must already have its `db` set, or dbUtil stays null and every database method
	 * fails.
	 */
	public RDBRepositoryItem(OZRDBRepositoryAdapter repo, OZLog logger, String item_id, int bufferSize) {
		repositoryAdapter = repo;
		this.logger = logger;
		this.itemId = item_id;
		this.bufferSize = bufferSize;
		dbUtil = repositoryAdapter.db;
		// Resolver built from the item id; used to turn files under basePath into relative names
		// and paths for writeItemFile, renameItemFile and getItemInfoByAccess.
		localRepository = new RelativePathResolver(item_id);
	}

	public IOZRepository getOZRepository() {
		return repositoryAdapter;
	}

	public void setBasePath(String item_path) {
		basePath = item_path;
	}

	public void setStoreOnDisk(boolean v) {
		storeOnDisk = v;
	}

	/**
	 * Returns a fixed constant for every item; nothing in this class reads it.
	 */
	public int getAccessTypeItem(){
		return 262134;
	}

	/**
	 * Item creation is rejected outright with error 10611001; the shorter overload at the end of
	 * the class delegates here, so it fails the same way.
	 */
	public String[] createItem(Object user, String[] category_name,
			String[] item_name, InputStream[] istream, String sys_code,
			int[] error_code, String[] error_msg, String cmd_description)
			throws OZRepositoryException {
		//----------------------------------------------------------------------
		// create-item 작업은 하지 않는다.
		//----------------------------------------------------------------------
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	/**
	 * Renames an item and gives it a new numeric id. After validation and a permission check it
	 * reads the row by full_path, rejects a duplicate sibling name, builds the new path, and
	 * rewrites the id in oz_item, oz_item_history_ex and oz_perm_item. It then moves every stored
	 * version file to the new id, renames the mirror file if enabled, and logs an admin history
	 * row. Returns the new full path.
	 */
	public String modifyItemName(Object user, String item_id, String newName,
			String sys_code, String cmd_description) throws OZRepositoryException {
		if (item_id == null || "".equals(item_id)) {
			String errMsg = "ERROR : Item ID :" + item_id;
			throw new OZRepositoryException(errMsg);
		}

		// Any character from illegalNameChars rejects the name with 10607006; for example "a/b"
		// fails here before the null or empty check below runs.
		if (StringUtil2.containsAny(illegalNameChars, newName)) {
			throw new OZRepositoryException(10607006, "Catagory name can" +
					" not contain '\\, /, :, *, ?, \u201c, <, >, |'  characters.");
		}

		if (newName == null || "".equals(newName)) {
			String errMsg = "ERROR : New ItemName :" + newName;
			throw new OZRepositoryException(errMsg);
		}

		// The admin check uses user.toString() as the name, so user must be non-null; admins skip
		// the permission check below.
		boolean isAdmin = repositoryAdapter.getRepositoryUser().isCheckAdmin(user, user.toString());
		if (isAdmin == false) {
			RDBAuthAdapter auth = this.repositoryAdapter.getAuth();
			// Non-admins need the permission mask built from (byte) 4, the same mask required by
			// delete, check-out, check-in and undo check-out.
			if (!auth.hasUserPermission(user.toString(), repositoryAdapter.makePermMask((byte) 4, 0), item_id)) {
				throw new OZRepositoryException(10702009, user + " is not permission by item : " + item_id);
			}
		}

		OZConnection conn = null;
		Statement stmt = null;
		String history = "";
		ResultSet rs = null;
		String orgFileName = "";
		String targetFileName = "";
		// Records each moved file as source path to target path, so the catch block can move the
		// files back if a later step fails.
		Hashtable orgFileNames = new Hashtable();
		// Keyed by the same source path and holding the item type as a string; the catch block
		// parses it and passes it back to moveFile.
		Hashtable versions = new Hashtable();
		try {
			conn = dbUtil.getConn();

			stmt = conn.createStatement();

			int id = 0;
			int p_id = 0;
			String name = "";
			String f_path = "";
			int version = 0;
			int type = 0;

			//-------------------------------------------------
			// Check Item ID
			//-------------------------------------------------
			newName = repositoryAdapter.trimAndSanityCheckPath(newName,
					"can't update itemname", "item");

			// The columns are read by position below (id, p_id, name, full_path, version,
			// item_type), so this select list and those getInt/getString indexes must change
			// together. newName has already been trimmed and checked by the adapter.
			String query = "SELECT id, p_id, name, full_path, version, item_type" +
					" FROM oz_item WHERE full_path = '" + dbUtil.makeQueryString(item_id) + "'";

			rs = dbUtil.executeQuery(stmt, query);
			if (rs.next()) {
				id   = rs.getInt(1);
				p_id = rs.getInt(2);
				name = rs.getString(3);
				f_path = rs.getString(4);
				version = rs.getInt(5);
				type = rs.getInt(6);
			} else {
				// No row with that exact full_path gives 10606006; the catch below turns it into
				// 10606008 with the message kept.
				throw new OZRepositoryException(10606006,
						"user has id '" + item_id + "' not found");
			}

			//-------------------------------------------------
			// Check same name
			//-------------------------------------------------
			query = "select name from oz_item" +
					" where p_id = " + p_id + " and name = '"+dbUtil.makeQueryString(newName)+"'";

			// Any row under the same parent p_id that already has the new name gives 10605010, so
			// two items in one category never share a name.
			rs = dbUtil.executeQuery(stmt, query);
			if (rs.next()) {
				throw new OZRepositoryException(10605010,
						"user has name '" + newName + "' already exists.");
			}

			//-------------------------------------------------
			// Make full_path
			//-------------------------------------------------
			String parentPath = f_path.substring(0, f_path.lastIndexOf("/"));
			// The parent is everything before the last '/'; for f_path "/reports/a.ozr" it is
			// "/reports", and for "/a.ozr" it is "". The new name is joined to it with
			// dbUtil.concatPath.
			String newPath = dbUtil.concatPath(parentPath, newName);

			//----------------------------------------------------
			//  Generate ItemID
			//----------------------------------------------------
			int[] ids = dbUtil.getIDs(dbUtil.makeQueryString(newPath));
			// The new id comes from the new path through getIDs and is made unique in oz_item by
			// getUniqueID. Because the primary id changes on rename, every table keyed by the old
			// id has to be updated in the following steps.
			int nextId = dbUtil.getUniqueID(stmt, "oz_item", ids);

			//-------------------------------------------------
			// Update oz_item
			//-------------------------------------------------
			query = "UPDATE oz_item" +
					" SET  id = " + nextId + "," +
					"      name = '" + dbUtil.makeQueryString(newName) + "'," +
					"      full_path = '" +
					dbUtil.makeQueryString(dbUtil.concatPath(parentPath, newName)) + "' " +
					" WHERE id = " + id;

			// Id, name and full_path change in one statement, keyed by the old id read above.
			dbUtil.executeQueryUpdate(stmt, query);

			//-------------------------------------------------
			// Change History ID
			//-------------------------------------------------
			query = "UPDATE oz_item_history_ex SET  id = " + nextId + " WHERE id = " + id;

			// Re-keys the version history so getItems asOf lookups and getItemInfo's join still
			// find it under the new id.
			dbUtil.executeQueryUpdate(stmt, query);

			//-------------------------------------------------
			// Update oz_perm_item
			//-------------------------------------------------
			query = "UPDATE oz_perm_item" +
					" SET  object_id = " + nextId +
					" WHERE object_id = " + id;

			// Re-keys the permission rows; without this step the renamed item would lose its
			// per-item grants.
			dbUtil.executeQueryUpdate(stmt, query);

			//-------------------------------------------------
			// Move stored files to the new id
			//-------------------------------------------------
			for (int i = -1; i <= version; i++) {
				// Runs from version -1 (the latest copy that check-in keeps) through the current
				// version; for version 3 that is five moves: -1, 0, 1, 2 and 3. getRealFileNameEx
				// returns {directory, file name}. Each move is recorded right after it succeeds,
				// so the undo in the catch block covers exactly the files already moved.
				String[] orginal = repositoryAdapter.fu.getRealFileNameEx(id, i);
				orgFileName = orginal[0]+"/"+orginal[1];
				String[] newItem = repositoryAdapter.fu.getRealFileNameEx(nextId, i);
				targetFileName = newItem[0]+"/"+newItem[1];
				repositoryAdapter.fu.moveFile(orgFileName, targetFileName, type);
				orgFileNames.put(orgFileName, targetFileName);
				versions.put(orgFileName, type+"");
			}

			// The mirror rename uses the old item_id as a path under basePath and throws if the
			// source is missing or the target exists, which sends the whole rename to the catch
			// block.
			if (storeOnDisk) {
				renameItemFile(item_id, newName);
			}

			// Only admin renames are logged, with action code 20; deleteItem logs 19 and
			// checkInItem logs 22 in the same table.
			if (isAdmin) {
				//=======================================================
				// 사용자 로그를 남긴다.
				//=======================================================
				history = "Before : " + item_id + ", After : " + newPath;
				history = dbUtil.makeQueryString(history);
				query = "INSERT INTO oz_user_history VALUES(" +
						dbUtil.toDateType(new Date()) + "," +
						20 + ",'" + history + "','"+
						cmd_description+"','"+dbUtil.makeQueryString(user.toString())+"')";
				dbUtil.executeQueryUpdate(stmt, query);
			}

			return newPath;
		} catch (Exception e) {
			// Moves each recorded target back to its source before rolling back the database.
			// Errors during this undo are swallowed so the original exception is the one reported.
			try {
				Enumeration enu = orgFileNames.keys();
				while(enu.hasMoreElements()){
					orgFileName = (String)enu.nextElement();
					targetFileName = (String)orgFileNames.get(orgFileName);
					String version = (String)versions.get(orgFileName);
					repositoryAdapter.fu.moveFile(targetFileName, orgFileName, Integer.parseInt(version));
				}
			} catch (Exception ex) {

			}
			conn.rollback();
			String errMsg = "fail to update item name: ";
			logger.error(errMsg, e);
			// Every failure in the try block, including the not-found and duplicate-name errors
			// above, comes out as 10606008 with the original message appended.
			throw new OZRepositoryException(10606008, errMsg + e.getMessage());
		} finally {
			// Runs on both return and throw; the result set and statement are closed quietly and
			// the connection goes back to dbUtil.
			CloseUtil.closeQuietly(rs);
			CloseUtil.closeQuietly(stmt);
			dbUtil.freeConn(conn);
		}
	}

	/**
	 * Renames the mirror file under basePath within its own directory and returns the new path
	 * relative to basePath. It throws on empty names, on a missing source and on an existing
	 * target.
	 */
	private String renameItemFile(String orgName, String tgtName) throws OZRepositoryException {
		if (orgName == null || "".equals(orgName)) {
			String errMsg = "ERROR : Item ID :" + orgName;
			throw new OZRepositoryException(errMsg);
		}

		if (tgtName == null || "".equals(tgtName)) {
			String errMsg = "ERROR : New ItemName :" + tgtName;
			throw new OZRepositoryException(errMsg);
		}

		File orgFile = new File(basePath, orgName);
		if (orgFile.exists()){
			// The target stays in the source's directory; for orgName "reports/a.ozr" and tgtName
			// "b.ozr" the result is basePath/reports/b.ozr.
			File newFile = new File(orgFile.getParentFile(), tgtName);
			if(newFile.exists()){
				throw new OZRepositoryException("ERROR : Target file name is exists.");
			}else{
				orgFile.renameTo(newFile);
				return localRepository.getPathRelativeTo(basePath, newFile);
			}
		}else{
			throw new OZRepositoryException("ERROR : Source file name is not exists.");
		}
	}

	/**
	 * Deletes each listed item and returns a parallel success array; failures at one index fill
	 * error_code[i] and error_msg[i] and do not stop the rest. error_code and error_msg must be at
	 * least as long as item_ids.
	 */
	public boolean[] deleteItem(Object user, String[] item_ids, boolean[] isPhysicalDelete, String sys_code,
			int[] error_code, String[] error_msg, String cmd_description) throws OZRepositoryException {
		if (item_ids == null) {
			throw new OZRepositoryException("ERROR : Item ID is null.");
		}

		// Entries default to false, so an index that fails keeps false.
		boolean[] ret = new boolean[item_ids.length];

		// Admin status is decided once for the whole batch.
		boolean isAdmin = repositoryAdapter.getRepositoryUser().isCheckAdmin(user, user.toString());
		for(int i = 0; i < item_ids.length; i++){
			try {

				// Guests are refused for every item, and this check runs before the admin bypass.
				if(OZRDBUtil.isAccessGuest(user.toString())){
					throw new OZRepositoryException(10702009, user + " is not permission by item : " + item_ids[i]);
				}

				if(isAdmin == false){
					RDBAuthAdapter auth = this.repositoryAdapter.getAuth();
					if (!auth.hasUserPermission(user.toString(), repositoryAdapter.makePermMask((byte) 4, 0), item_ids[i])) {
						throw new OZRepositoryException(10702009, user + " is not permission by item : " + item_ids[i]);
					}
				}
				// removeItem wraps all its failures in OZRepositoryException, so they land in the
				// catch below for this index only.
				ret[i] = removeItem(item_ids[i], user, cmd_description, isAdmin);
			} catch (OZRepositoryException e) {
				ret[i] = false;
				error_code[i] = e.getErrorCode();
				StringBuffer sb = new StringBuffer();
				// The stored message is the exception message, then "//", then the full stack
				// trace text; the other batch methods use the same format.
				sb.append( e.getMessage() ).append("//").append( StringUtil2.getStackTrace(e) );
				error_msg[i]  =  sb.toString();
			}
		}

		return ret;
	}

	/**
	 * Deletes the item's metadata row, permission rows and history rows, then removes its storage
	 * directory and an empty parent directory. It also deletes the mirror file if enabled and logs
	 * admin deletes with action code 19. Returns true or throws 10606002.
	 */
	private boolean removeItem(String item_id, Object user, String cmd_description, boolean isAdmin) throws OZRepositoryException {
		OZConnection conn = null;
		Statement stmt = null;
		String history = "";
		ResultSet rs = null;
		try {
			conn = dbUtil.getConn();

			stmt = conn.createStatement();

			// getID returns an array; only its first element is used as the item's id.
			int id = (dbUtil.getID(stmt, item_id, "oz_item"))[0];

			//-----------------------------------------------------------------
			// Metadata를 삭제한다.
			//-----------------------------------------------------------------
			String query = "DELETE FROM oz_item" +
					" WHERE id = " + id;

			int count = dbUtil.executeQueryUpdate(stmt, query);
			// Zero deleted rows means no oz_item row has that id, so the method stops before
			// touching permissions, history or files.
			if (count == 0) {
				throw new OZRepositoryException(OZErrorCode.makeMsgCannotFindAhasB("an item", "an id", id+""));
			}

			//-----------------------------------------------------------------
			// Delete item permission
			//-----------------------------------------------------------------
			query = "DELETE FROM oz_perm_item" +
					" WHERE object_id = " + id;

			count += dbUtil.executeQueryUpdate(stmt, query);

			//-----------------------------------------------------------------
			// Delete item history
			//-----------------------------------------------------------------
			query = "DELETE FROM oz_item_history_ex" +
					" WHERE id = " + id;

			count += dbUtil.executeQueryUpdate(stmt, query);

			//-----------------------------------------------------------------
			// 디스크에서도 삭제한다.
			//-----------------------------------------------------------------
			String[] orginal = repositoryAdapter.fu.getRealFileNameEx(id, 0);
			// The directory part of the version-0 location is treated as the item's storage
			// directory; every entry in it is deleted one by one, and each delete result is
			// printed to standard output rather than checked.
			File delFile = new File(orginal[0]);
			// fileExists is false only when the directory is missing and its parent is missing or
			// listable, so a missing directory under an unreadable parent still goes down this
			// branch.
			if(fileExists(delFile)){
				String[] delList = delFile.list();
				// list() returns null when the path is not a directory or cannot be read, and that
				// aborts the delete.
				if(delList == null)
					throw new OZRepositoryException("can't delete item: "+delFile.getAbsolutePath());
				for(int i = 0; i < delList.length; i++){
					File del = new File(orginal[0]+"/"+delList[i]);
					System.out.println(del.getAbsolutePath()+"="+del.delete());
				}
				// The directory can only be deleted once it is empty; if any entry above failed to
				// delete, this throws and the database work is rolled back.
				if(!delFile.delete())
					throw new OZRepositoryException("can't delete item: "+delFile.getAbsolutePath());
			}
			// Removes the parent directory only when it exists and lists as empty, then also hands
			// it to fu.removeDirectory.
			if(delFile.getParentFile().exists() && delFile.getParentFile().list() != null && delFile.getParentFile().list().length == 0){
				delFile.getParentFile().delete();
				repositoryAdapter.fu.removeDirectory(delFile.getParentFile());
			}

			if (storeOnDisk) {
				deleteItemFile(item_id);
			}

			// Only admin deletes are logged, with action code 19 and the item path as the history
			// text.
			if(isAdmin){
				//=======================================================
				// 사용자 로그를 남긴다.
				//=======================================================
				history = dbUtil.makeQueryString(item_id);
				query = "INSERT INTO oz_user_history VALUES(" +
						dbUtil.toDateType(new Date()) + "," +
						19 + ",'" + history + "','"+
						cmd_description+"','"+dbUtil.makeQueryString(user.toString())+"')";
				dbUtil.executeQueryUpdate(stmt, query);
			}

			return true;
		} catch (Exception e) {
			String errMsg = "fail to delete item: ";
			conn.rollback();
			logger.error(errMsg + e.getMessage(), e);
			throw new OZRepositoryException(10606002, errMsg + e.getMessage());
		} finally {
			CloseUtil.closeQuietly(rs);
			CloseUtil.closeQuietly(stmt);
			dbUtil.freeConn(conn);
		}
	}

	/**
	 * Deletes the mirror file under basePath. A null id does nothing, and a failed delete is only
	 * logged, so the mirror never makes a delete fail.
	 */
	private void deleteItemFile(String item_id) throws OZRepositoryException {
		if(item_id == null)
			return;
		FileOutputStream fos = null;
		try {
			File item_dest = new File(basePath, item_id);
			if (item_dest.delete() == false) {
				logger.warn("fail to delete item : " + item_id);
			}
		} catch (Exception e) {
			logger.error("fail to delete item : " + e.getMessage());
		}
	}

	/**
	 * Reports true when the file exists. It also reports true when the file is missing, its parent
	 * exists, and the parent's list() returns null. It reports false in the other two missing-file
	 * cases (parent missing, or parent listable).
	 */
	protected boolean fileExists(File file) throws OZRepositoryException {
		boolean fileExists = true;
		if(file.exists() == false && file.getParentFile().exists() == false){
			fileExists = false;
		}else if(file.exists() == false && file.getParentFile().exists() == true &&
				(file.getParentFile().list() != null)){
			fileExists = false;
		}
		return fileExists;
	}

	/**
	 * Undelete is rejected with 10611001, the same as creation.
	 */
	public boolean[] unDeleteItem(Object user, String[] item_ids, String sys_code,
			int[] error_code, String[] error_msg) throws OZRepositoryException {
		//----------------------------------------------------------------------
		// Not Support
		//----------------------------------------------------------------------
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	/**
	 * Sets description and update_time for the row with this exact full_path and returns true even
	 * when no row matches. Guests are refused; other users are not permission-checked here.
	 */
	public boolean modifyItemDesc(Object user, String item_id, String desc)
		throws OZRepositoryException {
		if (OZRDBUtil.isAccessGuest(user.toString())) {
			throw new OZRepositoryException(10702009, user + " is not permission by item : " + item_id);
		}

		OZConnection conn = null;
		Statement stmt = null;
		try {
			conn = dbUtil.getConn();

			stmt = conn.createStatement();

			String query = new StringBuilder()
					.append(" update oz_item set description = '").append(dbUtil
							.makeQueryString(desc)).append("' ").append(", update_time =  ")
					.append(dbUtil.toDateType(new Date())).append(" where full_path = '").append(dbUtil
							.makeQueryString(item_id)).append("'").toString();

			dbUtil.executeQueryUpdate(stmt, query);

		} catch (Exception e) {
			conn.rollback();
			logger.error(e.getMessage(), e);
			throw new OZRepositoryException(10606026, e.getMessage());
		} finally {
			CloseUtil.closeQuietly(stmt);
			dbUtil.freeConn(conn);
		}
		return true;

	}

	/**
	 * Returns metadata for one item. The query joins the check-out user, owner user, category and
	 * the history row of the current version, so an item lacking any of these rows is reported as
	 * not found. After check-in chkout_uid is -1, so a checked-in item appears only when oz_user
	 * has a row with that id.
	 */
	public IOZItemInfo getItemInfo(Object user, String item_id) throws OZRepositoryException {
		if (item_id == null || "".equals(item_id)) {
			String errMsg = "ERROR : Item ID :" + item_id;
			throw new OZRepositoryException(errMsg);
		}

		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		String history = "";

		try {
			conn = dbUtil.getConn();

			stmt = conn.createStatement();

			// A relative id such as "reports/a.ozr" becomes "/reports/a.ozr" before normalization,
			// to match the stored full_path form.
			if (!item_id.startsWith("/")) {
				item_id = "/" + item_id;
			}
			item_id = PathNormalizer.normalize(item_id);
			// -------------------------------------------------
			// Item List
			// -------------------------------------------------

			String query = new StringBuilder()
					.append("SELECT oz_item.*,")
					.append("        oz_user1.name  chkout_user_name,")
					.append("        oz_category.name category_name,")
					.append("        oz_category.full_path category_full_path")
					.append(" , chkin_cmt ")
					.append("  FROM oz_item, oz_user oz_user1, oz_user oz_user2, oz_category ,oz_item_history_ex ")
					.append(" WHERE oz_item.full_path = '").append(dbUtil.makeQueryString(item_id)).append("'")
					.append("   AND oz_category.id = oz_item.p_id")
					.append("   AND oz_user1.id = oz_item.chkout_uid ")
					.append("   AND oz_user2.id = oz_item.u_id")
					.append(" AND (oz_item.id=oz_item_history_ex.id AND oz_item.version=oz_item_history_ex.version) ")
					.toString();

			rs = dbUtil.executeQuery(stmt, query);
			OZItemInfoListImpl info_list;

			info_list = new OZItemInfoListImpl();

			// The adapter turns the joined rows into item info objects; only the first one is
			// returned.
			info_list = repositoryAdapter.makeItemInfoList(info_list, rs, (byte) 0, "", new Vector(),
					new Hashtable());

			// Thrown inside the try, so the caller sees 10606028 with the message "fail to get
			// item info: item not found".
			if (info_list.getSize() == 0) {
				throw new OZRepositoryException("item not found");
			}
			return info_list.getItemInfo(0);
		} catch (Exception e) {
			String errMsg = "fail to get item info: ";
			conn.rollback();
			logger.error(errMsg + e.getMessage(), e);
			throw new OZRepositoryException(10606028, errMsg + e.getMessage());
		} finally {
			CloseUtil.closeQuietly(rs);
			CloseUtil.closeQuietly(stmt);
			dbUtil.freeConn(conn);
		}

	}

	/**
	 * True when a row has exactly this full_path. Unlike getItemInfo, the path is not prefixed or
	 * normalized here, so "reports/a.ozr" and "/reports/a.ozr" can give different answers.
	 */
	public boolean hasTheItem(Object user, String item_id)
		throws OZRepositoryException {
		if (item_id == null || "".equals(item_id)) {
			String errMsg = "ERROR : Item ID :" + item_id;
			throw new OZRepositoryException(10606032, errMsg);
		}
		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			conn = dbUtil.getConn();

			stmt = conn.createStatement();

			String query = " select id from oz_item where full_path = '" + dbUtil.makeQueryString(item_id) + "'";

			rs = dbUtil.executeQuery(stmt, query);
			if (rs.next()) {
				return true;
			}
			return false;
		} catch (Exception e) {
			conn.rollback();
			logger.error(e.getMessage(), e);
			throw new OZRepositoryException(10606032, e.getMessage());
		} finally {
			CloseUtil.closeQuietly(rs);
			CloseUtil.closeQuietly(stmt);
			dbUtil.freeConn(conn);
		}
	}

	/**
	 * An asOf value of 0 selects the latest copy of each item.
	 */
	public InputStream[] getItems(Object user, String[] item_id, int[] error_code,
			String[] error_msg) throws OZRepositoryException {
		return getItems(user, item_id, error_code, error_msg, 0L);
	}

	/**
	 * Opens content streams for several items. For each item it normalizes the path and checks
	 * read permission (mask from (byte) 2) for non-admins. It then resolves the id and picks
	 * either the latest copy or the version in effect at asOfChkInDate. Per-item failures give a
	 * null stream plus error entries; any other exception aborts the batch with 10606004.
	 */
	public InputStream[] getItems(Object user, String[] item_id, int[] error_code,
			String[] error_msg, long asOfChkInDate) throws OZRepositoryException{
		if (item_id == null) {
			throw new OZRepositoryException("ERROR : Item ID is null.");
		}

		OZConnection conn = null;
		Statement stmt = null;
		String query = "";
		ResultSet rs = null;
		try {
			conn = dbUtil.getConn();

			stmt = conn.createStatement();

			boolean isAdmin = repositoryAdapter.getRepositoryUser().isCheckAdmin(user, user.toString());
			InputStream[] item_istream = new InputStream[item_id.length];
			for (int i = 0; i < item_id.length; i++) {
				try {
					// The normalized path is written back into the caller's item_id array.
					item_id[i] = PathNormalizer.normalize(item_id[i]);
					if (isAdmin == false) {
						RDBAuthAdapter auth = this.repositoryAdapter.getAuth();
						if (!auth.hasUserPermission(user.toString(), repositoryAdapter.makePermMask((byte) 2, 0), item_id[i])) {
							throw new OZRepositoryException(10702008, user + " is not permission by item : " + item_id[i]);
						}
					}
					int id = (dbUtil.getID(stmt, item_id[i], "oz_item"))[0];
					String[] orginal = null;
					// Rows are ordered by chkin_time descending, so the first row is the newest
					// check-in at or before the asOf time. With check-ins at times 100, 200 and
					// 300 and asOf 250, the version checked in at 200 is chosen.
					if (asOfChkInDate > 0) {
						//asOf 타입 조회
						query = new StringBuilder()
							.append("SELECT version ")
							.append(" FROM oz_item_history_ex ")
							.append(" WHERE oz_item_history_ex.id = ").append(id).append(" and chkin_time <= ")
							.append(dbUtil.toDateType(new Date(asOfChkInDate)))
							.append(" ORDER BY chkin_time desc").toString();
						rs = dbUtil.executeQuery(stmt, query);
						if (rs.next()) {
							int version = rs.getInt(1);
							orginal = repositoryAdapter.fu.getRealFileNameEx(id, version);
							// Closed and nulled here so the next iteration starts with a fresh
							// result set and finally does not close this one again.
							rs.close();rs = null;
						} else {
							// No check-in at or before the asOf time means the item had no content
							// then; this is reported as a per-item error.
							String errMsg = "File Not Found : " + item_id[i];
							throw new OZRepositoryException(errMsg);
						}
					} else {
						// Version -1 is the slot that check-in overwrites with a copy of each new
						// version, so it always holds the latest content.
						orginal = repositoryAdapter.fu.getRealFileNameEx(id, -1);
					}
					item_istream[i] = repositoryAdapter.fu.getInputStream(orginal[0] + "/" + orginal[1]);
				} catch (OZRepositoryException e) {
					item_istream[i] = null;
					error_code[i] = e.getErrorCode();
					StringBuffer sb = new StringBuffer();
					sb.append( e.getMessage() ).append("//").append( StringUtil2.getStackTrace(e) );
					error_msg[i]  =  sb.toString();
					dbUtil.error(e.getMessage(), e);
				}
			}

			return item_istream;
		} catch (Exception e) {
			String errMsg = "fail to get item: ";
			conn.rollback();
			dbUtil.error(errMsg + e.getMessage(), e);
			throw new OZRepositoryException(10606004, errMsg + e.getMessage());
		} finally {
			CloseUtil.closeQuietly(rs);
			CloseUtil.closeQuietly(stmt);
			dbUtil.freeConn(conn);
		}
	}

	/**
	 * Opens latest-copy streams for several items with no user and no permission check; per-item
	 * failures give a null stream and error entries, as in getItems.
	 */
	public InputStream[] getItemStreams(String[] item_id, int[] error_code,
			String[] error_msg, long asOfChkInDate) throws OZRepositoryException{
		if (item_id == null) {
			throw new OZRepositoryException("ERROR : Item ID is null.");
		}

		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = dbUtil.getConn();

			stmt = conn.createStatement();

			InputStream[] item_istream = new InputStream[item_id.length];
			for (int i = 0; i < item_id.length; i++) {
				try {
					item_id[i] = PathNormalizer.normalize(item_id[i]);
					int id = (dbUtil.getID(stmt, item_id[i], "oz_item"))[0];
					String[] orginal = repositoryAdapter.fu.getRealFileNameEx(id, -1);
					item_istream[i] = repositoryAdapter.fu.getInputStream(orginal[0] + "/" + orginal[1]);
				} catch (OZRepositoryException e) {
					item_istream[i] = null;
					error_code[i] = e.getErrorCode();
					StringBuffer sb = new StringBuffer();
					sb.append( e.getMessage() ).append("//").append( StringUtil2.getStackTrace(e) );
					error_msg[i]  =  sb.toString();
					dbUtil.error(e.getMessage(), e);
				}
			}

			return item_istream;
		} catch (Exception e) {
			String errMsg = "fail to get item: ";
			conn.rollback();
			dbUtil.error(errMsg + e.getMessage(), e);
			throw new OZRepositoryException(10606004, errMsg + e.getMessage());
		} finally {
			CloseUtil.closeQuietly(rs);
			CloseUtil.closeQuietly(stmt);
			dbUtil.freeConn(conn);
		}
	}

	/**
	 * An asOf value of 0 selects the latest copy of each item.
	 */
	public InputStream[] getItems(Object user, String[] item_id, boolean[] ignoreCache,
			long[] timestamp, int[] error_code, String[] error_msg) throws OZRepositoryException{
		return getItems(user, item_id, ignoreCache, timestamp, error_code, error_msg, 0L);
	}

	/**
	 * Works like getItems, but uses timestamp[] as an in/out cache key. A stream is opened only
	 * when the stored file's modification time differs from the caller's value, and the new time
	 * is written back. timestamp must be at least as long as item_id.
	 */
	public InputStream[] getItems(Object user, String[] item_id, boolean[] ignoreCache,
			long[] timestamp, int[] error_code, String[] error_msg, long asOfChkInDate)
			throws OZRepositoryException{
		if (item_id == null) {
			throw new OZRepositoryException("ERROR : Item ID is null.");
		}

		OZConnection conn = null;
		Statement stmt = null;
		String query = "";
		ResultSet rs = null;
		try {
			conn = dbUtil.getConn();

			stmt = conn.createStatement();

			boolean isAdmin = repositoryAdapter.getRepositoryUser().isCheckAdmin(user, user.toString());
			InputStream[] item_istream = new InputStream[item_id.length];
			File item_file = null;
			for (int i = 0; i < item_id.length; i++) {
				try {
					item_id[i] = PathNormalizer.normalize(item_id[i]);

					if (isAdmin == false) {
						RDBAuthAdapter auth = this.repositoryAdapter.getAuth();
						if (!auth.hasUserPermission(user.toString(), repositoryAdapter.makePermMask((byte) 2, 0), item_id[i])) {
							throw new OZRepositoryException(10702008, user + " is not permission by item : " + item_id[i]);
						}
					}
					int id = (dbUtil.getID(stmt, item_id[i], "oz_item"))[0];
					String[] orginal = null;
					if (asOfChkInDate > 0) {
						//asOf 타입 조회
						query = new StringBuilder()
							.append("SELECT version ")
							.append(" FROM oz_item_history_ex ")
							.append(" WHERE oz_item_history_ex.id = ").append(id).append(" and chkin_time <= ")
							.append(dbUtil.toDateType(new Date(asOfChkInDate)))
							.append(" ORDER BY chkin_time desc").toString();
						rs = dbUtil.executeQuery(stmt, query);
						if (rs.next()) {
							int version = rs.getInt(1);
							orginal = repositoryAdapter.fu.getRealFileNameEx(id, version);
							rs.close();rs = null;
						} else {
							String errMsg = "File Not Found : " + item_id[i];
							throw new OZRepositoryException(errMsg);
						}
					} else {
						orginal = repositoryAdapter.fu.getRealFileNameEx(id, -1);
					}

					item_file = new File(orginal[0] + "/" + orginal[1]);
					try {
						// With timestamp[i] = T and a file time of T, the result is a null stream
						// and timestamp[i] set to 0, meaning unchanged. With a file time of T2, a
						// stream is opened and timestamp[i] becomes T2.
						if (timestamp[i] == OZRDBUtil.getLastModifiedTime(item_file)) {
							timestamp[i] = 0L;
							item_istream[i] = null;
						} else {
							item_istream[i] = repositoryAdapter.fu.getInputStream(orginal[0] + "/" + orginal[1]);
							timestamp[i] = OZRDBUtil.getLastModifiedTime(item_file);
						}
					} catch (Exception e) {
						throw new OZRepositoryException(10606004,"File Not Found :"+item_file.getAbsolutePath());
					}
				} catch (OZRepositoryException e) {
					item_istream[i] = null;
					error_code[i] = e.getErrorCode();
					StringBuffer sb = new StringBuffer();
					sb.append( e.getMessage() ).append("//").append( StringUtil2.getStackTrace(e) );
					error_msg[i]  =  sb.toString();
					dbUtil.error(e.getMessage(), e);
				}
			}

			return item_istream;
		} catch (Exception e) {
			String errMsg = "fail to get item: ";
			conn.rollback();
			dbUtil.error(errMsg + e.getMessage(), e);
			throw new OZRepositoryException(10606004, errMsg + e.getMessage());
		} finally {
			CloseUtil.closeQuietly(rs);
			CloseUtil.closeQuietly(stmt);
			dbUtil.freeConn(conn);
		}
	}

	/**
	 * Checks out several items for one user. The user's numeric id is resolved once; each item
	 * then needs mask 4 for non-admins and goes through checkOutFile. folder, expire_time and
	 * comment are read at the same index as item_id, so they must be at least as long.
	 */
	public InputStream[] checkOutItems(Object user, String[] item_id, String[] folder,
			long[] expire_time, String[] comment, int[] error_code,
			String[] error_msg, String cmd_description) throws OZRepositoryException {
		if (item_id == null) {
			throw new OZRepositoryException("ERROR : Item ID is null.");
		}

		OZConnection conn = null;
		Statement stmt = null;
		String query = "";
		try {
			conn = dbUtil.getConn();

			stmt = conn.createStatement();

			int u_id = (dbUtil.getUserID(stmt, user.toString()))[0];

			boolean isAdmin = repositoryAdapter.getRepositoryUser().isCheckAdmin(user, user.toString());
			InputStream[] item_istream = new InputStream[item_id.length];
			for (int i = 0; i < item_id.length; i++) {
				try {
					if (isAdmin == false) {
						RDBAuthAdapter auth = this.repositoryAdapter.getAuth();
						if (!auth.hasUserPermission(user.toString(), repositoryAdapter.makePermMask((byte) 4, 0), item_id[i])) {
							throw new OZRepositoryException(10702009, user + " is not permission by item : " + item_id[i]);
						}
					}
					// checkOutFile opens its own connection, so each item's update is independent
					// of this method's statement.
					item_istream[i] = checkOutFile(item_id[i], u_id, folder[i],
							expire_time[i], comment[i]);
				} catch (OZRepositoryException e) {
					item_istream[i] = null;
					error_code[i] = e.getErrorCode();
					StringBuffer sb = new StringBuffer();
					sb.append( e.getMessage() ).append("//").append( StringUtil2.getStackTrace(e) );
					error_msg[i]  =  sb.toString();
					logger.error(e.getMessage(), e);
				}
			}

			return item_istream;
		} catch (Exception e) {
			String errMsg = "fail to check out item: ";
			conn.rollback();
			logger.error(errMsg + e.getMessage(), e);
			throw new OZRepositoryException(10606011, errMsg + e.getMessage());
		} finally {
			CloseUtil.closeQuietly(stmt);
			dbUtil.freeConn(conn);
		}
	}

	/**
	 * Marks one original (org = 1) item as checked out by u_id and returns its latest content, or
	 * null. Columns of SELECT * are read by position: 1 id, 3 name, 6 last-modified timestamp, 10
	 * checked-out flag, 12 check-out user id. An item that is already checked out is refused, and
	 * the message names the current holder when that user's oz_user row exists.
	 */
	private InputStream checkOutFile(String id, int u_id, String folder, long expire_time,
			String comment) throws OZRepositoryException {
		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		String query = "";
		InputStream istream = null;
		try {
			conn = dbUtil.getConn();

			stmt = conn.createStatement();

			query = new StringBuilder()
					.append("SELECT *")
					.append(" FROM oz_item ")
					.append(" WHERE oz_item.full_path = '").append(dbUtil.makeQueryString(id)).append("'")
					.append("   AND oz_item.org = 1").toString();

			rs = dbUtil.executeQuery(stmt, query);
			int oz_item_id = 0;
			int chkout_uid = 0;
			String item_name = "";
			long lastModified = 0L;
			int checkedOut = 0;

			if (rs.next()) {
				oz_item_id = rs.getInt(1);
				chkout_uid = rs.getInt(12);
				item_name = rs.getString(3);
				lastModified = rs.getTimestamp(6).getTime();
				checkedOut = rs.getInt(10);
			} else {
				throw new OZRepositoryException(OZErrorCode.makeMsgCannotFindAhasB("an item", "an id", "" + id));
			}

			rs.close();
			// Content is returned only when the stored item is newer than the caller's copy; with
			// lastModified 5000 and expire_time 4000 a stream is returned, and with expire_time
			// 6000 the result is null.
			if(lastModified > expire_time){
				String[] real_file = repositoryAdapter.fu.getRealFileNameEx(oz_item_id, -1);
				istream = repositoryAdapter.fu.getInputStream(real_file[0] + "/" + real_file[1]);
			}

			// Any positive flag in column 10 blocks a new check-out; the holder's name is taken
			// from column 3 of that user's oz_user row.
			if(checkedOut > 0){
				query = "SELECT * FROM oz_user"+" WHERE id = "+chkout_uid;
				rs = dbUtil.executeQuery(stmt, query);
				if (rs.next()) {
					String older_chkout = rs.getString(3);
					rs.close();
					throw new OZRepositoryException("the item '" + item_name
							+ "' is already checked out by user '"+older_chkout+"'");
				} else {
					rs.close();
					throw new OZRepositoryException("the item '" + item_name
							+ "' is already checked out by unknown user");
				}
			}

			String cmt = "";

			// A null comment leaves chkout_cmt unchanged, because the assignment is left out of
			// the update.
			if (comment != null) {
				cmt = "chkout_cmt = '" + dbUtil.makeQueryString(comment) + "', ";
			}

			// The folder is escaped with escapeString, while the comment and names in this class
			// go through makeQueryString.
			String newFolder = dbUtil.escapeString(folder);
			query = "UPDATE oz_item" + "    SET chkout_folder = '" + newFolder
					+ "'," + "        chkout_uid = " + u_id + ","
					+ "        is_chked_out = 1, " + cmt
					+ "       update_time = " + dbUtil.toDateType(new Date())
					+ " WHERE id = " + oz_item_id + " AND org = 1";

			dbUtil.executeQueryUpdate(stmt, query);

			return istream;
		} catch (Exception e) {
			String errMsg = "fail to check out item: ";
			conn.rollback();
			logger.error(errMsg + e.getMessage(), e);
			throw new OZRepositoryException(10606012, errMsg + e.getMessage());
		} finally {
			CloseUtil.closeQuietly(rs);
			CloseUtil.closeQuietly(stmt);
			dbUtil.freeConn(conn);
		}
	}

	/**
	 * Checks in several items with one shared comment. The user id and admin status are resolved
	 * once; each item needs mask 4 for non-admins and goes through checkInFile. istream and
	 * ignoreCache are read at the same index as item_id.
	 */
	public boolean[] checkInItem(Object user, String[] item_id, InputStream[] istream,
			String comment, boolean[] ignoreCache, int[] error_code, String[] error_msg,
			String cmd_description)
			throws OZRepositoryException {
		if (item_id == null) {
			throw new OZRepositoryException("ERROR : Item IDs is null.");
		}

		OZConnection conn = null;
		Statement stmt = null;
		try {
			conn = dbUtil.getConn();

			stmt = conn.createStatement();

			int userID = (dbUtil.getUserID(stmt, user.toString()))[0];

			boolean isAdmin = repositoryAdapter.getRepositoryUser().isCheckAdmin(user, user.toString());
			boolean[] ret = new boolean[item_id.length];
			for (int i = 0; i < item_id.length; i++) {
				try {
					if(isAdmin == false){
						RDBAuthAdapter auth = this.repositoryAdapter.getAuth();
						if (!auth.hasUserPermission(user.toString(), repositoryAdapter.makePermMask((byte) 4, 0), item_id[i])) {
							throw new OZRepositoryException(10702009, user + " is not permission by item : " + item_id[i]);
						}
					}
					ret[i] = checkInFile(item_id[i], userID, istream[i],
							ignoreCache[i], comment, cmd_description);
					// A history row with action code 22 is written only for admin check-ins that
					// succeeded, on this method's own statement.
					if(isAdmin && ret[i]){
						//=======================================================
						// 사용자 로그를 남긴다.
						//=======================================================
						String query = "";
						String history = dbUtil.makeQueryString(item_id[i]);
						query = "INSERT INTO oz_user_history VALUES(" +
								dbUtil.toDateType(new Date()) + "," +
								22 + ",'" + history + "','"+
								cmd_description+"','"+dbUtil.makeQueryString(user.toString())+"')";
						dbUtil.executeQueryUpdate(stmt, query);
					}

				} catch (OZRepositoryException e) {
					ret[i] = false;
					error_code[i] = e.getErrorCode();
					StringBuffer sb = new StringBuffer();
					sb.append( e.getMessage() ).append("//").append( StringUtil2.getStackTrace(e) );
					error_msg[i]  =  sb.toString();
					logger.error(e.getMessage(), e);
				}
			}

			return ret;
		} catch (Exception e) {
			String errMsg = "fail to check in item: ";
			conn.rollback();
			logger.error(errMsg + e.getMessage(), e);
			throw new OZRepositoryException(10606011, errMsg + e.getMessage());
		} finally {
			// Closes the statement by hand and ignores close errors before freeing the connection.
			try {
				if (stmt != null)
					stmt.close();
				stmt = null;
			} catch (Exception e) {
			}
			dbUtil.freeConn(conn);
		}
	}

	/**
	 * Stores a new version of an item checked out by userID. It bumps the version, optionally
	 * releases the check-out, and appends a history row. It then writes the version file, copies
	 * it into the latest slot (version -1) and prunes expired history. Returns true or throws
	 * 10606011.
	 */
	private boolean checkInFile(String id, int userID, InputStream istream, boolean ignoreCache, String comment, String cmd_description)
			throws OZRepositoryException {
		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		String query = "";
		try {
			conn = dbUtil.getConn();

			stmt = conn.createStatement();

			// Resolves the numeric id; the join below requires chkout_uid to match an oz_user row.
			int id0 = (dbUtil.getID(stmt, id, "oz_item"))[0];

			query = "SELECT oz_item.*, oz_user.name FROM oz_item, oz_user " +
			" WHERE oz_item.id = "+id0+
			" AND oz_item.org = 1 AND oz_item.chkout_uid = oz_user.id";

			rs = dbUtil.executeQuery(stmt, query);

			int u_id = 0;// 기등록 사용자
			String orgFileName = "";
			int version = 0;
			String folderName = "";
			String previousComment = "";
			String realFilePath = "";
			if (rs.next()) {
				u_id = rs.getInt(12);
				orgFileName = rs.getString(3);
				// Columns are positional: 12 check-out user, 3 name, 13 stored version, 4 the
				// folder later passed to writeFile, 15 previous comment, 11 the stored path. The
				// new version is the stored version plus one, so version 3 is written as version
				// 4.
				version = rs.getInt(13) + 1;
				folderName = rs.getString(4);
				previousComment = rs.getString(14 + 1);
				realFilePath = rs.getString(11);
			} else {
				// No joined row means no original row has a check-out user present in oz_user, and
				// that is reported with this message.
				throw new OZRepositoryException(" item '" + id +
						"' is checked out by another user");
			}
			rs.close();
			// A check-out user of -1 marks an item as not checked out; this point is reached only
			// when oz_user has a row with that id.
			if (u_id == -1) {
				throw new OZRepositoryException(" item '" + orgFileName +
						"' is not checked out");
			}

			// Only the user holding the check-out can check in through this path.
			if (u_id != userID) {
				throw new OZRepositoryException(" item '" + orgFileName +
						"' is checked out by another user");
			}

			// ----------------------------------
			// 체크아웃 해제 시
			// 1. chkout_folder를 빈 문자열로 설정
			// 2. chkout_uid를 -1로 설정
			// ----------------------------------

			if(!ignoreCache){

				// Normal check-in: clears the check-out folder and user, resets the flag, stores
				// the new comment and version and stamps the current time.
				query = "UPDATE oz_item"+
						"    SET chkout_folder = ''," +
						"       chkout_uid = -1," +
						"       is_chked_out = 0," +
						"       chkout_cmt = '" + dbUtil.makeQueryString(comment) + "'," +
						"       version = " + version + ", " +
						"       update_time = " + dbUtil.toDateType(new Date()) +
						" WHERE id = " + id0 + " AND org = 1";

			}else{
				// With ignoreCache set, the version and comment change but the check-out is kept,
				// so the same user can check in again without checking out.
				query = "UPDATE oz_item"+
						"    SET version = " + version + ", " +
						"       chkout_cmt = '" + dbUtil.makeQueryString(comment) + "'," +
						"       update_time = " + dbUtil.toDateType(new Date()) +
						" WHERE id = " + id0 + " AND org = 1";
			}

			int count = dbUtil.executeQueryUpdate(stmt, query);

			// The history row holds the id, new version, previous comment, current time, stored
			// path, new comment and a null last column; getItems asOf lookups read its chkin_time.
			query = "INSERT INTO oz_item_history_ex VALUES(" + id0 + ", " + version +
					", " + "'" + dbUtil.makeQueryString(previousComment) + "', " + dbUtil.toDateType(new Date()) +
					", " + "'" + dbUtil.escapeString(realFilePath) + "'," +
					"'" +dbUtil.makeQueryString(comment) + "'," + "null )";

			count += dbUtil.executeQueryUpdate(stmt, query);

			String[] realFileName = repositoryAdapter.fu.getRealFileNameEx(id0, version);
			// Writes this version's own file first; the next step copies it to version -1 so the
			// latest-copy readers see it.
			repositoryAdapter.fu.writeFile(realFileName[0], realFileName[1], istream, folderName);

			// -----------------------------------------
			// Exist Last File then copy
			// -----------------------------------------
			String nowFileName = realFileName[0]+"/"+realFileName[1];
			String[] lastFileName = repositoryAdapter.fu.getRealFileNameEx(id0, -1);
			// After this copy, version -1 always holds the same bytes as the newest version.
			repositoryAdapter.fu.copyFile(nowFileName, lastFileName[0]+"/"+lastFileName[1]);

			//---------------------------------------------------------------------
			// Delete expired history files.
			//---------------------------------------------------------------------
			if (OZRDBRepositoryAdapter.HISTORY_ITEM_VALID_DAYS > 0) {
				// Retention cut-off is now minus HISTORY_ITEM_VALID_DAYS days. History rows are
				// scanned in version order, and files for each older positive version are deleted
				// until the first row that is recent enough or that is the version just written.
				// With 30 days and versions 1 (40 days old), 2 (35), 3 (10) and 4 (new), files 1
				// and 2 are deleted and the scan stops at 3.
				GregorianCalendar gc = new GregorianCalendar();
				gc.add(GregorianCalendar.DAY_OF_MONTH, -1 * OZRDBRepositoryAdapter.HISTORY_ITEM_VALID_DAYS);
				Date baseDate = gc.getTime();
				query = "SELECT chkin_time, version FROM oz_item_history_ex WHERE id = " +
						id0 + " " + "ORDER BY version";
				rs = dbUtil.executeQuery(stmt, query);
				while (rs.next()) {
					if (!rs.getDate(1).before(baseDate) || rs.getInt(2) == version) {
						break;
					}
					if (rs.getInt(2) > 0) {
						repositoryAdapter.fu.deleteHistoryFiles(id0, rs.getInt(2), rs.getInt(2));
					}
				}
				// Read from the row where the scan stopped; the row for the version just inserted
				// stops it at the latest, so this is the oldest version being kept.
				int firstExistVersion = rs.getInt(2);
				rs.close();
				// Drops history rows from version 1 up to the one before the first kept version;
				// in the example that is versions 1 to 2. A first kept version of 1 deletes
				// nothing.
				if (firstExistVersion > 0) {
					query = "DELETE  " +
							" FROM oz_item_history_ex " +
							" WHERE id = " + id0 +
							"   AND version between 1 AND " + (firstExistVersion - 1);
					count += dbUtil.executeQueryUpdate(stmt, query);
				}
			}

			//---------------------------------------------------------------------
			// Also write the file under the base path.
			//---------------------------------------------------------------------
			if (storeOnDisk) {
				// The mirror write re-reads the same stream, which writeFile has already consumed,
				// so it relies on the stream supporting reset().
				writeItemFile(id, istream);
			}

			return true;
		} catch (Exception e) {
			String errMsg = "fail to check in item: ";
			conn.rollback();
			logger.error(errMsg + e.getMessage(), e);
			throw new OZRepositoryException(10606011, errMsg + e.getMessage());
		} finally {
			CloseUtil.closeQuietly(rs);
			CloseUtil.closeQuietly(stmt);
			dbUtil.freeConn(conn);
		}
	}

	/**
	 * Writes the item's content to basePath/id, replacing any existing file. The stream is reset
	 * to its mark first, because it has already been read once. A file reported as protected is
	 * refused with 10606030; any other failure becomes 10606011.
	 */
	private void writeItemFile(String id, InputStream istream) throws OZRepositoryException {
		if (id == null) {
			throw new OZRepositoryException("ERROR : Item IDs is null.");
		}
		FileOutputStream fos = null;
		BufferedOutputStream out = null;
		try {
			istream.reset();
			File item_dest = new File(basePath, id);
			if(protectedFileChecker.isProtected(localRepository.getRelativeName(item_dest))){
				throw new OZRepositoryException(10606030, "'"+id+"' is System protection file");
			}
			out = new BufferedOutputStream(new FileOutputStream(item_dest.getAbsolutePath(), false));

			byte[] buff = new byte[bufferSize];
			int len = 0;
			// Copies in bufferSize chunks until read() returns -1.
			while (istream != null && (len = istream.read(buff)) >= 0) {
				out.write(buff, 0, len);
			}
		} catch (Exception e) {
			throw new OZRepositoryException(10606011, e.getMessage());
		} finally {
			CloseUtil.closeQuietly(out);
		}
	}

	/**
	 * Releases the check-out of several items without storing content. Each item needs mask 4 for
	 * non-admins; when isDetailInfo[i] is set, the latest content is returned for that index.
	 */
	public InputStream[] undoCheckOutItem(Object user, String[] item_id, boolean[] isDetailInfo,
			int[] error_code, String[] error_msg) throws OZRepositoryException{
		if (item_id == null) {
			throw new OZRepositoryException("ERROR : Item IDs is null.");
		}

		boolean isAdmin = repositoryAdapter.getRepositoryUser().isCheckAdmin(user, user.toString());

		InputStream[] item_istream = new InputStream[item_id.length];
		for (int i = 0; i < item_id.length; i++) {
			try {
				if (isAdmin == false) {
					RDBAuthAdapter auth = this.repositoryAdapter.getAuth();
					if (!auth.hasUserPermission(user.toString(), repositoryAdapter.makePermMask((byte) 4, 0), item_id[i])) {
						throw new OZRepositoryException(10702009, user + " is not permission by item : " + item_id[i]);
					}
				}
				item_istream[i] = undoCheckOutFile(user, item_id[i], user.toString(), isDetailInfo[i]);

			} catch (OZRepositoryException e) {
				item_istream[i] = null;
				error_code[i] = e.getErrorCode();
				StringBuffer sb = new StringBuffer();
				sb.append( e.getMessage() ).append("//").append( StringUtil2.getStackTrace(e) );
				error_msg[i]  =  sb.toString();
				logger.error(e.getMessage(), e);
			}
		}

		return item_istream;
	}

	/**
	 * Finds the item's id, optionally opens its latest copy, then clears the check-out user,
	 * folder, comment and flag on the original row. The version and update_time are left as they
	 * were.
	 */
	private InputStream undoCheckOutFile(Object user, String item_id, String userName, boolean isDetailInfo)
			throws OZRepositoryException {
		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		InputStream istream = null;
		String query = "";
		try {
			conn = dbUtil.getConn();

			stmt = conn.createStatement();

			// 관리자는 체크아웃한 사용자와 관계없이 해제할 수 있다.
			if(repositoryAdapter.getRepositoryUser().isCheckAdmin(user, userName)){
				query = " select oz_item.id from oz_item, oz_user " +
					" where oz_user.name = '"+dbUtil.makeQueryString(userName)+"'"+
					" and oz_item.full_path = '"+ dbUtil.makeQueryString(item_id) + "' ";
			}else{
				query = " select oz_item.id from oz_item, oz_user " +
					" where oz_item.chkout_uid = oz_user.id " +
					" and oz_user.name = '"+dbUtil.makeQueryString(userName)+"'"+
					" and oz_item.full_path = '"+ dbUtil.makeQueryString(item_id) + "' ";
			}
			rs = dbUtil.executeQuery(stmt, query);

			int id = 0;
			if (rs.next()) {
				id = rs.getInt(1);
			} else {
				// No match means the caller does not hold the check-out, or the item or user row
				// does not exist.
				throw new OZRepositoryException(" item '" + item_id + "' is checked out by another user");
			}
			rs.close();

			if (isDetailInfo) {
				String[] orgFileName = repositoryAdapter.fu.getRealFileNameEx(id, -1);
				istream = repositoryAdapter.fu.getInputStream(orgFileName[0] + "/" + orgFileName[1]);
			}

			// ----------------------------------
			// 1. chkout_folder를 빈 문자열로 설정
			// 2. chkout_uid를 -1로 설정
			// ----------------------------------
			query = "UPDATE oz_item" +
					"    SET chkout_folder = ''," +
					"       chkout_uid = -1," +
					"        chkout_cmt = ''," +
					"       is_chked_out = 0" +
					"  WHERE id = " + id + " AND org = 1";
			int count = dbUtil.executeQueryUpdate(stmt, query);

			return istream;
		} catch (Exception e) {
			String errMsg = "fail to undo check out item: ";
			conn.rollback();
			logger.error(errMsg + e.getMessage(), e);
			throw new OZRepositoryException(10606013, errMsg + e.getMessage());
		} finally {
			CloseUtil.closeQuietly(rs);
			CloseUtil.closeQuietly(stmt);
			dbUtil.freeConn(conn);
		}
	}

	/**
	 * Answers for each item whether this user holds its check-out; any lookup failure gives false
	 * for that index instead of an error.
	 */
	public boolean[] isCheckOutUser(Object user, String[] item_id) throws OZRepositoryException {
		if (item_id == null) {
			throw new OZRepositoryException("ERROR : Item IDs is null.");
		}
		boolean[] isCheckOutUser = new boolean[item_id.length];

		for (int i = 0; i < item_id.length; i++) {
			try {
				isCheckOutUser[i] = isCheckedOutBy(item_id[i], user.toString());
			} catch (OZRepositoryException e) {
				isCheckOutUser[i] = false;
			}
		}
		return isCheckOutUser;
	}

	/**
	 * True only when the item's chkout_uid points at an oz_user row whose name is userName; an
	 * empty or null id gives 10606032.
	 */
	private boolean isCheckedOutBy(String item_id, String userName)
			throws OZRepositoryException {
		if (item_id == null || "".equals(item_id)) {
			String errMsg = "ERROR : Item ID :" + item_id;
			throw new OZRepositoryException(10606032, errMsg);
		}
		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			conn = dbUtil.getConn();

			stmt = conn.createStatement();

			String query = " select oz_user.id from oz_item, oz_user " +
					" where oz_item.chkout_uid = oz_user.id " +
					" and oz_user.name = '" + dbUtil.makeQueryString(userName) +
					"' and oz_item.full_path = '" +
					dbUtil.makeQueryString(item_id) + "' ";

			rs = dbUtil.executeQuery(stmt, query);
			if (rs.next()) {
				return true;
			}
			return false;
		} catch (Exception e) {
			conn.rollback();
			logger.error(e.getMessage(), e);
			throw new OZRepositoryException(10606032, e.getMessage());
		} finally {
			CloseUtil.closeQuietly(rs);
			CloseUtil.closeQuietly(stmt);
			dbUtil.freeConn(conn);
		}

	}

	/**
	 * Creation with timestamps is rejected with 10611001, like the other createItem overloads.
	 */
	public String[] createItem(Object user, String[] category_name,
			String[] item_name, InputStream[] istream, String sys_code,
			long[] timestamp, int[] error_code, String[] error_msg)
			throws OZRepositoryException{
		//----------------------------------------------------------------------
		// create-item 작업은 하지 않는다.
		//----------------------------------------------------------------------
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	/**
	 * Sets update_time to newTimeStamp, given in epoch milliseconds, for the row with this exact
	 * full_path. Guests are refused, and the method returns true even when no row matches.
	 */
	public boolean modifyItemTime(Object user, String item_id, long newTimeStamp)
			throws OZRepositoryException{
		if (OZRDBUtil.isAccessGuest(user.toString())) {
			throw new OZRepositoryException(10702009, user + " is not permission by item : " + item_id);
		}

		OZConnection conn = null;
		Statement stmt = null;
		String query = "";
		try {
			conn = dbUtil.getConn();

			stmt = conn.createStatement();
			query = " update oz_item set UPDATE_TIME = " + dbUtil.toDateType(new Date(newTimeStamp)) + " where full_path = '" +
					dbUtil.makeQueryString(item_id) + "'";

			dbUtil.executeQueryUpdate(stmt, query);
		} catch (Exception e) {
			conn.rollback();
			logger.error(e.getMessage(), e);
			throw new OZRepositoryException(10606026, e.getMessage());
		} finally {
			CloseUtil.closeQuietly(stmt);
			dbUtil.freeConn(conn);
		}
		return true;
	}

	/**
	 * Batch check-in where each item carries its own check-in time in timeStamps[i], passed to
	 * checkInFileAt. Unlike the overload with cmd_description, this one writes no admin history
	 * row.
	 */
	public boolean[] checkInItem(Object user, String[] item_id, InputStream[] istream,
			String comment, boolean[] ignoreCache, long[] timeStamps,
			int[] error_code, String[] error_msg) throws OZRepositoryException {
		if (item_id == null) {
			throw new OZRepositoryException("ERROR : Item IDs is null.");
		}

		OZConnection conn = null;
		Statement stmt = null;
		try {
			conn = dbUtil.getConn();

			stmt = conn.createStatement();

			int userID = (dbUtil.getUserID(stmt, user.toString()))[0];

			boolean isAdmin = repositoryAdapter.getRepositoryUser().isCheckAdmin(user, user.toString());
			boolean[] ret = new boolean[item_id.length];
			for (int i = 0; i < item_id.length; i++) {
				try {
					if(isAdmin == false){
						RDBAuthAdapter auth = this.repositoryAdapter.getAuth();
						if (!auth.hasUserPermission(user.toString(), repositoryAdapter.makePermMask((byte) 4, 0), item_id[i])) {
							throw new OZRepositoryException(10702009, user + " is not permission by item : " + item_id[i]);
						}
					}
					ret[i] = checkInFileAt(item_id[i], userID, istream[i],
							ignoreCache[i], comment, timeStamps[i]);
				} catch (OZRepositoryException e) {
					ret[i] = false;
					error_code[i] = e.getErrorCode();
					StringBuffer sb = new StringBuffer();
					sb.append( e.getMessage() ).append("//").append( StringUtil2.getStackTrace(e) );
					error_msg[i]  =  sb.toString();
					logger.error(e.getMessage(), e);
				}
			}

			return ret;
		} catch (Exception e) {
			String errMsg = "fail to check in item: ";
			conn.rollback();
			logger.error(errMsg + e.getMessage(), e);
			throw new OZRepositoryException(10606011, errMsg + e.getMessage());
		} finally {
			CloseUtil.closeQuietly(stmt);
			dbUtil.freeConn(conn);
		}
	}

	/**
	 * Same steps as checkInFile, except update_time and the history chkin_time come from chkinTime
	 * instead of the current clock. The retention cut-off is still measured from now, so a
	 * back-dated check-in can fall outside the window immediately.
	 */
	private boolean checkInFileAt(String id, int userID,
			InputStream istream, boolean ignoreCache, String comment,
			long chkinTime) throws OZRepositoryException {
		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		String query = "";
		try {
			conn = dbUtil.getConn();

			stmt = conn.createStatement();

			int id0 = (dbUtil.getID(stmt, id, "oz_item"))[0];

			query = "SELECT oz_item.*, oz_user.name FROM oz_item, oz_user " +
			" WHERE oz_item.id = "+id0+
			" AND oz_item.org = 1 AND oz_item.chkout_uid = oz_user.id";

			rs = dbUtil.executeQuery(stmt, query);

			int u_id = 0;// 기등록 사용자
			String orgFileName = "";
			int version = 0;
			String folderName = "";
			String previousComment = "";
			String realFilePath = "";
			if (rs.next()) {
				u_id = rs.getInt(12);
				orgFileName = rs.getString(3);
				// Same positional columns as checkInFile; the new version is the stored version
				// plus one.
				version = rs.getInt(13) + 1;
				folderName = rs.getString(4);
				previousComment = rs.getString(14 + 1);
				realFilePath = rs.getString(11);
			} else {
				throw new OZRepositoryException(" item '" + id + "' is checked out by another user");
			}
			rs.close();

			// A check-out user of -1 falls through to this comparison, and no user id matches it,
			// so the item is refused as held by another user.
			if (u_id != userID) {
				throw new OZRepositoryException("fail to check in item: " + "item '"
						+ orgFileName + "' is checked out by another user");
			}

			// ----------------------------------
			// 체크아웃 해제 시
			// 1. chkout_folder를 빈 문자열로 설정
			// 2. chkout_uid를 -1로 설정
			// ----------------------------------
			if (ignoreCache == false) {
				query = "UPDATE oz_item"+
						"    SET chkout_folder = ''," +
						"       chkout_uid = -1," +
						"       is_chked_out = 0," +
						"       chkout_cmt = '" + dbUtil.makeQueryString(comment) + "'," +
						"       version = " + version + ", " +
						"       update_time = " + dbUtil.toDateType(new Date(chkinTime)) +
						" WHERE id = " + id0 + " AND org = 1";

			} else {
				query = "UPDATE oz_item" +
						"    SET version = " + version + ", " +
						"       chkout_cmt = '" + dbUtil.makeQueryString(comment) + "'," +
						"       update_time = " + dbUtil.toDateType(new Date(chkinTime)) +
						" WHERE id = " + id0 + " AND org = 1";
			}

			int count = dbUtil.executeQueryUpdate(stmt, query);

			query = "INSERT INTO oz_item_history_ex VALUES(" + id0 + ", " + version +
					", " + "'" + dbUtil.makeQueryString(previousComment) + "', " + dbUtil.toDateType(new Date(chkinTime)) +
					", " + "'" + dbUtil.escapeString(realFilePath) + "'," +
					"'" + dbUtil.makeQueryString(comment) + "'," + "null )";

			count += dbUtil.executeQueryUpdate(stmt, query);

			String[] realFileName = repositoryAdapter.fu.getRealFileNameEx(id0, version);
			repositoryAdapter.fu.writeFile(realFileName[0], realFileName[1], istream, folderName);

			// -----------------------------------------
			// Exist Last File then copy
			// -----------------------------------------
			String nowFileName = realFileName[0]+"/"+realFileName[1];
			String[] lastFileName = repositoryAdapter.fu.getRealFileNameEx(id0, -1);
			repositoryAdapter.fu.copyFile(nowFileName, lastFileName[0]+"/"+lastFileName[1]);

			//---------------------------------------------------------------------
			// Delete expired history files.
			//---------------------------------------------------------------------
			if (OZRDBRepositoryAdapter.HISTORY_ITEM_VALID_DAYS > 0) {
				GregorianCalendar gc = new GregorianCalendar();
				gc.add(GregorianCalendar.DAY_OF_MONTH, -1 * OZRDBRepositoryAdapter.HISTORY_ITEM_VALID_DAYS);
				Date baseDate = gc.getTime();
				query = "SELECT chkin_time, version FROM oz_item_history_ex WHERE id = " +
						id0 + " " + "ORDER BY version";
				rs = dbUtil.executeQuery(stmt, query);
				while (rs.next()) {
					if (!rs.getDate(1).before(baseDate) || rs.getInt(2) == version) {
						break;
					}
					if (rs.getInt(2) > 0) {
						repositoryAdapter.fu.deleteHistoryFiles(id0, rs.getInt(2), rs.getInt(2));
					}
				}
				int firstExistVersion = rs.getInt(2);
				rs.close();
				if (firstExistVersion > 0) {
					query = "DELETE  " +
							" FROM oz_item_history_ex " +
							" WHERE id = " + id0 +
							"   AND version between 1 AND " + (firstExistVersion - 1);
					count += dbUtil.executeQueryUpdate(stmt, query);
				}
			}

			//---------------------------------------------------------------------
			// Also write the file under the base path.
			//---------------------------------------------------------------------
			if (storeOnDisk) {
				writeItemFile(id, istream);
			}

			return true;
		} catch (Exception e) {
			String errMsg = "fail to check in item: ";
			conn.rollback();
			logger.error(errMsg + e.getMessage(), e);
			throw new OZRepositoryException(10606011, errMsg + e.getMessage());
		} finally {
			CloseUtil.closeQuietly(rs);
			CloseUtil.closeQuietly(stmt);
			dbUtil.freeConn(conn);
		}
	}

	/**
	 * Lists items in one category, or in the category and its descendants when isIncludeSubDirs is
	 * set, using the same joined query as getItemInfo. The rows are ordered by the category's lft
	 * value.
	 */
	public IOZItemInfoList getItemInfoListInCategory(Object user, String category_path,
			boolean isIncludeSubDirs) throws OZRepositoryException {
		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		ResultSet rs0 = null;
		OZItemInfoListImpl info_list = new OZItemInfoListImpl();
		try {
			conn = dbUtil.getConn();

			stmt = conn.createStatement();

			// Category_ID 추출
			int p_id = (dbUtil.getID(stmt, category_path, "oz_category"))[0];
			Vector vtr = new Vector();
			if (isIncludeSubDirs) {
				Vector vtr0 = new Vector();
				vtr0.addElement(new Integer(p_id));
				// The three fragments add the owner's name column, the oz_user table and its join
				// condition to the descendant query; only column 1, the category id, is read back.
				rs0 = repositoryAdapter.dbtree.selectDescendants(
						stmt
						,"oz_category"
						,vtr0
						, ", oz_user.name"
						, ", oz_user"
						, " AND P1.u_id = oz_user.id ");

				while (rs0.next()) {
					vtr.add(new Integer(rs0.getInt(1)));
				}
				// An empty descendant result is replaced by -1 so makeParamString always gets a
				// non-empty list.
				if (vtr.size() == 0) {
					vtr.add(new Integer(-1));
				}
				rs0.close();rs0 = null;
			} else {
				vtr.add(new Integer(p_id));
			}

			// -------------------------------------------------
			// Item List
			// -------------------------------------------------

			String query = new StringBuilder()
					.append("SELECT oz_item.*,")
					.append("        oz_user1.name chkout_user_name,")
					.append("        oz_category.name category_name,")
					.append("        oz_category.full_path category_full_path")
					.append(" , chkin_cmt ")
					.append("  FROM oz_item, oz_user oz_user1, oz_user oz_user2, oz_category ,oz_item_history_ex ")
					.append(" WHERE ").append(dbUtil.makeParamString(vtr, "oz_category.id"))
					.append("   AND oz_category.id = oz_item.p_id ")
					.append("   AND oz_user1.id = oz_item.chkout_uid ")
					.append("   AND oz_user2.id = oz_item.u_id")
					.append(" AND (oz_item.id=oz_item_history_ex.id AND oz_item.version=oz_item_history_ex.version) ")
					.append(" ORDER BY oz_category.lft ASC").toString();
			rs = dbUtil.executeQuery(stmt, query);

			info_list = repositoryAdapter.makeItemInfoList(
					info_list,
					rs,
					(byte) 0,
					"", new Vector(), new Hashtable());

			return info_list;
		} catch (Exception e) {
			String errMsg = "fail to get item list in category: ";
			conn.rollback();
			logger.error(errMsg + e.getMessage(), e);
			throw new OZRepositoryException(
					10607016,
					errMsg + e.getMessage());
		} finally {
			CloseUtil.closeQuietly(rs);
			CloseUtil.closeQuietly(rs0);
			CloseUtil.closeQuietly(stmt);
			dbUtil.freeConn(conn);
		}
	}

	/**
	 * Returns the storage path of the item's latest copy (version -1) as directory + "/" + file
	 * name; any failure becomes 10606004.
	 */
	public String getItemPath(String item_id) throws OZRepositoryException {

		OZConnection conn = null;
		Statement stmt = null;
		try {
			conn = dbUtil.getConn();
			stmt = conn.createStatement();

			item_id = PathNormalizer.normalize(item_id);

			int id = (dbUtil.getID(stmt, item_id, "oz_item"))[0];
			String[] orginal = repositoryAdapter.fu.getRealFileNameEx(id, -1);
			return orginal[0] + "/" + orginal[1];
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new OZRepositoryException(10606004, e.getMessage());
		} finally {
			CloseUtil.closeQuietly(stmt);
			dbUtil.freeConn(conn);
		}
	}

	/**
	 * Returns the version of the item's newest history row by chkin_time, which after a normal
	 * check-in is the current version. No history row gives "item not found", wrapped as 10606004.
	 */
	@Override
	public int getItemVersionByDatetime(Object user, String item_id) throws OZRepositoryException {
		OZConnection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		if(item_id == null)
			throw new OZRepositoryException("ERROR : Item IDs is null.");

		int version = 0;
		try {
			con = this.dbUtil.getConn();
			stmt = con.createStatement();
			StringBuilder query = new StringBuilder()
					.append("SELECT oz_item_history_ex.version from oz_item_history_ex,oz_item ")
					.append(" WHERE oz_item.full_path = '").append(this.dbUtil.makeQueryString(item_id)).append("'")
					.append(" AND oz_item.id=oz_item_history_ex.id ")
					.append(" ORDER BY oz_item_history_ex.chkin_time DESC ");
			rs = stmt.executeQuery(query.toString());
			if(rs.next()){
				version = rs.getInt(1);
			}else{
				throw new OZRepositoryException("item not found");
			}
			return version;
		}catch (Exception e) {
			this.logger.error(e.getMessage(), e);
			throw new OZRepositoryException(10606004, e.getMessage());
		} finally {
			CloseUtil.closeQuietly(rs);
			CloseUtil.closeQuietly(stmt);
			this.dbUtil.freeConn(con);
		}
	}

	/**
	 * Delegates with an empty command description; this ends in the unsupported createItem.
	 */
	@Override
	public String[] createItem(Object user, String[] category_name,
			String[] item_name, InputStream[] istream, String sys_code,
			int[] error_code, String[] error_msg) throws OZRepositoryException {
		return createItem(user, category_name, item_name, istream, sys_code, error_code, error_msg, "");
	}

	/**
	 * Delegates with an empty command description, which only affects the admin history row.
	 */
	@Override
	public String modifyItemName(Object user, String item_id, String newName,
			String sys_code) throws OZRepositoryException {
		return modifyItemName(user, item_id, newName, sys_code, "");
	}

	/**
	 * Delegates with an empty command description.
	 */
	@Override
	public boolean[] deleteItem(Object user, String[] item_ids,
			boolean[] isPhysicalDelete, String sys_code, int[] error_code,
			String[] error_msg) throws OZRepositoryException{
		return deleteItem(user, item_ids, isPhysicalDelete, sys_code, error_code, error_msg, "");
	}

	/**
	 * Delegates to checkOutItems with an empty command description.
	 */
	@Override
	public InputStream[] checkOutItem(Object user, String[] item_id,
			String[] folder, long[] expire_time, String[] comment,
			int[] error_code, String[] error_msg) throws OZRepositoryException{
		return checkOutItems(user, item_id, folder, expire_time, comment, error_code, error_msg, "");
	}

	/**
	 * Delegates with an empty command description.
	 */
	@Override
	public boolean[] checkInItem(Object user, String[] item_id,
			InputStream[] istream, String comment, boolean[] ignoreCache,
			int[] error_code, String[] error_msg) throws OZRepositoryException{
		return checkInItem(user, item_id, istream, comment, ignoreCache, error_code, error_msg, "");
	}

	/**
	 * For a guest with access 1 or 16, reads files directly from basePath, using the same
	 * timestamp cache rule as getItems but with RelativePathResolver's modification time in
	 * seconds. Every per-item failure gives code 10606004, a null stream and timestamp 0. Other
	 * callers go to the database-backed getItems.
	 */
	public InputStream[] getItemsByAccess(Object user, String[] item_id, boolean[] ignoreCache,
			long[] timestamp, int[] error_code, String[] error_msg, long asOfChkInDate, int access)
					throws OZRepositoryException{
		if(OZRDBUtil.isAccessGuest(user.toString()) && (access == 1 || access == 16)){
			if (item_id == null) {
				throw new OZRepositoryException("ERROR : Item ID is null.");
			}

			File item_file = null;
			InputStream[] item_istream = new BufferedInputStream[item_id.length];
			for (int i = 0; i < item_id.length; i++) {
				try {
					// Any id containing "../" or "..\" is refused, so "a/../b" fails here; such
					// ids never reach the File constructor.
					if(item_id[i].indexOf("../") >= 0 || item_id[i].indexOf("..\\") >=0){
						String errMsg = "ERROR : Item file name is not exists :" + item_id[i];
						throw new OZRepositoryException(errMsg);
					}
					item_file = new File(basePath, item_id[i]);
					if(item_file.exists()==false){
						throw new OZRepositoryException(10606004,"File Not Found :"+item_file.getAbsolutePath());
					}else{
						try {
							// The caller's value is compared with the file's modification time
							// from RelativePathResolver; an equal value gives a null stream and 0,
							// and a different value gives a stream and the new time.
							if (timestamp[i] == RelativePathResolver.getModifiedTimeSeconds(item_file)) {
								timestamp[i] = 0L;
								item_istream[i] = null;
							} else {
								item_istream[i] = new BufferedInputStream(new FileInputStream(item_file), bufferSize);
								timestamp[i] = RelativePathResolver.getModifiedTimeSeconds(item_file);
							}
						} catch (Exception e) {
							throw new OZRepositoryException(10606004,"File Not Found :"+item_file.getAbsolutePath());
						}
					}

				} catch (Exception e) {
					this.dbUtil.error(e.getMessage(), e);
					error_code[i] = 10606004;
					StringBuffer sb = new StringBuffer();
					sb.append( e.getMessage() ).append("//").append( StringUtil2.getStackTrace(e) );
					error_msg[i]  =  sb.toString();
					item_istream[i] = null;
					timestamp[i] = 0L;
				}
			}

			return item_istream;
		}else{
			return getItems(user, item_id, ignoreCache, timestamp, error_code, error_msg, asOfChkInDate);
		}
	}

	/**
	 * For a guest with access 1 or 16, opens basePath files directly with no timestamp check. A
	 * missing file makes FileInputStream throw, which becomes a per-item 10606004 error. Other
	 * callers use getItems with the asOf date.
	 */
	public InputStream[] getItemStreamsByAccess(Object user, String[] item_id, int[] error_code,
			String[] error_msg, long asOfChkInDate, int access) throws OZRepositoryException{
		if(OZRDBUtil.isAccessGuest(user.toString()) && (access == 1 || access == 16)){
			if (item_id == null) {
				throw new OZRepositoryException("ERROR : Item ID is null.");
			}

			File item_file = null;
			InputStream[] item_istream = new BufferedInputStream[item_id.length];
			for (int i = 0; i < item_id.length; i++) {
				try {
					if(item_id[i].indexOf("../") >= 0 || item_id[i].indexOf("..\\") >=0){
						String errMsg = "ERROR : Item file name is not exists :" + item_id[i];
						throw new OZRepositoryException(errMsg);
					}
					item_file = new File(basePath, item_id[i]);
					item_istream[i] = new BufferedInputStream(new FileInputStream(item_file), bufferSize);
				} catch (Exception e) {
					this.dbUtil.error(e.getMessage(), e);
					error_code[i] = 10606004;
					StringBuffer sb = new StringBuffer();
					sb.append( e.getMessage() ).append("//").append( StringUtil2.getStackTrace(e) );
					error_msg[i]  =  sb.toString();
					item_istream[i] = null;
				}
			}
			return item_istream;
		}else{
			return getItems(user, item_id, error_code, error_msg, asOfChkInDate);
		}
	}

	/**
	 * For a guest with access 1 or 16, builds item info from a file under basePath instead of the
	 * database. The item is reported as checked out by the caller, not deletable, with empty
	 * description and creator fields. Other callers get getItemInfo.
	 */
	public IOZItemInfo getItemInfoByAccess(Object user, String item_id, int access)
			throws OZRepositoryException {
		if(OZRDBUtil.isAccessGuest(user.toString()) && (access == 1 || access == 16)){
			if (item_id == null || "".equals(item_id)) {
				String errMsg = "ERROR : Item ID :" + item_id;
				throw new OZRepositoryException(errMsg);
			}
			if(item_id.indexOf("../") >= 0 || item_id.indexOf("..\\") >=0){
				String errMsg = "ERROR : Item file name is not exists :" + item_id;
				throw new OZRepositoryException(errMsg);
			}

			File item_file = new File(basePath, item_id);
			ResultSet rs = null;
			if(item_file.exists()){
				OZItemInfoImpl item = new OZItemInfoImpl();
				// Category id and name come from the parent directory, as a path relative to
				// basePath and as a relative name.
				item.setCategoryID(this.localRepository.getPathRelativeTo(basePath, item_file.getParentFile()));
				item.setCategoryName(this.localRepository.getRelativeName(item_file.getParentFile()));
				item.setCheckOut(true);
				item.setCheckOutLocalPath("");
				item.setCheckOutUser(user.toString());
				item.setComment("");
				item.setComment("");
				item.setCreateUserID("");
				item.setCreateUserName("");
				item.setDeletable(false);
				item.setDesc("");
				item.setItemID(this.localRepository.getPathRelativeTo(basePath, item_file));
				item.setItemName(this.localRepository.getRelativeName(item_file));
				// Inside this branch the user is already a guest, so outside bare standalone mode
				// the permission is always 3; only standalone mode gives 7.
				if(OZServer.isBareStandAlone){
					item.setPerm(7);
				}else{
					if(OZRDBUtil.isAccessGuest(user.toString())){
						item.setPerm(3);
					}else{
						item.setPerm(7);
					}
				}
				// The update time is the file's modification time in milliseconds, and the size is
				// its length in bytes.
				item.setUpdateTime(item_file.lastModified());
				item.setSize(item_file.length());
				return item;
			} else{
				String errMsg = "ERROR : Item file name is not exists :" + item_id;
				throw new OZRepositoryException(errMsg);
			}
		}else{
			return getItemInfo(user, item_id);
		}
	}

}

/*
 * Keeps the version history of repository items: item rows live in the oz_item table, one row per
 * version lives in oz_item_history_ex, and each version's content is a file whose location comes
 * from the adapter's file utility (adapter.fu). Each operation borrows a connection from the
 * shared OZRDBUtil, builds SQL text, and releases the result set, statement and connection in a
 * finally block. In most operations a failure is logged, the connection is rolled back and the
 * error is rethrown as OZRepositoryException. Several operations first let admins through and
 * require other users to hold the adapter-built permission mask on the item. rootPath, bufferSize
 * and latestDir are static, so a value set through any instance is seen by every instance.
 */
package oz.framework.repositoryex.adapter.rdb;

import com.forcs.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import oz.framework.db.OZConnection;
import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryItemHistory;
import oz.framework.repositoryex.adapter.impl.OZHistoryInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZHistoryInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoImpl;
import oz.framework.repositoryex.info.IOZHistoryInfoList;
import oz.framework.repositoryex.info.IOZItemInfo;
import oz.webconsole.util.CloseUtil;

/**
 * DB Item 버전관리 클래스
 * 
 * @see oz.framework.repositoryex.adapter.OZRepositoryItemHistory
 */
public class RDBItemHistory implements OZRepositoryItemHistory {
   
    /** 기본 파일 저장소 용 디렉토리 */
    public static String rootPath = "";
   
    /** 파일 버퍼 크기 */
    public static int bufferSize = 8192;
   
    /** 최신버전 디렉토리 (최신버전을 COPY 할 경우 사용한다.) */
    public static String latestDir = "";
   
    /** new 버전을 최신버전에 COPY 할 것인지 설정한다. */
    private boolean latestCopy = false;

    /**
     * Same object as the adapter's db field, set in the constructor; every method gets and frees
     * its connection through it.
     */
    OZRDBUtil dbUtil = null;
    /**
     * Supplies the user and permission checks and the file utility fu that maps an item id and
     * version to file paths.
     */
    private OZRDBRepositoryAdapter adapter = null;
    public OZLog log = null;
             
    /**
     * RDBItemHistory 생성자
     * 
     * @param adapter OZ RDB Repository Adapter
     * @param log OZ 로그
     * @param rootPath 기본 경로
     * @param bufferSize 버퍼 사이즈 
     */
    public RDBItemHistory(OZRDBRepositoryAdapter adapter, OZLog log, String rootPath, int bufferSize) {
        this.adapter = adapter;
        // rootPath and bufferSize are static, so these assignments replace the values for all
        // instances, and the most recently constructed instance wins.
        this.rootPath = rootPath;
        this.bufferSize = bufferSize;
        this.dbUtil = adapter.db;
        this.log = log;
    }

    /**
     * 최신버전 디렉토리 저장
     * 
     * @param dir 최신버전 디렉토리
     */
    public void setLatestDir(String dir) {
        // Static: the directory is shared by all instances and copyFile uses it as the destination
        // prefix.
        latestDir = dir;
    }
   
    /**
     * 최신버전을 COPY 할 것인지 설정한다.
     * 
     * @param copy boolean
     */
    public void setLatestCopy(boolean copy) {
        // When true, rollBackItem also copies the restored version's file into latestDir under the
        // item ID.
        latestCopy = copy;
    }
   
    public IOZRepository getOZRepository() {
        return this.adapter;
    }

    public int getAccessTypeItemHistory() {
        return 503;
    }
   
    /**
     * 지정한 이전 버전으로 아이템을 변경한다.
     * 
     * @param user OZ 사용자 객체
     * @param itemID 아이템 경로 또는 ID
     * @param afterVer 이전 버전 번호
     * @param str2 댓글
     * @return boolean 해당 리비전으로 변경이 되었다면 TRUE
     */
    public boolean rollBackItem(Object user, String itemID, int afterVer, String str2) throws OZRepositoryException {
        // Admins skip the check; any other user needs the permission from makePermMask on itemID,
        // or the call fails before any connection is taken.
        if (!adapter.getRepositoryUser().isCheckAdmin(user, user.toString())) {
            if (!adapter.getAuth().hasUserPermission(user.toString(), adapter.makePermMask((byte) 4, 0), itemID)) {
                throw new OZRepositoryException(10702009, user + " is not permission by item : " + itemID);
            }
        }               
        OZConnection connection = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            connection = dbUtil.getConn();
            stmt = connection.createStatement();            
            int id = -1;
            int version = -1;
           
            // The lookup matches full_path among rows with org = 1, so itemID must be the item's
            // full path here; the id and current version read from the row drive every later step.
            String query = 
                "SELECT id, version FROM oz_item " +
                " where full_path = '" + dbUtil.makeQueryString(itemID) + "'" +
                " AND org = 1";
            rs = dbUtil.executeQuery(stmt, query);

            // A missing item throws inside the try, so the catch below wraps it again with code
            // 10606014 and the original text in the message.
            if (rs.next()) {
                id = rs.getInt("id");
                version = rs.getInt("version");
            } else {
                rs.close();
                throw new OZRepositoryException(
                    "fail to rollback item: item has id '" + itemID + "' and over version '" + afterVer + "' not found");
            }
            rs.close();

            // Example: with current version 5 and afterVer 3, the item row is set to version 3,
            // history rows 4 and 5 are deleted, and the files for versions 4 through 5 are removed
            // next. The version read earlier stays the upper bound for that file deletion.
            query =
                "UPDATE oz_item " +
                "   SET version = " + afterVer + ", " +
                "       update_time = " + dbUtil.toDateType(new Date()) +
                " WHERE id = " + id +
                "   AND org = 1";
            dbUtil.executeQueryUpdate(stmt, query);
              
            query =
                "DELETE " +
                "  FROM oz_item_history_ex " +
                " WHERE id = " + id +
                "   AND version > " + afterVer;
            // Only history rows newer than afterVer go; afterVer's own row and file are kept
            // because they are the copy source below.
            dbUtil.executeQueryUpdate(stmt, query);

            // 삭제된 History 버전의 파일을 삭제한다.
            adapter.fu.deleteHistoryFiles(id, afterVer+1, version);
           
            String newItemPath[] = adapter.fu.getItemPaths(id, afterVer);
            String oldItemPath = newItemPath[0] + "/" + newItemPath[1];
            String[] paths = adapter.fu.getItemPaths(id, -1);
            String latestItemPath = paths[0] + "/" + paths[1];
            // Overwrites the latest file with the chosen version's content, so later reads of the
            // item see the rolled-back data.
            adapter.fu.copyItem(oldItemPath, latestItemPath);
           
            if (latestCopy) {
                // The destination is latestDir, the platform separator, then itemID; copy errors
                // are only logged inside copyFile, so this method still returns true.
                copyFile(oldItemPath, itemID);
            }
            return true;
        } catch (Exception e) {
            String msg = "fail to rollback item: ";
            // Rolls back the SQL work done on this connection before logging; files already
            // deleted or copied are not restored.
            connection.rollback();
            log.error(msg + e.getMessage(), e);
            throw new OZRepositoryException(10606014, msg + e.getMessage());
        } finally {
            CloseUtil.closeQuietly(rs);
            CloseUtil.closeQuietly(stmt);
            // Runs on success and failure alike, returning the connection to dbUtil after the
            // result set and statement are closed.
            dbUtil.freeConn(connection);
        }
    } 
   
    /**
     * 해당 아이템을 최신 버전으로 COPY 한다.
     * 
     * @param src 원본 파일
     * @param dest 최신버전
     * @throws OZRepositoryException
     */
    private void copyFile(String src, String dest) throws OZRepositoryException {                
        // Copies in 1024-byte chunks rather than bufferSize; an IOException is logged and
        // swallowed, so the caller cannot tell the copy failed.
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(latestDir + File.separator + dest);
            byte[] buf = new byte[1024];
            int i = 0;
            // read returns -1 only at end of file, so the loop ends there; a zero-length read just
            // writes nothing.
            while ((i = in.read(buf)) >= 0) {
                out.write(buf, 0, i);
            }
            in.close();
            out.close();   
        } catch (IOException ie) {
            log.error("fail to copy item to latest version: ", ie);
        }
    }

    /**
     * 지정한 리비전의 아이템을 input stream 으로 제공한다.
     * 
     * @param user OZ 사용자 객체
     * @param itemID 아이템 경로 또는 ID
     * @param versionID 버전 ID
     * @return InputStream 입력 스트림
     */      
    public InputStream getItemByVersion(Object user, String itemID, int versionID)
        throws OZRepositoryException {
        OZConnection connection = null;
        Statement stmt = null;
        String itemPath = "";
        try {            
            connection = dbUtil.getConn();
            stmt = connection.createStatement();                   
           
            // getID resolves the item to an int array, and only its first element, the item id, is
            // used to locate the file.
            int itemid[] = dbUtil.getID(stmt, itemID, "oz_item");
            String paths[] = adapter.fu.getItemPaths(itemid[0], versionID);
            itemPath = paths[0] + "/" + paths[1];
            // The caller receives an open stream and must close it; the finally block frees only
            // the database resources, which are no longer needed once the path is known.
            InputStream vis = new BufferedInputStream(new FileInputStream(itemPath));
            return vis;
        } catch (Exception e) {
            String msg = "fail to get item at '" + itemPath + "'";
            connection.rollback();
            log.error(msg + e.getMessage(), e);
            throw new OZRepositoryException(10606027, msg + e.getMessage());
        } finally {
            CloseUtil.closeQuietly(stmt);
            dbUtil.freeConn(connection);
        }
    }
   
    /**
     * 아이템의 버전 존재 여부를 확인한다.
     * 
     * @param user OZ 사용자 객체
     * @param itemID 아이템 경로 또는 ID
     * @param vID 버전 ID
     * @return boolean 지정한 버전이 존재하면 TRUE 그렇지 않으면 FALSE
     * @see OZRepositoryException
     */
    public boolean hasTheItemByVersion(Object user, String itemID, int vID) throws OZRepositoryException {
        OZConnection connection = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            connection = dbUtil.getConn();
            stmt = connection.createStatement();
           
            int id[] = dbUtil.getID(stmt, itemID, "oz_item");
            // No permission check here: the method only tests whether a history row exists for
            // this id and version.
            String query = "select id,version from oz_item_history_ex " +  
                " WHERE id = " + id[0] +
                "   AND version = " + vID;
            rs = stmt.executeQuery(query);
           
            if (rs.next()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            // Any failure, including an item that getID cannot resolve, is reported as false
            // rather than as an exception.
            return false;
        } finally {
            CloseUtil.closeQuietly(rs);
            CloseUtil.closeQuietly(stmt);
            dbUtil.freeConn(connection);
        }
    }

    /**
     * 지정한 아이템의 리비전 목록을 제공한다.
     * 
     * @param user OZ 사용자 객체
     * @param itemID 아이템 경로
     * @return IOZHistoryInfoList 리비전 목록
     * @see IOZHistoryInfoList
     */
    public IOZHistoryInfoList getHistoryItemList(Object user, String itemID) throws OZRepositoryException {
        OZConnection connection = null;
        Statement stmt = null;
        String itemPath = "";
        OZHistoryInfoImpl itemAdapterInfo = null;
        try {    
            connection = dbUtil.getConn();
            stmt = connection.createStatement();
           
            // The permission check runs after the connection is opened, so a refused user still
            // passes through the catch, which rolls back and rewraps the error with code 10606017.
            if (!adapter.getRepositoryUser().isCheckAdmin(user, user.toString())) {
                if (!adapter.getAuth().hasUserPermission(user.toString(), adapter.makePermMask((byte) 4, 0), itemID)) {
                    throw new OZRepositoryException(10702009, user + " is not permission by item : " + itemID);
                }
            }
           
            // Rows come in ascending version order, so the last list element is the newest
            // version; removeHistoryItem relies on that order. An item with no history yields an
            // empty list.
            String query =
                "SELECT oz_item_history_ex.*, oz_item.name as iname, " +
                "oz_item.full_path as ifullpath " +
                " FROM oz_item, oz_item_history_ex " +
                " WHERE oz_item.id = oz_item_history_ex.id " +
                "and oz_item.full_path = '" + dbUtil.makeQueryString(itemID) + "' " +
                "ORDER BY oz_item_history_ex.version";
            ResultSet rs = dbUtil.executeQuery(stmt, query);
               
            OZHistoryInfoListImpl vList = new OZHistoryInfoListImpl();
            while (rs.next()) {
                OZHistoryInfoImpl vItem = new OZHistoryInfoImpl();
                vItem.setHistoryCheckInComment("");
                // Columns are read by position from oz_item_history_ex.*, which leads the select
                // list: 2 is the version, 3 the check-in user, 4 the check-in time and 6 the
                // comment. Reordering that table's columns would change these values.
                vItem.setHistoryCheckInTime(rs.getTimestamp(4).getTime());
                vItem.setHistoryCheckInUser(rs.getString(3));
                vItem.setHistoryItemVersion(rs.getInt(2));
                vItem.setItemID(rs.getString("ifullpath"));
                vItem.setItemName(rs.getString("iname"));
                // Replaces the empty comment set at the start of the loop body with the stored
                // comment.
                vItem.setHistoryCheckInComment(rs.getString(6));
                vList.addHistoryInfo(vItem);
            }
            return vList;
           
        } catch (Exception e) {
            String msg = "fail to get item history: ";
            connection.rollback();
            log.error(msg + e.getMessage(), e);
            throw new OZRepositoryException(10606017, msg + e.getMessage());
        } finally {
            CloseUtil.closeQuietly(stmt);
            dbUtil.freeConn(connection);
        }
    }

    /**
     * 삭제된 아이템 정보 얻기 (지원하지 않음)
     * 
     * @throws OZRepositoryException 항상
     */
    public IOZHistoryInfoList getDeleteHistoryItemInfo(Object user, String itemID)
        throws OZRepositoryException {
        throw new OZRepositoryException(10611001, "Not supported.");
    }
   
    /**
     * 아이템에 해당되는 히스토리에 버전을 삭제한다.
     * - 아이템을 변경하면(체크인하면) 히스토리에 버전이 증가되는데 히스토리에서 해당 버전을 삭제한다.
     *
     * @param user OZ 사용자 객체
     * @param itemID 아이템 경로
     * @param vID 버전 번호
     * @return boolean 삭제되었으면 TRUE
     * @throws OZRepositoryException
     */
    public boolean removeHistoryItem(Object user, String itemID, int vID) throws OZRepositoryException {
        // Guest 가 Item History Remove 하는 것을 막는다.
        if (OZRDBUtil.isAccessGuest(user.toString())) {
            // Guests are refused before any other check or database access.
            throw new OZRepositoryException(10606016, "Guest user can not remove History Item.");
        }
        
        // Versions below 1 are rejected with the same error code as other removal failures.
        if (vID < 1) {
        	String msg = "fail to clear item history : version should be bigger than 1";
            log.error(msg);
            throw new OZRepositoryException(10606016, msg);        	
        }
        
        // Fetching the list also applies the admin or permission check from getHistoryItemList.
        IOZHistoryInfoList vList = getHistoryItemList(user, itemID);
        // The newest version cannot be removed: with versions 1, 2, 3 and vID 3 the call fails,
        // while vID 2 is allowed and leaves versions 1 and 3.
        if (vList.getHistoryInfo(vList.getSize()-1).getHistoryItemVersion() == vID) {
        	String msg = "fail to clear item history : Unable to delete the last version";
            log.error(msg);
            throw new OZRepositoryException(10606016, msg);        	
        }


        OZConnection connection = null;
        Statement stmt = null;
        String itemPath = "";
        String query = "";
        try {
            connection = dbUtil.getConn();
            stmt = connection.createStatement();

            int[] itemID2 = dbUtil.getID(stmt, itemID, "oz_item");
            query =
                "DELETE FROM oz_item_history_ex " +
                " WHERE id = " + itemID2[0] + " AND version = " + vID;
            dbUtil.executeQueryUpdate(stmt, query);
           
            // Passing vID as both bounds deletes the file of that single version only.
            adapter.fu.deleteHistoryFiles(itemID2[0], vID, vID);

        } catch (Exception e) {
            String msg = "fail to clear item history: ";
            connection.rollback();
            log.error(msg + e.getMessage(), e);
            throw new OZRepositoryException(10606016, msg + e.getMessage());
        } finally {
            CloseUtil.closeQuietly(stmt);
            dbUtil.freeConn(connection);
        }
        return true;
    }

	/**
	 * Returns the content of the version most recently checked in at or before datetime, given as
	 * epoch milliseconds, or null when no version is that old.
	 */
	@Override
	public InputStream getHistoryItemByDatetime(Object user, String itemID, long datetime) throws OZRepositoryException {
	    if (!adapter.getRepositoryUser().isCheckAdmin(user, user.toString())) {
	        if (!adapter.getAuth().hasUserPermission(user.toString(), adapter.makePermMask((byte) 4, 0), itemID)) {
	        	throw new OZRepositoryException(10702008, user + " is not permission by item : " + itemID);
	        }
	    }
		OZConnection connection = null;
		Statement stmt = null;
		ResultSet rs = null;
		String itemPath = "";
		
		try {
			connection = dbUtil.getConn();
			stmt = connection.createStatement();
			int[] itemID2 = dbUtil.getID(stmt, itemID, "oz_item");            
			// Example: check-ins at 10:00 as version 1 and 12:00 as version 2 with a datetime of
			// 11:00 select version 1, because only rows up to the time remain and the newest comes
			// first.
			String query = 
					"SELECT version " +
					" FROM oz_item_history_ex " +
					" WHERE oz_item_history_ex.id = " + itemID2[0] +
					" and chkin_time <= " + dbUtil.toDateType(new Date(datetime)) +
					" ORDER BY chkin_time desc";
			rs = dbUtil.executeQuery(stmt, query);
			
			if (rs.next()) {
				int vID = rs.getInt(1);
				
	            String paths[] = adapter.fu.getItemPaths(itemID2[0], vID);
	            itemPath = paths[0] + "/" + paths[1];
	            
			    // The stream is returned open and must be closed by the caller, as in
			    // getItemByVersion.
			    InputStream vis = new BufferedInputStream(new FileInputStream(itemPath));
			    return vis;	
			} else {
				return null;
			}
			
		} catch (Exception e) {
			String msg = "fail to get item at '" + itemPath + "'";
			connection.rollback();
			log.error(msg + e.getMessage(), e);
			throw new OZRepositoryException(10606027, msg + e.getMessage());
		} finally {
			CloseUtil.closeQuietly(rs);
			CloseUtil.closeQuietly(stmt);
			dbUtil.freeConn(connection);
		}			
	}

	/**
	 * Rewrites the check-in time of one history version after the same admin or permission check
	 * used by the other write methods.
	 */
	@Override
	public boolean modifyHistoryItemDatetime(Object user, String itemID, int vID, long datetime)
			throws OZRepositoryException {
	    if (!adapter.getRepositoryUser().isCheckAdmin(user, user.toString())) {
	        if (!adapter.getAuth().hasUserPermission(user.toString(), adapter.makePermMask((byte) 4, 0), itemID)) {
	            throw new OZRepositoryException(10702009, user + " is not permission by item : " + itemID);
	        }
	    }
	    
		OZConnection connection = null;
		Statement stmt = null;
		String query = "";
		String itemPath = "";
		ResultSet rs = null;
		try {
			connection = dbUtil.getConn();
			stmt = connection.createStatement();
			int id[] = dbUtil.getID(stmt, itemID, "oz_item");
			// The update count is not inspected, so true is returned even when no row has this id
			// and version, as long as the statement itself succeeds.
			query =
				"UPDATE oz_item_history_ex " +
				"   SET chkin_time = " + dbUtil.toDateType(new Date(datetime)) +
				" WHERE id = " + id[0] +
				"   AND version = " + vID;
			dbUtil.executeQueryUpdate(stmt, query);
			return true;
        } catch (Exception e) {
            String msg = "fail to rollback item: ";
            connection.rollback();
            log.error(msg + e.getMessage(), e);
            throw new OZRepositoryException(10606014, msg + e.getMessage());
		} finally {
			CloseUtil.closeQuietly(rs);
			CloseUtil.closeQuietly(stmt);
			dbUtil.freeConn(connection);
		}				
	}

	/**
	 * Replaces the check-in comment of one history version; like the time update, it returns true
	 * without checking that a row matched.
	 */
	@Override
	public boolean modifyHistoryItemComment(Object user, String itemID, int vID, String comment)
			throws OZRepositoryException {
	    if (!adapter.getRepositoryUser().isCheckAdmin(user, user.toString())) {
	        if (!adapter.getAuth().hasUserPermission(user.toString(), adapter.makePermMask((byte) 4, 0), itemID)) {
	            throw new OZRepositoryException(10702009, user + " is not permission by item : " + itemID);
	        }
	    }
	    
		OZConnection connection = null;
		Statement stmt = null;
		String query = "";
		String itemPath = "";
		ResultSet rs = null;
		try {
			connection = dbUtil.getConn();
			stmt = connection.createStatement();
			int id[] = dbUtil.getID(stmt, itemID, "oz_item");
			// The comment passes through makeQueryString before it is placed inside the quoted SQL
			// literal.
			query =
				"UPDATE oz_item_history_ex " +
				"  SET chkin_cmt = '" + dbUtil.makeQueryString(comment) + "' " +
				" WHERE id = " + id[0] +
				"   AND version = " + vID;
			dbUtil.executeQueryUpdate(stmt, query);
			return true;
        } catch (Exception e) {
            String msg = "fail to rollback item: ";
            connection.rollback();
            log.error(msg + e.getMessage(), e);
            throw new OZRepositoryException(10606014, msg + e.getMessage());
		} finally {
			CloseUtil.closeQuietly(rs);
			CloseUtil.closeQuietly(stmt);
			dbUtil.freeConn(connection);
		}				
	}	
	
	/**
	 * Builds the same list as getHistoryItemList but with the newest check-in first, so element 0
	 * is the latest check-in time rather than the lowest version.
	 */
	public IOZHistoryInfoList getHistoryItemListByDatetime(Object user, String itemID) throws OZRepositoryException {
        OZConnection connection = null;
        Statement stmt = null;
        String itemPath = "";
        OZHistoryInfoImpl itemAdapterInfo = null;
        try {    
            connection = dbUtil.getConn();
            stmt = connection.createStatement();
           
            if (!adapter.getRepositoryUser().isCheckAdmin(user, user.toString())) {
                if (!adapter.getAuth().hasUserPermission(user.toString(), adapter.makePermMask((byte) 4, 0), itemID)) {
                    throw new OZRepositoryException(10702009, user + " is not permission by item : " + itemID);
                }
            }
           
            String query =
                "SELECT oz_item_history_ex.*, oz_item.name as iname, " +
                "oz_item.full_path as ifullpath " +
                " FROM oz_item, oz_item_history_ex " +
                " WHERE oz_item.id = oz_item_history_ex.id " +
                "and oz_item.full_path = '" + dbUtil.makeQueryString(itemID) + "' " +
                "ORDER BY oz_item_history_ex.chkin_time DESC";
            ResultSet rs = dbUtil.executeQuery(stmt, query);
               
            OZHistoryInfoListImpl vList = new OZHistoryInfoListImpl();
            while (rs.next()) {
                OZHistoryInfoImpl vItem = new OZHistoryInfoImpl();
                vItem.setHistoryCheckInComment("");
                // Uses the same column positions as getHistoryItemList, so both lists describe
                // versions in the same way.
                vItem.setHistoryCheckInTime(rs.getTimestamp(4).getTime());
                vItem.setHistoryCheckInUser(rs.getString(3));
                vItem.setHistoryItemVersion(rs.getInt(2));
                vItem.setItemID(rs.getString("ifullpath"));
                vItem.setItemName(rs.getString("iname"));
                vItem.setHistoryCheckInComment(rs.getString(6));
                vList.addHistoryInfo(vItem);
            }
            return vList;
           
        } catch (Exception e) {
            String msg = "fail to get item history: ";
            connection.rollback();
            log.error(msg + e.getMessage(), e);
            throw new OZRepositoryException(10606017, msg + e.getMessage());
        } finally {
            CloseUtil.closeQuietly(stmt);
            dbUtil.freeConn(connection);
        }
    }
	
	/**
	 * Sets itemInfo's update time to the newest check-in at or before datetime; no permission
	 * check is made, and itemInfo stays unchanged when no check-in is that old.
	 */
	public void setUpdateTime(Object user, String itemID, IOZItemInfo itemInfo, long datetime) throws OZRepositoryException {
        OZConnection connection = null;
        Statement stmt = null;
        ResultSet rs = null;
        String itemPath = "";
        try {			
            connection = dbUtil.getConn();
            stmt = connection.createStatement();                 
            
            int id[] = dbUtil.getID(stmt, itemID, "oz_item");
            // Uses the same time filter and order as getHistoryItemByDatetime, so the time stored
            // here belongs to the version that method would return.
            String query = 
                "SELECT chkin_time " +
                " FROM oz_item_history_ex " +
                " WHERE oz_item_history_ex.id = " + id[0] +
                " and chkin_time <= " + dbUtil.toDateType(new Date(datetime)) +
                " ORDER BY chkin_time desc";
            rs = dbUtil.executeQuery(stmt, query);
            
            // The cast requires itemInfo to be an OZItemInfoImpl; any other implementation raises
            // an exception that the catch below rewraps with code 10606027.
            if (rs.next()) {
            	((OZItemInfoImpl)itemInfo).setUpdateTime(rs.getTimestamp(1).getTime());
            }
            
        } catch (Exception e) {
            String msg = "fail to get item at '" + itemPath + "'";
            connection.rollback();
            log.error(msg + e.getMessage(), e);
            throw new OZRepositoryException(10606027, msg + e.getMessage());
        } finally {
            CloseUtil.closeQuietly(rs);
            CloseUtil.closeQuietly(stmt);
            dbUtil.freeConn(connection);
        }		
	}
}

/*
 * Implements category and item operations of a repository whose tree is held in the oz_category,
 * oz_item, oz_item_history_ex, permission and user-history tables, with item content kept as
 * versioned files through the adapter's file utility and, when storeFiles is set, a mirror of
 * categories and items under basePath. Most public operations borrow a connection from rdbUtil,
 * resolve the caller with getUserID, refuse guests, check category write permission unless the
 * caller is the admin, run their SQL, and on an exception call rollback, log and rethrow an
 * OZRepositoryException with an operation-specific code, freeing the connection in finally. The
 * item batch methods and the array form of deleteCategory record per-entry failures at the same
 * index of the caller's errorCode and errorMsg arrays. Admin changes append a row to
 * oz_user_history, while non-admin creators are granted rights on what they create through the
 * adapter's auth objects.
 */
package oz.framework.repositoryex.adapter.rdb;

import com.forcs.log4oz.OZLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oz.framework.db.OZConnection;
import oz.framework.errorcode.OZErrorCode;
import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryCategory;
import oz.framework.repositoryex.adapter.impl.OZCategoryInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZCategoryInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoListImpl;
import oz.framework.repositoryex.adapter.local.RelativePathResolver;
import oz.framework.repositoryex.auth.IOZRepositoryAuthUserCategory;
import oz.framework.repositoryex.auth.IOZRepositoryAuthUserItem;
import oz.framework.repositoryex.info.IOZCategoryInfo;
import oz.framework.repositoryex.info.IOZCategoryInfoList;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.util.FilePathUtil;
import oz.util.StringUtil2;
import oz.util.path.PathNormalizer;
import oz.webconsole.util.CloseUtil;

/**
 * Category operations of the RDB repository adapter.
 */
public class RDBRepositoryCategory implements OZRepositoryCategory {
    // Implementation-specific fields / objects
    private OZRDBRepositoryAdapter adapter = null; // encapsulating object

    /**
     * Logger used by the catch blocks before rethrowing; it is public and set from the constructor
     * argument.
     */
    public OZLog logger = null;
    /**
     * Static, so the value passed to the most recent constructor is seen by every instance; the
     * constructor also builds fileStore from its own rootPath argument.
     */
    public static String rootPath = "";
    /**
     * Chunk size for the copy loop in writeItemFile; static, so the last constructor call sets it
     * for all instances. It must be positive: with zero the buffer is empty, read returns 0 on
     * each pass and the copy loop never reaches -1.
     */
    public static int bufferSize = 8192; // size of buffer used for IO

    /**
     * Database helper taken from adapter.db in the constructor; queries, id lookups, string
     * quoting and connection borrowing and freeing in this class all go through it.
     */
    OZRDBUtil rdbUtil = null;

    // when set, categories and items are also mirrored on the file system under basePath
    private boolean storeFiles = false;

    // file storage characteristics
    private RelativePathResolver fileStore = null;
    /**
     * Root of the file-system mirror used by writeItemFile, makeCategoryDir, renameCategoryDir,
     * deleteCategoryDir, moveItemFiles and moveCategoryDir, which append category and item paths
     * to it as child paths. Static, so setBasePath on any instance changes it for all.
     */
    public static String basePath = "";
    
    /**
     * Characters refused in a new category name by modifyCategoryName: backslash, slash, colon,
     * asterisk, question mark, the typographic left double quotation mark U+201C, less-than,
     * greater-than and vertical bar. A plain ASCII double quote is not part of this set.
     */
    private static String illegalChars = "\\/:*?\u201c<>|";

    /**
     * Keeps the adapter, logger and sizes, takes the database helper from adapter.db and builds
     * the path resolver used when writing and deleting mirrored files; adapter must not be null
     * because adapter.db is read here.
     */
    public RDBRepositoryCategory(OZRDBRepositoryAdapter adapter, OZLog logger, String rootPath, int bufferSize) {

        this.adapter = adapter;
        this.logger = logger;
        this.rootPath = rootPath;
        this.bufferSize = bufferSize;
        rdbUtil = this.adapter.db;
        fileStore = new RelativePathResolver(rootPath);
        

    }

    /**
     * Returns the enclosing adapter, the repository this category view belongs to.
     */
    public IOZRepository getOZRepository() {
        return adapter;
    }

    /**
     * Sets the static mirror root; it only matters for operations run while storeFiles is true.
     */
    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    /**
     * Switches the file-system mirror; when false none of the basePath helpers run and only the
     * database and the adapter's versioned item files are touched.
     */
    public void setStoreFiles(boolean storeFiles) {
        this.storeFiles = storeFiles;
    }

    /**
     * Returns a fixed value that does not depend on the user or on any state of this object.
     */
    public int getAccessTypeCategory() {
        return 127983;
    }

    /**
     * Creates one item per index, so desc, category_id and stream must be at least as long as
     * name, as must errorCode and errorMsg. The outer connection serves only to resolve the
     * caller; each createItem call borrows and frees a connection of its own, so a failure of one
     * item does not stop the loop.
     */
    public String[] createItemInCategory(Object user,
                                          String[] name,
                                          String[] desc,
                                          String[] category_id,
                                          InputStream[] stream,
                                          String checkInComment,
                                          int[] errorCode,
                                          String[] errorMsg,
                                          String authComment)
            throws OZRepositoryException {

        if (name == null) {
            throw new OZRepositoryException("ERROR : Item Name is null.");
        }
        // Guests are refused before any connection is taken; user must not be null since toString
        // is called on it.
        if (OZRDBUtil.isAccessGuest(user.toString())) {
            throw new OZRepositoryException(10606001, "To create Item in category user must have WRITE permission to category.");
        }
        
        OZConnection conn = null;
        Statement stmt = null;
        String sql = "";
        ResultSet rs = null;
        
        String userName = user.toString();
        String myName =userName;

        try {
            conn = rdbUtil.getConn();
            stmt = conn.createStatement();

         //Check Admin User
         int[] userDB = rdbUtil.getUserID(stmt, userName);
         // getUserID returns an array whose element 0 is handed to the permission check in
         // createItem and whose element 2 is compared with RdbUserManager.ADMIN_ID to decide admin
         // handling.
         int userID = userDB[0];
         int userPID = userDB[2];
         int i =0;
         boolean isAdmin;
         // An admin skips the category write check in createItem, receives no per-item rights
         // grant, and causes a user-history row to be written instead.
         if (userPID == RdbUserManager.ADMIN_ID) {
          isAdmin =true;
         } else {
          isAdmin = false;
         }
         
            String[] rvArr = new String[name.length];

            // An OZRepositoryException from createItem is caught per entry so the loop goes on; an
            // index error from a desc, category_id or stream array shorter than name is not caught
            // here and ends the whole call through the outer catch.
            for (int k = 0; k < name.length; k++) {
                try {
                    rvArr[k] = createItem(user, name[k], desc[k], userID, category_id[k], isAdmin, userName, myName, stream[k],  checkInComment,authComment);
                    
                } catch (OZRepositoryException ze) {
                    // A failed entry keeps its position: its result is an empty string and the
                    // same index of errorCode and errorMsg holds the exception's code and message.
                    rvArr[k] = "";
                    errorCode[k] = ze.getErrorCode();
                    errorMsg[k] = ze.getMessage();
                }
            }

            return rvArr;

        } catch (Exception ex) {
            // Failures outside the per-item handling, such as the user lookup or a short input
            // array, roll back the outer connection and are rethrown with code 10606001.
            String msg = "fail to create item: ";
            conn.rollback();
            logger.error(msg + ex.getMessage(), ex);
            throw new OZRepositoryException(10606001, msg + ex.getMessage());
        } finally {
            
         CloseUtil.closeQuietly(rs);
         CloseUtil.closeQuietly(stmt);
         // Returns the connection to rdbUtil on success and on failure alike.
         rdbUtil.freeConn(conn);
        }
    }
    /**
     * Creates item (file) in given category
     * 
     * @param name  to be given to the item
     * @param desc  to be associated with the item
     * @param category_id  where item will be created
     * @param stream the input file
     *
     * @return full path of the created item
     */
    public String createItem(Object user, String name, String desc, int userID, String category_id, boolean isAdmin, String userName, String myName, InputStream stream, String checkInComment, String authComment) throws OZRepositoryException {

        // The guest check is repeated because createItem is public and can be called directly, not
        // only through createItemInCategory.
        if (OZRDBUtil.isAccessGuest(user.toString())) {
            throw new OZRepositoryException(10606001, "To create Item in category user must have WRITE permission to category.");
        } 

        OZConnection conn = null;
        Statement stmt = null;

        String sql = "";
        ResultSet rs = null;

        try {
            conn = rdbUtil.getConn();
            stmt = conn.createStatement();

             // The name is trimmed and validated by the adapter before it is used in paths and
             // SQL; the returned value replaces the argument.
             name = adapter.trimAndSanityCheck(name, "can't create item", "item");

             // category_id is a full path; getID resolves it to the numeric id used for the
             // permission check, the parent column and the category row lookup.
             int cId = rdbUtil.getID(stmt, category_id, "oz_category")[0];

             
             //Check Permission
             if (!isAdmin && !adapter.authImpl.hasCategoryPermission(userID, adapter.makePermMask((byte) 4, 1), cId)) {
                 // Raised when the caller is not admin and hasCategoryPermission denies the mask
                 // built by makePermMask((byte) 4, 1) on the target category; the catch below
                 // rewraps it with code 10606001.
                 throw new OZRepositoryException(10702006,
                         "To create Item in category user must have WRITE permission to category");
             }
             
             
             // Reads the category row so its full_path, column 4, can prefix the new item's path.
             sql = "SELECT * FROM oz_category WHERE id = " + cId;

             rs = rdbUtil.executeQuery(stmt, sql);

             String fullPath = "";
             String cFullPath = "";

             if (rs.next()) {
                 
                cFullPath = rs.getString(4);
                
                fullPath = adapter.makeFullPath(cFullPath, name);

             } else {
                 // Thrown for an unknown category; like every exception in this try it is
                 // rewrapped by the catch with code 10606001.
                 throw new OZRepositoryException(OZErrorCode.makeMsgCannotFindAhasB("category", "an id", "" + category_id));
             }

          // Closed before stmt is reused for the duplicate check.
          rs.close();

         //validate item names/paths
        sql = "SELECT id FROM oz_item WHERE p_id = " + cId + " AND name = '" + rdbUtil.makeQueryString(name) + "'";
        
         // Duplicate names are checked within the same parent only; any row with the same p_id and
         // name aborts creation before anything is inserted.
         Vector dupCheck = rdbUtil.executeQueryIntArray(stmt, sql);
         if (dupCheck.size() > 0) {
             throw new OZRepositoryException("item '" + fullPath + "' " + "already exists");
         }
              
         
         // The new id is derived from the quoted full path: getIDs yields candidate ids for it and
         // getUniqueID is asked for an oz_item id from them, so the id depends on the path;
         // modifyCategoryName recomputes item ids the same way when paths change.
         int[] dbID = rdbUtil.getIDs(rdbUtil.makeQueryString(fullPath));
         int id = rdbUtil.getUniqueID(stmt, "oz_item", dbID);
         
         int updateCnt = 0;
         // No column list is given, so the value order must match the oz_item table definition;
         // besides id, parent, name, full path and description it stores the current time, the
         // type that OZItemInfoImpl.getItemType derives from the name, and fixed values for the
         // remaining columns.
         sql = "INSERT INTO oz_item VALUES(" + id + ", "
         + cId + ", "
         + "'" + rdbUtil.makeQueryString(name) + "',"
         + "'" + rdbUtil.makeQueryString(fullPath) + "',"
         + "'" + rdbUtil.makeQueryString(desc) + "',"
         + rdbUtil.toDateType(new Date()) + ", "
         + "1, "
         + "-1,"
         + OZItemInfoImpl.getItemType(name) + ", "
         + "0, "
         + "'', "
              + "-1, "
         + "0,  "
         + "'' )";
         updateCnt += rdbUtil.executeQueryUpdate(stmt, sql);
         
       
            // INSERT item_history
         String triggerSql = "INSERT INTO oz_item_history_ex VALUES(" + id + ", "
         + "0, "
         + "'" + rdbUtil.makeQueryString(myName) + "', "
         + rdbUtil.toDateType(new Date()) + ", "
         + "'" + rdbUtil.escapeString(fullPath) + "',"
         + "'" + rdbUtil.makeQueryString(checkInComment) + "',"
         +  "null" + " )";
         // Adds the version-0 history row with creator name, current time, full path and check-in
         // comment; getItemListInCategory joins items to oz_item_history_ex by id and version, so
         // the listing depends on this row.
         updateCnt += rdbUtil.executeQueryUpdate(stmt, triggerSql);
          
            
            //write new physical file for version 0
            String[] filePaths_1 = adapter.fu.getItemPaths(id, 0);
            // Content goes to the version-0 file at the directory and file name that
            // adapter.fu.getItemPaths gives for this id; this reads the stream, which is why
            // writeItemFile later resets it.
            adapter.fu.writeItemFile(filePaths_1[0], filePaths_1[1], stream, filePaths_1[0] + "/" + filePaths_1[1]);
            //copy it to the -1 version file
            String filePath_1 = filePaths_1[0] + "/" + filePaths_1[1];
            String[] filePaths_2 = adapter.fu.getItemPaths(id, -1);
            // The same content is copied to the version -1 file, so a new item has two stored
            // files, -1 and 0; modifyCategoryName moves the files of every version from -1 up to
            // the item's version.
            adapter.fu.copyItem(filePath_1, filePaths_2[0] + "/" + filePaths_2[1]);

         // Non-admin creators are granted rights on the new item through the adapter's item auth
         // object, with the value 7 and the given comment.
         if (!isAdmin) {
          IOZRepositoryAuthUserItem pUserItem = adapter.getRepositoryAuthUserItem();
          pUserItem.modifyItemUserAuth(user,userName, fullPath,7,authComment);
         }
         
         //optional storage on the file system if requested
         if (storeFiles) {
             // The mirror copy is written last, from the same stream, under
             // basePath/category_id/name.
             writeItemFile(name, category_id, stream);
         }
         
         // Only admin creations are logged to oz_user_history, with action code 18 and the item's
         // quoted full path.
         if (isAdmin) {
       	  String fullPath2 = rdbUtil.makeQueryString(fullPath);
          String sql_uh = "INSERT INTO oz_user_history VALUES("
          + rdbUtil.toDateType(new Date()) + ","
          + 18 + ","
          + "'" + fullPath2 + "',"
          + "'" + rdbUtil.makeQueryString(authComment) + "',"
          + "'" + rdbUtil.makeQueryString(user.toString()) + "')"; 
          
          rdbUtil.executeQueryUpdate(stmt, sql_uh);
         }
         
         // Returns the new full path, the same string other methods of this class take as an item
         // id.
         return fullPath;
            
        } catch (Exception ex) {
            // Any failure, including the permission and duplicate errors thrown above, rolls back
            // this method's connection, is logged and is rethrown with code 10606001, so callers
            // see that code rather than the original one.
            String msg = "fail to create item: ";
            conn.rollback();
            logger.error(msg + ex.getMessage(), ex);
            throw new OZRepositoryException(10606001, msg + ex.getMessage());
        } finally {
         CloseUtil.closeQuietly(rs);
         CloseUtil.closeQuietly(stmt);
         rdbUtil.freeConn(conn);
            // The stream is closed whatever the outcome, so callers must not reuse it; an error
            // while closing is ignored.
            if (stream != null) try { stream.close(); } catch(Exception e) {};
        }
    }

    /**
     * Performs writing of input stream into file
     */
    private void writeItemFile(String item_id, String category_id, InputStream stream) throws OZRepositoryException {

        BufferedOutputStream bos = null;
   
        // The target is basePath/category_id/item_id; createItem passes the item name as item_id
        // and the category full path as category_id.
        File f1 = new File(basePath, category_id);
        File f2 = new File(f1, item_id);

        try {
            // Rewinds the stream already read by adapter.fu.writeItemFile; a stream without mark
            // and reset support throws here, and the catch turns that into an
            // OZRepositoryException.
            stream.reset();

            // Creates the category directory and any missing ancestors; an existing directory is
            // left as is.
            f1.mkdirs();

            // Opened with append false, so an existing file of the same name is overwritten.
            bos = new BufferedOutputStream(new FileOutputStream(f2.getAbsolutePath(), false));
            //Stream Data
            byte[] buffer = new byte[bufferSize];
            int bytesRead = 0;
            // Copies in bufferSize chunks until read returns -1.
            while ((stream != null) && ((bytesRead = stream.read(buffer)) >= 0)) {
                bos.write(buffer, 0, bytesRead);
            }

          // The resolver computes f2's path relative to basePath; the result is not kept.
          fileStore.getPathRelativeTo(basePath, f2);

        } catch (Exception ex) {
            // Only the message of the original exception is carried over, with code 10606001.
            throw new OZRepositoryException(10606001, ex.getMessage());
        } finally {
            // Closing the buffered stream also flushes its remaining bytes to the file.
            CloseUtil.closeQuietly(bos);
        }
        return;
    }

    /**
     * Creates categories under the given parent categories; missing parents are created too.
     * 
     * @param name to be given to new category
     * @param parent category name, which will keep new category
     * @param desc description, passed on when missing parents are created
     * @return full paths of the new categories
     */
    public String[] createCategory(Object user,
                                    String[] name,
                                    String[] parent,
                                    String desc,
                                    int[] errorCode,
                                    String[] errorMsg,
                                          String authComment) throws OZRepositoryException {

        // name must not be null and parent must be at least as long; entries of name are rewritten
        // in place.
        if (name == null) {
            throw new OZRepositoryException("ERROR : Category Name is null.");
        }
        if (OZRDBUtil.isAccessGuest(user.toString())) {
            throw new OZRepositoryException(10607001, "To create category user must have WRITE permission.");
        }        

        OZConnection conn = null;
        Statement stmt = null;

        String sql = "";
        ResultSet rs = null;

        try {
            conn = rdbUtil.getConn();
            stmt = conn.createStatement();

            String errSubject = "can't create category";
            String errObject = "category";

          //Check Admin User
      int[] userDB = rdbUtil.getUserID(stmt, user.toString());
      // Element 0 of getUserID goes to the permission check and element 2 decides admin status,
      // the same split as in createItemInCategory.
      int pCnt = userDB[0];
      int userID = userDB[2];
 
            // Unlike the item batch, the first failing category ends the whole call: the exception
            // reaches the outer catch, which rolls back, and errorCode and errorMsg are not
            // filled.
            for (int i = 0; i < name.length; i++) {
                // One leading slash is stripped, so /sales and sales name the same child.
                if (name[i].startsWith("/")){
                  name[i] = name[i].substring(1);
                }                
                name[i] = adapter.trimAndSanityCheck(name[i], errSubject, errObject);
                // parent[i] is a full path; when no category has it, getID yields
                // Integer.MIN_VALUE, which selects the branch below.
                int pID = rdbUtil.getID(stmt, parent[i], "oz_category")[0];
                
                // For a non-admin the write check runs on the parent id as looked up, before any
                // missing parent is created.
                if (userID != RdbUserManager.ADMIN_ID) {            
                //Check Create Category Permission 
                if (!adapter.authImpl.hasCategoryPermission(pCnt, adapter.makePermMask((byte) 4, 1), pID)) {
                    throw new OZRepositoryException(10702006, "To create category in category user must have WRITE permission to category");
                }
                }
                
              // special handling when parent does not exists - create all missing intermediate dirs too
              if (pID == Integer.MIN_VALUE) {
                  // Splits the missing parent into its own parent path and last segment and
                  // creates it through createCategoryTree on the same connection, then looks the
                  // parent id up again; for parent /a/b with only /a present, b is created under
                  // /a first.
                  String categoryParent = FilePathUtil.getParentPath(parent[i]);
                  String categoryName = FilePathUtil.getFileName(parent[i]);
                  this.createCategoryTree(conn, user, (new String[]{categoryName}), (new String[]{categoryParent}), desc, errorCode, errorMsg, authComment);
                  
                  pID = rdbUtil.getID(stmt, parent[i], "oz_category")[0];
              }
              
              // Fails when the parent already has a child of this name; checkDupNew receives the
              // error subject and object for its message.
              rdbUtil.checkDupNew(stmt, "oz_category", errSubject, errObject, pID, name[i]);
              
              // dbtree.insertNode adds the node under pID in the oz_category tree and returns the
              // new category id.
              int id = adapter.dbtree.insertNode(stmt, "oz_category", "category", pID, name[i], "");
              
             // The name slot is replaced by the new category's full path from getFullPath, so the
             // returned array, which is the caller's own array, holds full paths.
             String[] tmpRv = rdbUtil.getFullPath(stmt, id, "oz_category");
             name[i] = tmpRv[0];
             
          String userName = user.toString();
          
             // Reads the caller's id, name and admin_id to decide whether to grant rights on the
             // new category.
             sql = "SELECT id, name,admin_id FROM oz_user"
                     + " WHERE name = '" + rdbUtil.makeQueryString(userName) + "'";
             rs = rdbUtil.executeQuery(stmt, sql);
             
           if (rs.next()) {
            int user_id = rs.getInt("id");
            int adminUserId = rs.getInt("admin_id");
            String myUserName = rs.getString("name");
            // Rights are granted unless admin_id equals RdbUserManager.ADMIN_ID or the user's id
            // is 1048577; the auth object receives the new full path and the value 7.
            if ((adminUserId != RdbUserManager.ADMIN_ID) && (user_id != 1048577)) {
             IOZRepositoryAuthUserCategory pCategory = adapter.getRepositoryAuthUserCategory();
             pCategory.modifyCategoryUserAuth(user,myUserName,name[i],7,authComment);
            }
           }
             if (storeFiles) {
                 // The mirror directory is basePath/parent[i]/last segment of the new full path.
                 makeCategoryDir(name[i], parent[i]);
             }
             // Admin creations are logged with action code 14 and the new full path.
             if (userID == RdbUserManager.ADMIN_ID) {
            	 String name2 = rdbUtil.makeQueryString( name[i]);
                 String sql_uh = "INSERT INTO oz_user_history VALUES("
                 + rdbUtil.toDateType(new Date()) + ","
                 + 14 + ","
                 + "'" + name2 + "',"
                 + "'" + rdbUtil.makeQueryString(authComment) + "',"
                 + "'" + rdbUtil.makeQueryString(user.toString()) + "')";
                 
                 rdbUtil.executeQueryUpdate(stmt, sql_uh);
                }
            }
        } catch (Exception e) {
            // Rolls back the connection used for every insert of this call, including those made
            // by createCategoryTree, then rethrows with code 10607001.
            conn.rollback();
            logger.error(e.getMessage(), e);
            throw new OZRepositoryException(10607001, e.getMessage());
        } finally {
         CloseUtil.closeQuietly(rs);
         CloseUtil.closeQuietly(stmt);
         rdbUtil.freeConn(conn);
        }

        // Returns the input array, now holding the full paths of the created categories.
        return name;
    }

    /**
     * Creates categories under the given parent categories without granting
     * the creating user permissions on them; missing parents are created too.
     * 
     * @param name to be given to new category
     * @param parent category name, which will keep new category
     * @param desc description, passed on when missing parents are created
     * @return full paths of the new categories
     */
    public String[] createCategory(Object user,
            String[] name,
            String[] parent,
            String desc,
            int[] errorCode,
            String[] errorMsg,
            String authComment,
            boolean isRemote) throws OZRepositoryException {

        // Same input rules as the other overload: entries of name are rewritten in place and
        // parent must be as long as name.
        if (name == null) {
            throw new OZRepositoryException("ERROR : Category Name is null.");
        }
        if (OZRDBUtil.isAccessGuest(user.toString())) {
            throw new OZRepositoryException(10607001, "To create category user must have WRITE permission.");
        }        

        OZConnection conn = null;
        Statement stmt = null;

        try {
            conn = rdbUtil.getConn();
            stmt = conn.createStatement();

            String errSubject = "can't create category";
            String errObject = "category";

             //Check Admin User
         int[] userDB = rdbUtil.getUserID(stmt, user.toString());
         // Element 0 goes to the permission check, element 2 decides admin status.
         int pCnt = userDB[0];
         int userID = userDB[2];
         
         
           // Follows the steps of the other overload except that no rights are granted on the
           // requested categories; missing parents created through createCategoryTree still
           // receive grants there.
           for (int i = 0; i < name.length; i++) {
               if (name[i].startsWith("/")){
                 name[i] = name[i].substring(1);
               }
               
               name[i] = adapter.trimAndSanityCheck(name[i], errSubject, errObject);
               
               int pID = rdbUtil.getID(stmt, parent[i], "oz_category")[0];
               
           if (userID != RdbUserManager.ADMIN_ID) {            
               //Check Create Category Permission 
               if (!adapter.authImpl.hasCategoryPermission(pCnt, adapter.makePermMask((byte) 4, 1), pID)) {
                   throw new OZRepositoryException(10702006,
                           "To create category in category user must have WRITE permission to category");
               }
           }
           
           // special handling when parent does not exists - create all missing intermediate dirs too
           if (pID == Integer.MIN_VALUE) {
               // Missing parents are created on the same connection and the parent id is read
               // again afterwards.
               String categoryParent = FilePathUtil.getParentPath(parent[i]);
               String categoryName = FilePathUtil.getFileName(parent[i]);
               this.createCategoryTree(conn, user, (new String[]{categoryName}), (new String[]{categoryParent}), desc, errorCode, errorMsg, authComment);
               
               pID = rdbUtil.getID(stmt, parent[i], "oz_category")[0];
           }
               
               // Fails when the parent already has a child with this name.
               rdbUtil.checkDupNew(stmt, "oz_category", errSubject, errObject, pID, name[i]);
               
               int id = adapter.dbtree.insertNode(stmt, "oz_category", "category", pID, name[i], "");
               String[] tmpRv = rdbUtil.getFullPath(stmt, id, "oz_category");
               // The slot now holds the new category's full path.
               name[i] = tmpRv[0];

               // The mirror directory is basePath/parent[i]/last segment of the new full path.
               if (storeFiles) {
                   makeCategoryDir(name[i], parent[i]);
               }
               // Admin creations are logged with action code 14.
               if (userID == RdbUserManager.ADMIN_ID) {
              	 String name2 = rdbUtil.makeQueryString( name[i]);
                   String sql_uh = "INSERT INTO oz_user_history VALUES("
                   + rdbUtil.toDateType(new Date()) + ","
                   + 14 + ","
                   + "'" + name2 + "',"
                   + "'" + rdbUtil.makeQueryString(authComment) + "',"
                   + "'" + rdbUtil.makeQueryString(user.toString()) + "')";
                   
                   rdbUtil.executeQueryUpdate(stmt, sql_uh);
                  }
           }
        } catch (Exception e) {
            // Rolls back this connection, covering the categories created earlier in the loop, and
            // rethrows with code 10607001.
            conn.rollback();
            logger.error(e.getMessage(), e);
            throw new OZRepositoryException(10607001, e.getMessage());
        } finally {
         // No result set is opened in this overload, so only the statement and the connection are
         // released.
         CloseUtil.closeQuietly(stmt);
         rdbUtil.freeConn(conn);
        }

        return name;
    }

    /**
     * Creates the given categories on the given connection, creating missing parents recursively.
     */
    private String[] createCategoryTree(OZConnection conn,
            Object user,
            String[] name,
            String[] parent,
            String desc,
            int[] errorCode,
            String[] errorMsg,
            String authComment) throws OZRepositoryException {

        // Runs on the caller's connection: it neither commits, rolls back nor frees it, and closes
        // only the statement it creates, so the caller owns the outcome.
        if (name == null) {
            throw new OZRepositoryException("ERROR : Category Name is null.");
        }
        if (OZRDBUtil.isAccessGuest(user.toString())) {
            throw new OZRepositoryException(10607001, "To create category user must have WRITE permission.");
        }        

        Statement stmt = null;

        String sql = "";
        ResultSet rs = null;

        try {
            // A statement separate from the caller's, so the caller's stmt is left untouched.
            stmt = conn.createStatement();

            String errSubject = "can't create category";
            String errObject = "category";

            // No permission check and no user-history row are made for the categories created
            // here.
            for (int i = 0; i < name.length; i++) {
                if (name[i].startsWith("/")){
                  name[i] = name[i].substring(1);
                }
                
                name[i] = adapter.trimAndSanityCheck(name[i], errSubject, errObject);
                
                // A missing parent makes the method call itself for that parent, so a chain is
                // built top-down: creating d under /a/b/c with only /a present creates b under /a,
                // then c under /a/b, and the caller then creates d.
                int pID = rdbUtil.getID(stmt, parent[i], "oz_category")[0];

                // special handling when parent does not exists - create all missing intermediate dirs too
                if (pID == Integer.MIN_VALUE) {
                    String categoryParent = FilePathUtil.getParentPath(parent[i]);
                    String categoryName = FilePathUtil.getFileName(parent[i]);
                    this.createCategoryTree(conn, user, (new String[]{categoryName}), (new String[]{categoryParent}), desc, errorCode, errorMsg, authComment);
                    
                    pID = rdbUtil.getID(stmt, parent[i], "oz_category")[0];
                }

                rdbUtil.checkDupNew(stmt, "oz_category", errSubject, errObject, pID, name[i]);
                
                int id = adapter.dbtree.insertNode(stmt, "oz_category", "category", pID, name[i], "");

                String[] tmpRv = rdbUtil.getFullPath(stmt, id, "oz_category");
                name[i] = tmpRv[0];

                String userName = user.toString();

                // Looks up the caller once per category to decide on granting rights.
                sql = "SELECT id, name, admin_id FROM oz_user WHERE name = '" + rdbUtil.makeQueryString(userName) + "'";
                rs = rdbUtil.executeQuery(stmt, sql);

                // Here the mirror directory is made before the rights are granted, the reverse of
                // the order in createCategory.
                if (storeFiles) {
                    makeCategoryDir(name[i], parent[i]);
                }

                if (rs.next()) {
                    int user_id = rs.getInt("id");
                    String myUserName = rs.getString("name");
                    // Rights with value 7 are granted unless admin_id equals
                    // RdbUserManager.ADMIN_ID or the user's id is 1048577.
                    if ((rs.getInt("admin_id") != RdbUserManager.ADMIN_ID) && (user_id != 1048577)) {
                        IOZRepositoryAuthUserCategory pCategory = adapter.getRepositoryAuthUserCategory();
                        pCategory.modifyCategoryUserAuth(user, myUserName, name[i], 7, authComment);
                    }
                }
            }
        } catch (Exception e) {
            // Rethrows with code 10607001 without logging or rollback; the calling method's catch
            // does both.
            throw new OZRepositoryException(10607001, e.getMessage());
        } finally {
            CloseUtil.closeQuietly(rs);
            CloseUtil.closeQuietly(stmt);
        }

        // Returns the input array with full paths in place of the names.
        return name;
    }

    /**
     * Creates a directory on the file system of the category given paths
     */
    private void makeCategoryDir(String name, String category_id) throws OZRepositoryException {
        File dir = null;
        try {
            // The directory is basePath/category_id/last segment of name; callers pass the parent
            // path as category_id and the new full path as name.
            File parProp = new File(basePath, category_id);
            // make new directory given its parent
            dir = new File(parProp, FilePathUtil.getFileName(name));
            // mkdirs returns false both on failure and when the directory already exists, so
            // success is judged by exists() afterwards.
            dir.mkdirs();
            if (!dir.exists()) {
                throw new OZRepositoryException(10607001,
                        "Failed to create category : " + name);
            }
        } catch (Exception e) {
            // Every failure, including the exception thrown just above, is rethrown with code
            // 10607001 and the same message.
            throw new OZRepositoryException(10607001, e.getMessage());
        }
    }
    
    /**
     * Renames a category, moving its sub-categories, items, permissions and item files.
     * @param category_id category to be renamed
     * @param newName to set to category
     * @param newDesc not used
     * @return new full path of the category
     */
    public String modifyCategoryName(Object user,
                                    String category_id,
                                    String newName,
                                    String newDesc,
                                          String authComment) throws OZRepositoryException {

        // Rejects the new name before any database work when it contains any character of
        // illegalChars.
        if (StringUtil2.containsAnyOf(illegalChars, newName)) {
        	throw new OZRepositoryException(10607006,"Catagory name can not contain '\\, /, :, *, ?, \u201c, <, >, |'  characters.");
        }

        if (OZRDBUtil.isAccessGuest(user.toString())) {
            throw new OZRepositoryException(10607006, "To modify category user must have WRITE permission.");
        }        
        
        OZConnection conn = null;
        Statement stmt = null;
        Statement stmtNested = null;

        String sql = "";
        ResultSet rs = null;
        
        // we remember modifications to be able to rollback
        Hashtable fileModificationsToDoubleAs = new Hashtable();
        // Both maps are keyed by the old item-file path: the first holds the new path, the second
        // the item type as a string, so that moves already made can be reversed with moveItemFile.
        Hashtable fileModificationsToDoubleAsPerms = new Hashtable();
        
        try {
            conn = rdbUtil.getConn();
            stmt = conn.createStatement();

            int cId = rdbUtil.getID(stmt, category_id, "oz_category")[0];
            // Id 0 is treated as the root category, whose name cannot change.
            if (cId == 0) {
               throw new OZRepositoryException(10607006, "Illegal operation: Could not change the name of root category.");
            }
            
          //Check Admin User
      int[] userDB = rdbUtil.getUserID(stmt, user.toString());
      // Element 0 goes to the permission check, element 2 decides admin status.
      int pCnt = userDB[0];
      int userID = userDB[2];
   
      if (userID != RdbUserManager.ADMIN_ID) {            
        //Check Update Permission
        if (!adapter.authImpl.hasCategoryPermission(pCnt, adapter.makePermMask((byte) 4, 1), cId)) {
            throw new OZRepositoryException(10702006,
                    "To modify category name in category user must have WRITE permission to category");
        }
      }
        
         // A second statement lets the loops below run updates while the result set on stmt stays
         // open; executing another statement on stmt would close that result set.
         stmtNested = conn.createStatement();

          // One leading slash is stripped before validation.
          if (newName.startsWith("/")) {
              newName = newName.substring(1);
          }
      
          // The path-aware check is used here, unlike trimAndSanityCheck in the create methods.
          newName = adapter.trimAndSanityCheckPath(newName, "can't update category", "category");

         // select category to rename (given its id)
         sql = "SELECT id, p_id, name, full_path FROM oz_category WHERE id = " + cId;
         // Reads id, parent id and full path of the category being renamed; column 3 is fetched
         // and discarded.
         rs = rdbUtil.executeQuery(stmt, sql);
         if (rs.next()) {
             int cId_old = rs.getInt(1);
             int parentId = rs.getInt(2);
             rs.getString(3);
             String fullPath_old = rs.getString(4);
            rs.close();

            // Refuses the rename when the same parent already has a child named newName.
            sql = "SELECT id FROM oz_category WHERE p_id = " + parentId + " AND name = '" + rdbUtil.makeQueryString(newName) + "'";
            rs = rdbUtil.executeQuery(stmt, sql);
            if (rs.next()) {
               throw new OZRepositoryException(10607006, "category has name '" + newName + "' " + "already exists under category has id '" + cId_old);
            }
            rs.close();
            
            // derive the new full path from the parent path and the new name
            String fullPath_old_p = fullPath_old.substring(0, fullPath_old.lastIndexOf("/"));
            // The parent path is everything before the last slash of the old path, so /a/b gives
            // /a and a top-level /b gives an empty string; makeFullPath joins the new name onto
            // it.
            String fullPath_new_p = adapter.makeFullPath(fullPath_old_p, newName);

            int[] dbID = rdbUtil.getIDs(rdbUtil.makeQueryString(fullPath_new_p));
            // The renamed category gets an id computed from its new full path, as item ids are in
            // createItem, so every row pointing at the old id has to be repointed.
            int cId_new = rdbUtil.getUniqueID(stmt, "oz_category", dbID);
            
            // Changes id, name, full_path and update_time of the renamed row in one statement.
            sql = "UPDATE oz_category  "
            + "SET id          = " + cId_new + ","
            + "       name        = '" + rdbUtil.makeQueryString(newName) + "',"
            + "       full_path   = '" + rdbUtil.makeQueryString(fullPath_new_p) + "',"
            + "       update_time =  " + rdbUtil.toDateType(new Date()) + " "
            + " WHERE id = " + cId;
            
            rdbUtil.executeQueryUpdate(stmt, sql);
            
              // we update all items and subcategories of current category
            sql = "UPDATE oz_category   "
            + "SET p_id          = " + cId_new
            + " WHERE p_id = " + cId;
            // Direct child categories now point at the new id.
            rdbUtil.executeQueryUpdate(stmt, sql);
            
            sql = "UPDATE oz_item  "
            + "SET p_id  = " + cId_new
            + " WHERE p_id  = " + cId;
            // Direct items now point at the new id.
            rdbUtil.executeQueryUpdate(stmt, sql);
            
            sql =  "UPDATE oz_perm_category   "
            + "SET object_id  = " + cId_new
            + " WHERE object_id  = " + cId;
            // Category permissions move to the new id.
            rdbUtil.executeQueryUpdate(stmt, sql);
            
            // Selects every deeper category by the old path plus a slash as prefix, excluding the
            // renamed row; these rows still hold their old full_path at this point.
            sql = "SELECT id, name, full_path FROM oz_category  "
            + "WHERE full_path like  '" + rdbUtil.makeQueryString(fullPath_old) + "/%'"
            + " AND id <> " + cId_new;
            rs = rdbUtil.executeQuery(stmt, sql);
            while (rs.next()) {
               int categoryId = rs.getInt(1);
               rs.getString(2);
               String categoryFullPath = rs.getString(3);
               // Worked case: a descendant /a/b/x/y with old parent path /a loses /a and its slash
               // to give b/x/y, then everything up to the first slash to give x/y, which is joined
               // under /a/c when the new name is c.
               String categoryFullPath_p = categoryFullPath.substring(fullPath_old_p.length()+1);
               categoryFullPath_p = categoryFullPath_p.substring(categoryFullPath_p.indexOf("/")+1);
               
               String categoryFullPath_new = adapter.makeFullPath(fullPath_old_p + "/" + newName, categoryFullPath_p);
                
               int[] dbID_2 = rdbUtil.getIDs(rdbUtil.makeQueryString(categoryFullPath_new));
               // Each descendant also gets an id derived from its new path, taken through
               // stmtNested so the open result set on stmt survives.
               int cId_2 = rdbUtil.getUniqueID(stmtNested, "oz_category", dbID_2);
               
               // we update all items and subcategories of current category
               sql = "UPDATE oz_category  "
               + " SET id          = " + cId_2 + ","
               + "       full_path   = '" + rdbUtil.makeQueryString(categoryFullPath_new) + "'"
               + " WHERE id = " + categoryId;
               // Updates the descendant's id and full path; its name is unchanged.
               rdbUtil.executeQueryUpdate(stmtNested, sql);
               
               sql = "UPDATE oz_category   "
               + "SET p_id          = " + cId_2
               + " WHERE p_id = " + categoryId;
               // Children found by the old id are repointed to the new id; only their p_id
               // changes, so a child's own row is still found by its old id when its turn comes in
               // this loop.
               rdbUtil.executeQueryUpdate(stmtNested, sql);
               
               sql = "UPDATE oz_item  "
               + " SET p_id  = " + cId_2
               + " WHERE p_id  = " + categoryId;
               // Items of this descendant are repointed the same way.
               rdbUtil.executeQueryUpdate(stmtNested, sql);
               
               sql =  "UPDATE oz_perm_category   "
               + "SET object_id  = " + cId_2
               + " WHERE object_id  = " + categoryId;
               // Its category permissions move to the new id.
               rdbUtil.executeQueryUpdate(stmtNested, sql);
            }

            // items to rename: their files are moved too and remembered for rollback
            sql = "SELECT id, name, full_path, version, item_type FROM oz_item  "
            + "WHERE full_path like  '" + rdbUtil.makeQueryString(fullPath_old) + "/%'";
            // Selects every item below the old path at any depth; direct items already carry the
            // new p_id but still the old full_path, so they are matched too.
            rs = rdbUtil.executeQuery(stmt, sql);
            while (rs.next()) {
               int id_old = rs.getInt(1);
               rs.getString(2);
               String full_path_old = rs.getString(3);
               int version_old = rs.getInt(4);
               int item_type_old = rs.getInt(5);

               // Same prefix cutting as for categories: /a/b/r.ozr with parent path /a becomes
               // b/r.ozr and then r.ozr, which is joined under the renamed path.
               String full_path_old_p = full_path_old.substring(fullPath_old_p.length()+1);
               full_path_old_p = full_path_old_p.substring(full_path_old_p.indexOf("/")+1);
               
               String full_path_new = adapter.makeFullPath(fullPath_old_p + "/" + newName, full_path_old_p);
                
               int[] dbID_3 = rdbUtil.getIDs(rdbUtil.makeQueryString(full_path_new));
               // Item ids are recomputed from the new full path through getUniqueID on oz_item.
               int id_new = rdbUtil.getUniqueID(stmtNested, "oz_item", dbID_3);
               
               sql = "UPDATE oz_item   "
               + " SET id          = " + id_new + ","
               + "       full_path   = '" + rdbUtil.makeQueryString(full_path_new) + "'"
               + " WHERE id = " + id_old;
               // Updates the item's id and full path; its name and version are unchanged.
               rdbUtil.executeQueryUpdate(stmtNested, sql);
               
               sql = "UPDATE oz_item_history_ex "
               + " SET id = " + id_new //new Item id
               + " WHERE id = " + id_old; //old Item id
               // History rows move to the new id so the join by id and version in
               // getItemListInCategory still matches.
               rdbUtil.executeQueryUpdate(stmtNested, sql);
               
               //Update Item Permission 
               sql = "UPDATE oz_perm_item  "
               + " SET object_id = " + id_new //new Item id
               + " WHERE object_id = " + id_old ; //old Item id
               // Item permissions move to the new id.
               rdbUtil.executeQueryUpdate(stmtNested, sql);
          
               // Moves the stored file of each version from -1 through the current version to the
               // paths for the new id, so version 2 means four moves: -1, 0, 1 and 2. Each move is
               // recorded for the undo in the catch block.
               for (int i = -1; i <= version_old; i++) {
                String[] filePaths_old = adapter.fu.getItemPaths(id_old, i);
                String filePath_old = filePaths_old[0] + "/" + filePaths_old[1];
                String[] filePaths_new = adapter.fu.getItemPaths(id_new, i);
                String filePath_new = filePaths_new[0] + "/" + filePaths_new[1];
                adapter.fu.moveItemFile(filePath_old, filePath_new, item_type_old);
                fileModificationsToDoubleAs.put(filePath_old, filePath_new);
                fileModificationsToDoubleAsPerms.put(filePath_old, item_type_old+"");
              };
             
            }


            if (storeFiles) {
            	// The mirror directory is renamed after all database and item-file changes; a
            	// failure here still reaches the catch, which restores the files and rolls back.
            	renameCategoryDir(category_id, newName);
            }
            
            // Admin renames are logged with action code 16 and a text naming the old and new
            // paths.
            if (userID == RdbUserManager.ADMIN_ID) {
             	String currentCatalogTitle_car = "Before : " + category_id + ", After : " + fullPath_new_p; 
                String currentCatalogTitle2 = rdbUtil.makeQueryString(currentCatalogTitle_car);
                String sql_uh = "INSERT INTO oz_user_history VALUES("
                + rdbUtil.toDateType(new Date()) + ","
                + 16 + ","
                + "'" + currentCatalogTitle2 + "',"
                + "'" + rdbUtil.makeQueryString(authComment) + "',"
                + "'" + rdbUtil.makeQueryString(user.toString()) + "')";
                rdbUtil.executeQueryUpdate(stmt, sql_uh);
               }
            
            // Returns the new full path of the renamed category.
            return fullPath_new_p;
            
         } else {
             // Raised when no row has the resolved id.
             throw new OZRepositoryException(10607006, "category has id '" + cId + "' not found");
         }

        } catch (Exception e) {
         
            // move already moved item files back
            try {
               // Undo: every recorded move is reversed, new path back to old, with the saved item
               // type; errors during the undo are swallowed so the original failure is the one
               // reported.
               Enumeration keys = fileModificationsToDoubleAs.keys();
               while(keys.hasMoreElements()) {
                  String doKey = (String) keys.nextElement();
                  String doVal = (String) fileModificationsToDoubleAs.get(doKey);
                  String permType = (String) fileModificationsToDoubleAsPerms.get(doKey);
                  adapter.fu.moveItemFile(doVal, doKey, Integer.parseInt(permType));
               }
            } catch (Exception e2) {
            }
         
            // After the files are moved back, the connection is rolled back and the failure
            // rethrown with code 10607006.
            conn.rollback();
            String msg = "fail to update category name: ";
            logger.error(msg, e);
            throw new OZRepositoryException(10607006,  msg + e.getMessage());
        } finally {
         CloseUtil.closeQuietly(rs);
         CloseUtil.closeQuietly(stmt);
         // Both statements are closed along with the result set.
         CloseUtil.closeQuietly(stmtNested);
         rdbUtil.freeConn(conn);
        }
    }

    /**
     * Renames the category directory on the file system
     */
    private void renameCategoryDir(String category_id, String newName) throws OZRepositoryException {

        // Both the old path and the new name must be non-empty.
        if (category_id == null || "".equals(category_id)) {
            throw new OZRepositoryException(10607006, "ERROR : Category ID is null.");
        }
        if (newName == null || "".equals(newName)) {
            throw new OZRepositoryException(10607006, "ERROR : New Category Name is null.");
        }

        // The existing directory is basePath/category_id; the new name is placed in the same
        // parent directory.
        File oldDir = new File(basePath, category_id);
        if (!oldDir.exists()) {
            throw new OZRepositoryException(10607006, "ERROR : Source file name is not exists.");
        }

        String parentPath = FilePathUtil.getParentPath(category_id);
        File newDir = new File(new File(basePath, parentPath), newName);
        // An existing target aborts the rename, so no directory is replaced.
        if (newDir.exists()) {
            throw new OZRepositoryException(10607006, "ERROR : Target file name is exists.");
        }

        // File.renameTo reports failure by returning false rather than throwing, so the result is
        // checked and turned into an exception.
        boolean renamed = oldDir.renameTo(newDir);
        if (!renamed) {
            throw new OZRepositoryException(10607006,
                    "Category change failed. If you are using will not be able to change in another program.");
        }
        // Logs the old path, the new name and the rename result at debug level.
        logger.debug(category_id + " rename  " + newName + "=" + renamed);
    }

    /**
     * Updates category description
     */
    public boolean modifyCategoryDesc(Object user, String category_id, String desc) throws OZRepositoryException {

        // Guests are refused before any connection is taken.
        if (OZRDBUtil.isAccessGuest(user.toString())) {
            throw new OZRepositoryException(10607006, "To modify category user must have WRITE permission.");
        }        

        OZConnection conn = null;
        Statement stmt = null;

        String sql = "";
        ResultSet rs = null;

        try {
            conn = rdbUtil.getConn();
            stmt = conn.createStatement();

            // Resolves the category path to its numeric id for the permission check and the
            // update.
            int cId = rdbUtil.getID(stmt, category_id, "oz_category")[0];
          //Check Admin User
          int[] userDB = rdbUtil.getUserID(stmt, user.toString());
          int pCnt = userDB[0];
          int userID = userDB[2];
            
         // Non-admins need write permission on the category itself.
         if (userID != RdbUserManager.ADMIN_ID) {            
           //Check Update Permission
           if (!adapter.authImpl.hasCategoryPermission(pCnt, adapter.makePermMask((byte) 4, 1), cId)) {
               throw new OZRepositoryException(10702006,
                       "To modify category name in category user must have WRITE permission to category");
           }
         }
            
         // Only description and update_time change; id and full path stay, unlike in
         // modifyCategoryName.
         sql = "UPDATE oz_category "
         + "SET      description        = '" + rdbUtil.makeQueryString(desc) + "',"
         + "       update_time =  " + rdbUtil.toDateType(new Date()) + "  "
         + "WHERE id = " + cId;
         rdbUtil.executeQueryUpdate(stmt, sql);

         // Returns true whenever the update runs without an exception, whether or not a row
         // matched.
         return true;
        } catch (Exception e) {
            conn.rollback();
            String msg = "fail to update category name: ";
            logger.error(msg, e);
            throw new OZRepositoryException(10607006,  msg + e.getMessage());
        } finally {
         CloseUtil.closeQuietly(rs);
         CloseUtil.closeQuietly(stmt);
         rdbUtil.freeConn(conn);
        }
    }

    /**
     * Deletes the given categories; failures are reported per entry in errorCode and errorMsg.
     */
    public boolean[] deleteCategory(Object user,
                                    String[] category_id,
                                    boolean[] recurse,
                                    String deletedPath,
                                    int[] errorCode,
                                    String[] errorMsg,
                                          String authComment) throws OZRepositoryException {
        
        // errorCode and errorMsg must be at least as long as category_id.
        if (category_id == null) {
            throw new OZRepositoryException("ERROR : Category ID is null.");
        }
        
        boolean rvArr[] = new boolean[category_id.length];

        // Each entry is deleted in its own call with its own connection; a failure leaves false at
        // that index with its code and message, and the loop goes on.
        for (int i = 0; i < category_id.length; i++) {
            try {
                rvArr[i] = deleteCategory(user, category_id[i],authComment);
            }
            catch (OZRepositoryException ze) {
                rvArr[i] = false;
                errorCode[i] = ze.getErrorCode();
                errorMsg[i] = ze.getMessage();
            }
        }
        
        // Returns one flag per requested category, true where deleteCategory succeeded.
        return rvArr;
        
    }
    
    /**
     * Deletes the category directory and its content from the file system
     */
    private void deleteCategoryDir(String category_id) throws OZRepositoryException {

        // The path must not be null; it is appended to basePath.
        if (category_id == null) {
            throw new OZRepositoryException(10607002, "ERROR : Category ID is null.");
        }

        String target = "";
        File dirProp = null;
        try {
            target = category_id;

            // The directory removed is basePath/category_id.
            dirProp = new File(basePath, target);
            // The resolver removes the directory's content first, since File.delete removes only
            // empty directories.
            fileStore.deleteChildren(dirProp);
            
            // The mirror root itself, path /, keeps its directory; only its content is removed.
            if (!StringUtil2.isEqual("/", target)) {
                if(!dirProp.delete()){
                    target = "[File : " + dirProp.getPath() + "] Removing file failed.\n"
                             + "check if the file is used by another process";
                    // A failed delete is turned into an exception only so it reaches the logging
                    // below.
                    throw new IOException(target);
                }
            }
            
        } catch (Exception e) {
            // Errors are logged and not rethrown, so a failed file removal does not undo the
            // database deletion in deleteCategory.
            logger.error(e.getMessage(), e);
        }
    }
    

    /**
     * Deletes a category with its sub-categories, items and permissions.
     * @param category_id category to be deleted
     */
    protected boolean deleteCategory(Object user,
            String category_id,
            String authComment) throws OZRepositoryException {
        
        // Guests are refused before any connection is taken.
        if (OZRDBUtil.isAccessGuest(user.toString())) {
            throw new OZRepositoryException(10607002, "To delete category user must have WRITE permission.");
        }        

        OZConnection conn = null;
        Statement stmt = null;

        String sql = "";
        ResultSet rs = null;

        try {
            conn = rdbUtil.getConn();
            stmt = conn.createStatement();

            // The category id serves both the write check and as the root of the subtree to
            // remove.
            int pID = rdbUtil.getID(stmt, category_id, "oz_category")[0];
          //Check Admin User
            int[] userDB = rdbUtil.getUserID(stmt, user.toString());
            int pCnt = userDB[0];
            int userID = userDB[2];
         
            if (userID != RdbUserManager.ADMIN_ID) {            
             //Check Delete Category Permission 
             if (!adapter.authImpl.hasCategoryPermission(pCnt, adapter.makePermMask((byte) 4, 1), pID)) {
                  throw new OZRepositoryException(10702006,
                         "To delete category in category user must have WRITE permission to category");
             }
            }
            
          Vector rootNodeIds = new Vector();
          rootNodeIds.addElement(new Integer(pID));
          // Descendant ids are used further down to find items; an empty list means the category
          // was not found.
          Vector vectId = adapter.dbtree.getDescendantIds(stmt, "oz_category", rootNodeIds);
          if(vectId.size() == 0) {
              throw new OZRepositoryException(10607002, OZErrorCode.makeMsgCannotFindAhasB("a category", "an id", "" + category_id));
          }
          
          // The nested-set bounds lft and rgt select the subtree: every row whose lft is at least
          // and rgt at most these bounds, the category itself included. With bounds 2 and 7, rows
          // (2,7), (3,4) and (5,6) match while (8,9) does not.
          String sql2 = "SELECT distinct lft, rgt from oz_category where id = " + pID;
          rs = rdbUtil.executeQuery(stmt,sql2);
          if (rs.next()) {
            int cid1 = rs.getInt(1);
            int cid2 = rs.getInt(2);
           rs.close();
           
            Vector vectId2 = new Vector();
            sql2 = "SELECT id from oz_category where lft >= " + cid1 + " and rgt <= " + cid2;
            rs = rdbUtil.executeQuery(stmt,sql2);
            // An empty subtree result is treated as an inconsistency and aborts the deletion.
            if (rs.next()){
              do {
                vectId2.add(rs.getString(1));
              }while(rs.next());
            }else {
              String errMsg2 = "Something is wrong... Can't delete Category.";
              throw new OZRepositoryException(errMsg2);
            }
            
           // Category permissions are removed for every id in the subtree, one DELETE per id.
           for (int i = 0; i < vectId2.size(); i++) {
             //Remove Permission in Category
             sql = "DELETE FROM oz_perm_category  WHERE object_id = " + vectId2.get(i);
             rdbUtil.executeQueryUpdate(stmt, sql);
           }

           int cnt = 0;
           // dbtree.deleteNode removes the category node; its row count is added to cnt.
           cnt += adapter.dbtree.deleteNode(stmt, "oz_category", "category", pID);
           
            // delete the items of all deleted categories
            String params = rdbUtil.makeParamString(vectId, "p_id");
            // Collects items whose parent is any id from getDescendantIds; makeParamString turns
            // the id list into a condition on p_id.
            sql = "SELECT distinct id FROM oz_item WHERE " + params;
            Vector vectRv = rdbUtil.executeQueryIntArray(stmt, sql);
            if (vectRv.size() > 0) {
                // Deletes those items, restricted both by their ids and by the parent condition.
                cnt += rdbUtil.executeQueryUpdate(stmt, "DELETE FROM oz_item WHERE " + rdbUtil.makeParamString(vectRv, "id") + " AND " + params);
            }
            // remove permissions of the items that are gone
            vectRv.removeAll(rdbUtil.executeQueryIntArray(stmt, sql));
            // After the delete the same select runs again and its ids are removed from vectRv,
            // leaving only ids of items that are gone; their item permissions are then deleted.
            // For example, collected ids 10 and 11 with 11 still found afterwards leave only 10.
            if (vectRv.size() > 0) {
               String permParams = rdbUtil.makeParamString(vectRv, "object_id");
               String permSql = "DELETE FROM oz_perm_item  WHERE " + permParams;
               int permCnt = cnt + rdbUtil.executeQueryUpdate(stmt, permSql);
            }
            
            if (storeFiles) {
               // Mirror removal runs after the database work; its failures are only logged.
               deleteCategoryDir(category_id);
            }

            // Admin deletions are logged with action code 15 and the deleted path.
            if (userID == RdbUserManager.ADMIN_ID) {
                 String deleted_category_id2 = rdbUtil.makeQueryString(category_id);
                 String sql_uh = "INSERT INTO oz_user_history VALUES("
                 + rdbUtil.toDateType(new Date()) + ","
                 + 15 + ","
                 + "'" + deleted_category_id2 + "',"
                 + "'" + rdbUtil.makeQueryString(authComment) + "',"
                 + "'" + rdbUtil.makeQueryString(user.toString()) + "')";
                 
                 rdbUtil.executeQueryUpdate(stmt, sql_uh);
                }
            
            return true;
          } else {
            // Raised when the category's lft and rgt row is not found.
            throw new OZRepositoryException(pID + " is not found. Can't delete Category.");
          }
            
        } catch (Exception e) {
            String msg = "fail to delete category: ";
            // Rolls back this connection and rethrows with code 10607002; the array form of
            // deleteCategory records that code for the entry.
            conn.rollback();
            logger.error(msg + e.getMessage(), e);
            throw new OZRepositoryException(10607002, msg + e.getMessage());
        } finally {
         CloseUtil.closeQuietly(rs);
         CloseUtil.closeQuietly(stmt);
         rdbUtil.freeConn(conn);
        }
    }

    /**
     * Not supported by this adapter.
     */
    public boolean[] unDeleteCategory(Object user,
                                    String[] category_id,
                                    String deletedPath,
                                    int[] errorCode,
                                    String[] errorMsg) throws OZRepositoryException {
        throw new OZRepositoryException(10611001, "Not supported.");
    }
    
    /**
     * Checks whether the item exists.
     * @param item_id item path
     * @return true or false
     */
    public boolean hasTheItemInCategory(Object user, String item_id) throws OZRepositoryException {
        
        // item_id is an item full path.
        if (item_id == null) throw new OZRepositoryException("ERROR : Item ID is null.");
        
        OZConnection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            conn = rdbUtil.getConn();
            stmt = conn.createStatement();

            int[] dbID = rdbUtil.getID(stmt, item_id, "oz_item");
            int rv = dbID[0];//distinct id
            // getID yields Integer.MIN_VALUE when no oz_item row has the path, so any other value
            // means the item exists.
            if (rv != Integer.MIN_VALUE) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            // Lookup failures are rethrown with code 10606005.
            conn.rollback();
            throw new OZRepositoryException(10606005, e.getMessage());
        } finally {
         CloseUtil.closeQuietly(rs);
         CloseUtil.closeQuietly(stmt);
         rdbUtil.freeConn(conn);
        }

    }
    
    /**
     * Get total count of items in category
     * @param category_id category path
     * @return  number of items, or -1 if nothing was returned
     */
    public int getItemCountInCategory(Object user, String category_id) throws OZRepositoryException {
        
        if (category_id == null) {
            throw new OZRepositoryException("ERROR : Category ID is null.");
        }
        
        OZConnection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            conn = rdbUtil.getConn();
            stmt = conn.createStatement();
            
            // Counts direct items only; items in sub-categories are not included.
            int cId = rdbUtil.getID(stmt, category_id, "oz_category")[0];
            
            rs = stmt.executeQuery("SELECT count(id) FROM oz_item WHERE p_id = " + cId);
            if (rs.next()) {
                return rs.getInt(1);
            } else {
                // A count query normally returns one row, so -1 marks an empty result set.
                return -1;
            }
        } catch (Exception e) {
            conn.rollback();
            throw new OZRepositoryException(10606005,  e.getMessage());
        } finally {
         CloseUtil.closeQuietly(rs);
         CloseUtil.closeQuietly(stmt);
         rdbUtil.freeConn(conn);
        }

    }
    
    /**
     * Returns the items directly in the category
     * @return  IOZItemInfoList of items
     */
    public IOZItemInfoList getItemListInCategory(Object user, String category_id) throws OZRepositoryException {
        
        if (category_id == null) {
            throw new OZRepositoryException("ERROR : Category ID is null.");
        }
        
        OZConnection conn = null;
        Statement stmt = null;
        String sql = "";
        ResultSet rs = null;
        // Created up front, so a category without items yields an empty list rather than null.
        OZItemInfoListImpl itemList = new OZItemInfoListImpl();
        
        try {
            conn = rdbUtil.getConn();
            stmt = conn.createStatement();

            int[] dbID = rdbUtil.getID(stmt, category_id, "oz_category");
            int cId = dbID[0];
                    
            // Item ids are fetched first so the join below runs only when the category has items.
            sql = "SELECT distinct id FROM oz_item WHERE p_id = " + cId;
            Vector itemIDVector = rdbUtil.executeQueryIntArray(stmt, sql);

            if (itemIDVector.size() > 0) {
             // Joins each item with the users referenced by chkout_uid and u_id, its category and
             // the history row of its current version; these are inner joins, so an item lacking
             // any of them is left out. The extra columns give makeItemInfoList the checkout user
             // name, category name, category full path and check-in comment.
             sql = "SELECT oz_item.*,        oz_user1.name chkout_user_name,        oz_category.name category_name,        oz_category.full_path category_full_path , chkin_cmt "
                     + "  FROM oz_item, oz_user oz_user1, oz_user oz_user2, oz_category "
                    + ",oz_item_history_ex "
                    + " WHERE "
                    + rdbUtil.makeParamString(itemIDVector, "oz_item.id")
                    + "   AND oz_category.id = oz_item.p_id "
                    + "   AND oz_user1.id = oz_item.chkout_uid "
                    + "   AND oz_user2.id = oz_item.u_id"
                 + " AND (oz_item.id=oz_item_history_ex.id AND oz_item.version=oz_item_history_ex.version) "
;
                rs = rdbUtil.executeQuery(stmt, sql);
                // The list is built while rs is still open; the finally block closes it
                // afterwards.
                itemList = adapter.makeItemInfoList(itemList, rs, (byte) 0, "", new Vector(), new Hashtable());
            }    
            
       } catch (Exception e) {
        String msg = "fail to get item list in category: ";
        conn.rollback();
        logger.error(msg + e.getMessage(), e);
        throw new OZRepositoryException(10607016, 
                                        msg + e.getMessage());
       } finally {
        CloseUtil.closeQuietly(rs);
        CloseUtil.closeQuietly(stmt);
        rdbUtil.freeConn(conn);
       }
       
       return itemList;
    }
    
    /**
     * Returns the full path of the item's category (join on oz_item and <tt>oz_category</tt>)
     */
    public String getCategoryIdOfItem(Object user, String item_id) throws OZRepositoryException {
        
        // A null or empty path is refused before any connection is taken.
        if (item_id == null || "".equals(item_id)) {
            throw new OZRepositoryException("ERROR : Item ID :" + item_id);
        }
        
        OZConnection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            conn = rdbUtil.getConn();
            stmt = conn.createStatement();

            String categoryFullPath = null;
            // The item is matched by exact full_path and joined to its parent category to read
            // that category's full_path.
            rs = stmt.executeQuery("select oz_category.full_path from oz_item, oz_category "
                    + " where oz_item.p_id = oz_category.id and oz_item.full_path = '" + rdbUtil.makeQueryString(item_id) + "'");

             if (rs.next()) {
                categoryFullPath = rs.getString(1);
            }

            // Returns null when no item has that full path.
            return categoryFullPath;
            
        } catch (Exception e) {
            String msg = "fail to get category id of item: ";
            conn.rollback();
            logger.error(msg + e.getMessage(), e);
            throw new OZRepositoryException(10607003, 
                                            msg + e.getMessage());
        } finally {
         CloseUtil.closeQuietly(rs);
         CloseUtil.closeQuietly(stmt);
         rdbUtil.freeConn(conn);
        }
        
    }
    
    /**
     * Get category info given category ID
     * @param category_id category path
     * @return category info
     */
    public IOZCategoryInfo getCategoryInfo(Object user, String category_id) throws OZRepositoryException {

        if (category_id == null || "".equals(category_id)) {
            throw new OZRepositoryException("ERROR : Category ID :" + category_id);
        }
        
        OZConnection conn = null;
        Statement stmt = null;
        Statement nestedStmt = null;
        ResultSet rs = null;
        try {
            
             conn = rdbUtil.getConn();
             stmt = conn.createStatement();
             // A second statement serves getFullPath for the parent while rs on stmt is still
             // being read.
             nestedStmt = conn.createStatement();
            
            int cId = rdbUtil.getID(stmt, category_id, "oz_category")[0];
            
          String userName = user.toString();
          // Element 0 is checked with isAdminUser, element 2 is compared with
          // RdbUserManager.ADMIN_ID.
          int[] userDB = rdbUtil.getUserID(stmt, userName);
          int userID = userDB[0];
          int userPID = userDB[2];
         
            OZCategoryInfoImpl rvInfo = new OZCategoryInfoImpl();
            
            String sql = "SELECT oz_category.*  "
            + "FROM oz_category  "
            + "WHERE oz_category.id = " + cId
            + " ORDER BY oz_category.update_time";
            rs = rdbUtil.executeQuery(stmt, sql);
            if (rs.next()) {
                rvInfo.setCategoryID(rs.getString("full_path"));
                rvInfo.setCategoryName(rs.getString("name"));
                rvInfo.setComment("");
                rvInfo.setCreateUserID("");
                rvInfo.setCreateUserName("");
                rvInfo.setDesc(rs.getString("description"));
                int pId = rs.getInt("p_id");
                // A p_id of -1 marks a category without parent, whose parent fields become empty
                // strings; otherwise getFullPath supplies the parent's full path at index 0 and
                // its name at index 1.
                if (pId != -1) {
                    String[] tmpRv = rdbUtil.getFullPath(nestedStmt, pId, "oz_category");
                    rvInfo.setParentCategoryID(tmpRv[0]);
                    rvInfo.setParentCategoryName(tmpRv[1]);
                 } else {
                    rvInfo.setParentCategoryID("");
                    rvInfo.setParentCategoryName("");
                 }
                // The permission value is 7 for an admin by element 2 or by isAdminUser, 3 for a
                // guest, and otherwise whatever the category auth object returns for this user and
                // path.
                if (userPID == RdbUserManager.ADMIN_ID || isAdminUser(userID)) {
                 rvInfo.setPerm(7);
                } else {
                 if (OZRDBUtil.isAccessGuest(user.toString())) {
                     rvInfo.setPerm(3);
                 } else {
                  int perm = adapter.getRepositoryAuthUserCategory().getUserAuthToCategory(user,userName,category_id);
                  rvInfo.setPerm(perm);                   
                 }
                }
                // The update time is stored in epoch milliseconds.
                rvInfo.setUpdateTime(rs.getTimestamp("update_time").getTime());
            } else {
                // Raised when no row has the resolved id.
                throw new OZRepositoryException(OZErrorCode.makeMsgCannotFindAhasB("a category", "an id", "" + category_id));
            }

            return rvInfo;
            
        } catch (Exception e) {
            String msg = "fail to get category info: ";
            conn.rollback();
            logger.error(msg + e.getMessage(), e);
            throw new OZRepositoryException(10607013, 
                                            msg + e.getMessage());
        } finally {
         CloseUtil.closeQuietly(rs);
         CloseUtil.closeQuietly(stmt);
         CloseUtil.closeQuietly(nestedStmt);
         rdbUtil.freeConn(conn);
        }

    }

    /**
     * Builds a category info holding only the full path of the category with the given numeric id,
     * on a connection of its own; getCategoryInfoList(Vector) calls it once per id.
     */
    private IOZCategoryInfo loadCategoryInfo(int cId) throws OZRepositoryException {
        
        OZConnection conn = null;
        Statement stmt = null;
        Statement nestedStmt = null;
        ResultSet rs = null;
        try {
            
             conn = rdbUtil.getConn();
             stmt = conn.createStatement();
             nestedStmt = conn.createStatement();
            
            OZCategoryInfoImpl rvInfo = new OZCategoryInfoImpl();
            
            String sql = "SELECT oz_category.*   "
            + "FROM oz_category  "
            + "WHERE oz_category.id = " + cId
            + " ORDER BY oz_category.update_time";
            rs = rdbUtil.executeQuery(stmt, sql);
            if (rs.next()) {
                rvInfo.setCategoryID(rs.getString("full_path"));

            } else {
                throw new OZRepositoryException(OZErrorCode.makeMsgCannotFindAhasB("a category", "an id", "" + cId));
            }

            return rvInfo;
            
        } catch (Exception e) {
            String msg = "fail to get category info: ";
            conn.rollback();
            logger.error(msg + e.getMessage(), e);
            throw new OZRepositoryException(10607013, 
                                            msg + e.getMessage());
        } finally {
         CloseUtil.closeQuietly(rs);
         CloseUtil.closeQuietly(stmt);
         CloseUtil.closeQuietly(nestedStmt);
         rdbUtil.freeConn(conn);
        }

    }

    /**
     * Same lookup as loadCategoryInfo but on the caller's statement: it does not borrow, roll back
     * or free a connection, and running the query closes any result set still open on that
     * statement.
     */
    private IOZCategoryInfo loadCategoryInfoWith(Statement stmt, int cId) throws OZRepositoryException {
        
        ResultSet rs = null;
        try {
            
            OZCategoryInfoImpl rvInfo = new OZCategoryInfoImpl();
            
            String sql = "SELECT oz_category.*  "
            + "FROM oz_category  "
            + "WHERE oz_category.id = " + cId
            + " ORDER BY oz_category.update_time";
            rs = rdbUtil.executeQuery(stmt, sql);
            if (rs.next()) {
                rvInfo.setCategoryID(rs.getString("full_path"));

            } else {
                throw new OZRepositoryException(OZErrorCode.makeMsgCannotFindAhasB("a category", "an id", "" + cId));
            }

            return rvInfo;
            
        } catch (Exception e) {
            String msg = "fail to get category info: ";
            logger.error(msg + e.getMessage(), e);
            throw new OZRepositoryException(10607013, 
                                            msg + e.getMessage());
        } finally {
         CloseUtil.closeQuietly(rs);
        }

    }

    /**
     * Returns true when oz_user has a row with this id and p_id 0; it borrows its own connection,
     * so getCategoryInfo holds two connections while calling it.
     */
    public boolean isAdminUser(int userId) throws OZRepositoryException {
     boolean isAdmin = false;
     OZConnection conn = null;
     Statement stmt = null;
     String sql = "";
     ResultSet rs = null;
     try {
      conn = rdbUtil.getConn();
      stmt = conn.createStatement();
      
      
      sql = "SELECT p_id FROM oz_user"
         + " WHERE id = " + userId
         + " AND p_id = " + 0;
           Vector rvArr = rdbUtil.executeQueryIntArray(stmt, sql);
           
           if(rvArr.size()>0){
            isAdmin = true;
           }
      
     } catch (Exception e) {
            conn.rollback();
            logger.error(e.getMessage(), e);
            throw new OZRepositoryException(e.getMessage());
     } finally {
         CloseUtil.closeQuietly(rs);
         CloseUtil.closeQuietly(stmt);
         rdbUtil.freeConn(conn);
     }
      return isAdmin;
    }
    
    /**
     * Get category info list in category
     * @return  IOZCategoryInfoList of categories
     */
    public IOZCategoryInfoList getCategoryListInCategory(Object user, String category_id, boolean isAll) throws OZRepositoryException {
        
        if (category_id == null || "".equals(category_id)) {
            throw new OZRepositoryException("ERROR : Category ID :" + category_id);
        }
        
        OZConnection conn = null;
        Statement stmt = null;
        Statement nestedStmt = null;
        ResultSet rs = null;
        
        try {
            conn = rdbUtil.getConn();
            stmt = conn.createStatement();
            nestedStmt = conn.createStatement();

            // Resolves the path to the numeric id that roots the listing.
            int cId = rdbUtil.getID(stmt, category_id, "oz_category")[0];
            Vector bagVec = new Vector();
            bagVec.addElement(new Integer(cId));
            
            // With isAll the whole subtree is read in one dbtree query, with oz_user joined on
            // u_id to add the user name; otherwise the category and its direct children are read
            // through getChildCategoryList, which uses a connection of its own.
            if (isAll) {
               // get whole subtree given current category id as root
               rs = adapter.dbtree.selectDescendants(
                             stmt,
                             "oz_category",
                             bagVec,
                             ", oz_user.name",
                             ", oz_user",
                             " AND P1.u_id = oz_user.id "
                      );

                // The node id vector is handed to makeCategoryInfoList empty.
                Vector nodeIdsV = new Vector();
                OZCategoryInfoListImpl catList = new OZCategoryInfoListImpl();
                // The return value is computed before finally closes rs, so the result set is
                // fully read by then.
                return adapter.makeCategoryInfoList(
                nestedStmt,
                catList,
                rs,
                nodeIdsV,
                (byte) (1 | 2 | 4),
                               new Vector(), 
                new Hashtable() );
            }
            else {
              // get current category info and children category info if any
             return this.getChildCategoryList(user, category_id);
            }
            
        } catch (Exception e) {
            String msg = "fail to get child categories of category has id '" + category_id + "': ";
            // Failures roll back and are rethrown with code 10607012, naming the requested path.
            conn.rollback();
            logger.error(msg + e.getMessage(), e);
            throw new OZRepositoryException(10607012, 
                                            msg + e.getMessage());
        } finally {
         CloseUtil.closeQuietly(rs);
         CloseUtil.closeQuietly(stmt);
         CloseUtil.closeQuietly(nestedStmt);
         rdbUtil.freeConn(conn);
        }

    }

    /**
     * Lists only the direct children of the category, the rows whose p_id is its id, on its own
     * connection; transferCategory uses it to look for a name clash in the target.
     */
    protected IOZCategoryInfoList getDirectCategoryListInCategory(Object user, String category_id) throws OZRepositoryException {
        
        if (category_id == null || "".equals(category_id)) {
            throw new OZRepositoryException("ERROR : Category ID :" + category_id);
        }
        
        OZConnection conn = null;
        Statement stmt = null;
        Statement nestedStmt = null;
        ResultSet rs = null;
        
        try {
            conn = rdbUtil.getConn();
            stmt = conn.createStatement();
            nestedStmt = conn.createStatement();

            int cId = rdbUtil.getID(stmt, category_id, "oz_category")[0];

               String sql = "select * from oz_category where p_id = " + cId;
               
               rs = rdbUtil.executeQuery(stmt, sql);
               
                OZCategoryInfoListImpl catList = new OZCategoryInfoListImpl();
                // A null node id vector is passed here, unlike the isAll branch of
                // getCategoryListInCategory.
                return adapter.makeCategoryInfoList(
                nestedStmt,
                catList,
                rs,
                null,
                (byte) (1 | 2 | 4),
                               new Vector(), 
                new Hashtable() );
            
        } catch (Exception e) {
            String msg = "fail to get child categories of category has id '" + category_id + "': ";
            conn.rollback();
            logger.error(msg + e.getMessage(), e);
            throw new OZRepositoryException(10607012, 
                                            msg + e.getMessage());
        } finally {
         CloseUtil.closeQuietly(rs);
         CloseUtil.closeQuietly(stmt);
         CloseUtil.closeQuietly(nestedStmt);
         rdbUtil.freeConn(conn);
        }

    }

    /**
     * Get the category and its direct child categories
     * @return  IOZCategoryInfoList of categories
     */
    private IOZCategoryInfoList getChildCategoryList(Object user, String category_id) throws OZRepositoryException {
        
        if (category_id == null || "".equals(category_id)) {
            throw new OZRepositoryException("ERROR : Category ID :" + category_id);
        }
        
        OZConnection conn = null;
        Statement stmt = null;
        Statement nestedStmt = null;
        ResultSet rs = null;
        
        try {
            conn = rdbUtil.getConn();
            stmt = conn.createStatement();
            nestedStmt = conn.createStatement();

            int cId = rdbUtil.getID(stmt, category_id, "oz_category")[0];

               // The OR picks up the category's own row besides its children, so this list has one
               // more entry than getDirectCategoryListInCategory returns for the same path.
               String sql = "select * from oz_category where p_id = " + cId + " or id = " + cId;
               
               rs = rdbUtil.executeQuery(stmt, sql);
               
                OZCategoryInfoListImpl catList = new OZCategoryInfoListImpl();
                return adapter.makeCategoryInfoList(
                nestedStmt,
                catList,
                rs,
                null,
                (byte) (1 | 2 | 4),
                               new Vector(), 
                new Hashtable() );
            
        } catch (Exception e) {
            String msg = "fail to get child categories of category has id '" + category_id + "': ";
            conn.rollback();
            logger.error(msg + e.getMessage(), e);
            throw new OZRepositoryException(10607012, 
                                            msg + e.getMessage());
        } finally {
         CloseUtil.closeQuietly(rs);
         CloseUtil.closeQuietly(stmt);
         CloseUtil.closeQuietly(nestedStmt);
         rdbUtil.freeConn(conn);
        }

    }
    
    /**
     * Not supported by this adapter.
     */
    public IOZItemInfoList getDeletedItemListInCategory(Object user, String category_id) throws OZRepositoryException {

        throw new OZRepositoryException(10611001, "Not supported.");
    }
    
    /**
     * Not supported by this adapter.
     */
    public IOZItemInfoList getSearchItemListInCategory(Object user,
                                                        String category_id,
                                                        String key,
                                                        long sDate,
                                                        long eDate,
                                                        int sType,
                                                        String sortOrder,
                                                        String keyword) throws OZRepositoryException {

        throw new OZRepositoryException(10611001, "Not supported.");
    }
    
    /**
     * Moves the items into the target category
     */
    public boolean transferItem(Object user,
                                String[] item_id,
                                String to_category_id,
          String authComment) throws OZRepositoryException {

         // The target path must be non-empty; item_id must not be null.
         if (to_category_id == null || "".equals(to_category_id)) {
             throw new OZRepositoryException("ERROR : Target Category ID :" + to_category_id);
         }
         
         if (OZRDBUtil.isAccessGuest(user.toString())) {
             throw new OZRepositoryException(10607004, "To transfer item, you must have WRITE permission.");
         }
         
         
         OZConnection conn = null;
         Statement stmt = null;
         ResultSet rs = null;
         
         try {
             conn = rdbUtil.getConn();
             stmt = conn.createStatement();
          
          Vector sqlArr = new Vector();

          // Element 2 decides admin status; element 0, read at the permission check, is passed to
          // hasCategoryPermission.
          int userID = rdbUtil.getUserID(stmt, user.toString())[2];
          
          int tCId = rdbUtil.getID(stmt, to_category_id, "oz_category")[0];
          int pCnt = rdbUtil.getUserID(stmt, user.toString())[0];
          // Non-admins need write permission on the target, checked once before the loop.
          if (userID != RdbUserManager.ADMIN_ID && !adapter.authImpl.hasCategoryPermission(pCnt, adapter.makePermMask((byte) 4, 1), tCId)) {
              throw new OZRepositoryException(10702006, "To transfer item user must have WRITE permission to target category");
          }
             for (int i=0; i < item_id.length; i++) {
                 
              // The source category is the parent path of each item's full path and is checked per
              // item; a failure ends the whole transfer and reaches the catch, which calls
              // rollback.
              int sCId = rdbUtil.getID(stmt, FilePathUtil.getParentPath(item_id[i]), "oz_category")[0];
              if (userID != RdbUserManager.ADMIN_ID && !adapter.authImpl.hasCategoryPermission(pCnt, adapter.makePermMask((byte) 4, 1), sCId)) {
                  throw new OZRepositoryException(10702006, "To transfer item user must have WRITE permission to source category");
              }
              String itemName = FilePathUtil.getFileName(item_id[i]);
              // The new path is the target path plus the item's last segment, normalized, so
              // /a/r.ozr moved to /b becomes /b/r.ozr.
              String newPath = PathNormalizer.normalize(to_category_id + "/" + itemName);

              // Refuses to overwrite an item already at the new path.
              String sql = "select * from oz_item where full_path ='" + rdbUtil.makeQueryString(newPath) + "'";
              rs = rdbUtil.executeQuery(stmt, sql);
              if (rs.next()) {
                  throw new Exception("Same item name exist under the target category :" + newPath);
              }
              rs.close();
              
              // The item keeps its id; only full_path, p_id and update_time change, and the row is
              // found by its old full path.
              sql = "update oz_item set full_path = '" + rdbUtil.makeQueryString(newPath) + "'"
         + "," + " p_id = " + tCId + ", update_time =  " + rdbUtil.toDateType(new Date()) + " where full_path  = '" + rdbUtil.makeQueryString(item_id[i]) + "'";
                 stmt.executeUpdate(sql);
                 // Each executed update is also collected in sqlArr, which is handed to
                 // rdbUtil.executeBuiltinQuerySetting once the loop has finished.
                 sqlArr.add(sql);
                 // Admin transfers are logged per item with action code 21 and a text naming the
                 // old and new paths.
                 if (userID == RdbUserManager.ADMIN_ID) {
                 String currentCatalogTitle_cat = "Before : " + item_id[i] + ", After : " + newPath; 
               String currentCatalogTitle2 = rdbUtil.makeQueryString(currentCatalogTitle_cat);
              String sql_uh = "INSERT INTO oz_user_history VALUES("
                   + rdbUtil.toDateType(new Date()) + ","
                   + 21 + ","
                   + "'" + currentCatalogTitle2 + "',"
                   + "'" + rdbUtil.makeQueryString(authComment) + "',"
                   + "'" + rdbUtil.makeQueryString(user.toString()) + "')"; 
                rdbUtil.executeQueryUpdate(stmt, sql_uh);
               }
             }
             
             rdbUtil.executeBuiltinQuerySetting(sqlArr);
             
             if (storeFiles) {
                // Mirrored files are moved after all database updates.
                moveItemFiles(item_id, to_category_id);
             }

             return true;

         } catch (Exception e) {
             String msg = "fail to transfer item target category(cID:" + to_category_id + ") ";
                 // Rolls back and rethrows with code 10607004, naming the target category.
                 conn.rollback();
             logger.error(msg + e.getMessage(), e);
             throw new OZRepositoryException(10607004,  msg + e.getMessage());
         } finally {
          CloseUtil.closeQuietly(rs);
          CloseUtil.closeQuietly(stmt);
          rdbUtil.freeConn(conn);
         }
    }
    
    private boolean moveItemFiles(String[] item_id, String to_category_id) throws OZRepositoryException {

        if (item_id == null) {
            throw new OZRepositoryException("ERROR : Item ID is null.");
        }

        File oldPath = null;
        File newPath = null;
        for (int i = 0; i < item_id.length; i++) {
            // Each item path is resolved under basePath; the file keeps its name and goes to
            // basePath/to_category_id.
            oldPath = new File(basePath, item_id[i]);
            String name  = oldPath.getName();
            try {
                newPath = new File(new File(basePath, to_category_id), name);
                // renameTo signals failure by returning false and that result is not used, so only
                // a thrown exception stops the loop and yields false.
                oldPath.renameTo(newPath);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                return false;
            }
        }
        return true;
    }
    
    /**
     * Moves the category under the target category
     */
    public boolean transferCategory(Object user,
                                    String category_id,
                                    String to_category_id,
          String authComment) throws OZRepositoryException {

        if (category_id == null || "".equals(category_id)) {
            throw new OZRepositoryException("ERROR : Category ID :" + category_id);
        }
        
        if (OZRDBUtil.isAccessGuest(user.toString())) {
            throw new OZRepositoryException(10607004, "To transfer category, you must have WRITE permission.");
        }
        
        OZConnection conn = null;
        Statement stmt = null;
        Statement nestedStmt = null;
        ResultSet rs = null;
        
        try {
            conn = rdbUtil.getConn();
            stmt = conn.createStatement();
         nestedStmt = conn.createStatement();

         
         int userID = rdbUtil.getUserID(stmt, user.toString())[2];
         // Reads the target's direct children on a separate connection to compare names.
         IOZCategoryInfoList toCatList = this.getDirectCategoryListInCategory(user, to_category_id);

         String cName = FilePathUtil.getFileName(category_id);
         
         for(int i = 0; i< toCatList.getSize(); i++) {
        	 // Names are compared ignoring case, so moving Sales into a target that holds sales is
        	 // refused.
        	 if (cName.equalsIgnoreCase(toCatList.getCategoryInfo(i).getCategoryName())) {
               throw new Exception("Same category name exist under the target category.");
         	 }
         }
          
          int oldCId = rdbUtil.getID(stmt, category_id, "oz_category")[0];
          int newCId = rdbUtil.getID(stmt, to_category_id, "oz_category")[0];
          int pCnt = rdbUtil.getUserID(stmt, user.toString())[0];
          if (userID != RdbUserManager.ADMIN_ID) {
              // Non-admins need write permission on both the moved category and the target.
              if (!adapter.authImpl.hasCategoryPermission(pCnt, adapter.makePermMask((byte) 4, 1), oldCId)
                      || !adapter.authImpl.hasCategoryPermission(pCnt, adapter.makePermMask((byte) 4, 1), newCId)) {
                  throw new OZRepositoryException(10702006, "To transfer category user must have WRITE permission to source and target category");
              }
          }
            
          Vector rootNodeIds = new Vector();
          rootNodeIds.addElement(new Integer(oldCId));

          // Ids of the subtree are collected before moveNode runs and are later handed to
          // updateFullPaths.
          Vector presumedAffectedCategories = adapter.dbtree.getDescendantIds(
              stmt,
              "oz_category",
              rootNodeIds
          );
          
          // dbtree.moveNode places the category node oldCId under newCId in the oz_category tree.
          int dbTreeRv = adapter.dbtree.moveNode(
                  stmt,
                  "oz_category",
                  "category",
                  oldCId,
                  newCId
          );

          // The info array argument is built on stmt after moveNode has run, while updateFullPaths
          // itself runs on nestedStmt; its count is added to the move count.
          int dbTreeRv2 = adapter.dbtree.updateFullPaths(
              nestedStmt,
              presumedAffectedCategories,
              getCategoryInfoList(presumedAffectedCategories, stmt)
              );

             dbTreeRv += dbTreeRv2;
          
             if (storeFiles) {
                // The mirror directory is moved after the database changes.
                moveCategoryDir(category_id, to_category_id);
             }
             
          if (userID == RdbUserManager.ADMIN_ID) {
            // The after-move full path is read back from the database for the admin log row with
            // action code 17.
            String category_idPath = rdbUtil.getFullPath(stmt, oldCId, "oz_category")[0];
           String currentCatalogTitle_cat = "Before : " + category_id + ", After : " + category_idPath; 
           String currentCatalogTitle2 = rdbUtil.makeQueryString(currentCatalogTitle_cat);
           String sql_uh = "INSERT INTO oz_user_history VALUES("
           + rdbUtil.toDateType(new Date()) + ","
           + 17 + ","
           + "'" + currentCatalogTitle2 + "',"
           + "'" + rdbUtil.makeQueryString(authComment) + "',"
           + "'" + rdbUtil.makeQueryString(user.toString()) + "')";
          
           rdbUtil.executeQueryUpdate(stmt, sql_uh);
          }
             
             return true;

        } catch (Exception e) {
         String msg = "fail to update target category(cID:" + to_category_id + ") "
                  + "of given category(cID:" + category_id + ")";
         // Rolls back and rethrows with code 10607004, naming both categories.
         conn.rollback();
         logger.error(msg + e.getMessage(), e);
         throw new OZRepositoryException(10607004, msg + e.getMessage());
        } finally {
         CloseUtil.closeQuietly(rs);
         CloseUtil.closeQuietly(stmt);
         CloseUtil.closeQuietly(nestedStmt);
         rdbUtil.freeConn(conn);
        }
    }
    
    /**
     * Renames basePath/category_id into basePath/to_category_id, keeping its last segment; true is
     * returned unless renameTo throws.
     */
    private boolean moveCategoryDir(String category_id, String to_category_id) throws OZRepositoryException {


        if (category_id == null) {
            throw new OZRepositoryException("ERROR : category ID is null.");
        }

        File oldPath = new File(basePath, category_id);
        String name  = oldPath.getName();
        File newPath = new File(new File(basePath, to_category_id), name);
        try {
            oldPath.renameTo(newPath);
            return true;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * Loads each id's info with loadCategoryInfo, one connection per id; the vector's elements
     * must be Integer objects.
     */
    protected IOZCategoryInfo[] getCategoryInfoList(Vector rootNodeIds) throws OZRepositoryException {
        IOZCategoryInfo[] rvInfo = new IOZCategoryInfo[rootNodeIds.size()];
        for(int i = 0; i < rvInfo.length; i++) {
            rvInfo[i] = this.loadCategoryInfo(((Integer)rootNodeIds.elementAt(i)).intValue());
        }
        return rvInfo;
    }

    /**
     * Same as the other overload but every lookup runs on the given statement, so no extra
     * connections are borrowed; transferCategory uses this form.
     */
    protected IOZCategoryInfo[] getCategoryInfoList(Vector rootNodeIds, Statement stmt) throws OZRepositoryException {
        IOZCategoryInfo[] rvInfo = new IOZCategoryInfo[rootNodeIds.size()];
        for(int i = 0; i < rvInfo.length; i++) {
            rvInfo[i] = this.loadCategoryInfoWith(stmt, ((Integer)rootNodeIds.elementAt(i)).intValue());
        }
        return rvInfo;
    }

    /**
     * Batch item creation with caller-supplied creation times: times[k], in epoch milliseconds,
     * becomes the creation date of item k, so times must be as long as name. Per-entry failure
     * handling matches the other batch overload.
     */
    public String[] createItemInCategory(Object user, String[] name, String[] desc, String[] category_id, InputStream[] stream, String checkInComment, long[] times, int[] errorCode, String[] errorMsg) throws OZRepositoryException {


		if (name == null) {
            throw new OZRepositoryException("ERROR : Item Name is null.");
        }
        if (OZRDBUtil.isAccessGuest(user.toString())) {
            throw new OZRepositoryException(10606001, "To create Item in category user must have WRITE permission to category.");
        }
        
        OZConnection conn = null;
        Statement stmt = null;
        String sql = "";
        ResultSet rs = null;
        
        String userName = user.toString();
        String myName =userName;

        try {
            conn = rdbUtil.getConn();
            stmt = conn.createStatement();

         //Check Admin User
         int[] userDB = rdbUtil.getUserID(stmt, user.toString());
         // Element 0 goes to the permission check inside createItemWithTime, element 2 decides
         // admin status.
         int userID = userDB[0];
         int userPID = userDB[2];
         int i =0;
         boolean isAdmin;
         if (userPID == RdbUserManager.ADMIN_ID) {
          isAdmin =true;
         } else {
          isAdmin = false;
         }
         
            String[] rvArr = new String[name.length];

            for (int k = 0; k < name.length; k++) {
                try {
                    // Each entry is created on its own connection; an OZRepositoryException is
                    // recorded at index k and the loop goes on.
                    rvArr[k] = createItemWithTime(user, name[k], desc[k], userID, category_id[k], isAdmin, userName, myName, stream[k],  checkInComment, times[k]);
                } catch (OZRepositoryException ze) {
                    rvArr[k] = "";
                    errorCode[k] = ze.getErrorCode();
                    errorMsg[k] = ze.getMessage();
                }
            }

            return rvArr;

        } catch (Exception ex) {
            String msg = "fail to create item: ";
            conn.rollback();
            logger.error(msg + ex.getMessage(), ex);
            throw new OZRepositoryException(10606001, msg + ex.getMessage());
        } finally {
         CloseUtil.closeQuietly(rs);
         CloseUtil.closeQuietly(stmt);
         rdbUtil.freeConn(conn);
        }
    
    }
    
    /**
     * Same steps as createItem, except that the item row and its first history row take new
     * Date(time) instead of the current time, the creator's rights are granted with an empty
     * comment, and admin creations are not logged to oz_user_history.
     */
    public String createItemWithTime(Object user, String name, String desc, int userID, String category_id, boolean isAdmin, String userName, String myName, InputStream stream, String checkInComment, long time) throws OZRepositoryException {

        if (OZRDBUtil.isAccessGuest(user.toString())) {
            throw new OZRepositoryException(10606001, "To create Item in category user must have WRITE permission to category.");
        } 

        OZConnection conn = null;
        Statement stmt = null;

        String sql = "";
        ResultSet rs = null;

        try {
            conn = rdbUtil.getConn();
            stmt = conn.createStatement();

             name = adapter.trimAndSanityCheck(name, "can't create item", "item");

             int cId = rdbUtil.getID(stmt, category_id, "oz_category")[0];

             
             //Check Permission
             if (!isAdmin && !adapter.authImpl.hasCategoryPermission(userID, adapter.makePermMask((byte) 4, 1), cId)) {
                 throw new OZRepositoryException(10702006,
                         "To create Item in category user must have WRITE permission to category");
             }
             
             
             sql = "SELECT * FROM oz_category WHERE id = " + cId;

             rs = rdbUtil.executeQuery(stmt, sql);

             String fullPath = "";
             String cFullPath = "";

             if (rs.next()) {
                 
                cFullPath = rs.getString(4);
                
                fullPath = adapter.makeFullPath(cFullPath, name);

             } else {
                 throw new OZRepositoryException(OZErrorCode.makeMsgCannotFindAhasB("category", "an id", "" + category_id));
             }

          rs.close();

         //validate item names/paths
        sql = "SELECT id FROM oz_item WHERE p_id = " + cId + " AND name = '" + rdbUtil.makeQueryString(name) + "'";
        
         Vector dupCheck = rdbUtil.executeQueryIntArray(stmt, sql);
         if (dupCheck.size() > 0) {
             throw new OZRepositoryException("item '" + fullPath + "' " + "already exists");
         }
              
         
         int[] dbID = rdbUtil.getIDs(rdbUtil.makeQueryString(fullPath));
         int id = rdbUtil.getUniqueID(stmt, "oz_item", dbID);
         
         int updateCnt = 0;
         // The creation date is new Date(time) rather than the current time.
         sql = "INSERT INTO oz_item VALUES(" + id + ", "
         + cId + ", "
         + "'" + rdbUtil.makeQueryString(name) + "',"
         + "'" + rdbUtil.makeQueryString(fullPath) + "',"
         + "'" + rdbUtil.makeQueryString(desc) + "',"
         + rdbUtil.toDateType(new Date(time)) + ", "
         + "1, "
         + "-1,"
         + OZItemInfoImpl.getItemType(name) + ", "
         + "0, "
         + "'', "
              + "-1, "
         + "0,  "
         + "'' )";
         updateCnt += rdbUtil.executeQueryUpdate(stmt, sql);
         
       
            // INSERT item_history
         String triggerSql = "INSERT INTO oz_item_history_ex VALUES(" + id + ", "
         + "0, "
         + "'" + rdbUtil.makeQueryString(myName) + "', "
         + rdbUtil.toDateType(new Date(time)) + ", "
         + "'" + rdbUtil.makeQueryString(fullPath) + "',"
         + "'" + rdbUtil.makeQueryString(checkInComment) + "',"
         +  "null" + " )";
         // The version-0 history row carries the same supplied time.
         updateCnt += rdbUtil.executeQueryUpdate(stmt, triggerSql);
          
            
            //write new physical file for version 0
            String[] filePaths_1 = adapter.fu.getItemPaths(id, 0);
            // Writes the version-0 file and then copies it to version -1, as createItem does.
            adapter.fu.writeItemFile(filePaths_1[0], filePaths_1[1], stream, filePaths_1[0] + "/" + filePaths_1[1]);
            //copy it to the -1 version file
            String filePath_1 = filePaths_1[0] + "/" + filePaths_1[1];
            String[] filePaths_2 = adapter.fu.getItemPaths(id, -1);
            adapter.fu.copyItem(filePath_1, filePaths_2[0] + "/" + filePaths_2[1]);

         if (!isAdmin) {
          IOZRepositoryAuthUserItem pUserItem = adapter.getRepositoryAuthUserItem();
          pUserItem.modifyItemUserAuth(user,userName, fullPath,7, "");
         }
         
         //optional storage on the file system if requested
         if (storeFiles) {
             // The mirror copy resets and rereads the stream, as in createItem.
             writeItemFile(name, category_id, stream);
         }
         
         return fullPath;
            
        } catch (Exception ex) {
            String msg = "fail to create item: ";
            conn.rollback();
            logger.error(msg + ex.getMessage(), ex);
            throw new OZRepositoryException(10606001, msg + ex.getMessage());
        } finally {
         CloseUtil.closeQuietly(rs);
         CloseUtil.closeQuietly(stmt);
         rdbUtil.freeConn(conn);
            // The stream is closed whatever the outcome; an error while closing is ignored.
            if (stream != null) try { stream.close(); } catch(Exception e) {};
        }
    }

    /**
     * Delegates with an empty authorization comment; the five overloads below do the same for
     * their operations.
     */
    public String[] createItemInCategory(Object user, String[] name, String[] desc, String[] category_id, InputStream[] stream,
            String checkInComment, int[] errorCode, String[] errorMsg) throws OZRepositoryException {
        return createItemInCategory(user, name, desc, category_id, stream, checkInComment, errorCode, errorMsg, "");
    }

    public String[] createCategory(Object user, String[] name, String[] parent, String desc, int[] errorCode, String[] errorMsg)
            throws OZRepositoryException {
        return createCategory(user, name, parent, desc, errorCode, errorMsg, "");
    }

    public String modifyCategoryName(Object user, String category_id, String newName, String newDesc) throws OZRepositoryException {
        return modifyCategoryName(user, category_id, newName, newDesc, "");
    }

    public boolean[] deleteCategory(Object user, String[] category_id, boolean[] recurse, String deletedPath, int[] errorCode, String[] errorMsg)
            throws OZRepositoryException {
        return deleteCategory(user, category_id, recurse, deletedPath, errorCode, errorMsg, "");
    }

    public boolean transferItem(Object user, String[] item_id, String to_category_id) throws OZRepositoryException {
        return transferItem(user, item_id, to_category_id, "");
    }

    public boolean transferCategory(Object user, String category_id, String to_category_id) throws OZRepositoryException {
        return transferCategory(user, category_id, to_category_id, "");
    }

    /**
     * Checks whether a category with the given full path exists
     */
    public boolean hasTheCategory(Object user, String category_id) throws OZRepositoryException {

        if (category_id == null || "".equals(category_id)) {
            throw new OZRepositoryException(10607005, "ERROR : category ID :" + category_id);
        }

        OZConnection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            conn = rdbUtil.getConn();
            stmt = conn.createStatement();

            // A leading slash is added when absent, so a/b is looked up as /a/b.
            if (!category_id.startsWith("/")) {
                category_id = "/" + category_id;
            }
            String sql = " select id, p_id from oz_category where full_path = '" + rdbUtil.makeQueryString(category_id) + "'";
            rs = rdbUtil.executeQuery(stmt, sql);
            // Existence means an exact full_path match; the returned id and p_id are not read.
            if (rs.next()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            conn.rollback();
            logger.error(e.getMessage(), e);
            throw new OZRepositoryException(10606032, e.getMessage());
        } finally {
         CloseUtil.closeQuietly(rs);
         CloseUtil.closeQuietly(stmt);
         rdbUtil.freeConn(conn);
        }
    }

    /**
     * Returns the number of all categories
     */
    public int getCategoryCount(Object user, String category_id) throws OZRepositoryException {
        int count = 0;
        OZConnection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            conn = rdbUtil.getConn();
            stmt = conn.createStatement();

            // Counts every row of oz_category; neither category_id nor user narrows the count.
            rs = rdbUtil.executeQuery(stmt, " select count(*) from oz_category ");
            if (rs.next()) {
                count = rs.getInt(1);
            }
        } catch (Exception e) {
            conn.rollback();
            logger.error(e.getMessage(), e);
            throw new OZRepositoryException(10606032, e.getMessage());
        } finally {
         CloseUtil.closeQuietly(rs);
         CloseUtil.closeQuietly(stmt);
         rdbUtil.freeConn(conn);
        }
        // Stays 0 when the count query returns no row.
        return count;
    }
}

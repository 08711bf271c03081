/*
 * Manages groups, group membership and group admins on relational tables: oz_group, oz_user, the
 * oz_perm_* permission tables and the oz_user_history log, with the group hierarchy handled by the
 * adapter's dbtree helper. Most public operations take a pooled connection from rdbUtil and build
 * SQL text with makeQueryString escaping. On any exception they roll back and rethrow, and they
 * free the connection in finally. Most writes are gated the same way: ADMIN access passes;
 * otherwise the caller must administer some group (isGroupAdmin), and the target must lie in the
 * subtree of the caller's own group (getUserAndGroupIds, then isGroupAdminOf). Full paths are
 * stored on both groups and users, so renames and moves rewrite the paths of a whole subtree.
 * Several changes append a history row with a numeric action code, a remark and the caller's name.
 */
package oz.framework.repositoryex.adapter.rdb;

import com.forcs.log4oz.OZLog;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;

import oz.dm.meta.xmldtd.Base64;
import oz.framework.db.OZConnection;
import oz.framework.errorcode.OZErrorCode;
import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.OZRepositoryGroup;
import oz.framework.repositoryex.adapter.impl.OZGroupInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZGroupInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoListImpl;
import oz.framework.repositoryex.info.IOZGroupInfo;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.framework.repositoryex.info.IOZUserInfoList;
import oz.util.path.PathNormalizer;
import oz.webconsole.util.CloseUtil;

/**
 * The only state is the collaborators set in the constructor; each method opens and frees its own
 * connection.
 */
public class RDBRepositoryGroup implements OZRepositoryGroup{
	
	/**
	 * Supplies the tree helper dbtree, the password crypto, makeFullPath, trimAndSanityCheck and
	 * the external-login settings; getOZRepository hands this same object back.
	 */
	private OZRDBRepositoryAdapter repositoryAdapter = null;

	
	/**
	 * Read only by createUserInGroup, for min_passwd_length and enable_login_when_user_create.
	 */
	private OZRepositoryAdapterManager adapterManager = null;

	public OZLog logger = null;
	
	/**
	 * Connection pool and SQL helper. getUserID returns an array: index 0 is the user's row id,
	 * index 1 the user's group id and index 2 the access type compared with
	 * RdbUserManager.ADMIN_ID. getID returns the row id of a path at index 0.
	 */
	OZRDBUtil rdbUtil = null;
	
	public RDBRepositoryGroup(OZRDBRepositoryAdapter ad, OZLog logger){
		this.repositoryAdapter = ad;
		this.logger = logger;
		// rdbUtil is taken from the adapter's db field, so ad must be non-null and already hold
		// its helper.
		rdbUtil = repositoryAdapter.db;
		
		try {
			adapterManager = OZRepositoryAdapterFactory.getInstance();
		}
		catch(Exception e)	{
			// adapter manager stays null when it is not available
		}

	}

    /**
     * Returns a fixed access-type value that does not depend on the caller or on any table.
     */
    public int getAccessTypeGroup(){
        return 262143;
    }

	/**
	 * Returns the adapter passed to the constructor.
	 */
	public IOZRepository getOZRepository() throws OZRepositoryException
    {
    	return repositoryAdapter;
    }
	
	
	/**
	 * Creates groupName under parentGroupName and returns the new group's full path. The steps run
	 * in order: resolve the caller, check permission, check the name, reject a duplicate sibling,
	 * insert the tree node, read back its path, then log. A group admin in /A may create under
	 * /A/B but not under /C; an ADMIN may create anywhere.
	 */
	public String createGroup(Object user, String groupName, String parentGroupName, String description, String remark) throws OZRepositoryException{
		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rset = null;
        String path = null;
		
		boolean isValidWrite = false;

        try{
            conn = rdbUtil.getConn();
            stmt = conn.createStatement();

            // ids[0] is the caller's row id and ids[2] the access type; the caller's group comes
            // later from getUserAndGroupIds instead of ids[1].
            int [] ids = rdbUtil.getUserID(stmt, user.toString());
            int user_id = ids[0];
            int accessType = ids[2];
            
			if (accessType == RdbUserManager.ADMIN_ID)
			{
				isValidWrite = true;
			}
			else
			{
				// isGroupAdmin must pass before getUserAndGroupIds is called, because that method
				// throws 10605025 for a user who administers no group.
				if (isGroupAdmin(stmt, user.toString()))
				{
	                // The parent of the new group must lie in the subtree of the caller's own
	                // group.
	                int user_parentGroupID = rdbUtil.getID(stmt, parentGroupName, "oz_group")[0];	                
	                isValidWrite = isGroupAdminOf(stmt, 
	                		user_id, getUserAndGroupIds(stmt, user_id, user.toString())[1], user_parentGroupID);
				}				
			}
			
			if (! isValidWrite )
						throw new OZRepositoryException( 
							10702002, 
							"To create group user must have GROUPADMIN or ADMIN permission to group"
						);

			
            // The name is checked only after the permission test, so an unauthorised caller gets
            // the permission error even for a bad name; the trimmed, checked name is the one
            // stored.
            groupName = repositoryAdapter.trimAndSanityCheck(groupName, "can't create group", "group");
			
            // The parent id is resolved again here because the group-admin branch above, which
            // also looks it up, is skipped for ADMIN callers.
            int id = rdbUtil.getID(stmt, parentGroupName, "oz_group")[0];

			// Uniqueness holds only among siblings, since the query filters on p_id; the same name
			// may exist under another parent.
			String sql = "SELECT id FROM oz_group WHERE p_id = " + id + " and name = '" + rdbUtil.makeQueryString(groupName) + "'";
            rset = rdbUtil.executeQuery(stmt, sql);
			if(rset.next()){
				throw new OZRepositoryException(10604002, "group has name '" +groupName+"' already exists.");
			}
			
            // insertNode returns the new row id, which is used to read back the full path the tree
            // helper stored.
            int gid =  repositoryAdapter.dbtree.insertNode(
                stmt, "oz_group", "group", id, groupName, description);
            
            
            path = rdbUtil.getFullPath(stmt, gid, "oz_group")[0];
            
            // isValidWrite is necessarily true by now, so every successful creation is logged with
            // action code 5. Rename, move and delete log only for ADMIN callers.
            if (isValidWrite) {
            	String full_path = rdbUtil.makeQueryString(path);
				String qstring =
					"INSERT INTO oz_user_history VALUES(" + rdbUtil.toDateType(new Date())
					+ "," + 5
					+ ",'" + full_path + "','" + rdbUtil.makeQueryString(remark) + "','" + rdbUtil.makeQueryString(user.toString()) + "')";
				rdbUtil.executeQueryUpdate(stmt, qstring);
            }
        }catch(Exception e){
            conn.rollback();
			throw new OZRepositoryException(10604002,e.getMessage());            
        }finally{
            CloseUtil.closeQuietly( rset );
            CloseUtil.closeQuietly(stmt);
            rdbUtil.freeConn(conn);
        }
        return path;
	}

	/**
	 * Renames group gID to gName and rewrites the stored full_path of that group, of every
	 * descendant group and of every user in them. Returns the group's new full path. Id 0 cannot
	 * be renamed, and no sibling may already have the new name.
	 */
	public String modifyGroupName(Object user, String gID, String gName, String remark) throws OZRepositoryException{
		OZConnection conn = null;
		Statement stmt = null, stmtupdate= null;
		String newGroup = gName;
		
		try{
            conn = rdbUtil.getConn();

            stmt = conn.createStatement();            
            // Updates go through this second statement: running them on stmt would close the user
            // result set that the inner loop is still reading from stmt.
            stmtupdate = conn.createStatement();

            String iduser = user.toString();
            int [] ids;
            
            ids = rdbUtil.getUserID(stmt, iduser);
            int userID = ids[0];
            int accessType = ids[2];
            
            ids = rdbUtil.getID(stmt, gID, "oz_group");                                    
            int gid = ids[0];

            boolean isValidWrite = false;
            
			if (accessType == RdbUserManager.ADMIN_ID)
			{
				isValidWrite = true;
			}
			else
			{
				if ( isGroupAdmin(stmt, user.toString()))
				{
	                isValidWrite = isGroupAdminOf(stmt, userID, 
		                    			    getUserAndGroupIds(stmt, userID, user.toString())[1], gid);
				}
			}
			
			if (! isValidWrite) {
				throw new OZRepositoryException( 
					10702002, 
					"To create group user must have GROUPADMIN or ADMIN permission to group"
				);
			}
			
			// This runs after the permission test, so a non-admin asking to rename id 0 gets the
			// permission error first.
			if(gid == 0) throw new OZRepositoryException("Illegal operation: Root group could't change name.");
            
			// check group validation            
            String sql = "SELECT id, p_id, name, full_path FROM oz_group WHERE id = " + gid;
            ResultSet rset = rdbUtil.executeQuery(stmt, sql);
			if(!rset.next()){
				throw new OZRepositoryException(10604004,  "group has id '" +gid+"' not found");
			}
			// Columns are read by position from the select list: 2 is p_id, 3 is name and 4 is
			// full_path.
			int pid = rset.getInt(2);
			String name = rset.getString(3);
			String path = rset.getString(4);
			String old_gname = name;
            
			// The duplicate test uses gName as given, before the leading slash is stripped and the
			// name is trimmed below.
			sql = "SELECT id FROM oz_group WHERE p_id = " + pid + " and name = '" + rdbUtil.makeQueryString(gName) + "'";
            rset = rdbUtil.executeQuery(stmt, sql);
			if(rset.next()){
				throw new OZRepositoryException(10604004, "group has name '" +gName+"' already exists.");
			}
			
			// update group names recursively
			if(newGroup.startsWith("/"))		newGroup = newGroup.substring(1);
			newGroup = repositoryAdapter.trimAndSanityCheck(newGroup, "can't update groupname", "group");			
			
			// parent_dir_path is the old path without its last segment: /A/B gives /A, and a
			// top-level /B gives the empty string.
			String parent_dir_path = path.substring(0, path.lastIndexOf("/"));
			String new_full_path = repositoryAdapter.makeFullPath(parent_dir_path, newGroup);
			
            Vector idNames = new Vector();
            idNames.addElement(new Integer(gid));
            // The loop below expects this list to include gid itself, because only the entry whose
            // relative path comes out empty gets the new name.
            Vector groups = repositoryAdapter.dbtree.getDescendantIds(stmt, "oz_group", idNames);
			for(int i=0;i<groups.size();i++){
				sql = "SELECT id, name, full_path FROM oz_group WHERE id = " + groups.elementAt(i);
                rset = rdbUtil.executeQuery(stmt, sql);
				if(rset.next()){
					int groupId = rset.getInt(1);
					String abs_path = rset.getString(3);
					
					// Example renaming /A/B to C. A descendant /A/B/D/E gives path2 B/D/E and
					// relPath2 D/E, and its new path is built from /A/C and D/E. The group itself
					// gives path2 B; indexOf returns -1, so relPath2 equals path2 and is reset to
					// empty.
					String path2 = abs_path.substring(parent_dir_path.length()+1);
					String relPath2 = path2.substring(path2.indexOf("/")+1);
					if(path2.equals(relPath2)) relPath2 = "";
					String new_full_path2 = repositoryAdapter.makeFullPath(parent_dir_path + "/"+ newGroup, relPath2);
					
					// update group name
					if("".equals(relPath2)){
						sql = "UPDATE oz_group SET        name = '"+rdbUtil.makeQueryString(gName)+"'," +
								"       full_path   = '" + rdbUtil.makeQueryString(new_full_path2) + "', update_time =  " +rdbUtil.toDateType(new Date())
								+" WHERE id = " + groupId;
					}else{
						sql = "UPDATE oz_group SET full_path   = '" + rdbUtil.makeQueryString(new_full_path2) + "', update_time =  " +rdbUtil.toDateType(new Date())
						+" WHERE id = " + groupId;
					}
					
                    rdbUtil.executeUpdate(stmtupdate, sql);
					
					// Users are found by p_id, one query per group, and rebuilt the same way: a
					// user at /A/B/D/u1 gives path3 B/D/u1 and relPath3 D/u1, placed under /A/C.
					String sql2 = "SELECT id, name, full_path FROM oz_user WHERE p_id = " + groups.elementAt(i);
                    ResultSet rset2 = rdbUtil.executeQuery(stmt, sql2);					
					while(rset2.next()){
						int uid = rset2.getInt(1);
						String abs_upath = rset2.getString(3);
						
						String path3 = abs_upath.substring(parent_dir_path.length()+1);
						String relPath3 = path3.substring(path3.indexOf("/")+1);
						String new_full_path3 = repositoryAdapter.makeFullPath(parent_dir_path + "/"+ newGroup, relPath3);
						
						String sql3 = "UPDATE oz_user SET full_path   = '" + rdbUtil.makeQueryString(new_full_path3) + "'"
						 +" WHERE id = " + uid;
						rdbUtil.executeUpdate(stmtupdate, sql3);
					}
					
				}
			}
            // Only ADMIN callers are logged, with action code 7 and a text holding the old stored
            // name and the checked new name.
            if(accessType == RdbUserManager.ADMIN_ID)
            {
            	String oldName = "Before : " + old_gname + ", After : " + newGroup;
                String ser = rdbUtil.makeQueryString(oldName);
                
                String setDate = "INSERT INTO oz_user_history VALUES(" + rdbUtil.toDateType(new Date()) +  ","  + 
                7 + ",'" + ser + "','"+ rdbUtil.makeQueryString(remark) + "','" + rdbUtil.makeQueryString(user.toString()) + "'" + ")";
                rdbUtil.executeQueryUpdate(stmt, setDate);
            }
            return new_full_path;
		}catch(Exception e){
			String errMsg = "fail to update group name: ";
			conn.rollback();
			// OZRepositoryException errors raised on purpose above are not logged again; every
			// failure is rethrown as 10604004 with a prefixed message.
			if (!(e instanceof OZRepositoryException))
			{
				logger.error(errMsg,e);
			}
			throw new OZRepositoryException(10604004, errMsg + e.getMessage());
		} finally {
	        CloseUtil.closeQuietly(stmt);            
	        CloseUtil.closeQuietly(stmtupdate);            
	        rdbUtil.freeConn(conn);			
		}
	}
	
	/**
	 * Sets the description and update_time of one group. Guest callers are refused before a
	 * connection is taken, isAdminOrGroupAdminOf decides the rest, and no history row is written.
	 */
	public boolean modifyGroupDesc(Object user, String groupId, String description) throws OZRepositoryException{
		OZConnection conn = null;
		Statement stmt = null;

		if (OZRDBUtil.isAccessGuest(user.toString()))	{
			throw new OZRepositoryException(10604004, 
												"To modify group description, you must have WRITE permission.");
		}

		
		try{
            conn = rdbUtil.getConn();
            stmt = conn.createStatement();
            
    		int gid = rdbUtil.getID(stmt, groupId, "oz_group")[0];
			// This applies the same ADMIN-or-subtree rule that createGroup spells out inline.
			if (!isAdminOrGroupAdminOf(stmt, user.toString(), gid))
			{
				throw new OZRepositoryException(10702002, "To modify group description user must have GROUPADMIN or ADMIN permission to group");
			}
					
			String sql = " update oz_group set description = '" + rdbUtil.makeQueryString(description) + "' , update_time =  " +rdbUtil.toDateType(new Date())
			+"  where id = " + gid;
            rdbUtil.executeQueryUpdate(stmt, sql);
					
		}catch(Exception e){
			// Every failure, the permission refusal included, is logged and rethrown with its
			// message but without an error code.
			conn.rollback();
			logger.error(e.getMessage(), e);
			throw new OZRepositoryException(e.getMessage());
		} finally {
	        CloseUtil.closeQuietly(stmt);
            	rdbUtil.freeConn(conn);
		}
		return true;
	}

	/**
	 * 그룹내의 모든 하위 데이터들도 삭제 된다.
	 */
	
	public boolean deleteGroup(Object user, String gID, String remark) throws OZRepositoryException
    {
        OZConnection conn = null;
        Statement stmt = null;

		try{
            conn = this.rdbUtil.getConn();
            stmt = conn.createStatement();

            int ids[] = this.rdbUtil.getUserID(stmt, user.toString());
            int user_id =  ids[0];
            int accessType = ids[2];
            
            boolean isValidDelete = false;
            
			if (accessType == RdbUserManager.ADMIN_ID)
			{
				isValidDelete = true;
			}
			else
			{
				if ( isGroupAdmin(stmt, user.toString()) )
				{				
	                // For a group admin, the group being deleted must lie in the subtree of the
	                // caller's own group.
	                int gid = this.rdbUtil.getID(stmt, gID, "oz_group")[0];
	                isValidDelete = isGroupAdminOf(stmt, user_id, 
	                		getUserAndGroupIds(stmt, user_id, user.toString())[1], gid);
				}
			}
			
			if (!isValidDelete) {
				throw new OZRepositoryException( 
					10702002, 
					"To create group user must have GROUPADMIN or ADMIN permission to group"
				);
			}

			int gid = this.rdbUtil.getID(stmt, gID, "oz_group")[0];
			// Id 0 can never be deleted; this runs after the permission check.
			if(gid == 0){
				throw new OZRepositoryException("deleting administrator group is not allowed.");
			}
			
			if(gid == 0){
				throw new OZRepositoryException("deleting root group is not allowed.");
			}
            Vector groupIDs = new Vector();
            groupIDs.addElement(new Integer(gid));
            // The descendants are gathered before deleteNode, because afterwards the tree no
            // longer links them. An empty list means gid is not in the tree, and the call ends
            // with 10604003.
            Vector delGroupIDs = repositoryAdapter.dbtree.getDescendantIds(stmt, "oz_group", groupIDs);
			
            if (delGroupIDs.size() == 0) {
                throw new OZRepositoryException(10604003,
                OZErrorCode.makeMsgCannotFindAhasB("a group", "an id", "" + gid) );
            }
			
            int cnt =  repositoryAdapter.dbtree.deleteNode(
                stmt, "oz_group", "group", gid);
			                
            String strGids = this.rdbUtil.makeParamString(delGroupIDs);
            // delUserIDs holds every user whose parent group is in the removed subtree; strGids is
            // the makeParamString list used in the IN clauses.
            Vector delUserIDs = this.rdbUtil.executeQueryIntArray(stmt, "SELECT distinct id FROM oz_user WHERE p_id IN (" + strGids + ")");
            String strUids = "";

            if(delUserIDs.size() > 0){
                strUids = this.rdbUtil.makeParamString(delUserIDs);
                // The delete repeats the p_id filter, so only users still inside the subtree are
                // removed.
                cnt += this.rdbUtil.executeUpdate(stmt, "DELETE FROM oz_user WHERE id IN (" + strUids + ")" + "  AND p_id IN (" + strGids + ")");
            }
            
            // The subtree's users are read again after the delete, and the survivors are removed
            // from delUserIDs, leaving only the ids actually deleted. For example, found {3,4}
            // with 4 remaining leaves {3}.
            delUserIDs.removeAll(this.rdbUtil.executeQueryIntArray(stmt, "SELECT distinct id FROM oz_user WHERE p_id IN (" + strGids + ")"));
            String strExecuterIds = "";
            if(delUserIDs.size() > 0){
            	// Permission rows are keyed by executer_id, which may hold a user id or a group
            	// id, so the deleted users and the deleted groups are combined into one list.
            	strExecuterIds = this.rdbUtil.makeParamString(delUserIDs) + ", " + strGids;
            } else {
            	strExecuterIds = strGids;
            }
           
            String sqlItem = "DELETE FROM oz_perm_item  WHERE executer_id IN (" + strExecuterIds + ")" ;
            cnt += this.rdbUtil.executeQueryUpdate(stmt, sqlItem);
            
            String sqlCate = "DELETE FROM oz_perm_category  WHERE executer_id IN (" + strExecuterIds + ")" ;
            cnt += this.rdbUtil.executeQueryUpdate(stmt, sqlCate);
           
		    // When users were deleted, oz_perm_user rows go if they target a deleted user or are
		    // held by any removed executer.
		    if(delUserIDs.size() > 0){
		        sqlCate =  "DELETE FROM oz_perm_user  WHERE object_id IN (" + strUids + ")  "	;
            	sqlCate += " OR executer_id IN (" + strExecuterIds + ")";
		    }
            cnt += this.rdbUtil.executeQueryUpdate(stmt,  sqlCate);
           
            // Group permission rows go when a removed group is either the object or the executer.
            sqlCate =  "DELETE FROM oz_perm_group  WHERE object_id IN (" + strGids + ")  "	;
            sqlCate +=	" OR executer_id IN (" + strExecuterIds + ") ";
            cnt += this.rdbUtil.executeQueryUpdate(stmt,  sqlCate);
           
            // Only ADMIN callers are logged, with action code 6 and the group path as it was
            // passed in.
            if (accessType == RdbUserManager.ADMIN_ID)
            {
            	String grouupName = this.rdbUtil.makeQueryString(gID);
            	String qstring =
            		"INSERT INTO oz_user_history VALUES(" + this.rdbUtil.toDateType(new Date())
                	+ "," + 6
                	+ ",'" + grouupName + "'," + "'" + this.rdbUtil.makeQueryString(remark) 
                	+ "','" + this.rdbUtil.makeQueryString(user.toString()) + "')"
                 ;
        		this.rdbUtil.executeQueryUpdate(stmt, qstring);        		
            }
		}catch(Exception e){
			conn.rollback();
			String errMsg = "fail to delete group: "; 
			logger.error(errMsg,e);
			throw new OZRepositoryException(10604003, errMsg + e.getMessage());
		} finally {
	        CloseUtil.closeQuietly(stmt);            
            this.rdbUtil.freeConn(conn);
		}
        return true;
    }
	
	/**
	 * Creates user userid in group parentGroupName and returns userid as passed. With external
	 * login active and configured, the whole call goes to the external repository and none of the
	 * checks below run. Otherwise the name is checked, the trimmed password must reach the
	 * manager's minimum length, the guest name is refused, and the caller needs ADMIN or
	 * group-admin rights over the parent group.
	 */
	public String createUserInGroup(Object user, String userid, String passwd, String parentGroupName, String description, String remark) throws OZRepositoryException{
		
		if(repositoryAdapter._externalLogninActive && repositoryAdapter.getExternalLogin()!=null){
			return repositoryAdapter.getRepositoryExternalLogin().createGroupUser(user, userid, passwd,
					parentGroupName, description, remark);
		}else{			
			String checkedUserid = repositoryAdapter.trimAndSanityCheck(userid, "create user", "user");
	
			// Length is measured after trimming, so with a minimum of 8 the value '  abc1234  ' (7
			// characters once trimmed) is refused. adapterManager must be non-null here.
			if (passwd.trim().length() < adapterManager.min_passwd_length)
			{
				throw new OZRepositoryException("password must be larger than " + adapterManager.min_passwd_length + " characters");
			}
			
			if (OZRDBUtil.isAccessGuest(userid))	{
				throw new OZRepositoryException(10605001, 
													"Guest user can not added.");
			}
	        
	        OZConnection conn = null;
	        Statement stmt = null;
		    ResultSet rset = null;

			boolean isValidWrite = false;

	        try{
	            conn = rdbUtil.getConn();
	            stmt = conn.createStatement();

	            int [] ids = rdbUtil.getUserID(stmt, user.toString());
	            int user_id = ids[0];
	            int accessType = ids[2];
	            
    			if (accessType == RdbUserManager.ADMIN_ID)
    			{
    				isValidWrite = true;
    			}
    			else
    			{
    				if (isGroupAdmin(stmt, user.toString()))
    				{
    	                int user_parentGroupID = rdbUtil.getID(stmt, parentGroupName, "oz_group")[0];	                
    	                isValidWrite = isGroupAdminOf(stmt, 
    	                		user_id, getUserAndGroupIds(stmt, user_id, user.toString())[1], user_parentGroupID);
    				}				
    			}
    			
    			if (! isValidWrite )
    						throw new OZRepositoryException( 
    							10702002, 
    							"To create group user must have GROUPADMIN or ADMIN permission to group"
    						);
	           
                
                // User names are unique across the whole table, not only within the group, since
                // the query has no p_id filter; transferUser relies on this when it updates by
                // name.
                String sql = "SELECT id FROM oz_user WHERE name = '" + rdbUtil.makeQueryString(checkedUserid) + "'";
                rset = rdbUtil.executeQuery(stmt, sql);
                if(rset.next())
                {   
                	throw new OZRepositoryException(10605005,"user has name '" +checkedUserid+"' already exists.");
                }else {
                	rset.close();
                }
                
                // check group validation
                int id = rdbUtil.getID(stmt, parentGroupName, "oz_group")[0];
                
                // Looking the group up by id gives the parent's full path; a miss raises 10605024.
                sql = "SELECT * FROM oz_group WHERE id = " + id;
                rset = rdbUtil.executeQuery(stmt, sql);
                String full_path = "";
                if(rset.next()){
                    full_path = rset.getString("full_path");
                }else {
                	throw new OZRepositoryException(10605024, 
                			OZErrorCode.makeMsgCannotFindAhasB("group", "an id", "" + id) );
                }
                
                // The user's full path is the group path joined with the checked name by
                // makeFullPath.
                String user_root_dir = this.repositoryAdapter.makeFullPath(full_path, checkedUserid);
                rset.close();
                int newUserId = -1;
                // The path /guest always gets the fixed id 1048577. Any other path gets an id from
                // getUniqueID, seeded with values that getIDs derives from the path.
                if ("/guest".equals(user_root_dir)) newUserId = 1048577;
                else {
                	int[] uhash = rdbUtil.getIDs(rdbUtil.makeQueryString(user_root_dir));
                	newUserId = rdbUtil.getUniqueID(stmt, "oz_user", uhash);
                }
                
                String passwdArg;
                
                // A password containing the marker encripted_ anywhere is taken as already
                // prepared. Everything up to and including the marker (its 10 characters) is
                // dropped, and the rest is Base64-decoded and stored as it is. Any other password
                // goes through the adapter's crypto.encrypt.
                if( passwd.indexOf("encripted_") >= 0 ){                	
                	int pos = passwd.indexOf("encripted_") + 10;
                	String passwdTmp = passwd.substring(pos);
                	passwdArg = new String( Base64.decode(passwdTmp) );
                	
                }else{                	
                	passwdArg = repositoryAdapter.crypto.encrypt(passwd);
                }                
                
                // Values are positional, so their order must match oz_user's column order.
                // getUserAndGroupIds reads column 2 as the parent group id, which is the id
                // inserted second here.
                sql = "INSERT INTO oz_user VALUES(" + newUserId + ", " + id + ", "
                   +"'" +rdbUtil.makeQueryString(checkedUserid)+"',"
                   +"'" +rdbUtil.makeQueryString(user_root_dir)+"',"
                   +"'" +rdbUtil.makeQueryString(description)+"', "
                   +rdbUtil.toDateType(new Date())
                    +", 1,"
                    +"'" +rdbUtil.makeQueryString(passwdArg)+"',"
                    +"-1, "
                    +"0,"
                    +"'',"
                    +((adapterManager.enable_login_when_user_create) ? 1 : 0) + ","  // login_enabled
                    +rdbUtil.toDateType(new Date(0))
                    +",''"
                    +",-1)";
                
                rdbUtil.executeQueryUpdate(stmt, sql);
	            
	            // isValidWrite is always true by now, so every created user is logged with action
	            // code 9.
	            if (isValidWrite) {
	            	String userName = rdbUtil.makeQueryString(checkedUserid);
					String qstring =
						"INSERT INTO oz_user_history VALUES(" + rdbUtil.toDateType(new Date())
						+ "," + 9
						+ ",'" + userName + "','" + rdbUtil.makeQueryString(remark) + "','" + rdbUtil.makeQueryString(user.toString()) + "')";
					rdbUtil.executeQueryUpdate(stmt, qstring);
	            }
                // a stored guest user turns off the built-in guest access
                if( newUserId == 1048577 )
                {
	            	OZRDBRepositoryAdapter.setRDBGuestAccess(false);
                }

	            
	        }
	        catch(Exception e)
	        {
	            // All failures, including the duplicate-name and missing-group errors, roll back
	            // and are rethrown as 10605001.
	            conn.rollback();
				logger.error(e.getMessage(), e);
				throw new OZRepositoryException(10605001, e.getMessage());	        
	        }	        
	        finally {
	            CloseUtil.closeQuietly( rset );
	            CloseUtil.closeQuietly(stmt);
	            rdbUtil.freeConn(conn);
			}
			return userid;
		}
	}
	
	/**
	 * Moves user userID into group toGroupName by rewriting its p_id, full_path and update_time. A
	 * null or empty target is refused before a connection is taken. An ADMIN may move anyone
	 * anywhere. Any other caller needs both the user's current group and the target group inside
	 * the subtree of the caller's own group.
	 */
	public boolean transferUser(Object user, String userID, String toGroupName, String remark) throws OZRepositoryException {
		if(toGroupName == null || "".equals(toGroupName))
		{
			String errorMsg = "ERROR : Target Group ID :"+toGroupName;
			throw new OZRepositoryException(errorMsg);
		}

		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rset = null;
		
		try{
			conn = rdbUtil.getConn();
			stmt = conn.createStatement();

            int[] ids = rdbUtil.getUserID(stmt, user.toString());
            int user_id = ids[0];
            int usergroup_id = ids[1];
			int accessType = ids[2];

            // ids now describes the user being moved: index 0 is its row id and index 1 its
            // current group.
            ids = rdbUtil.getUserID(stmt, userID);
            int user_id2 = ids[0];
            int usergroup_id2 = ids[1];
            
            int gid= rdbUtil.getID(stmt, toGroupName, "oz_group")[0];

			boolean isValidWrite = false;

			if (accessType == RdbUserManager.ADMIN_ID)
			{
				isValidWrite = true;
			}
			else
			{
				// The caller's group comes from getUserID here. A caller in /A may move a user
				// from /A/B into /A/C, but not into /D.
				isValidWrite = isGroupAdminOf(stmt, user_id, usergroup_id, usergroup_id2);
				if (isValidWrite)
				{
    				isValidWrite = isDescendantGroup(stmt, usergroup_id, gid);
				}
			}
			
			if (! isValidWrite )
						throw new OZRepositoryException( 
							10702002, 
							"To create group user must have GROUPADMIN or ADMIN permission to group"
						);

            // The old path is read before the update so the history row can show both paths.
            String path = rdbUtil.getFullPath(stmt, user_id2, "oz_user")[0];
            // The new path is the target path joined to the user name and passed through
            // PathNormalizer.normalize, rather than built with makeFullPath.
            String newpath = PathNormalizer.normalize(toGroupName + "/" + userID);
            // The row is matched by name, which createUserInGroup keeps unique across all users.
            String subt = 
				"update oz_user set full_path = '" + 
					rdbUtil.makeQueryString(newpath) + "'," + 
					" p_id = " + gid + 
					", update_time =  " +rdbUtil.toDateType(new Date())
				+" where name  = '" +rdbUtil.makeQueryString(userID)+"'";
            
            rdbUtil.executeUpdate(stmt, subt);
            
            // Only ADMIN callers are logged, with action code 12 and the old and new paths.
            if (accessType == RdbUserManager.ADMIN_ID)
            {
            	String oldName = "Before : " + path + ", After : " + newpath;
            	String ser = rdbUtil.makeQueryString(oldName);
                String setDate = "INSERT INTO oz_user_history VALUES(" + rdbUtil.toDateType(new Date()) +  ","  + 
                12 + ",'" + ser + "','"+ rdbUtil.makeQueryString(remark) + "','" + rdbUtil.makeQueryString(user.toString()) + "'" + ")";
                rdbUtil.executeQueryUpdate(stmt, setDate);
            }

		}catch(Exception e){
			String errMsg = "fail to transfer user target group(gID:"+toGroupName+") ";
			conn.rollback();
			logger.error(errMsg + e.getMessage(),e);
			throw new OZRepositoryException(10607004, errMsg + e.getMessage());
		}finally{
	            CloseUtil.closeQuietly( rset );	
	            CloseUtil.closeQuietly(stmt);				
				rdbUtil.freeConn(conn);
		}
		return true;	
	}	
	
	/**
	 * Moves group fromGroupName, with its subtree, under toGroupName. The caller must be ADMIN, or
	 * a group admin whose own group's subtree holds the source group. A child of the target whose
	 * path equals the moved group's new path, ignoring case, blocks the move.
	 */
	public boolean transferGroup(Object user, String fromGroupName, String toGroupName, String remark) throws OZRepositoryException {
		if(fromGroupName == null || "".equals(fromGroupName))
		{
			String errorMsg = "ERROR : Group ID :"+fromGroupName;
			throw new OZRepositoryException(errorMsg);
		}
			
		OZConnection conn = null;
		Statement stmt = null;
		Statement stmt2 = null;
		ResultSet rset = null;
		
		try{
			conn = rdbUtil.getConn();
			stmt = conn.createStatement();
			stmt2 = conn.createStatement();

	        int[] ids = rdbUtil.getUserID(stmt, user.toString());
	        int user_id = ids[0];
	        
	    	boolean isValidWrite = false;
	        
			if (ids[2] == RdbUserManager.ADMIN_ID)
			{
				isValidWrite = true;
			}
			else
			{
				if (isGroupAdmin(stmt, user.toString()))
				{
		            int user_parentGroupID = rdbUtil.getID(stmt, fromGroupName, "oz_group")[0];	                
		            isValidWrite = isGroupAdminOf(stmt, 
		            		user_id, getUserAndGroupIds(stmt, user_id, user.toString())[1], user_parentGroupID);
				}				
			}
			
			if (! isValidWrite )
						throw new OZRepositoryException( 
							10702002, 
							"To create group user must have GROUPADMIN or ADMIN permission to group"
						);

			
            int group_id = rdbUtil.getID(stmt, fromGroupName, "oz_group")[0];
            String sql = "SELECT id, p_id, name, full_path FROM oz_group WHERE id = " + group_id;
            rset = rdbUtil.executeQuery(stmt, sql);
            String newpath = "";
			
            if(rset.next()){
				// Column 3 of the select is name, so full_path here holds the group's name. Name B
				// moved to /X gives /X/B, and moved to / gives /B, because a trailing slash is not
				// doubled.
				String full_path = rset.getString(3);
				if(toGroupName.endsWith("/"))
				{
					newpath = toGroupName+full_path;
				}
				else
				{					
					newpath = toGroupName + "/"+full_path;
				}
            }else {
            	throw new OZRepositoryException(10604006, "group has id '" +group_id+"' not found");
            }
            CloseUtil.closeQuietly(rset);

            // getSubGroupInfoList opens its own pooled connection while this one is still held.
            IOZGroupInfoList list =   getSubGroupInfoList(user, toGroupName );
            for(int i=0; i<list.getSize(); i++){
                // The comparison ignores case, so an existing /X/b blocks moving B under /X.
                if( newpath.equalsIgnoreCase( list.getGroupInfo(i).getGroupID() )){
                    throw new Exception("Same group name exist under the target group.");
                }
            }
            
            
            int to_group_id = rdbUtil.getID(stmt, toGroupName, "oz_group")[0];
	         

            Vector groupIDs = new Vector();
            groupIDs.addElement(new Integer(group_id));
            // The subtree is collected before moveNode, so the ids passed to updateFullPaths are
            // the moved group and all its descendants.
            Vector groups = repositoryAdapter.dbtree.getDescendantIds(stmt, "oz_group", groupIDs);

	        int cnt = repositoryAdapter.dbtree.moveNode(stmt, "oz_group", "group", group_id, to_group_id);

	        // getGroupInfos runs after moveNode and supplies each group's full path as stored at
	        // that moment, in the same order as the ids.
	        cnt += repositoryAdapter.dbtree.updateFullPaths(stmt, groups, getGroupInfos(stmt, groups));	        

            // Only ADMIN callers are logged, with action code 8, the source path as passed in and
            // the path read after the move.
            if (ids[2] == RdbUserManager.ADMIN_ID)
            {
				String path = rdbUtil.getFullPath(stmt, group_id, "oz_group")[0];
            	String arg = "Before : " + fromGroupName + ", After : " + path;
            	String ser = rdbUtil.makeQueryString(arg);
                                        
	            String setDate = "INSERT INTO oz_user_history VALUES(" + rdbUtil.toDateType(new Date()) +  ","  +
	            8 + ",'" + ser + "','" + rdbUtil.makeQueryString(remark) + "','" + rdbUtil.makeQueryString(user.toString()) + "'" + ")";
	            rdbUtil.executeQueryUpdate(stmt, setDate);
            }
		
		}catch(Exception e){
			String errMsg = "fail to update target group(cID:"+toGroupName+") "
							+"of given group(gID:"+fromGroupName+")";
						   
						    
			conn.rollback();
			logger.error(errMsg + e.getMessage(),e);
			// The detailed message is only logged; the exception carries code 10604006 and the
			// original message.
			throw new OZRepositoryException(10604006, e.getMessage());
		} finally {
	        CloseUtil.closeQuietly(rset);
            CloseUtil.closeQuietly(stmt);
            CloseUtil.closeQuietly(stmt2);
			rdbUtil.freeConn(conn);
		}
		
		return true;
	}
	
    /**
     * Builds one info per id, in the order of ids, each holding only the full path from
     * getGroupInfoById. It runs on the caller's statement and connection.
     */
    private IOZGroupInfo[] getGroupInfos(Statement stmt, Vector ids) throws OZRepositoryException{
        IOZGroupInfo[] info = new IOZGroupInfo[ids.size()];
        for(int i=0; i<info.length; i++){
            info[i] = getGroupInfoById(stmt, ((Integer)ids.elementAt(i)).intValue() );
        }
        return info;
    }
    
	
	/**
	 * Lists the users whose parent group is groupID, each with its group's path and name from the
	 * join.
	 */
	public IOZUserInfoList getUserInfoListInGroup(Object user, String groupID) throws OZRepositoryException
    {
        OZConnection conn = null;
        Statement stmt = null;
        ResultSet rset = null;
        OZUserInfoListImpl uInfoList = new OZUserInfoListImpl();
        
		try{
            conn = rdbUtil.getConn();
            stmt = conn.createStatement();
        	
			// getID runs on stmt while the SQL string is built, before the same statement runs the
			// select.
			String sql =" select distinct oz_user.*, oz_group.full_path as gpath, oz_group.name as gname from oz_user, oz_group" +
					   " where oz_user.p_id = "          + this.rdbUtil.getID(stmt, groupID, "oz_group")[0] +
					   " and oz_group.id = oz_user.p_id " ;	

			if (logger.isDebugEnabled())
			{
				logger.debug(sql);
			}
				
            rset = stmt.executeQuery(sql);
				
			OZUserInfoImpl ui = null;
			while(rset.next()){
				ui = new OZUserInfoImpl();

				ui.setUserID(rset.getString("name"));
				ui.setUserName(rset.getString("name"));
				ui.setDesc(rset.getString("description"));
				ui.setGroupID(rset.getString("gpath"));
				ui.setGroupName(rset.getString("gname"));
				// Timestamps are reported as milliseconds via getTime.
				ui.setLastLoginTime(rset.getTimestamp("last_login_time").getTime());
				ui.setLoggedin(rset.getInt("is_logged_in") == 1);
				ui.setLoginEnabled(rset.getInt("login_enabled") == 1);
				ui.setLoginIP(rset.getString("login_ip"));
				ui.setPassword(rset.getString("passwd"));
				ui.setSessionID(rset.getString("user_session"));
				ui.setUpdateUserTime(rset.getTimestamp("update_time").getTime());
				ui.setAllowip(rset.getString("allow_ip"));
				
				uInfoList.addUserInfo(ui);
			
			}

			// the guest user is not in the user table, so it is added here
			if( OZRDBUtil.isAccessGuest( user.toString() ) && ("/").equals(groupID) )

			{
				// The guest is added only when the caller is the guest and the group is exactly /,
				// which matches getGroupIdOfUser reporting / for the guest.
				OZUserInfoImpl guestInfo = OZRDBUtil.getGuestUserInfo();				
				uInfoList.addUserInfo(guestInfo);
			}				
				
		}catch(Exception e){			
			conn.rollback();
			logger.error(e.getMessage(), e);
			throw new OZRepositoryException(e.getMessage());
		}finally {
	        CloseUtil.closeQuietly( rset );
	        CloseUtil.closeQuietly( stmt );
            rdbUtil.freeConn(conn);
		}
		return uInfoList;
	}
	
	/**
	 * Looks up a group by its exact full_path and fills its path, name, description, admin, parent
	 * and update time. A missing group raises 10604008 inside the try, but the catch rethrows it
	 * with the message only.
	 */
	public IOZGroupInfo getGroupInfo(Object user, String groupID) throws OZRepositoryException	{
        OZConnection conn = null;
        Statement stmt = null, stmtsub= null; 
        ResultSet rset = null;
        OZGroupInfoImpl gi = null;
		try{
            conn = rdbUtil.getConn();
            stmt = conn.createStatement();
            // stmtsub runs the nested path lookups so that rset on stmt stays open while a row is
            // read.
            stmtsub = conn.createStatement();
        	
			String sql = 
				" select * from oz_group" +
				" where full_path = '"   + rdbUtil.makeQueryString(groupID) + "'" ;	
			
			if (logger.isDebugEnabled())
			{
				logger.debug(sql);
			}
			
            rset = stmt.executeQuery(sql);
			
			gi = new OZGroupInfoImpl();
			
			if(rset.next()){
				
				gi.setGroupID(rset.getString("full_path"));
				gi.setGroupName(rset.getString("name"));
				gi.setDesc(rset.getString("description"));
 
				int adminUserID = rset.getInt("u_id");
				// u_id -1 means no admin is set; otherwise index 1 of getFullPath's result is used
				// as both the admin's id and name.
				if (adminUserID != -1)
				{					
	                String[] str =  rdbUtil.getFullPath(stmtsub, adminUserID, "oz_user");
					gi.addGroupAdmin(str[1], str[1]);
				}
	
	
				int parentIDNo = rset.getInt("p_id");
				// p_id -1 marks a group without parent, reported with empty parent id and name;
				// otherwise index 0 is the parent path and index 1 its name.
				if (parentIDNo != -1)
				{
	                String[] str =  rdbUtil.getFullPath(stmtsub, parentIDNo, "oz_group");
					gi.setParentGroupID(str[0]);
					gi.setParentGroupName(str[1]);
				}
				else
				{
					gi.setParentGroupID("");
					gi.setParentGroupName("");
				}

				
	  			gi.setUpdateTime(rset.getTimestamp("update_time").getTime());
			
			}else {
				
				throw new OZRepositoryException(10604008,groupID+" is not exist group");
			}
			
		} catch(Exception e){
			conn.rollback();
			logger.error(e.getMessage(), e);
			throw new OZRepositoryException(e.getMessage());
		}finally {
	        CloseUtil.closeQuietly( rset );
	        CloseUtil.closeQuietly( stmt );
	        CloseUtil.closeQuietly( stmtsub );
            rdbUtil.freeConn(conn);
		}
		return gi;
	}
    /**
     * Fills only the full path of the group with id gid, on the caller's statement. Running a
     * query there closes any result set the caller still had open on it. It neither rolls back nor
     * frees a connection; that is left to the caller.
     */
    private IOZGroupInfo getGroupInfoById(Statement stmt, int gid) throws OZRepositoryException	{
        ResultSet rset = null;
        OZGroupInfoImpl gi = null;
		try{
			String sql = 
				" select * from oz_group" +
				" where id = "   + gid ;	
			
			if (logger.isDebugEnabled())
			{
				logger.debug(sql);
			}
            rset = stmt.executeQuery(sql);
			gi = new OZGroupInfoImpl();
			if(rset.next()){
				gi.setGroupID(rset.getString("full_path"));
			}else {
				throw new OZRepositoryException(10604008,gid+" is not exist group");
			}			
		} catch(Exception e){
			logger.error(e.getMessage(), e);
			throw new OZRepositoryException(e.getMessage());
		}finally {
	        CloseUtil.closeQuietly( rset );
		}
		return gi;
	}

	
	/**
	 * Returns only the direct children of parentGroupID (rows whose p_id is its id), each filled
	 * like getGroupInfo; the list is empty when there are none.
	 */
	public IOZGroupInfoList getSubGroupInfoList(Object user, String parentGroupID) throws OZRepositoryException	{
        OZConnection conn = null;
        Statement stmt = null;
		Statement stmtsub = null; 
        ResultSet rset = null;

		OZGroupInfoListImpl giList = null;
		
		try{
            conn = rdbUtil.getConn();
            stmt = conn.createStatement();
            stmtsub = conn.createStatement();
        	
			String sql = 
				" select * from oz_group " +
				" where p_id = "          + this.rdbUtil.getID(stmt, parentGroupID, "oz_group")[0];
			
			if (logger.isDebugEnabled())
			{
				logger.debug(sql);
			}
			
            rset = stmt.executeQuery(sql);
			
			giList = new OZGroupInfoListImpl();
			OZGroupInfoImpl gi = null;
			while(rset.next()){
				gi = new OZGroupInfoImpl();
				gi.setGroupID(rset.getString("full_path"));
				gi.setGroupName(rset.getString("name"));
				gi.setDesc(rset.getString("description"));
 
				int adminUserID = rset.getInt("u_id");
				if (adminUserID != -1)	{					
	                String[] str =  rdbUtil.getFullPath(stmtsub, adminUserID, "oz_user");
					gi.addGroupAdmin(str[1], str[1]);
				}
				
				int parentIDNo = rset.getInt("p_id");
				if (parentIDNo != -1) {
	                String[] str =  rdbUtil.getFullPath(stmtsub, parentIDNo, "oz_group");
					gi.setParentGroupID(str[0]);
					gi.setParentGroupName(str[1]);
				} 
				else {
					gi.setParentGroupID("");
					gi.setParentGroupName("");
				}
	  			gi.setUpdateTime(rset.getTimestamp("update_time").getTime());
				giList.addGroupInfo(gi);
	        }
		}catch(Exception e){
			conn.rollback();
			logger.error(e.getMessage(), e);
			throw new OZRepositoryException(e.getMessage());
		}finally {
	        CloseUtil.closeQuietly( rset );
	        CloseUtil.closeQuietly( stmt );
	 	    CloseUtil.closeQuietly( stmtsub );     
		    rdbUtil.freeConn(conn);
		}
		return giList;
    }

	
    /**
     * Self-joins oz_group, with a as the group named by groupID and b as its parent, and returns
     * the parent's info. When no parent row matches, 10604008 is raised and then rethrown with the
     * message only.
     */
    public IOZGroupInfo getParentGroupInfo(Object user, String groupID) throws OZRepositoryException{
        OZConnection conn = null;
        Statement stmt = null;
		Statement stmtsub = null; 
        ResultSet rset = null;

		OZGroupInfoImpl gi = null;
		try{
            conn = rdbUtil.getConn();
            stmt = conn.createStatement();
            stmtsub = conn.createStatement();
        	
			String sql = " select b.* from oz_group a, oz_group b"
				+" where a.p_id = b.id "
				+" and a.id = " + this.rdbUtil.getID(stmt, groupID, "oz_group")[0];
			
			if (logger.isDebugEnabled())
			{
				logger.debug(sql);
			}
			
            rset = stmt.executeQuery(sql);            
			gi = new OZGroupInfoImpl();
			
			if(rset.next()){				
				gi.setGroupID(rset.getString("full_path"));
				gi.setGroupName(rset.getString("name"));
				gi.setDesc(rset.getString("description"));
	 
				int adminUserID = rset.getInt("u_id");
				if (adminUserID != -1)
				{					
	                String[] str =  rdbUtil.getFullPath(stmtsub, adminUserID, "oz_user");
					gi.addGroupAdmin(str[1], str[1]);
				}
	
				int parentIDNo = rset.getInt("p_id");
				if (parentIDNo != -1)
				{
	                String[] str =  rdbUtil.getFullPath(stmtsub, parentIDNo, "oz_group");
					gi.setParentGroupID(str[0]);
					gi.setParentGroupName(str[1]);
				}
				else
				{
					gi.setParentGroupID("");
					gi.setParentGroupName("");
				}
	  			gi.setUpdateTime(rset.getTimestamp("update_time").getTime());
			}else{
				throw new OZRepositoryException(10604008, groupID+" is not exist group");
			}
			
		}catch(Exception e){
			conn.rollback();
			logger.error(e.getMessage(), e);
			throw new OZRepositoryException(e.getMessage());
		}finally {
	        CloseUtil.closeQuietly( rset );
	        CloseUtil.closeQuietly( stmt );
	        CloseUtil.closeQuietly( stmtsub );
            rdbUtil.freeConn(conn);
		}
		
		return gi;
    }

	
    /**
     * Returns the full path of the user's parent group. The guest name returns / at once, without
     * opening a connection.
     */
    public String getGroupIdOfUser(Object user, String userID) throws OZRepositoryException{
		if (OZRDBUtil.isAccessGuest(userID))
		{
			return "/";
		}
		
        OZConnection conn = null;
        Statement stmt = null;
        ResultSet rset = null;

		String groupID=null;
		try{
            conn = rdbUtil.getConn();
            stmt = conn.createStatement();
        	
			String sql = " select oz_group.* from oz_user, oz_group "
				+" where oz_user.p_id = oz_group.id"
				+" and oz_user.name = '" + rdbUtil.makeQueryString(userID) + "'";
			
			if (logger.isDebugEnabled())
			{
				logger.debug(sql);
			}
			
            rset = stmt.executeQuery(sql);
			
			
			if(rset.next()){
				groupID = rset.getString("full_path");
	        }else {
				throw new OZRepositoryException(10604008, userID+" is not exist group");
			}
			
		}catch(Exception e){
			conn.rollback();
			logger.error(e.getMessage(), e);
			throw new OZRepositoryException(e.getMessage());
		}finally {
	        CloseUtil.closeQuietly( rset );
	        CloseUtil.closeQuietly( stmt );
            rdbUtil.freeConn(conn);
		}
		
		return groupID;
    }
	
	/**
	 * Makes userID the admin of groupID through addObjectAdmin on the adapter's group table.
	 * Guests are refused up front, and group id 0 is refused before the permission check; then
	 * isAdminOrGroupAdminOf applies. Only ADMIN callers are logged, with action code 3.
	 */
	public boolean addGroupAdmin(Object user, String userID, String groupID, String remark) throws OZRepositoryException	{
        OZConnection  conn = null;

        Statement stmt = null;

		if (OZRDBUtil.isAccessGuest( user.toString() ) )	{
			throw new OZRepositoryException(10604005, 
												"Guest user can not add GroupAdmin.");
		}
	       
		try{
            conn = this.rdbUtil.getConn();
            stmt = conn.createStatement();

            int groupIDNo = this.rdbUtil.getID(stmt, groupID, "oz_group")[0];
			if(groupIDNo == 0)
			{
				throw new OZRepositoryException(10604005, "adding new group admin to Administrators group is not allowed.");
			}
			if (!isAdminOrGroupAdminOf(stmt, user.toString(), groupIDNo))
			{
				throw new OZRepositoryException(10702002, "To add group admin user must have GROUPADMIN or ADMIN permission to group");
			}
			
            // ids is reused: first for the user being made admin, then read again for the caller
            // to choose whether to log.
            int [] ids = this.rdbUtil.getUserID(stmt, userID);
            int userIDNo = ids[0];
			                
            this.rdbUtil.addObjectAdmin(stmt, repositoryAdapter.GROUP_TABLE,  userIDNo, groupIDNo);

            ids = this.rdbUtil.getUserID(stmt, user.toString());
            if (ids[2] == RdbUserManager.ADMIN_ID)
            {
            	String arg = "Group : " + groupID + ", User : " + userID; 
                String grouupName = this.rdbUtil.makeQueryString(arg);
				String qstring =
					"INSERT INTO oz_user_history VALUES(" + this.rdbUtil.toDateType(new Date())
					+ "," + 3
					+ ",'" + grouupName + "','" + this.rdbUtil.makeQueryString(remark) + "','" + this.rdbUtil.makeQueryString(user.toString()) + "')";
				this.rdbUtil.executeQueryUpdate(stmt, qstring);
            }
		}catch(Exception e){
			conn.rollback();
			logger.error(e.getMessage(), e);
			throw new OZRepositoryException(e.getMessage());
		}finally {
	        CloseUtil.closeQuietly(stmt);
            this.rdbUtil.freeConn(conn);
		}
		return true;
	}

	/**
	 * Removes userID as admin of groupID. The order is: guest check, permission check, then a
	 * refusal when the user being removed has ADMIN access and the group is id 0. Only ADMIN
	 * callers are logged, with action code 4.
	 */
	public boolean removeGroupAdmin(Object user, String userID, String groupID, String remark) throws OZRepositoryException	{
        OZConnection  conn = null;

        Statement stmt = null;
	       
		if (OZRDBUtil.isAccessGuest( user.toString()) )	{
			throw new OZRepositoryException(10604007, 
												"Guest user can not remove GroupAdmin.");
		}


		try{
            conn = rdbUtil.getConn();
            stmt = conn.createStatement();

            int groupIDNo = rdbUtil.getID(stmt, groupID, "oz_group")[0];
				                
            if (!isAdminOrGroupAdminOf(stmt, user.toString(), groupIDNo))
            {
            	throw new OZRepositoryException(10702002, "To remove group admin user must have GROUPADMIN or ADMIN permission to group");
            }
            // These ids belong to the user being removed, so ids[2] is that user's access type,
            // not the caller's.
            int[] ids = rdbUtil.getUserID(stmt, userID);
            int userIDNo = ids[0];
            if ((ids[2] == RdbUserManager.ADMIN_ID) && (groupIDNo == 0))
			{
				throw new OZRepositoryException("removing admin account from group admin of Administrators is not allowed.");
			}
             
            rdbUtil.removeObjectAdmin(stmt, "oz_group", userIDNo, groupIDNo);
            
            ids = rdbUtil.getUserID(stmt, user.toString());
            if (ids[2] == RdbUserManager.ADMIN_ID)
            {
            	String arg = "Group : " + groupID + ", User : " + userID; 
            	String grouupName = rdbUtil.makeQueryString(arg);
            	
            	String qstring =
            		"INSERT INTO oz_user_history VALUES(" + rdbUtil.toDateType(new Date())
                	+ "," + 4
                	+ ",'" + grouupName + "','" + rdbUtil.makeQueryString(remark) + "','" + rdbUtil.makeQueryString(user.toString()) + "')";
        		rdbUtil.executeQueryUpdate(stmt, qstring);
            }
		}catch(Exception e){
			conn.rollback();
			String errorMsg = "fail to remove group admin: ";
			// Deliberate OZRepositoryException errors are not logged; every failure is rethrown as
			// 10604007 with a prefix.
			if (!(e instanceof OZRepositoryException))
			{
				logger.error(errorMsg,e);
			}
			throw new OZRepositoryException(10604007, errorMsg + e.getMessage());
		}finally {
	        CloseUtil.closeQuietly(stmt);
            rdbUtil.freeConn(conn);
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	
    public boolean isUserGroupAdmin(Object user, String userID, String groupID) throws OZRepositoryException
    {
        OZConnection conn = null;
        Statement stmt = null;

        try{
            conn = rdbUtil.getConn();
            stmt = conn.createStatement();
            int groupIDNo = rdbUtil.getID(stmt, groupID, "oz_group")[0];
            int userIDNo = rdbUtil.getUserID(stmt, userID)[0];

            String query = "SELECT count(*) FROM oz_group "
				+ " WHERE id = " + groupIDNo + " AND u_id = " + userIDNo;
            Vector dv = rdbUtil.executeQueryIntArray(stmt, query);
            if((dv.size()>0) && (((Integer)dv.elementAt(0)).intValue() > 0))
            {
            	return true;
            }
        }catch(Exception e){
			conn.rollback();
			String errorMsg = "fail to check if the user is group admin: ";
			if (!(e instanceof OZRepositoryException))
			{
				logger.error(errorMsg,e);
			}
			throw new OZRepositoryException(10605035, errorMsg + e.getMessage());
        }finally {
	        CloseUtil.closeQuietly(stmt);
            rdbUtil.freeConn(conn);
        }	
        
        return false;
    }
    
	/**
	 * {@inheritDoc}
	 */
	
    public boolean isUserGroupAdmin(Object user, String userID, String groupID, boolean includeAll) throws OZRepositoryException
    {
		boolean result = false;
        OZConnection conn = null;
        Statement stmt = null;
        ResultSet rset = null;

        try
        {
            conn = rdbUtil.getConn();
            stmt = conn.createStatement();
            int userIDNo = rdbUtil.getUserID(stmt, userID)[0];
			int pid = Integer.MIN_VALUE;
			String nGpID = "";
            String query = "SELECT oz_user.id,oz_user.p_id,oz_group.name,oz_group.full_path"
				+ " FROM oz_user, oz_group WHERE oz_user.id  = " + userIDNo + " and oz_group.u_id = " + userIDNo;
            rset = rdbUtil.executeQuery(stmt, query);
            while(rset.next())
            {
            	pid = rset.getInt(2);
            	nGpID = rset.getString(4);
            }
            
            // pid stays at Integer.MIN_VALUE only when the join returned no row.
            if (pid == Integer.MIN_VALUE) return false;
            
            result = false; // default is false;
            
            if ( ! nGpID.equalsIgnoreCase(groupID) )
            {            	
                result = (isGroupAdminOf(stmt, userIDNo, pid, rdbUtil.getID(stmt, groupID, "oz_group")[0]));
            }
            
        }catch(Exception e)
        {
			conn.rollback();
			String errorMsg = "fail to check if the user is group admin: ";
			if (!(e instanceof OZRepositoryException))
			{
				logger.error(errorMsg,e);
			}
			throw new OZRepositoryException(10605035, errorMsg + e.getMessage());
        }finally {
        	CloseUtil.closeQuietly(rset);	        
	        CloseUtil.closeQuietly(stmt);
            rdbUtil.freeConn(conn);
        }	        

        return (result);
    }
    
    /**
     * Reports whether getID resolves gID to a real id, reading Integer.MIN_VALUE as missing. A
     * null or empty gID is refused with 10604008 before connecting.
     */
    public boolean hasTheGroup(Object user, String gID) throws OZRepositoryException	{
		if(gID == null || "".equals(gID))
		{
			String errorMsg = "ERROR : Group ID :"+gID;
			throw new OZRepositoryException(10604008, errorMsg);
		}
		
        OZConnection conn = null;
        Statement stmt = null;
        ResultSet rset = null;
        try{
            conn = rdbUtil.getConn();
            stmt = conn.createStatement();
            int uID = rdbUtil.getID(stmt, gID, "oz_group")[0];
            
            if(uID != Integer.MIN_VALUE) return true;
            else return false;
		}catch(Exception e){
			conn.rollback();
			logger.error(e.getMessage(), e);
			throw new OZRepositoryException(10604000, e.getMessage());
		} finally {
	        CloseUtil.closeQuietly( rset );
	        CloseUtil.closeQuietly( stmt );
            rdbUtil.freeConn(conn);
		}
    }
                
	/**
	 * check the user has groupadmin permissions
	 * 
	 */
	
	private boolean isGroupAdmin(Statement stmt, String userID) throws OZRepositoryException
    {
        try{
			int userIDNo = rdbUtil.getUserID(stmt, userID)[0];
            // The join returns rows only when some group has this user as its u_id, so any row
            // means the user administers at least one group.
            String query = "SELECT * FROM oz_user, oz_group WHERE oz_user.id  = " + userIDNo + " and oz_group.u_id = " + userIDNo;
			Vector dv = this.rdbUtil.executeQueryIntArray(stmt, query);
            if(dv.size()>0)
            {
            	return true;
            }
        }catch(Exception e){
			String errorMsg = "fail to check if the user is group admin: ";
			// Errors that are already OZRepositoryException are not logged again, but all are
			// rethrown as 10605035.
			if (!(e instanceof OZRepositoryException))
			{
				logger.error(errorMsg,e);
			}
			throw new OZRepositoryException(10605035, errorMsg + e.getMessage());
        }
        
        return false;
    }
    
    /**
     * Runs the three checks that the write methods repeat inline. ADMIN access passes at once. A
     * user who administers no group fails. Otherwise gid must lie in the subtree of the user's own
     * group. isGroupAdmin runs first because getUserAndGroupIds throws for users who administer
     * nothing.
     */
    private boolean isAdminOrGroupAdminOf(Statement stmt, String userID, int gid) throws Exception
    {
    	int[] ids = rdbUtil.getUserID(stmt, userID);
    	if (ids[2] == RdbUserManager.ADMIN_ID) return true;
    	if (!isGroupAdmin(stmt, userID)) return false;
    	return isGroupAdminOf(stmt, ids[0], getUserAndGroupIds(stmt, ids[0], userID)[1], gid);
    }
    
    /**
     * Index 0 gets the user's id. Index 1 gets the second oz_user column, which is the parent
     * group id in createUserInGroup's insert order; with SELECT *, oz_user's columns come first
     * because it is listed first in FROM. The join yields a row only when the user administers
     * some group, otherwise 10605025 is thrown. When the user administers several groups, only the
     * first row is read.
     */
    public int[] getUserAndGroupIds(Statement stmt, int userIDNo, String userID) throws OZRepositoryException, SQLException
    {
    	int[] idGids = new int[2];
        String query = "SELECT * FROM oz_user, oz_group WHERE oz_user.id  = " + userIDNo + " and oz_group.u_id = " + userIDNo;
        ResultSet rset = null;
        int uid = Integer.MIN_VALUE;
        int gid = Integer.MIN_VALUE;
        
        try {
	        rset = rdbUtil.executeQuery(stmt, query);	    
    		if(rset.next())
    		{
    			uid = rset.getInt(1);
    			gid = rset.getInt(2);    			
    		}else {
    			throw new OZRepositoryException(10605025, "Name is not exist :" +userID);
    		}
    		idGids[0]= uid;
    		idGids[1]= gid;
		
        } finally {
        	CloseUtil.closeQuietly( rset );
        }    	
		return idGids;
    }
    
    /**
     * True when gid is in the list getDescendantIds returns for adminGroupIDNo, scanned until the
     * first match.
     */
    private boolean isDescendantGroup(Statement stmt, int adminGroupIDNo, int gid) 
    				throws OZRepositoryException
    {
    	boolean result = false;
        try{            
            Vector idNames = new Vector();
            idNames.addElement(new Integer(adminGroupIDNo));

            Vector groups = repositoryAdapter.dbtree.getDescendantIds(stmt, "oz_group", idNames);
            
            for(int i=0; i<groups.size();i++)
            {
            	if(((Integer)groups.elementAt(i)).intValue() == gid)
            	{
            		result = true;
            		break;
            	}
            }
            
        }catch(Exception e){
			String errorMsg = "fail to check if the user is group admin: ";
			if (!(e instanceof OZRepositoryException))
			{
				logger.error(errorMsg,e);
			}
			throw new OZRepositoryException(10605035, errorMsg + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * Decided by tree position: gid must be among the descendants of adminGroupIDNo. With
     * adminGroupIDNo for /A, a gid for /A/B/C passes and one for /D fails.
     */
    private boolean isGroupAdminOf(Statement stmt, int userIDNo, int adminGroupIDNo, int gid) 
				throws OZRepositoryException
	{
		boolean result = false;
	    try{            
	        Vector idNames = new Vector();
	        idNames.addElement(new Integer(adminGroupIDNo));

	        Vector groups = repositoryAdapter.dbtree.getDescendantIds(stmt, "oz_group", idNames);
	        
			for(int i=0; i<groups.size();i++)
			{
				int groupID = ((Integer)groups.elementAt(i)).intValue();
				
				if(groupID == gid)
				{
					result = true;
					break;
				}
			}

	    
	    }catch(Exception e){
			String errorMsg = "fail to check if the user is group admin: ";
			if (!(e instanceof OZRepositoryException))
			{
				logger.error(errorMsg,e);
			}
			throw new OZRepositoryException(10605035, errorMsg + e.getMessage());
	    }
	    
	    return result;
	}
    
    
	/**
	 * Lists the admin user of groupID through the group's u_id, skipping rows where u_id is -1,
	 * ordered by the user's update_time. Unlike getUserInfoListInGroup, allow_ip is not filled.
	 */
	public IOZUserInfoList getUserAdminListInGroup(Object user, String groupID) throws OZRepositoryException	
	{
        OZConnection conn = null;
        Statement stmt = null;
        ResultSet rset = null;

        OZUserInfoListImpl uInfoList = new OZUserInfoListImpl();
		try{
            conn = rdbUtil.getConn();
            stmt = conn.createStatement();
        	
			int groupIDNo = rdbUtil.getID(stmt, groupID, "oz_group")[0];

			String sql = 
			"SELECT oz_user.*, oz_group.full_path as gpath, oz_group.name as gname"
				+" FROM oz_group, oz_user"
				+" WHERE oz_group.u_id = oz_user.id"
				+" and oz_group.id = " + groupIDNo 
				+" and oz_group.u_id <> -1"
				+" order by oz_user.update_time" ;	
			
			if (logger.isDebugEnabled())
			{
				logger.debug(sql);
			}
			
            rset = stmt.executeQuery(sql);
			
			OZUserInfoImpl ui = null;
			while(rset.next()){
				ui = new OZUserInfoImpl();

				ui.setUserID(rset.getString("name"));
				ui.setUserName(rset.getString("name"));
				ui.setDesc(rset.getString("description"));
				ui.setGroupID(rset.getString("gpath"));
				ui.setGroupName(rset.getString("gname"));
				ui.setLastLoginTime(rset.getTimestamp("last_login_time").getTime());
				ui.setLoggedin(rset.getInt("is_logged_in") == 1);
				ui.setLoginEnabled(rset.getInt("login_enabled") == 1);
				ui.setLoginIP(rset.getString("login_ip"));
				ui.setPassword(rset.getString("passwd"));
				ui.setSessionID(rset.getString("user_session"));
				ui.setUpdateUserTime(rset.getTimestamp("update_time").getTime());
				
				uInfoList.addUserInfo(ui);
			
			}
		}catch(Exception e){
			conn.rollback();
			logger.error(e.getMessage(), e);
			throw new OZRepositoryException(e.getMessage());
		}finally {
	        CloseUtil.closeQuietly(rset);
	        CloseUtil.closeQuietly(stmt);
            rdbUtil.freeConn(conn);
		}
		return uInfoList;
	}
	
	/**
	 * With isRecursive, the subtree under groupID comes from dbtree.selectDescendants, with
	 * oz_user.name added by the extra column, table and condition; P1 names the group table inside
	 * the query it builds. Each row is filled like getGroupInfo. Without isRecursive, the call
	 * goes to getSubGroupInfoList, which opens a second connection while this one is held.
	 */
	public IOZGroupInfoList getGroupInfoListInGroup(Object user, String groupID, boolean isRecursive) throws OZRepositoryException{
        OZConnection conn = null;
        Statement stmt = null;
        Statement stmt2 = null;
        ResultSet rset = null;

		try{
            conn = rdbUtil.getConn();
            stmt = conn.createStatement();
            stmt2 = conn.createStatement();
        	
            
            int gid = this.rdbUtil.getID(stmt, groupID, "oz_group")[0];
            
            Vector idNames = new Vector();
            idNames.addElement(new Integer(gid));
            if (isRecursive)
            {
                String appendCols = ", oz_user.name";
            	String appendTableNames = ", oz_user";
            	String appendWhereClause = " AND P1.u_id = oz_user.id ";
                rset = repositoryAdapter.dbtree.selectDescendants(stmt, "oz_group", idNames, appendCols, appendTableNames, appendWhereClause);
        		
    			OZGroupInfoListImpl giList = new OZGroupInfoListImpl();
    			OZGroupInfoImpl gi = null;

    			while(rset.next())
    			{
        			gi = new OZGroupInfoImpl();
    				gi.setGroupID(rset.getString("full_path"));
    				gi.setGroupName(rset.getString("name"));
    				gi.setDesc(rset.getString("description"));
     
    				int adminUserID = rset.getInt("u_id");
    				if (adminUserID != -1)
    				{					
    	                // stmt2 runs the nested lookups so the descendant result set on stmt stays
    	                // open.
    	                String[] str =  this.rdbUtil.getFullPath(stmt2, adminUserID, "oz_user");
    					gi.addGroupAdmin(str[1], str[1]);
    				}
    	
    				int parentIDNo = rset.getInt("p_id");
    				if (parentIDNo != -1)
    				{
    	                String[] str =  this.rdbUtil.getFullPath(stmt2, parentIDNo, "oz_group");
    					gi.setParentGroupID(str[0]);
    					gi.setParentGroupName(str[1]);
    				}
    				else
    				{
    					gi.setParentGroupID("");
    					gi.setParentGroupName("");
    				}
    	  			gi.setUpdateTime(rset.getTimestamp("update_time").getTime());
        			giList.addGroupInfo(gi);
    			}
    			
    			return giList;
            }
            else
            {
            	return getSubGroupInfoList(user, groupID);
            }	
		}catch(Exception e){
			conn.rollback();
			logger.error(e.getMessage(), e);
			throw new OZRepositoryException(10604008, e.getMessage());
		}finally {
	        CloseUtil.closeQuietly(rset);
	        CloseUtil.closeQuietly(stmt);
	        CloseUtil.closeQuietly(stmt2);
            rdbUtil.freeConn(conn);
		}
	}

	/**
	 * ADMIN and group-admin callers get the whole subtree of their own group; anyone else gets an
	 * empty list. Any exception is caught and null is returned instead, so callers must test for
	 * null. The nested calls take their own connections while this one is held.
	 */
	public IOZGroupInfoList getAuthGroupInfoList(Object user, String groupID) throws OZRepositoryException{
		OZConnection conn = null;
		Statement stmt = null;
		try {
			conn = rdbUtil.getConn();
			stmt = conn.createStatement();
	
	        boolean isValidRead = false;
	        
	        int ids[] = rdbUtil.getUserID(stmt, user.toString());
	        int accessType = ids[2];
	        
			if (accessType == RdbUserManager.ADMIN_ID)
			{
				isValidRead = true;
			}
			else
			{
				if (isGroupAdmin(stmt, user.toString()))
				{
	                isValidRead = true;	                
				}				
			}
			
			if (isValidRead) {
				// 그룹 어드민인 경우 자신의 그룹 하위 전체를 내려 보내야...
				String ownGroupId = getGroupIdOfUser(user, user.toString());
				return getGroupInfoListInGroup(user, ownGroupId, true);
			} else {
				return new OZGroupInfoListImpl();
			}
		} catch(Exception e) {
		    return null;
		} finally {
		    CloseUtil.closeQuietly(stmt);
		    rdbUtil.freeConn(conn);
		}		
	}

    /**
     * These shorter overloads call the full versions with an empty remark, so any history rows
     * they write carry an empty remark.
     */
    public String createGroup(Object user, String groupName,  String parentGroupName, String description) throws OZRepositoryException
    {
		return createGroup(user, groupName,  parentGroupName, description, "");
    }
    
    public String modifyGroupName(Object user, String gID, String gName) throws OZRepositoryException
    {
		return modifyGroupName(user, gID, gName, "");
    }
    public boolean deleteGroup(Object user, String gID)  throws OZRepositoryException
    {
		return deleteGroup(user, gID, "");
    }
    public String createUserInGroup(Object user, String userID, String userPass, String parentGroupName, String description) throws OZRepositoryException
    {
		return createUserInGroup(user, userID, userPass, parentGroupName, description, "");
    }
    public boolean transferUser(Object user, String userID, String toGroupName) throws OZRepositoryException
    {
		return transferUser(user, userID, toGroupName, "");
    }
    
	public boolean transferGroup(Object user, String fromGroupName, String toGroupName) throws OZRepositoryException	
    {
		return transferGroup(user, fromGroupName, toGroupName, "");
    }
    

	public boolean addGroupAdmin(Object user, String userID, String groupID) throws OZRepositoryException
	{
		return addGroupAdmin(user, userID, groupID, "");
	}
	
    public boolean removeGroupAdmin(Object user, String userID, String groupID) throws OZRepositoryException
    {
		return removeGroupAdmin(user, userID, groupID, "");
    }
 
}

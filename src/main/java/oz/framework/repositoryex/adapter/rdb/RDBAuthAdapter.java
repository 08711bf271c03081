package oz.framework.repositoryex.adapter.rdb;

import com.forcs.log4oz.OZLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oz.framework.db.OZConnection;
import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.RepositoryAuthInfoAccess;
import oz.framework.repositoryex.adapter.impl.OZCategoryInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZGroupInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZGroupInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoListImpl;
import oz.framework.repositoryex.info.IOZCategoryInfo;
import oz.framework.repositoryex.info.IOZCategoryInfoList;
import oz.framework.repositoryex.info.IOZGroupInfo;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.framework.repositoryex.info.IOZUserInfo;
import oz.framework.repositoryex.info.IOZUserInfoList;
import oz.webconsole.util.CloseUtil;

/**
 * Reads and writes group and user permissions on categories and items, stored in the oz_perm_*
 * tables. Each public method takes its own connection from rdbUtil and hands it back in finally.
 * On any exception it calls rollback, logs the error and throws OZRepositoryException with a code
 * specific to that method.
 */
public class RDBAuthAdapter implements RepositoryAuthInfoAccess {
	private OZRDBRepositoryAdapter adapter = null;

	private OZRepositoryAdapterManager adapterManager = null;

	public OZLog log = null;

	OZRDBUtil rdbUtil = null;

	public RDBAuthAdapter(OZRDBRepositoryAdapter adapter, OZLog logInst) {
		this.adapter = adapter;
		this.log = logInst;
		this.rdbUtil = adapter.db;

		// If the factory lookup fails, adapterManager stays null. Methods that read its with_*
		// flags then fail inside their own try and are reported as OZRepositoryException.
		try {
			adapterManager = OZRepositoryAdapterFactory.getInstance();
		} catch (Exception excep) {

		}
	}

	public IOZRepository getOZRepository() throws OZRepositoryException {
		return adapter;
	}

	public int getAccessTypeAuthGroupCategory() {
		return 65551;
	}

	/**
	 * 그룹에 카테고리에 대한 권한을 부여한다.
	 * 
	 * @param caller
	 *            caller 인스턴스를 전달한다. 공백일 경우 guest 권한을 갖는다.
	 * @param categoryID
	 *            그룹에게 권한이 부여될 카테고리의 id.
	 * @param groupID
	 *            권한을 부여할 그룹 ID. groupID 티플이 존재하지 않을경우 exception 을 throw 한다.
	 * @param perm
	 *            부여할 권한. getAccessTypeAuthGroupCategory() 함수로 얻을 수 있는 access
	 *            type 변수에 대한 bit-or 의 결과이다. 권한 부여 대상이(group) 추가되지 않을 경우엔 0을 전달하면
	 *            된다.
	 * @param cmt
	 *            권한 설정시 입력한 코멘트.
	 * @return 수정이 완료된 후 true를 리턴한다.
	 * @throws OZRepositoryException
	 *             에러가 있을 경우 발생.
	 */
	public boolean modifyCategoryGroupAuth(Object caller, String categoryID,
			String groupID, int perm, String cmt)
			throws OZRepositoryException {

		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rset = null;
		int categoryKey;
		int groupKey;
		int currentExecuter;

		try {
			conn = rdbUtil.getConn();
			stmt = conn.createStatement();

			// getID returns an int array whose index 0 is the row key. Other methods read index 1
			// as the parent key.
			categoryKey = rdbUtil.getID(stmt, categoryID, "oz_category")[0];
			groupKey = rdbUtil.getID(stmt, groupID, "oz_group")[0];

			// In the array from getUserID, index 0 is the user key and index 2 is compared with
			// RdbUserManager.ADMIN_ID to detect the administrator.
			int[] executerInfo = rdbUtil.getUserID(stmt, caller.toString());
			currentExecuter = executerInfo[2];

			// Table key 1 selects oz_perm_category in PERM_TABLE_NAME. The cast keeps only the low
			// 8 bits of perm, so 65551 becomes (byte) 15.
			updateObjectAuth(stmt, groupKey, categoryKey, (byte) perm, 1);

			// A history row is written only when the caller is the administrator. The INSERT has
			// no column list, so its values must follow the column order of oz_user_history. Code
			// 23 marks a category-group change here; 24, 25 and 26 are used for category-user,
			// item-group and item-user changes.
			if (currentExecuter == RdbUserManager.ADMIN_ID) {
				// Each free-text piece passes through makeQueryString before it is concatenated
				// into the SQL. The date and the numeric code are inserted unquoted.
				String description = rdbUtil.makeQueryString("Category : " + categoryID + ", Group : " + groupID);
				String updateSQL = "INSERT INTO oz_user_history VALUES("
						+ rdbUtil.toDateType(new Date()) + "," + 23 + ",'"
						+ description + "','" + rdbUtil.makeQueryString(String.valueOf(cmt)) + "','"
						+ rdbUtil.makeQueryString(caller.toString()) + "'" + ")";

				rdbUtil.executeQueryUpdate(stmt, updateSQL);
			}

			// Always returns true; every failure is reported by throwing.
			return true;
		} catch (Exception ex) {
			String errMsg = new StringBuilder().append("fail to update group permission to category: ").toString();
			conn.rollback();
			log.error(errMsg + ex.getMessage(), ex);
			throw new OZRepositoryException(10608004, errMsg + ex.getMessage());
		} finally {
			CloseUtil.closeQuietly(rset);
			CloseUtil.closeQuietly(stmt);
			rdbUtil.freeConn(conn);
		}
	}

	/**
	 * Writes accessTypes for groupID onto every category that getCategoryListInCategory returns
	 * for categoryID. Before each write it checks that a non-admin caller holds the (byte) 4 mask
	 * on table 1 for that category.
	 */
	public boolean checkItemAccess(Object caller, String categoryID,
			String groupID, int accessTypes, String cmt, boolean system)
			throws OZRepositoryException {

		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rset = null;
		int categoryKey;
		int groupKey;
		int currentExecuter;

		try {
			conn = rdbUtil.getConn();
			stmt = conn.createStatement();

			categoryKey = rdbUtil.getID(stmt, categoryID, "oz_category")[0];
			groupKey = rdbUtil.getID(stmt, groupID, "oz_group")[0];

			int[] executerInfo = rdbUtil.getUserID(stmt, caller.toString());
			currentExecuter = executerInfo[2];

			// get sub category list
			IOZCategoryInfoList itemCategoryList = OZRepositoryAdapterFactory.getInstance().getOZRepositoryCategory()
					.getCategoryListInCategory(caller, categoryID, true);

			IOZCategoryInfo[] items = itemCategoryList.getCategoryInfos();
			// A failure part-way through the list throws after the earlier categories have already
			// been updated; the catch then calls rollback. With an empty list nothing is updated,
			// but the admin history row is still written.
			for (int i = 0; i < items.length; i++) {

				int itemKey = rdbUtil.getID(stmt, items[i].getCategoryID(), "oz_category")[0];

				// 수정할 카테고리에 대한 권한이 있는지 체크한다.

				int[] user = rdbUtil.getUserID(stmt, caller.toString());
				// The caller is looked up again on every pass. Index 0 is the key used for the
				// permission check, and index 2 is the admin test that skips it.
				int executerKey = user[0];
				int access = user[2];

				// 관리자는 바로 통과된다.
				if (access != RdbUserManager.ADMIN_ID
						&& !adapter.authImpl.hasCategoryPermission(executerKey, adapter.makePermMask(
								(byte) 4, 1),
								itemKey)) {
					throw new OZRepositoryException(
							10702006,
							"To modify category name in category user must have WRITE permission to category");
				}

				updateObjectAuth(stmt, groupKey, itemKey, (byte) accessTypes, 1);

			}

			// 관리자일 경우 작업 history를 insert한다.
			if (currentExecuter == RdbUserManager.ADMIN_ID) {
				String description = rdbUtil.makeQueryString("Category : "
						+ categoryID + ", Group : " + groupID);
				String updateSQL = "INSERT INTO oz_user_history VALUES("
						+ rdbUtil.toDateType(new Date())
						+ ","
						+ 23
						+ ",'"
						+ description
						+ "','"
						+ rdbUtil.makeQueryString(String.valueOf(cmt))
						+ "','"
						+ rdbUtil.makeQueryString(caller.toString()) + "'" + ")";

				rdbUtil.executeQueryUpdate(stmt, updateSQL);
			}

			return true;
		} catch (Exception ex) {
			String errMsg = new StringBuilder().append("fail to update group permission to category: ").toString();
			conn.rollback();
			log.error(errMsg + ex.getMessage(), ex);
			throw new OZRepositoryException(10608004, errMsg + ex.getMessage());
		} finally {
			CloseUtil.closeQuietly(rset);
			CloseUtil.closeQuietly(stmt);
			rdbUtil.freeConn(conn);
		}
	}

	/**
	 * 주어진 그룹이 주어진 카테고리에 갖고 있는 권한 정보를 돌려준다.
	 * 
	 * @param caller
	 *            caller 인스턴스를 전달한다. 공백일 경우 guest 권한을 갖는다.
	 * @param categoryID
	 *            카테고리 ID
	 * @param groupID
	 *            그룹 ID
	 * @return 권한
	 * @throws OZRepositoryException
	 *             에러가 있을 경우 발생한다.
	 */
	public int getGroupAuthToCategory(Object caller, String categoryID,
			String groupID) throws OZRepositoryException {

		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rset = null;
		int categoryKey;
		int groupKey;
		Vector executerIDs = null;
		Vector objectIDs;
		int[] userPerm;
		byte retPerm;

		try {
			conn = rdbUtil.getConn();
			stmt = conn.createStatement();

			groupKey = rdbUtil.getID(stmt, groupID, "oz_group")[0];
			categoryKey = rdbUtil.getID(stmt, categoryID, "oz_category")[0];

			// The executer set is the group key plus whatever getExecuterIds adds for the with_G
			// and with_GIPG flags. A permission granted to any of those ids counts toward the
			// result.
			executerIDs = getExecuterIds(stmt, groupKey,
					adapterManager.with_G,
					adapterManager.with_GIPG);

			objectIDs = new Vector();
			objectIDs.addElement(new Integer(categoryKey));
			userPerm = rdbUtil.getPermByExeObj(stmt, "oz_perm_category", executerIDs, objectIDs);

			retPerm = adapter.makePermByte(userPerm, 0);
			return retPerm;
		} catch (Exception ex) {
			String errMsg = new StringBuilder().append("fail to get group permission to category: ").toString();
			conn.rollback();
			log.error(errMsg + ex.getMessage(), ex);
			throw new OZRepositoryException(10608008, errMsg + ex.getMessage());
		} finally {
			CloseUtil.closeQuietly(rset);
			CloseUtil.closeQuietly(stmt);
			rdbUtil.freeConn(conn);
		}
	}

	/**
	 * 주어진 카테고리에 권한을 가진 그룹 정보 리스트를 돌려준다.
	 * 
	 * @param caller
	 *            caller 인스턴스를 전달한다. 공백일 경우 guest 권한을 갖는다.
	 * @param categoryID
	 *            그룹 설정을 조회할 카테고리 ID
	 * @param perm
	 *            권한 부여 대상 그룹을 조회할 권한 <br>
	 *            getAccessTypeAuthGroupCategory() 함수로 얻을 수 있는 access type 변수에
	 *            대한 bit-or 의 결과이다. <br>
	 *            아래와 같이 사용가능하다. <br>
	 *            <br>
	 *            ACCESS_TYPE_READ : 해당 카테고리를 read access 할 수 있는 그룹 리스트<br>
	 *            ACCESS_TYPE_READ | ACCESS_TYPE_DECRYPT : 해당 카테고리를 read access
	 *            할 수 있으며, decrypt 할 수 있는 그룹 리스트
	 * @return oz.repository ozx adapter 패키지 내의 IOZGroupInfoList 의 impl 함수를
	 *         돌려준다.
	 * @throws OZRepositoryException
	 *             에러가 있을 경우 발생한다.
	 */
	public IOZGroupInfoList getGroupListAuthToCategory(Object caller,
			String categoryID, int perm) throws OZRepositoryException {

		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rset = null;
		int categoryKey;

		try {

			conn = rdbUtil.getConn();
			stmt = conn.createStatement();
			categoryKey = rdbUtil.getID(stmt, categoryID, "oz_category")[0];

			Vector objectIDs = new Vector();
			objectIDs.addElement(new Integer(categoryKey));
			// Element 0 is a Vector of executer ids that hold the requested mask on the objects.
			// Element 1 is a Hashtable keyed "executerId-objectId" whose values are int[] masks.
			Object[] groupIDObjs = rdbUtil.getPermExecutersWithPerm(stmt,
					"oz_perm_category", adapter
							.makePermMask((byte) perm, 1), objectIDs);
			Vector groupIDs = (Vector) groupIDObjs[0];
			Hashtable groupHash = (Hashtable) groupIDObjs[1];

			// Passing the category key as the path makes getGroupInfoList look up keys such as
			// "12-5" for group 12 on category 5.
			return getGroupInfoList(groupIDs, "" + categoryKey, groupHash);
		} catch (Exception ex) {
			String errMsg = new StringBuilder().append("fail to get group list which has permission over [").append(OZRDBRepositoryAdapter.makePermString((byte) perm)).append("] to category has id '").append(categoryID).append("': ").toString();
			conn.rollback();
			log.error(errMsg + ex.getMessage(), ex);
			throw new OZRepositoryException(10604011, errMsg + ex.getMessage());
		} finally {
			CloseUtil.closeQuietly(rset);
			CloseUtil.closeQuietly(stmt);
			rdbUtil.freeConn(conn);
		}
	}

	public IOZGroupInfoList listGroupInfosOfUser(Object caller,
			String categoryID, int perm, boolean system)
			throws OZRepositoryException {

		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rset = null;

		try {

			conn = rdbUtil.getConn();
			stmt = conn.createStatement();

			int[] retInt = rdbUtil.getID(stmt, categoryID, "oz_category");
			int categoryKey = retInt[0];

			Vector objectIDs = new Vector();
			objectIDs.addElement(new Integer(categoryKey));

			int parentKey = retInt[1];

			// objectIDs already holds the category itself; loadAncestors adds the parent chain.
			// For category 9 with parent 4, whose parent is 0, the list becomes [9, 4, 0].
			Hashtable categoryParent = loadCategoryParentMap();
			loadAncestors(categoryParent, objectIDs, parentKey);

			Object[] groupIDObjs = rdbUtil.getPermExecutersWithPerm(stmt,
					"oz_perm_category", adapter
							.makePermMask((byte) perm, 1), objectIDs);
			Vector groupIDs = (Vector) groupIDObjs[0];
			Hashtable groupHash = (Hashtable) groupIDObjs[1];

	        // The path comes from whichever key the Hashtable enumerates first, and that order is
	        // not defined. Only groups whose grant is on that object id get a perm set in the
	        // result. An empty hash leaves the path as "".
	        Enumeration e = groupHash.keys();
	        String path = "";
	        if(e.hasMoreElements()){
	        	String key = (String)e.nextElement();
	        	// The search for "-" starts at index 1, so a leading minus of a negative executer
	        	// id is not taken as the separator. "12-5" gives "5", and "-3-7" gives "7".
	        	int ind = key.indexOf("-", 1);
	        	path = key.substring(ind + 1);
	        }
	        
			return getGroupInfoList(groupIDs, path, groupHash);
		} catch (Exception ex) {
			String errMsg = new StringBuilder().append("fail to get group list which has permission over [").append(OZRDBRepositoryAdapter.makePermString((byte) perm)).append("] to category has id '").append(categoryID).append("': ").toString();
			conn.rollback();
			log.error(errMsg + ex.getMessage(), ex);
			throw new OZRepositoryException(10604011, errMsg + ex.getMessage());
		} finally {
			CloseUtil.closeQuietly(rset);
			CloseUtil.closeQuietly(stmt);
			rdbUtil.freeConn(conn);
		}
	}

	/**
	 * A null groupIDs lists every group. An empty Vector returns an empty list without running a
	 * query.
	 */
	protected OZGroupInfoListImpl getGroupInfoList(Vector groupIDs, String fullPath, Hashtable groupHash) throws OZRepositoryException {

		OZConnection conn = null;
		Statement stmt = null;
		Statement stmtParent = null;
		ResultSet rset = null;

		try {
			conn = rdbUtil.getConn();
			stmt = conn.createStatement();
			// A second Statement is needed because getFullPath runs queries while rset is still
			// open on stmt. Executing on stmt itself would close that result set.
			stmtParent = conn.createStatement();

			String queryString = "SELECT oz_group.*, oz_user.name FROM oz_group, oz_user ";

			OZGroupInfoListImpl itemInfoList = new OZGroupInfoListImpl();

			if (groupIDs == null) {

				queryString = queryString
						+ " WHERE oz_user.id = oz_group.u_id ORDER BY oz_group.update_time";
			} else {

				int size = groupIDs.size();
				if (size <= 0) {
					return itemInfoList;
				}

				queryString = queryString
						+ " WHERE "
						+ rdbUtil.makeParamString(groupIDs, "oz_group.id")
						+ "   AND oz_user.id = oz_group.u_id ORDER BY oz_group.update_time";
			}

			OZGroupInfoImpl groupInfo;

			rset = rdbUtil.executeQuery(stmt, queryString);
			Hashtable groupInfos = new Hashtable();

			while (rset.next()) {
				String groupFullPath = rset.getString(4);
				groupInfo = (OZGroupInfoImpl) groupInfos.get(groupFullPath);
				if (groupInfo == null) {
					groupInfo = new OZGroupInfoImpl();
					groupInfo.setGroupID(rset.getString("full_path"));
					groupInfo.setGroupName(rset.getString("name"));
					groupInfo.setDesc(rset.getString("description"));

					// getFullPath returns the full path at index 0 and the name at index 1. A u_id
					// of -1 means the group has no admin entry.
					int userKey = rset.getInt("u_id");
					if (userKey != -1) {
						String[] fullPathAndName = rdbUtil.getFullPath(stmtParent, userKey, "oz_user");
						groupInfo.addGroupAdmin(fullPathAndName[1], fullPathAndName[1]);
					}

					int parentKey = rset.getInt("p_id");

					// A p_id of -1 marks a top-level group. Its parent ID and name are set to
					// empty strings, not null.
					if (parentKey != -1) {
						String[] fullPathAndName = rdbUtil.getFullPath(stmtParent, parentKey, "oz_group");

						groupInfo.setParentGroupID(fullPathAndName[0]);
						groupInfo.setParentGroupName(fullPathAndName[1]);
					} else {
						groupInfo.setParentGroupID("");
						groupInfo.setParentGroupName("");
					}

					groupInfo.setUpdateTime(rset.getTimestamp("update_time").getTime());
				}

				// The perm is looked up under "id-fullPath". A group with no entry under that key
				// keeps the default perm of OZGroupInfoImpl.
				int id = rset.getInt("id");
				int[] perm = (int[]) groupHash.get("" + id + "-" + fullPath);
				if (perm != null) {
					groupInfo.setPerm(adapter.makePermByte(perm, 0));
				}

				itemInfoList.addGroupInfo(groupInfo);
			}

			return itemInfoList;
		} catch (Exception ex) {
			String errMsg = new StringBuilder().append("fail to get group info list: ").toString();
			conn.rollback();
			log.error(errMsg + ex.getMessage(), ex);
			throw new OZRepositoryException(10604008, errMsg + ex.getMessage());
		} finally {
			CloseUtil.closeQuietly(rset);
			CloseUtil.closeQuietly(stmt);
			CloseUtil.closeQuietly(stmtParent);
			rdbUtil.freeConn(conn);
		}

	}

	/**
	 * 주어진 카테고리트리 내에서 주어진 그룹이 권한을 가진 아이템 리스트를 돌려준다.
	 * 
	 * @param caller
	 *            caller 인스턴스를 전달한다. 공백일 경우 guest 권한을 갖는다.
	 * @param groupID
	 *            그룹 ID
	 * @param categoryFullPath
	 *            아이템을 조회할 카테고리 fullpath. 주어진 카테고리 트리 내에 있는 아이템중에서, 조건에
	 *            맞는 아이템을 돌려준다.
	 * @param perm
	 *            권한 부여 대상 아이템을 조회할 권한 <br>
	 *            getAccessTypeAuthUserItem() 함수로 얻을 수 있는 access type 변수에 대한
	 *            bit-or 의 결과이다. <br>
	 *            아래와 같이 사용가능하다. <br>
	 *            <br>
	 *            ACCESS_TYPE_READ : 주어진 카테고리 트리 내에서 read access 할 수 있는 아이템 리스트<br>
	 *            ACCESS_TYPE_READ | ACCESS_TYPE_DECRYPT : 주어진 카테고리 트리 내에서 read
	 *            access 할 수 있으며, decrypt 할 수 있는 아이템 리스트 <br>
	 * @return oz.repository ozx adapter.base 패키지 내의 IOZItemInfoList의 impl
	 *         함수를 돌려준다.
	 * @throws OZRepositoryException
	 *             에러가 있을 경우 발생한다.
	 */
	public IOZItemInfoList getItemListAuthToGroupInCategory(Object caller,
			String groupID, String categoryFullPath, int perm)
			throws OZRepositoryException {

		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rset = null;

		try {
			conn = rdbUtil.getConn();
			stmt = conn.createStatement();

			OZItemInfoListImpl itemInfoList = new OZItemInfoListImpl();

			String selectItem = "";
			byte retPerm = 0;
			Vector groupIDs = new Vector();
			Vector objectIDs = new Vector();
			Hashtable objectPerm = new Hashtable();
			int[] groupPerm;
			int groupKey;

			groupKey = rdbUtil.getID(stmt, groupID,
					"oz_group")[0];
			int categoryKey = rdbUtil.getID(stmt, categoryFullPath,
					"oz_category")[0];

			// 카테고리에 대한 권한을 먼저 체크하고, 갖고 있지 않다면 카테고리 내 아이템에 대한 권한을 체크한다.
			groupPerm = new int[] { 0, 0, 0, 0, 0 };
			// A groupKey of 0 skips every permission step. retPerm stays 0 and selectItem stays
			// empty, so every item in the category is listed.
			if (groupKey != 0) {
				groupPerm = getCategoryPermission(stmt, groupKey, adapter
						.makePermMask((byte) perm, 0), categoryKey);

				retPerm = adapter.makePermByte(groupPerm, 0);

				// If the group's category-level perm lacks all of the requested bits, the list is
				// narrowed to items carrying their own grant. Otherwise every item in the category
				// is listed with retPerm.
				if ((retPerm & perm) == 0) {
					groupIDs = getExecuterIds(stmt, groupKey,
							adapterManager.with_G,
							adapterManager.with_GIPG);
					Object[] itemInfos = rdbUtil.getPermObjectsWithPerm(stmt,
							"oz_perm_item", adapter
									.makePermMask((byte) perm, 0), groupIDs,
							", oz_item",
							" AND oz_item.id = oz_perm_item.object_id ",
							" AND oz_item.p_id = " + categoryKey);

					objectIDs = (Vector) itemInfos[0];
					objectPerm = (Hashtable) itemInfos[1];

					// No item-level grants means an empty list; the item query is not run.
					if (objectIDs.size() <= 0) {
						return itemInfoList;
					}

					selectItem = " AND ( " + rdbUtil.makeParamString(objectIDs, "oz_item.id") + ")";
				}
			}

			// Only items whose p_id equals categoryKey are returned, not items in subcategories.
			// The inner joins drop items that lack a matching oz_user row for chkout_uid or u_id.
			// They also drop items with no oz_item_history_ex row for their current version.
			String queryString = "SELECT oz_item.*,   oz_user1.name chkout_user_name, oz_category.name category_name,oz_category.full_path category_full_path , chkin_cmt  FROM oz_item, oz_user oz_user1, oz_user oz_user2, oz_category ,oz_item_history_ex  WHERE oz_item.p_id = "
					+ categoryKey + "   AND oz_category.id = " + categoryKey
					+ selectItem
					+ "   AND oz_user1.id = oz_item.chkout_uid  AND oz_user2.id = oz_item.u_id AND (oz_item.id=oz_item_history_ex.id AND oz_item.version=oz_item_history_ex.version) ";

			rset = rdbUtil.executeQuery(stmt, queryString);
			return adapter.makeItemInfoList(itemInfoList, rset,
					retPerm, "" + groupKey, groupIDs, objectPerm);
		} catch (Exception ex) {
			String errMsg = new StringBuilder().append("fail to get item list which has permission to group: ").toString();
			conn.rollback();
			log.error(errMsg + ex.getMessage(), ex);
			throw new OZRepositoryException(10608010, errMsg + ex.getMessage());
		} finally {
			CloseUtil.closeQuietly(rset);
			CloseUtil.closeQuietly(stmt);
			rdbUtil.freeConn(conn);
		}
	}

	/**
	 * 주어진 카테고리트리 내에서 주어진 그룹이 권한을 가진 카테고리 리스트를 돌려준다.
	 * 
	 * @param caller
	 *            caller 인스턴스를 전달한다. 공백일 경우 guest 권한을 갖는다.
	 * @param groupID
	 *            그룹 ID
	 * @param categoryHeadFullPath
	 *            카테고리를 조회할 범위 (root category). 주어진 카테고리 트리 내에 있는 카테고리 중에서,
	 *            조건에 맞는 카테고리를 돌려준다.
	 * @param perm
	 *            권한 부여 대상 아이템을 조회할 권한 <br>
	 *            getAccessTypeAuthUserItem() 함수로 얻을 수 있는 access type 변수에 대한
	 *            bit-or 의 결과이다. <br>
	 *            아래와 같이 사용가능하다. <br>
	 *            <br>
	 *            ACCESS_TYPE_READ : 주어진 카테고리 트리 내에서 read access 할 수 있는 아이템 리스트<br>
	 *            ACCESS_TYPE_READ | ACCESS_TYPE_DECRYPT : 주어진 카테고리 트리 내에서 read
	 *            access 할 수 있으며, decrypt 할 수 있는 아이템 리스트 <br>
	 * @return ozx adapter.base 패키지 내의 IOZCategoryInfoList 의 impl 함수를 돌려준다.
	 * @throws OZRepositoryException
	 *             에러가 있을 경우 발생한다.
	 */
	public IOZCategoryInfoList getCategoryListAuthToGroupInCategory(
			Object caller, String groupID, String categoryHeadFullPath,
			int perm) throws OZRepositoryException {

		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rset = null;

		try {
			conn = rdbUtil.getConn();
			stmt = conn.createStatement();

			int groupKey;
			int categoryKey;
			Vector categoryIDs;

			groupKey = rdbUtil.getID(stmt, groupID,
					"oz_group")[0];
			categoryKey = rdbUtil.getID(stmt, categoryHeadFullPath,
					"oz_category")[0];
			byte retPerm = 0;

			Vector tmpObjIDs = new Vector();
			tmpObjIDs.addElement(new Integer(categoryKey));
			// Every category in the subtree under the head category.
			Vector objectIDs = adapter.dbtree.getDescendantIds(stmt,
					"oz_category",
					tmpObjIDs);

			tmpObjIDs.clear();
			tmpObjIDs.addElement(new Integer(groupKey));
			// The group together with its ancestor groups. A grant held by any of them counts.
			Vector groupIDs = adapter.dbtree.getAncestorIds(stmt,
					"oz_group",
					tmpObjIDs);

			int[] executerInfo = new int[1];

			int currentExecuter = executerInfo[0];
			
			// Collects every category, anywhere in the tree, on which those groups hold the
			// requested mask. The intersection below limits this to the subtree.
			Object[] itemInfos = rdbUtil.getPermObjectsWithPerm(stmt,
					"oz_perm_category", adapter
							.makePermMask((byte) perm, 1), groupIDs, "", "", "");

			Vector filterObjectIDs = (Vector) itemInfos[0];
			Hashtable objectPerm = (Hashtable) itemInfos[1];

			// intersectIds also removes the matched ids from objectIDs, so objectIDs must not be
			// reused after this line.
			categoryIDs = intersectIds(filterObjectIDs, objectIDs);

			// The extra column, table and condition add the owner's name from oz_user to each row.
			rset = adapter.dbtree.selectAncestors(stmt,
					"oz_category",
					categoryIDs, " , oz_user.name ", " , oz_user ",
					" AND P2.u_id = oz_user.id ");

			OZCategoryInfoListImpl ret = new OZCategoryInfoListImpl();

			// retPerm stays 0 here, so each category's permission comes only from objectPerm.
			return adapter.makeCategoryInfoList(stmt, ret,
					rset, new Vector(), retPerm, groupIDs, objectPerm);
		} catch (Exception ex) {
			String errMsg = new StringBuilder().append("fail to get child category list of category(").append("cid:").append(categoryHeadFullPath).append(") auth to group(gid:").append(groupID).append(") ").append("with permission over '").append(OZRDBRepositoryAdapter.makePermString((byte) perm)).append("'").toString();
			conn.rollback();
			log.error(errMsg + ex.getMessage(), ex);
			throw new OZRepositoryException(10607015, errMsg + ex.getMessage());
		} finally {
			CloseUtil.closeQuietly(rset);
			CloseUtil.closeQuietly(stmt);
			rdbUtil.freeConn(conn);
		}
	}

	// in1 과 in2 에 모두 있는 id 를 돌려주며, 일치한 id 는 in2 에서 제거된다.
	private Vector intersectIds(Vector in1, Vector in2) {
		Vector ret = new Vector();
		Integer intnum = null;

		// The result is in reverse order of in1. Each id in in2 matches at most once. With in1 =
		// [3,5,7] and in2 = [5,7,9], the result is [7,5] and in2 is left as [9]. The cost is one
		// scan of in2 per element of in1.
		for (int i = in1.size() - 1; i >= 0; i--) {
			intnum = (Integer) in1.elementAt(i);

			for (int j = in2.size() - 1; j >= 0; j--) {
				if (((Integer) in2.elementAt(j)).intValue() == intnum
						.intValue()) {

					in2.remove(j);
					ret.addElement(intnum);

					break;
				}
			}
		}

		return ret;
	}

	public int getAccessTypeAuthGroupItem() {
		return 240;
	}

	/**
	 * 그룹에 아이템에 대한 권한을 부여한다.
	 * 
	 * @param caller
	 *            caller 인스턴스를 전달한다. 공백일 경우 guest 권한을 갖는다.
	 * @param groupID
	 *            권한을 부여할 그룹 ID. groupID 티플이 존재하지 않을경우 exception 을 throw 한다.
	 * @param itemID
	 *            그룹에게 권한이 부여될 아이템의 id.
	 * @param accessType
	 *            부여할 권한. getAccessTypeAuthGroupItem() 함수로 얻을 수 있는 access type
	 *            변수에 대한 bit-or 의 결과이다. 권한 부여 대상이(group) 추가되지 않을 경우엔 0을 전달하면 된다.
	 * @param cmt
	 *            권한 설정시 입력한 코멘트.
	 * @return 수정이 완료된 후 true를 리턴한다.
	 * @throws OZRepositoryException
	 *             에러가 있을 경우 발생.
	 */
	public boolean modifyItemGroupAuth(Object caller, String groupID,
			String itemID, int accessType, String cmt)
			throws OZRepositoryException {

		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rset = null;
		int itemKey;
		int groupKey;
		int currentExecuter;

		try {
			conn = rdbUtil.getConn();
			stmt = conn.createStatement();

			groupKey = rdbUtil.getID(stmt, groupID,
					"oz_group")[0];

			itemKey = rdbUtil.getID(stmt, itemID,
					"oz_item")[0];

			// item 에 대한 변경 권한이 있는지 파악한다.
			boolean isAdmin = adapter.getRepositoryUser().isCheckAdmin(caller,
					caller.toString());
			// A non-admin caller must hold the (byte) 4 mask, on table key 0, for the item given
			// by its full path.
			if (!isAdmin) {
				if (!adapter.getAuth().hasUserPermission(caller.toString(),
						adapter.makePermMask(
								(byte) 4, 0),
						itemID)) {

					throw new OZRepositoryException(
							10702009,
							caller + " is not permission by item : " + itemID);
				}
			}

			int[] executerInfo = rdbUtil.getUserID(stmt, caller.toString());
			currentExecuter = executerInfo[0];
			int access = executerInfo[1];

			// An accessType of 0 deletes the grant row instead of storing zero masks. The test is
			// on the int, so a value like 256, whose low byte is 0, takes the update path with a
			// zero byte.
			if (accessType == 0) {
				String updateSQL = "DELETE FROM oz_perm_item WHERE executer_id = "
						+ groupKey + " and object_id = "
						+ itemKey;
				rdbUtil.executeQueryUpdate(stmt, updateSQL);
			} else {
				// Table key 0 selects oz_perm_item. getAccessTypeAuthGroupItem returns 240, and
				// (byte) 240 is -16.
				updateObjectAuth(stmt, groupKey, itemKey, (byte) accessType, 0);

			}

			// Here the history row depends on isCheckAdmin, not on the ADMIN_ID flag used by the
			// category methods.
			if (isAdmin) {
				String description = rdbUtil.makeQueryString("Item : "
						+ itemID + ", Group : " + groupID);
				String updateSQL = "INSERT INTO oz_user_history VALUES("
						+ rdbUtil.toDateType(new Date())
						+ ","
						+ 25
						+ ",'"
						+ description
						+ "','"
						+ rdbUtil.makeQueryString(String.valueOf(cmt))
						+ "','"
						+ rdbUtil.makeQueryString(caller.toString()) + "'" + ")";
				rdbUtil.executeQueryUpdate(stmt, updateSQL);
			}

			return true;
		} catch (Exception ex) {
			String errMsg = new StringBuilder().append("fail to update group permission to item: ").toString();
			conn.rollback();
			log.error(errMsg + ex.getMessage(), ex);
			throw new OZRepositoryException(10608002, errMsg + ex.getMessage());
		} finally {
			CloseUtil.closeQuietly(rset);
			CloseUtil.closeQuietly(stmt);
			rdbUtil.freeConn(conn);
		}
	}

	/**
	 * 주어진 그룹이 주어진 아이템에 갖고 있는 권한 정보를 돌려준다.
	 * 
	 * @param caller
	 *            caller 인스턴스를 전달한다. 공백일 경우 guest 권한을 갖는다.
	 * @param groupID
	 *            그룹 ID
	 * @param itemID
	 *            아이템 ID
	 * @return 권한
	 * @throws OZRepositoryException
	 *             에러가 있을 경우 발생한다.
	 */
	public int getGroupAuthToItem(Object caller, String groupID, String itemID)
			throws OZRepositoryException {

		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rset = null;
		int itemKey;
		int groupKey;
		Vector executerIDs = null;
		Vector objectIDs;
		int[] userPerm;
		byte retPerm;

		try {
			conn = rdbUtil.getConn();
			stmt = conn.createStatement();

			groupKey = rdbUtil.getID(stmt, groupID,
					"oz_group")[0];
			itemKey = rdbUtil.getID(stmt, itemID,
					"oz_item")[0];

			executerIDs = getExecuterIds(stmt, groupKey,
					adapterManager.with_G,
					adapterManager.with_GIPG);

			objectIDs = new Vector();
			objectIDs.addElement(new Integer(itemKey));
			userPerm = rdbUtil.getPermByExeObj(stmt, "oz_perm_item", executerIDs, objectIDs);

			retPerm = adapter.makePermByte(userPerm, 0);
			return retPerm;
		} catch (Exception ex) {
			String errMsg = new StringBuilder().append("fail to get group permission to item: ").toString();
			conn.rollback();
			log.error(errMsg + ex.getMessage(), ex);
			throw new OZRepositoryException(10608006, errMsg + ex.getMessage());
		} finally {
			CloseUtil.closeQuietly(rset);
			CloseUtil.closeQuietly(stmt);
			rdbUtil.freeConn(conn);
		}
	}

	/**
	 * 주어진 아이템에 권한을 가진 그룹 정보 리스트를 돌려준다.
	 * 
	 * @param caller
	 *            caller 인스턴스를 전달한다. 공백일 경우 guest 권한을 갖는다.
	 * @param itemID
	 *            그룹 설정을 조회할 아이템 ID
	 * @param perm
	 *            권한 부여 대상 그룹을 조회할 권한 <br>
	 *            getAccessTypeAuthGroupItem() 함수로 얻을 수 있는 access type 변수에
	 *            대한 bit-or 의 결과이다. <br>
	 *            아래와 같이 사용가능하다. <br>
	 *            <br>
	 *            ACCESS_TYPE_READ : 해당 아이템을 read access 할 수 있는 그룹 리스트<br>
	 *            ACCESS_TYPE_READ | ACCESS_TYPE_DECRYPT : 해당 아이템을 read access
	 *            할 수 있으며, decrypt 할 수 있는 그룹 리스트
	 * @return oz.repository ozx adapter 패키지 내의 IOZGroupInfoList 의 impl 함수를
	 *         돌려준다.
	 * @throws OZRepositoryException
	 *             에러가 있을 경우 발생한다.
	 */
	public IOZGroupInfoList getGroupListAuthToItem(Object caller,
			String itemID, int perm) throws OZRepositoryException {

		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rset = null;
		int itemKey;

		try {
			conn = rdbUtil.getConn();
			stmt = conn.createStatement();

			itemKey = rdbUtil.getID(stmt, itemID,
					"oz_item")[0];

			Vector objectIDs = new Vector();
			objectIDs.addElement(new Integer(itemKey));

			Object[] groupIDObjs = rdbUtil.getPermExecutersWithPerm(stmt,
					"oz_perm_item", adapter
							.makePermMask((byte) perm, 0), objectIDs);
			Vector groupIDs = (Vector) groupIDObjs[0];
			Hashtable groupHash = (Hashtable) groupIDObjs[1];
			String fullPath = null;
			return getGroupInfoList(groupIDs, "" + itemKey, groupHash);
		} catch (Exception ex) {
			String errMsg = new StringBuilder().append("fail to get group list which has permission over [").append(OZRDBRepositoryAdapter.makePermString((byte) perm)).append("]")
					.append("to item has id '").append(itemID).append("': ").toString();
			conn.rollback();
			log.error(errMsg + ex.getMessage(), ex);
			throw new OZRepositoryException(10604012, errMsg + ex.getMessage());
		} finally {
			CloseUtil.closeQuietly(rset);
			CloseUtil.closeQuietly(stmt);
			rdbUtil.freeConn(conn);
		}
	}

	/**
	 * Merges groups granted directly on the item with groups granted on the item's parent category
	 * chain. Direct item entries come first and win when the same group ID appears in both lists.
	 */
	public IOZGroupInfoList listGroupInfos(Object caller, String itemID,
			int perm, boolean system) throws OZRepositoryException {

		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rset = null;

		try {
			conn = rdbUtil.getConn();
			stmt = conn.createStatement();

			int[] intArray = rdbUtil.getID(stmt, itemID, "oz_item");
			int itemKey = intArray[0];

			Vector objectIDs = new Vector();
			objectIDs.addElement(new Integer(itemKey));

			Object[] groupIDObjs = rdbUtil.getPermExecutersWithPerm(stmt,
					"oz_perm_item", adapter
							.makePermMask((byte) perm, 0), objectIDs);
			Vector groupIDs = (Vector) groupIDObjs[0];
			Hashtable groupHash = (Hashtable) groupIDObjs[1];
			String fullPath = null;
			OZGroupInfoListImpl groupInfoList = getGroupInfoList(groupIDs, "" + itemKey, groupHash);

			// Index 1 of the item's getID result is its parent category key, which starts the
			// ancestor chain.
			int parentKey = intArray[1];

			Hashtable categoryParent = loadCategoryParentMap();
			loadAncestors(categoryParent, objectIDs, parentKey);

			Object[] groupIDObjs2 = rdbUtil.getPermExecutersWithPerm(stmt,
					"oz_perm_category", adapter
							.makePermMask((byte) perm, 1), objectIDs);
			Vector groupIDs2 = (Vector) groupIDObjs2[0];
			Hashtable groupHash2 = (Hashtable) groupIDObjs2[1];
	        Enumeration e = groupHash2.keys();
	        String path = "";
	        if(e.hasMoreElements()){
	        	String key = (String)e.nextElement();
	        	int ind = key.indexOf("-", 1);
	        	path = key.substring(ind + 1);
	        }
			OZGroupInfoListImpl groupInfoList2 = getGroupInfoList(groupIDs2, path, groupHash2);
	        IOZGroupInfo[] userInfos = groupInfoList2.getGroupInfos();
	        // Duplicates are found by comparing group ID strings, with one full scan of the
	        // current list per candidate.
	        for(int i=0 ; i < userInfos.length ; i++){
	        	boolean isAdded = false;
	        	IOZGroupInfo userInfo = userInfos[i];
	        	IOZGroupInfo[] gropuInfos1 = groupInfoList.getGroupInfos();
	        	for(int j=0 ; j < gropuInfos1.length ; j++){
	        		IOZGroupInfo userInfo1 = gropuInfos1[j];
	        		if (userInfo1.getGroupID().equals(userInfo.getGroupID())) {
	        			isAdded = true;
	        			break;
			       	}
	        	}
		      	if (!isAdded) {
	      			// 아직 없는 그룹만 추가한다.
	      			groupInfoList.addGroupInfo(userInfo);
	        	}
	        }
			
			
			return groupInfoList;
		} catch (Exception ex) {
			String errMsg = new StringBuilder().append("fail to get group list which has permission over [").append(OZRDBRepositoryAdapter.makePermString((byte) perm)).append("]")
					.append("to item has id '").append(itemID).append("': ").toString();
			conn.rollback();
			log.error(errMsg + ex.getMessage(), ex);
			throw new OZRepositoryException(10604012, errMsg + ex.getMessage());
		} finally {
			CloseUtil.closeQuietly(rset);
			CloseUtil.closeQuietly(stmt);
			rdbUtil.freeConn(conn);
		}
	}

	/**
	 * 루트 카테고리에서 주어진 그룹이 권한을 가진 아이템 리스트를 돌려준다.
	 * 
	 * @param caller
	 *            caller 인스턴스를 전달한다. 공백일 경우 guest 권한을 갖는다.
	 * @param groupID
	 *            그룹 ID
	 * @param perm
	 *            권한 부여 대상 아이템을 조회할 권한 <br>
	 *            getAccessTypeAuthUserItem() 함수로 얻을 수 있는 access type 변수에 대한
	 *            bit-or 의 결과이다. <br>
	 *            아래와 같이 사용가능하다. <br>
	 *            <br>
	 *            ACCESS_TYPE_READ : 루트 카테고리에서 read access 할 수 있는 아이템 리스트<br>
	 *            ACCESS_TYPE_READ | ACCESS_TYPE_DECRYPT : 루트 카테고리에서 read access
	 *            할 수 있으며, decrypt 할 수 있는 아이템 리스트<br>
	 * @return ozx adapter.base 패키지 내의 IOZItemInfoList 의 impl 함수를 돌려준다.
	 * @throws OZRepositoryException
	 *             에러가 있을 경우 발생한다.
	 */
	public IOZItemInfoList getItemListAuthToGroup(Object caller,
			String groupID, int perm) throws OZRepositoryException {
		// "/" limits the result to items directly under the root category.
		return this.getItemListAuthToGroupInCategory(caller, groupID, "/",
				perm);
	}


	public int getAccessTypeAuthUserCategory() {
		return 134912;
	}

	/**
	 * 사용자에게 카테고리에 대한 권한을 부여한다.
	 * 
	 * @param caller
	 *            caller 인스턴스를 전달한다. 공백일 경우 guest 권한을 갖는다.
	 * @param userID
	 *            권한을 부여할 사용자 ID. userID 티플이 존재하지 않을경우 exception 을 throw 한다.
	 * @param categoryID
	 *            권한이 부여될 카테고리의 id.
	 * @param perm
	 *            부여할 권한. getAccessTypeAuthUserCategory() 함수로 얻을 수 있는 access
	 *            type 변수에 대한 bit-or 의 결과이다. <br>
	 *            아래와 같이 사용가능하다. <br>
	 *            <br>
	 *            ACCESS_TYPE_READ : 이 카테고리 내의 아이템들에 대하여 read access 권한을
	 *            부여 <br>
	 *            ACCESS_TYPE_READ | ACCESS_TYPE_CHANGE : 이 카테고리 내의 아이템들에 대하여
	 *            read / change access 권한을 부여
	 * @param cmt
	 *            권한 설정시 입력한 코멘트.
	 * @return 수정이 완료된 후 true를 리턴한다.
	 * @throws OZRepositoryException
	 *             에러가 있을 경우 발생.
	 */
	public boolean modifyCategoryUserAuth(Object caller, String userID,
			String categoryID, int perm, String cmt)
			throws OZRepositoryException {

		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rset = null;
		int categoryKey;
		int userKey;
		int userAuth;
		int currentExecuter;

		int executerAuth;

		try {
			conn = rdbUtil.getConn();
			stmt = conn.createStatement();

			int[] userInfo = rdbUtil.getUserID(stmt, userID);
			userKey = userInfo[0];
			userAuth = userInfo[2];
			// Admin and guest targets are rejected before any write. These exceptions are thrown
			// inside the try, so callers receive them rewrapped with code 10608003 and the "fail
			// to update" prefix.
			if (userAuth == RdbUserManager.ADMIN_ID) {
				throw new OZRepositoryException(
						"permission of admin account is not changable");
			}
			if (OZRDBUtil.isAccessGuestInt(userKey)) {
				throw new OZRepositoryException(
						"permission of guest account is not changable");
			}
			categoryKey = rdbUtil.getID(stmt, categoryID,
					"oz_category")[0];

			int[] executerInfo = rdbUtil.getUserID(stmt, caller.toString());
			currentExecuter = executerInfo[0];
			executerAuth = executerInfo[1];

			// The caller must hold the (byte) 4 mask on the category unless index 2 marks the
			// caller as administrator.
			if (executerInfo[2] != RdbUserManager.ADMIN_ID) {
				if (!adapter.authImpl.hasCategoryPermission(
						currentExecuter, adapter.makePermMask(
								(byte) 4, 1),
						categoryKey)) {

					throw new OZRepositoryException(
							10702006,
							"To modify category name in category user must have WRITE permission to category");
				}
			}

			updateObjectAuth(stmt, userKey, categoryKey, (byte) perm, 1);

			if (userAuth == RdbUserManager.ADMIN_ID) {
				String description = rdbUtil.makeQueryString("Category : "
						+ categoryID + ", User : " + userID);
				String updateSQL = "INSERT INTO oz_user_history VALUES("
						+ rdbUtil.toDateType(new Date())
						+ ","
						+ 24
						+ ",'"
						+ description
						+ "','"
						+ rdbUtil.makeQueryString(String.valueOf(cmt))
						+ "','"
						+ rdbUtil.makeQueryString(caller.toString()) + "'" + ")";

				rdbUtil.executeQueryUpdate(stmt, updateSQL);
			}

			return true;
		} catch (Exception ex) {
			String errMsg = new StringBuilder().append("fail to update user permission to category: ").toString();
			conn.rollback();
			log.error(errMsg + ex.getMessage(), ex);
			throw new OZRepositoryException(10608003, errMsg + ex.getMessage());
		} finally {
			CloseUtil.closeQuietly(rset);
			CloseUtil.closeQuietly(stmt);
			rdbUtil.freeConn(conn);
		}
	}

	public boolean checkCategoryAccess(Object caller, String userID,
			String categoryID, int accessTypes, String cmt, boolean system)
			throws OZRepositoryException {

		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rset = null;
		int categoryKey;
		int userKey;
		int userAuth;
		int currentExecuter;

		int executerAuth;

		try {
			conn = rdbUtil.getConn();
			stmt = conn.createStatement();

			int[] userInfo = rdbUtil.getUserID(stmt, userID);
			userKey = userInfo[0];
			userAuth = userInfo[2];
			if (userAuth == RdbUserManager.ADMIN_ID) {
				throw new OZRepositoryException(
						"permission of admin account is not changable");
			}
			if (OZRDBUtil.isAccessGuestInt(userKey)) {
				throw new OZRepositoryException(
						"permission of guest account is not changable");
			}

			// get sub category list
			IOZCategoryInfoList itemCategoryList = OZRepositoryAdapterFactory.getInstance().getOZRepositoryCategory()
					.getCategoryListInCategory(caller, categoryID, true);

			IOZCategoryInfo[] items = itemCategoryList.getCategoryInfos();
			// Each subcategory returned for categoryID is checked and then written in turn. A
			// refusal on one stops the loop after the earlier ones have been written.
			for (int i = 0; i < items.length; i++) {

				int itemKey = rdbUtil.getID(stmt, items[i].getCategoryID(), "oz_category")[0];

				// 수정할 카테고리에 대한 권한이 있는지 체크한다.

				int[] executerInfo = rdbUtil.getUserID(stmt, caller.toString());
				currentExecuter = executerInfo[0];
				executerAuth = executerInfo[1];

				if (executerInfo[2] != RdbUserManager.ADMIN_ID) {
					if (!adapter.authImpl.hasCategoryPermission(
							currentExecuter, adapter.makePermMask(
									(byte) 4, 1),
							itemKey)) {

						throw new OZRepositoryException(
								10702006,
								"To modify category name in category user must have WRITE permission to category");
					}
				}

				updateObjectAuth(stmt, userKey, itemKey, (byte) accessTypes, 1);

			}

			if (userAuth == RdbUserManager.ADMIN_ID) {
				String description = rdbUtil.makeQueryString("Category : "
						+ categoryID + ", User : " + userID);
				String updateSQL = "INSERT INTO oz_user_history VALUES("
						+ rdbUtil.toDateType(new Date())
						+ ","
						+ 24
						+ ",'"
						+ description + "','"
						+ rdbUtil.makeQueryString(String.valueOf(cmt)) + "','"
						+ rdbUtil.makeQueryString(caller.toString()) + "'" + ")";
				rdbUtil.executeQueryUpdate(stmt, updateSQL);
			}

			return true;
		} catch (Exception ex) {
			String errMsg = new StringBuilder().append("fail to update user permission to category: ").toString();
			conn.rollback();
			log.error(errMsg + ex.getMessage(), ex);
			throw new OZRepositoryException(10608003, errMsg + ex.getMessage());
		} finally {
			CloseUtil.closeQuietly(rset);
			CloseUtil.closeQuietly(stmt);
			rdbUtil.freeConn(conn);
		}
	}

	/**
	 * 주어진 사용자가 주어진 카테고리에 갖고 있는 권한 정보를 돌려준다.
	 * 
	 * @param caller
	 *            caller 인스턴스를 전달한다. 공백일 경우 guest 권한을 갖는다.
	 * @param userID
	 *            사용자 ID
	 * @param categoryID
	 *            카테고리 ID
	 * @return 권한
	 * @throws OZRepositoryException
	 *             에러가 있을 경우 발생한다.
	 */
	public int getUserAuthToCategory(Object caller, String userID,
			String categoryID) throws OZRepositoryException {

		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rset = null;
		int categoryKey;
		int userKey;
		Vector executerIDs = null;
		Vector objectIDs;
		int[] userPerm;

		try {
			conn = rdbUtil.getConn();
			stmt = conn.createStatement();

			int[] executerInfo = rdbUtil.getUserID(stmt, userID);
			userKey = executerInfo[0];

			// Administrators always get 7, which is 1|2|4, and guests get 3, which is 1|2. Both
			// return before the category is looked up, so an unknown categoryID is not detected
			// for them.
			if (executerInfo[2] == RdbUserManager.ADMIN_ID
					|| getOZRepository().getRepositoryUser().isCheckAdmin(
							caller, userID)) {
				// 관리자 일 경우 무조건 Supervisor권한
				return 7;
			}
			if (OZRDBUtil.isAccessGuestInt(userKey)) {
				// guest일 경우
				return 3;
			}

			categoryKey = rdbUtil.getID(stmt, categoryID, "oz_category")[0];

			executerIDs = getExecuterIds(stmt, userKey,
					adapterManager.with_G,
					adapterManager.with_GIPG);
			objectIDs = new Vector();
			objectIDs.addElement(new Integer(categoryKey));
			userPerm = rdbUtil.getPermByExeObj(stmt, "oz_perm_category", executerIDs, objectIDs);
			byte retPerm = adapter.makePermByte(userPerm, 0);
			return retPerm;
		} catch (Exception ex) {
			String errMsg = new StringBuilder().append("fail to get user permission to category: ").toString();
			conn.rollback();
			log.error(errMsg + ex.getMessage(), ex);
			throw new OZRepositoryException(10608007, errMsg + ex.getMessage());
		} finally {
			CloseUtil.closeQuietly(rset);
			CloseUtil.closeQuietly(stmt);
			rdbUtil.freeConn(conn);
		}
	}

	/**
	 * 주어진 카테고리에 권한을 가진 사용자 정보 리스트를 돌려준다.
	 * 
	 * @param caller
	 *            caller 인스턴스를 전달한다. 공백일 경우 guest 권한을 갖는다.
	 * @param categoryFullPath
	 *            사용자 설정을 조회할 카테고리 fullpath
	 * @param perm
	 *            권한 부여 대상 사용자를 조회할 권한 <br>
	 *            getAccessTypeAuthUserCategory() 함수로 얻을 수 있는 access type 변수에
	 *            대한 bit-or 의 결과이다. 권한 부여 대상이 추가되지 않을 경우엔(USER) 따로 perm을 주지 않아도
	 *            된다.<br>
	 *            아래와 같이 사용가능하다.<br>
	 *            ACCESS_TYPE_READ : 주어진 카테고리에 대한 read access 권한이 있는 모든 사용자
	 *            리스트 <br>
	 *            ACCESS_TYPE_READ | ACCESS_TYPE_CHANGE : 주어진 카테고리에 대한 read/
	 *            change access 권한이 있는 모든 사용자 리스트 <br>
	 * @exception OZRepositoryException
	 *                에러가 있을 경우 발생한다.
	 * @return oz.repository ozx adapter 패키지 내의 IOZUserInfoList 의 impl 함수를
	 *         돌려준다.
	 */
	public IOZUserInfoList getUserListAuthToCategory(Object caller,
			String categoryFullPath, int perm) throws OZRepositoryException {

		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rset = null;
		int categoryKey;

		try {
			conn = rdbUtil.getConn();
			stmt = conn.createStatement();

			// check permission

			int[] executerInfo = rdbUtil.getUserID(stmt, caller.toString());
			int currentExecuter = executerInfo[0];
			int access = executerInfo[2];
			categoryKey = rdbUtil.getID(stmt, categoryFullPath, "oz_category")[0];

			// Listing users requires the (byte) 4 mask on the category unless the caller is
			// administrator.
			if (access != RdbUserManager.ADMIN_ID
					&& !adapter.authImpl.hasCategoryPermission(
							currentExecuter, adapter.makePermMask(
									(byte) 4, 1),
							categoryKey)) {

				throw new OZRepositoryException(
						10702006,
						"category user must have WRITE permission to category");
			}

			Vector objectIDs = new Vector();
			objectIDs.addElement(new Integer(categoryKey));
			Object[] userIDObjs = rdbUtil.getPermExecutersWithPerm(stmt,
					"oz_perm_category", adapter
							.makePermMask((byte) perm, 1), objectIDs);
			Vector userIDs = (Vector) userIDObjs[0];
			Hashtable userHash = (Hashtable) userIDObjs[1];
			String fullPath = null;
			// Perms are matched under keys of the form "userId-categoryKey". buildUserInfoList
			// also appends a guest entry when the caller is guest.
			return buildUserInfoList(caller, userIDs, "" + categoryKey, userHash);
		} catch (Exception ex) {
			String errMsg = new StringBuilder().append("fail to get UserList Auth To Category: ").toString();
			conn.rollback();
			log.error(errMsg + ex.getMessage(), ex);
			throw new OZRepositoryException(10605033, errMsg + ex.getMessage());
		} finally {
			CloseUtil.closeQuietly(rset);
			CloseUtil.closeQuietly(stmt);
			rdbUtil.freeConn(conn);
		}
	}

	public IOZUserInfoList listUserInfosOfGroup(Object caller,
			String categoryFullPath, int perm, boolean system)
			throws OZRepositoryException {

		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rset = null;
		int categoryKey;

		try {
			conn = rdbUtil.getConn();
			stmt = conn.createStatement();

			// check permission

			int[] executerInfo = rdbUtil.getUserID(stmt, caller.toString());
			int currentExecuter = executerInfo[0];
			int access = executerInfo[2];
			int[] retInt = rdbUtil.getID(stmt, categoryFullPath, "oz_category");
			categoryKey = retInt[0];

			if (access != RdbUserManager.ADMIN_ID
					&& !adapter.authImpl.hasCategoryPermission(
							currentExecuter, adapter.makePermMask(
									(byte) 4, 1),
							categoryKey)) {

				throw new OZRepositoryException(
						10702006,
						"category user must have WRITE permission to category");
			}

			Vector objectIDs = new Vector();
			objectIDs.addElement(new Integer(categoryKey));

			int parentKey = retInt[1];

			Hashtable categoryParent = loadCategoryParentMap();
			loadAncestors(categoryParent, objectIDs, parentKey);

			Object[] userIDObjs = rdbUtil.getPermExecutersWithPerm(stmt,
					"oz_perm_category", adapter
							.makePermMask((byte) perm, 1), objectIDs);
			Vector userIDs = (Vector) userIDObjs[0];
			Hashtable userHash = (Hashtable) userIDObjs[1];
	        Enumeration e = userHash.keys();
	        String path = "";
	        if(e.hasMoreElements()){
	        	String key = (String)e.nextElement();
	        	int ind = key.indexOf("-", 1);
	        	path = key.substring(ind + 1);
	        }

			return buildUserInfoList(caller, userIDs, path, userHash);
		} catch (Exception ex) {
			String errMsg = new StringBuilder().append("fail to get UserList Auth To Category: ").toString();
			conn.rollback();
			log.error(errMsg + ex.getMessage(), ex);
			throw new OZRepositoryException(10605033, errMsg + ex.getMessage());
		} finally {
			CloseUtil.closeQuietly(rset);
			CloseUtil.closeQuietly(stmt);
			rdbUtil.freeConn(conn);
		}
	}

	/**
	 * 주어진 카테고리트리 내에서 주어진 사용자가 권한을 가진 아이템 리스트를 돌려준다.
	 * 
	 * @param caller
	 *            caller 인스턴스를 전달한다. 공백일 경우 guest 권한을 갖는다.
	 * @param userID
	 *            사용자 ID
	 * @param categoryFullPath
	 *            아이템을 조회할 카테고리 fullpath. 주어진 카테고리 트리 내에 있는 아이템 중에서, 조건에
	 *            맞는 아이템을 돌려준다.
	 * @param perm
	 *            권한 부여 대상 아이템을 조회할 권한 <br>
	 *            getAccessTypeAuthUserItem() 함수로 얻을 수 있는 access type 변수에 대한
	 *            bit-or 의 결과이다. <br>
	 *            아래와 같이 사용가능하다.<br>
	 *            <br>
	 *            ACCESS_TYPE_READ : 주어진 카테고리 트리 내에서 read access 권한을 갖는 아이템
	 *            리스트 <br>
	 *            ACCESS_TYPE_READ | ACCESS_TYPE_CHANGE : 주어진 카테고리 트리 내에서 read/
	 *            change access 권한을 갖는 아이템 리스트 <br>
	 * @return ozx adapter.base 패키지 내의 IOZItemInfoList 의 impl 함수를 돌려준다.
	 * @throws OZRepositoryException
	 *             에러가 있을 경우 발생한다.
	 */
	public IOZItemInfoList getItemListAuthToUserInCategory(Object caller,
			String userID, String categoryFullPath, int perm)
			throws OZRepositoryException {

		OZConnection conn = null;
		Statement stmt = null;
		String selectItem = "";
		ResultSet rset = null;
		OZItemInfoListImpl ret = new OZItemInfoListImpl();

		try {
			conn = rdbUtil.getConn();
			stmt = conn.createStatement();
			String queryString;
			byte retPerm;

			int[] userPerm = { 0, 0, 0, 0, 0 };
			Vector objectIDs;

			Vector executerIDs = new Vector();
			Hashtable objectPerm = new Hashtable();
			int userKey;

			int categoryKey = rdbUtil.getID(stmt, categoryFullPath,
					"oz_category")[0];

			int[] userInfo = rdbUtil.getUserID(stmt, userID);
			userKey = userInfo[0];

			// 관리자일 경우에는 해당 디렉토리의 모든 아이템의 Supervisor
			// 관리자와 Guest는 조회 권한을 갖는다.
			if (userInfo[2] == RdbUserManager.ADMIN_ID) {

				// The administrator gets 7 on every item directly in the category. Each item's
				// mask is the bitwise OR of base_perm_mask rows 0 to 2.
				retPerm = (byte) (1 | 2 | 4);
				objectIDs = rdbUtil.executeQueryIntArray(stmt, "SELECT distinct id FROM oz_item WHERE p_id = "
								+ categoryKey);
				if (objectIDs.size() <= 0) {
					return ret;
				}

				selectItem = rdbUtil.makeParamString(objectIDs,
						"oz_item.id");

				// 모든 List의 권한을 구성한다.
				for (int i = objectIDs.size() - 1; i >= 0; i--) {
					int[] perm0 = new int[] {
							adapter.base_perm_mask[0][0][0]
									| adapter.base_perm_mask[0][1][0]
									| adapter.base_perm_mask[0][2][0],
							adapter.base_perm_mask[0][0][1]
									| adapter.base_perm_mask[0][1][1]
									| adapter.base_perm_mask[0][2][1],
							adapter.base_perm_mask[0][0][2]
									| adapter.base_perm_mask[0][1][2]
									| adapter.base_perm_mask[0][2][2],
							adapter.base_perm_mask[0][0][3]
									| adapter.base_perm_mask[0][1][3]
									| adapter.base_perm_mask[0][2][3],
							adapter.base_perm_mask[0][0][4]
									| adapter.base_perm_mask[0][1][4]
									| adapter.base_perm_mask[0][2][4] };

					objectPerm.put((Integer) objectIDs.elementAt(i), perm0);
				}

			} else {
				// guest일 경우에는 해당 디렉토리의 모든 아이템에 대한 READ_ORIGINAL 권한을 가진다.
				if (OZRDBUtil.isAccessGuestInt(userKey)) {
					// The guest gets 3 on every item directly in the category. Its masks combine
					// only base_perm_mask rows 0 and 1.
					retPerm = (byte) (1 | 2);
					objectIDs = rdbUtil.executeQueryIntArray(stmt, "SELECT distinct id FROM oz_item WHERE p_id = "
									+ categoryKey);
					if (objectIDs.size() <= 0) {
						return ret;
					}

					selectItem = rdbUtil.makeParamString(objectIDs,
							"oz_item.id");
					// 모든 List의 권한을 구성한다.
					for (int i = objectIDs.size() - 1; i >= 0; i--) {
						int[] perm0 = new int[] {
								adapter.base_perm_mask[0][0][0]
										| adapter.base_perm_mask[0][1][0],
								adapter.base_perm_mask[0][0][1]
										| adapter.base_perm_mask[0][1][1],
								adapter.base_perm_mask[0][0][2]
										| adapter.base_perm_mask[0][1][2],
								adapter.base_perm_mask[0][0][3]
										| adapter.base_perm_mask[0][1][3],
								adapter.base_perm_mask[0][0][4]
										| adapter.base_perm_mask[0][1][4] };

						objectPerm.put((Integer) objectIDs.elementAt(i), perm0);
					}
				}
				// 일반 유저인 경우 권한을 얻어와 처리한다.
				else {
					// The category perm uses table key 1 for both the mask and the byte. Item
					// grants below use table key 0.
					userPerm = getCategoryPermission(stmt, userKey, adapter
							.makePermMask((byte) perm, 1), categoryKey);

					retPerm = adapter.makePermByte(userPerm, 1);

					// retPerm is a signed byte. A result with bit 7 set is negative and falls to
					// the else branch, even though bits are set.
					if (retPerm >= 1) {
						objectIDs = rdbUtil.executeQueryIntArray(stmt, "SELECT distinct id FROM oz_item WHERE p_id = "
										+ categoryKey);

						if (objectIDs.size() <= 0) {
							return ret;
						}

						selectItem = rdbUtil.makeParamString(objectIDs,
								"oz_item.id");

						executerIDs = getExecuterIds(
								stmt,
								userKey,
								adapterManager.with_G,
								adapterManager.with_GIPG);
						Object[] itemInfos = rdbUtil.getPermObjectsWithPerm(
								stmt,
								"oz_perm_item",
								adapter.makePermMask((byte) perm, 0),
								executerIDs,
								", oz_item",
								" AND oz_item.id = oz_perm_item.object_id ",
								" AND oz_item.p_id = " + categoryKey);

						objectPerm = (Hashtable) itemInfos[1];
					} else {
						executerIDs = getExecuterIds(
								stmt,
								userKey,
								adapterManager.with_G,
								adapterManager.with_GIPG);

						Object[] itemInfos = rdbUtil.getPermObjectsWithPerm(
								stmt,
								"oz_perm_item",
								adapter.makePermMask((byte) perm, 0),
								executerIDs,
								", oz_item",
								" AND oz_item.id = oz_perm_item.object_id ",
								" AND oz_item.p_id = " + categoryKey);

						objectIDs = (Vector) itemInfos[0];
						objectPerm = (Hashtable) itemInfos[1];

						// With no item-level grants in the category, an empty list is returned.
						if (objectIDs.size() <= 0 || objectPerm.size() <= 0) {
							return ret;
						}

						// Reached only when retPerm is below 1. A negative byte with bit 0 set
						// still lists every item in the category instead of only the granted ones.
						if ((retPerm & 1) == 0) {
							selectItem = rdbUtil.makeParamString(objectIDs,
									"oz_item.id");
						} else {
							objectIDs = rdbUtil.executeQueryIntArray(stmt,
									"SELECT distinct id FROM oz_item WHERE p_id = "
											+ categoryKey);

							selectItem = rdbUtil.makeParamString(objectIDs,
									"oz_item.id");
						}
					}
				}
			}

			// select category items
			if (objectIDs.size() == 0) {
				return ret;
			}

			// These joins have the same effect as in getItemListAuthToGroupInCategory. Items
			// without a matching user or history row are dropped.
			queryString = "SELECT oz_item.*,        oz_user1.name chkout_user_name,        oz_category.name category_name,        oz_category.full_path category_full_path , chkin_cmt   FROM oz_item, oz_user oz_user1, oz_user oz_user2, oz_category,oz_item_history_ex  WHERE "
					+ selectItem
					+ "   AND oz_category.id = oz_item.p_id"
					+ "   AND oz_user1.id = oz_item.chkout_uid "
					+ "   AND oz_user2.id = oz_item.u_id "
					+ " AND (oz_item.id=oz_item_history_ex.id AND oz_item.version=oz_item_history_ex.version) ";

			rset = rdbUtil.executeQuery(stmt, queryString);
			return adapter.makeItemInfoList(ret, rset,
					retPerm, "" + userKey, executerIDs,	objectPerm);
		} catch (Exception ex) {
			String errMsg = new StringBuilder().append("fail to get item list which has permission to user: ").toString();
			conn.rollback();
			log.error(errMsg + ex.getMessage(), ex);
			throw new OZRepositoryException(10608009, errMsg + ex.getMessage());
		} finally {
			CloseUtil.closeQuietly(rset);
			CloseUtil.closeQuietly(stmt);
			rdbUtil.freeConn(conn);
		}
	}

	/**
	 * 주어진 카테고리트리 내에서 주어진 사용자가 권한을 가진 카테고리 리스트를 돌려준다.
	 * 
	 * @param caller
	 *            caller 인스턴스를 전달한다. 공백일 경우 guest 권한을 갖는다.
	 * @param userID
	 *            사용자 ID
	 * @param categoryHeadFullPath
	 *            카테고리를 조회할 범위 (root category). 주어진 카테고리 트리 내에 있는 카테고리 중에서,
	 *            조건에 맞는 카테고리를 돌려준다.
	 * @param perm
	 *            권한 부여 대상 카테고리를 조회할 권한 <br>
	 *            getAccessTypeAuthUserItem() 함수로 얻을 수 있는 access type 변수에 대한
	 *            bit-or 의 결과이다. <br>
	 *            아래와 같이 사용가능하다. <br>
	 *            <br>
	 *            ACCESS_TYPE_READ : 주어진 카테고리 트리 내에서 read access 권한을 갖는 카테고리
	 *            리스트 <br>
	 *            ACCESS_TYPE_READ | ACCESS_TYPE_CHANGE : 주어진 카테고리 트리 내에서 read/
	 *            change access 권한을 갖는 카테고리 리스트 <br>
	 * @return ozx adapter.base 패키지 내의 IOZCategoryInfoList 의 impl 함수를 돌려준다.
	 * @throws OZRepositoryException
	 *             에러가 있을 경우 발생한다.
	 */
	public IOZCategoryInfoList getCategoryListAuthToUserInCategory(
			Object caller, String userID, String categoryHeadFullPath, int perm)
			throws OZRepositoryException {
		return listCategoryInfos(caller, userID, categoryHeadFullPath, perm,
				false);
	}

	/**
	 * maintenance switches to a query that also returns parent path and name. In that mode it also
	 * collects granted item infos and the paths of the categories that hold them.
	 */
	public IOZCategoryInfoList listCategoryInfos(Object caller, String userID,
			String categoryHeadFullPath, int perm, boolean maintenance)
			throws OZRepositoryException {

		OZConnection conn = null;
		Statement stmt = null;
		Statement stmtParent = null;
		String selectItem = "";
		ResultSet rset = null;

		try {
			conn = rdbUtil.getConn();
			stmt = conn.createStatement();
			stmtParent = conn.createStatement();

			byte retPerm;
			int userKey;
			int userAuth;
			Vector categoryIDs;

			int categoryKey = rdbUtil.getID(stmt, categoryHeadFullPath,"oz_category")[0];

			int[] userInfo = rdbUtil.getUserID(stmt, userID);
			userKey = userInfo[0];
			userAuth = userInfo[2];

			OZItemInfoListImpl itemInfoList = new OZItemInfoListImpl();
			ArrayList categoryPaths = new ArrayList();

			Vector tmpObjIDs = new Vector();
			tmpObjIDs.addElement(new Integer(categoryKey));
			Vector objectIDs = adapter.dbtree.getDescendantIds(stmt, "oz_category", tmpObjIDs);
			Object[] itemInfos = null;

			Hashtable objectPerm = new Hashtable();

			// 관리자는 전체 카테고리에 대한 권한을 갖는다.
			Vector executerIDs = new Vector();

			// Administrators and guests see the whole subtree, with retPerm 7 or 3. Their category
			// masks are not looked up.
			if (userAuth == RdbUserManager.ADMIN_ID) {
				categoryIDs = objectIDs;
				retPerm = (byte) (1 | 2 | 4);
			} else if (OZRDBUtil.isAccessGuestInt(userKey)) {
				categoryIDs = objectIDs;
				retPerm = (byte) (1 | 2);
			} else {
				int[] userPerm = { 0, 0, 0, 0, 0 };

				// 먼저 해당 카테고리에 대한 사용자 권한을 파악한다.
				userPerm = getCategoryPermission(stmt, userKey,
						adapter.makePermMask((byte) perm, 1), categoryKey);
				// A retPerm of 0 or below means the user has no requested bit on the head category
				// itself. The user then sees only the parts of the tree reached through other
				// grants.
				retPerm = adapter.makePermByte(userPerm, 1);

				executerIDs = getExecuterIds(
						stmt,
						userKey,
						adapterManager.with_G,
						adapterManager.with_GIPG);

				// 조회시 카테고리 트리 전체에 대한 전체 권한을 얻는다.
				itemInfos = rdbUtil.getPermObjectsWithPerm(stmt,	"oz_perm_category", adapter.makePermMask((byte) perm, 1),
						executerIDs, "", "", "");

				Vector filterObjectIDs = (Vector) itemInfos[0];
				objectPerm = (Hashtable) itemInfos[1];

				// 읽기 권한이 없다면, 아이템 중에 하나가 속한 하나의 경로만 출력한다.
				if (retPerm <= 0) {
					// 루트 카테고리에 대한 추가권한이 존재하는지 검색한다.
					int i;
					// If the head category is among the granted ids, the whole subtree is used. i
					// then stays at 0 or above; otherwise it ends at -1, which is tested further
					// down. After this assignment both names refer to the same Vector, so parent
					// ids appended below also land in objectIDs.
					for (i = filterObjectIDs.size() - 1; i >= 0; i--) {
						if (((Integer) filterObjectIDs.elementAt(i)).intValue() == categoryKey) {
							filterObjectIDs = objectIDs;
							break;
						}
					}

					// 만약 해당 경로에 대한 접근권한이 아니라면 그 안에 있는 아이템들의 권한을 체크한다.
					Vector permObjects = rdbUtil.getPermObjects(stmt, "oz_perm_item", adapter.makePermMask((byte) perm, 0), executerIDs);

					// The parent categories of items with their own grant are added, so a category
					// that only holds a granted item is still listed.
					if (permObjects.size() != 0) {
						String queryString = "SELECT DISTINCT p_id FROM oz_item WHERE "
								+ rdbUtil.makeParamString(permObjects, "id");

						Vector filterParentIDs = rdbUtil.executeQueryIntArray(stmt, queryString);

						int size2 = filterParentIDs.size();
						for (int j = size2 - 1; j >= 0; j--) {
							filterObjectIDs.addElement((Integer) filterParentIDs.elementAt(j));
						}

						// maintenance 모드일 경우 권한이 있는 아이템 정보를 함께 얻는다.
						if (maintenance) {
							// This result set is closed explicitly because stmt is reused for the
							// next query.
							queryString = "SELECT oz_item.*,        oz_user1.name  chkout_user_name,        oz_category.name category_name,        oz_category.full_path category_full_path , chkin_cmt   FROM oz_item, oz_user oz_user1, oz_user oz_user2, oz_category ,oz_item_history_ex  WHERE  "
									+ rdbUtil.makeParamString(permObjects, "oz_item.id")
									+ "   AND oz_category.id = oz_item.p_id"
									+ "   AND oz_user1.id = oz_item.chkout_uid "
									+ "   AND oz_user2.id = oz_item.u_id"
									+ " AND (oz_item.id=oz_item_history_ex.id AND oz_item.version=oz_item_history_ex.version) ";

							ResultSet itemRSet = rdbUtil.executeQuery(stmt, queryString);

							itemInfoList = adapter.makeItemInfoList(itemInfoList, itemRSet,
									(byte) 0, "", new Vector(), new Hashtable());
							itemRSet.close();
						}
					}

					// The full paths gathered here go to makeCategoryInfoList together with the
					// item infos.
					if (maintenance && filterObjectIDs.size() > 0) {
						String queryString = "SELECT oz_category.name category_name, oz_category.full_path category_full_path FROM oz_category  WHERE  "
								+ rdbUtil.makeParamString(filterObjectIDs, "oz_category.id");
						ResultSet catRSet = rdbUtil.executeQuery(stmt, queryString);
						while (catRSet.next()) {
							categoryPaths.add(catRSet.getString(2));
						}
						catRSet.close();
					}

					// 루트 카테고리에 대한 권한이 없으면 루트 바로 아래의 카테고리로 제한한다.
					if (i < 0) {
						// The list is replaced by column 1 of the ancestor rows whose P2.p_id is
						// the head category. When no granted id lies inside the subtree,
						// filterObjectIDs is left unchanged.
						Vector childIDs = intersectIds(objectIDs, filterObjectIDs);
						if (childIDs.size() > 0) {
							ResultSet categoryNames = adapter.dbtree.selectAncestors(stmt, "oz_category", childIDs, "", "",
									" AND P2.p_id = " + categoryKey);
							filterObjectIDs.clear();
							while (categoryNames.next()) {
								filterObjectIDs.addElement(new Integer(categoryNames.getInt(1)));
							}
							categoryNames.close();
						}
					}
				} else {
					// Any requested bit on the head category gives the whole subtree.
					filterObjectIDs = objectIDs;
				}

				categoryIDs = filterObjectIDs;

			}

			OZCategoryInfoListImpl ret = new OZCategoryInfoListImpl();
			// An empty id list returns an empty result without a query.
			if (categoryIDs.size() > 0) {
				String queryString = "";
				// This is a nested-set query: P1 is any category whose lft lies between P2.lft and
				// P2.rgt. For example, P2 with lft 2 and rgt 7 covers every P1 with lft 2 to 7.
				// DISTINCT removes the repeats when selected subtrees overlap. The outer join to
				// P3 keeps top-level categories, with null parent columns. ORDER BY lft gives tree
				// pre-order.
				if (maintenance) {
					queryString += "SELECT ";
					queryString += "distinct P1.*  , oz_user.name, P3.full_path p_full_path, P3.name p_name";
					queryString += " FROM oz_category  P1 LEFT OUTER JOIN oz_category P3 ON P1.p_id = P3.id, oz_category P2, oz_user";
					queryString += " WHERE P1.lft BETWEEN P2.lft AND P2.rgt";

					queryString += " AND " + rdbUtil.makeParamString(categoryIDs, "P2.id");

					queryString += " AND P2.u_id = oz_user.id";

					queryString += " ORDER BY P1.lft";

					rset = rdbUtil.executeQuery(stmt, queryString);

					Vector histIDs = new Vector();
					adapter.makeCategoryInfoList(ret, rset,
							histIDs, retPerm, executerIDs, objectPerm, itemInfoList.getItemInfos(),
							(String[]) categoryPaths.toArray(new String[categoryPaths.size()]));
				} else {
					// stmtParent goes to makeCategoryInfoList so its lookups do not close rset,
					// which is open on stmt.
					rset = adapter.dbtree.selectDescendants(stmt,
							"oz_category",
							categoryIDs, " , oz_user.name ", " , oz_user ",
							" AND P2.u_id = oz_user.id ");

					// makeCategoryInfoList receives a fresh Vector, not the ids used for the
					// query.
					categoryIDs = new Vector();

					adapter.makeCategoryInfoList(stmtParent, ret, rset,
							categoryIDs, retPerm, executerIDs, objectPerm);
				}
			}

			return ret;
		} catch (Exception ex) {
			String errMsg = new StringBuilder().append("fail to get child category list of category(").append("cid:").append(categoryHeadFullPath).append(") auth to user(uid:").append(userID).append(") ").append("with permission over '").append(OZRDBRepositoryAdapter.makePermString((byte) perm)).append("'").toString();
			conn.rollback();
			log.error(errMsg + ex.getMessage(), ex);
			throw new OZRepositoryException(10607014, errMsg + ex.getMessage());
		} finally {
			CloseUtil.closeQuietly(rset);
			CloseUtil.closeQuietly(stmt);
			CloseUtil.closeQuietly(stmtParent);
			rdbUtil.freeConn(conn);
		}
	}

	public int getAccessTypeAuthUserItem() {
		return 61440;
	}

	/**
	 * 사용자에게 아이템에 대한 권한을 부여한다.
	 * 
	 * @param caller
	 *            caller 인스턴스를 전달한다. 공백일 경우 guest 권한을 갖는다.
	 * @param userID
	 *            사용자의 ID.
	 * @param itemID
	 *            권한이 부여될 아이템 ID.
	 * @param perm
	 *            부여할 권한. getAccessTypeAuthUserItem() 함수로 얻을 수 있는 access type
	 *            변수에 대한 bit-or 의 결과이다. <br>
	 *            아래와 같이 사용가능하다.<br>
	 *            <br>
	 *            ACCESS_TYPE_READ : 해당 아이템에 대한 read access 권한을 부여. <br>
	 *            ACCESS_TYPE_READ | ACCESS_TYPE_DELETE : 해당 아이템에 대하여 read/ delete
	 *            access 권한을 부여. <br>
	 *            0 : 권한 부여 대상이(user) 추가되지 않을 경우엔 0을 전달하면 된다.<br>
	 * @param cmt
	 *            권한 설정시 입력한 코멘트.
	 * @return 수정이 완료된 후 true를 리턴한다.
	 * @throws OZRepositoryException
	 *             에러가 있을 경우 발생.
	 */
	public boolean modifyItemUserAuth(Object caller, String userID,
			String itemID, int perm, String cmt)
			throws OZRepositoryException {

		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rset = null;
		int itemKey;
		int userKey;
		int userAuth;
		int currentExecuter;

		try {
			conn = rdbUtil.getConn();
			stmt = conn.createStatement();

			itemKey = rdbUtil.getID(stmt, itemID,
					"oz_item")[0];
			int[] userInfo = rdbUtil.getUserID(stmt, userID);
			userKey = userInfo[0];
			userAuth = userInfo[1];

			// As with categories, admin and guest targets are rejected, and the exception is
			// rewrapped with code 10608001.
			if (userInfo[2] == RdbUserManager.ADMIN_ID) {
				throw new OZRepositoryException(
						"permission of admin account is not changable");
			}
			if (OZRDBUtil.isAccessGuestInt(userKey)) {
				throw new OZRepositoryException(
						"permission of guest account is not changable");
			}

			// item 에 대한 변경 권한이 있는지 파악한다.
			boolean isAdmin = adapter.getRepositoryUser().isCheckAdmin(caller,
					caller.toString());
			if (!isAdmin) {
				if (!adapter.getAuth().hasUserPermission(caller.toString(),
						adapter.makePermMask(
								(byte) 4, 0),
						itemID)) {

					throw new OZRepositoryException(
							10702009,
							caller + " is not permission by item : " + itemID);
				}
			}

			int[] executerInfo = rdbUtil.getUserID(stmt, caller.toString());
			currentExecuter = executerInfo[0];
			int access = executerInfo[1];

			// A perm of 0 removes the grant row instead of writing zero masks.
			if (perm == 0) {
				String updateSQL = "DELETE FROM oz_perm_item WHERE executer_id = "
						+ userKey + " and object_id = "
						+ itemKey;
				rdbUtil.executeQueryUpdate(stmt, updateSQL);
			} else {
				updateObjectAuth(stmt, userKey, itemKey, (byte) perm, 0);
			}

			if (isAdmin) {
				String description = rdbUtil.makeQueryString("Item : "
						+ itemID + ", User : " + userID);
				String updateSQL = "INSERT INTO oz_user_history VALUES("
						+ rdbUtil.toDateType(new Date())
						+ ","
						+ 26
						+ ",'"
						+ description
						+ "','"
						+ rdbUtil.makeQueryString(String.valueOf(cmt))
						+ "','"
						+ rdbUtil.makeQueryString(caller.toString()) + "'" + ")";

				rdbUtil.executeQueryUpdate(stmt, updateSQL);
			}

			return true;
		} catch (Exception ex) {
			String errMsg = new StringBuilder().append("fail to update user permission to item: ").toString();
			conn.rollback();
			log.error(errMsg + ex.getMessage(), ex);
			throw new OZRepositoryException(10608001, errMsg + ex.getMessage());
		} finally {
			CloseUtil.closeQuietly(rset);
			CloseUtil.closeQuietly(stmt);
			rdbUtil.freeConn(conn);
		}
	}

	/**
	 * 주어진 사용자가 주어진 아이템에 갖고 있는 권한 정보를 돌려준다.
	 * 
	 * @param caller
	 *            caller 인스턴스를 전달한다. 공백일 경우 guest 권한을 갖는다.
	 * @param userID
	 *            사용자 ID
	 * @param itemID
	 *            아이템 full path
	 * @return 권한
	 * @throws OZRepositoryException
	 *             에러가 있을 경우 발생한다.
	 */
	public int getUserAuthToItem(Object caller, String userID, String itemID)
			throws OZRepositoryException {

		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rset = null;
		int itemKey;
		int userKey;
		Vector executerIDs = null;
		Vector objectIDs;
		int[] userPerm;

		try {
			conn = rdbUtil.getConn();
			stmt = conn.createStatement();

			itemKey = rdbUtil.getID(stmt, itemID,
					"oz_item")[0];
			int[] executerInfo = rdbUtil.getUserID(stmt, userID);
			userKey = executerInfo[0];

			// Same shortcut as getUserAuthToCategory: 7 for administrators and 3 for guests, both
			// returned before the item's grants are read.
			if (executerInfo[2] == RdbUserManager.ADMIN_ID
					|| getOZRepository().getRepositoryUser().isCheckAdmin(
							caller, userID)) {
				// 관리자일 경우 무조건 Supervisor권한
				return 7;
			}
			if (OZRDBUtil.isAccessGuestInt(userKey)) {
				// guest일 경우
				return 3;
			}

			executerIDs = getExecuterIds(stmt, userKey,
					adapterManager.with_G,
					adapterManager.with_GIPG);
			objectIDs = new Vector();
			objectIDs.addElement(new Integer(itemKey));
			userPerm = rdbUtil.getPermByExeObj(stmt, "oz_perm_item", executerIDs, objectIDs);

			byte retPerm = adapter.makePermByte(userPerm, 0);
			return retPerm;
		} catch (Exception ex) {
			String errMsg = new StringBuilder().append("fail to get user permission to item: ").toString();
			conn.rollback();
			log.error(errMsg + ex.getMessage(), ex);
			throw new OZRepositoryException(10608005, errMsg + ex.getMessage());
		} finally {
			CloseUtil.closeQuietly(rset);
			CloseUtil.closeQuietly(stmt);
			rdbUtil.freeConn(conn);
		}
	}

	/**
	 * 주어진 아이템에 권한을 가진 사용자 정보 리스트를 돌려준다.
	 * 
	 * @param caller
	 *            caller 인스턴스를 전달한다. 공백일 경우 guest 권한을 갖는다.
	 * @param itemFullPath
	 *            사용자 설정을 조회할 아이템 full path
	 * @param perm
	 *            권한 부여 대상 사용자를 조회할 권한 <br>
	 *            getAccessTypeAuthUserCategory() 함수로 얻을 수 있는 access type 변수에
	 *            대한 bit-or 의 결과이다.<br>
	 *            아래와 같이 사용가능하다.<br>
	 *            <br>
	 *            ACCESS_TYPE_READ : 주어진 아이템에 대한 read access 권한이 있는 모든 사용자 리스트 <br>
	 *            ACCESS_TYPE_READ | ACCESS_TYPE_DELETE : 주어진 아이템에 대한 read/ delete
	 *            access 권한이 있는 모든 사용자 리스트<br>
	 * @exception OZRepositoryException
	 *                에러가 있을 경우 발생한다.
	 * @return oz.repository ozx adapter 패키지 내의 IOZUserInfoList 의 impl 함수를
	 *         돌려준다.
	 */
	public IOZUserInfoList getUserListAuthToItem(Object caller,
			String itemFullPath, int perm) throws OZRepositoryException {

		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rset = null;
		int itemID;

		try {
			conn = rdbUtil.getConn();
			stmt = conn.createStatement();

			itemID = rdbUtil.getID(stmt, itemFullPath,
					"oz_item")[0];

			Vector objectIDs = new Vector();
			objectIDs.addElement(new Integer(itemID));

			Object[] userIDObjs = rdbUtil.getPermExecutersWithPerm(stmt,
					"oz_perm_item", adapter
							.makePermMask((byte) perm, 0), objectIDs);
			Vector userIDs = (Vector) userIDObjs[0];
			Hashtable userHash = (Hashtable) userIDObjs[1];
			String fullPath = null;
			// Perms are matched under keys of the form "userId-itemKey".
			return buildUserInfoList(caller, userIDs, "" + itemID, userHash);
		} catch (Exception ex) {
			String errMsg = new StringBuilder().append("fail to rollback item: ").toString();
			conn.rollback();
			log.error(errMsg + ex.getMessage(), ex);
			throw new OZRepositoryException(10605034, errMsg + ex.getMessage());
		} finally {
			CloseUtil.closeQuietly(rset);
			CloseUtil.closeQuietly(stmt);
			rdbUtil.freeConn(conn);
		}
	}

	public IOZUserInfoList listUserInfos(Object caller, String itemFullPath,
			int perm, boolean system) throws OZRepositoryException {

		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rset = null;

		try {
			conn = rdbUtil.getConn();
			stmt = conn.createStatement();

			int[] intArray = rdbUtil.getID(stmt, itemFullPath,
					"oz_item");
			int itemKey = intArray[0];

			Vector objectIDs = new Vector();
			objectIDs.addElement(new Integer(itemKey));

			Object[] userIDObjs = rdbUtil.getPermExecutersWithPerm(stmt,
					"oz_perm_item", adapter
							.makePermMask((byte) perm, 0), objectIDs);
			Vector userIDs = (Vector) userIDObjs[0];
			Hashtable userHash = (Hashtable) userIDObjs[1];
			OZUserInfoListImpl userInfoList = buildUserInfoList(caller, userIDs, "" + itemKey, userHash);

			int parentKey = intArray[1];

			// Unlike listGroupInfos, this list starts empty, so the category chain begins at the
			// item's parent and does not include the item key.
			Vector objectIDs2 = new Vector();
			Hashtable categoryParent = loadCategoryParentMap();
			loadAncestors(categoryParent, objectIDs2, parentKey);

			Object[] userIDObjs2 = rdbUtil.getPermExecutersWithPerm(stmt,
					"oz_perm_category", adapter
							.makePermMask((byte) perm, 1), objectIDs2);
			Vector userIDs2 = (Vector) userIDObjs2[0];
			Hashtable userHash2 = (Hashtable) userIDObjs2[1];
	        Enumeration e = userHash2.keys();
	        String path = "";
	        if(e.hasMoreElements()){
	        	String key = (String)e.nextElement();
	        	int ind = key.indexOf("-", 1);
	        	path = key.substring(ind + 1);
	        }

			OZUserInfoListImpl userInfoList2 = buildUserInfoList(caller, userIDs2, path, userHash2);

	        IOZUserInfo[] userInfos = userInfoList2.getUserInfos();
	        for(int i=0 ; i < userInfos.length ; i++){
	        	boolean isAdded = false;
	        	IOZUserInfo userInfo = userInfos[i];
	        	IOZUserInfo[] userInfos1 = userInfoList.getUserInfos();
	        	for(int j=0 ; j < userInfos1.length ; j++){
	        		IOZUserInfo userInfo1 = userInfos1[j];
	   	    		if (userInfo1.getUserID().equals(userInfo.getUserID())) {
	   	    			isAdded = true;
	   	    			break;
	   	    		}
	        	}
		      	if (!isAdded) {
	      			// 아직 없는 사용자만 추가한다.
	      			userInfoList.addUserInfo(userInfo);
	        	}
	        }
			
	        return userInfoList;
		} catch (Exception ex) {
			String errMsg = new StringBuilder().append("fail to rollback item: ").toString();
			conn.rollback();
			log.error(errMsg + ex.getMessage(), ex);
			throw new OZRepositoryException(10605034, errMsg + ex.getMessage());
		} finally {
			// Here rset and stmt are closed directly, and any exception from closing is ignored.
			try {
				if(rset != null) rset.close();
				if(stmt != null) stmt.close();
				rset = null;
				stmt = null;
			}catch(Exception e){}
			rdbUtil.freeConn(conn);
		}
	}

	/**
	 * The join keeps only categories whose parent row exists, so categories whose parent is
	 * missing from oz_category are not in the map.
	 */
	static String categoryParentQuery = "SELECT P1.id,P1.p_id,P1.name,P1.full_path FROM oz_category P1, oz_category P2 WHERE P1.p_id=P2.id";

	// 카테고리의 아이디와 패런트 아이디를 읽어온다.
	private Hashtable loadCategoryParentMap() {
		Hashtable categoryParent = new Hashtable();
		// Seeding 0 → -1 ends every chain that reaches id 0. loadAncestors adds 0, and the lookup
		// for -1 finds no key.
		categoryParent.put(0, -1);
		OZConnection con = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			con = rdbUtil.getConn();
			st = con.prepareStatement(categoryParentQuery);
			rs = st.executeQuery();
			while(rs.next()) categoryParent.put(rs.getInt(1), rs.getInt(2));
		} catch (Exception exception) {
			// A read failure is logged and not thrown. The map returned may be partial, which
			// shortens the ancestor chains built from it.
			String errMsg = new StringBuilder().append("fail to read category info list: ").toString();
			con.rollback();
			log.error(errMsg + exception.getMessage(), exception);
		} finally {
			CloseUtil.closeQuietly(rs);
			CloseUtil.closeQuietly(st);
			rdbUtil.freeConn(con);
		}
		return categoryParent;
	}

	//모든 부모 카테고리 까지 모두 얻어온다.
	private void loadAncestors(Hashtable categoryParent, Vector ancestors,
			int categoryID) {
		// Recursion stops at the first id that is not a key. With {0→-1, 4→0, 9→4}, a call with 9
		// adds 9, 4 and 0. A p_id cycle would never reach such an id. The int argument autoboxes
		// to Integer, which matches the keys stored from getInt.
		if (categoryParent.containsKey(categoryID)) {
			int parentID = ((Integer) categoryParent.get(categoryID))
					.intValue();
			ancestors.add(categoryID);
			loadAncestors(categoryParent, ancestors, parentID);
		}
	}

	private OZUserInfoListImpl buildUserInfoList(Object caller,
			Vector userIDs, String fullPath, Hashtable names) throws OZRepositoryException {
		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rset = null;

		try {
			conn = rdbUtil.getConn();
			stmt = conn.createStatement();

			String queryString;

			OZUserInfoListImpl userInfoList = new OZUserInfoListImpl();

			// A null userIDs lists every user with their group. An empty Vector returns an empty
			// list without a query.
			if (userIDs == null) {
				queryString = "SELECT distinct oz_user.*, oz_group.full_path as gpath, oz_group.name as gname  FROM oz_user, oz_group WHERE oz_user.p_id = oz_group.id";
			} 
			else {
				int size = userIDs.size();
				if (size <= 0) {
					return userInfoList;
				}
				queryString = "SELECT distinct oz_user.*, oz_group.full_path as gpath, oz_group.name as gname  FROM oz_user, oz_group  WHERE "
						+ rdbUtil.makeParamString(userIDs, "oz_user.id") + "   AND oz_user.p_id = oz_group.id";
			}

			rset = rdbUtil.executeQuery(stmt, queryString);


			OZUserInfoImpl userInfo = null;

			while (rset.next()) {
				String id = rset.getString("id");
				System.out.println("id="+id);
				userInfo = new OZUserInfoImpl();
				userInfo.setUserID(rset.getString("name"));
				userInfo.setUserName(rset.getString("name"));
				userInfo.setDesc(rset.getString("description"));
				userInfo.setGroupID(rset.getString("gpath"));
				userInfo.setGroupName(rset.getString("gname"));
				// A NULL last_login_time or update_time raises NullPointerException, which the
				// catch reports as 10605029.
				userInfo.setLastLoginTime(rset.getTimestamp(
						"last_login_time").getTime());
				userInfo.setLoggedin(rset.getInt("is_logged_in") == 1); // 로그인상태
				userInfo.setLoginEnabled(rset.getInt("login_enabled") == 1);
				userInfo.setLoginIP(rset.getString("login_ip"));
				userInfo.setPassword(rset.getString("passwd"));

				userInfo.setSessionID(rset.getString("user_session"));
				userInfo.setUpdateUserTime(rset.getTimestamp("update_time").getTime());
				userInfo.setAllowip(rset.getString("allow_ip"));
				// Both user ID and user name come from the name column. The perm is matched under
				// "id-fullPath", where id is the numeric oz_user.id.
				int[] perm = (int[]) names.get("" + rset.getString("id") + "-" + fullPath);
				if (perm != null) {
					userInfo.setPerm(adapter.makePermByte(perm,	0));
				}
				userInfoList.addUserInfo(userInfo);
			}
			// A guest caller always gets the guest entry appended, even if it matched no grant.
			if (OZRDBUtil.isAccessGuest(caller.toString())) {
				userInfoList.addUserInfo(OZRDBUtil.getGuestUserInfo());
			}
			return userInfoList;
		} catch (Exception ex) {
			String errMsg = new StringBuilder().append("fail to read user info list: ").toString();
			conn.rollback();
			log.error(errMsg + ex.getMessage(), ex);
			throw new OZRepositoryException(10605029, errMsg + ex.getMessage());
		} finally {
			CloseUtil.closeQuietly(rset);
			CloseUtil.closeQuietly(stmt);
			rdbUtil.freeConn(conn);
		}
	}

	/**
	 * 루트 카테고리에서 주어진 사용자가 권한을 가진 아이템 리스트를 돌려준다.
	 * 
	 * @param caller
	 *            caller 인스턴스를 전달한다. 공백일 경우 guest 권한을 갖는다.
	 * @param userID
	 *            사용자 ID
	 * @param perm
	 *            권한 부여 대상 아이템을 조회할 권한 <br>
	 *            getAccessTypeAuthUserItem() 함수로 얻을 수 있는 access type 변수에 대한
	 *            bit-or 의 결과이다. <br>
	 *            아래와 같이 사용가능하다.<br>
	 *            <br>
	 *            ACCESS_TYPE_READ : 루트 카테고리에서 read access 권한을 갖는 아이템 리스트<br>
	 *            ACCESS_TYPE_READ | ACCESS_TYPE_CHANGE : 루트 카테고리에서 read/ change access
	 *            권한을 갖는 아이템 리스트<br>
	 * @return ozx adapter.base 패키지 내의 IOZItemInfoList 의 impl 함수를 돌려준다.
	 * @throws OZRepositoryException
	 *             에러가 있을 경우 발생한다.
	 */
	public IOZItemInfoList getItemListAuthToUser(Object caller, String userID,
			int perm) throws OZRepositoryException {
		return this.getItemListAuthToUserInCategory(caller, userID, "/", perm);
	}

	/**
	 * The result holds the executer's p_id values when isGroup is set, replaced by getAncestorIds
	 * of those ids when isAllGropus is set, and then executerKey itself at the end.
	 */
	public Vector getExecuterIds(Statement stmt, int executerKey,
			boolean isGroup, boolean isAllGropus) throws OZRepositoryException {
		Vector executerIDs = new Vector();

		if (executerKey >= Integer.MIN_VALUE) {
			if (isGroup) {
				String queryString = "SELECT p_id FROM oz_user WHERE id = "
						+ executerKey;
				executerIDs = rdbUtil.executeQueryIntArray(stmt, queryString);
			}
		} else // public..
		{
			executerIDs.addElement(new Integer(executerKey));
		}

		if (isAllGropus) {
			executerIDs = adapter.dbtree.getAncestorIds(stmt, "oz_group", executerIDs);
		}

		if (executerKey >= Integer.MIN_VALUE) {
			executerIDs.addElement(new Integer(executerKey));
		}

		return executerIDs;
	}

	public boolean hasUserPermission(String executer, int[] perm,
			String objectFullPath) throws OZRepositoryException {
		// A guest is decided from perm[0] alone, without reading the database: values of 2 or
		// below are allowed.
		if (OZRDBUtil.isAccessGuest(executer)) {
			// guest 는 perm[0] 이 2 이하일 때만 허용한다.
			if (perm[0] <= 2)
				return true;
			return false;
		}

		OZConnection conn = null;
		Statement stmt = null;
		String selectItem = "";
		ResultSet rset = null;
		Vector userIDs = new Vector();
		Vector objectIDs = new Vector();

		try {
			conn = rdbUtil.getConn();
			stmt = conn.createStatement();

			// user id
			int executerKey = Integer.MIN_VALUE;
			String queryString;

			// executerKey stays Integer.MIN_VALUE when with_G is off or no user has that name, and
			// that value is still added as an executer id. If several rows share the name, the
			// last row's key is used.
			if (adapterManager.with_G) {
				queryString = "SELECT id, p_id FROM oz_user WHERE name = '"
						+ rdbUtil.makeQueryString(executer) + "'";

				rset = rdbUtil.executeQuery(stmt, queryString);

				while (rset.next()) {
					executerKey = rset.getInt(1);
					userIDs.add(new Integer(rset.getInt(2)));
				}

				rset.close();
			}

			if (adapterManager.with_GIPG) {
				userIDs = adapter.dbtree.getAncestorIds(stmt, "oz_group", userIDs);
			}

			userIDs.addElement(new Integer(executerKey));

			int itemID = Integer.MIN_VALUE;
			// objectIDs holds the item's parent category, not the item. itemID stays
			// Integer.MIN_VALUE when with_C is off or the path matches no item.
			if (adapterManager.with_C) {
				queryString = "SELECT id, p_id FROM oz_item WHERE full_path = '"
						+ rdbUtil.makeQueryString(objectFullPath) + "'";

				rset = rdbUtil.executeQuery(stmt, queryString);

				while (rset.next()) {
					itemID = rset.getInt(1);
					objectIDs.add(new Integer(rset.getInt(2)));
				}

				rset.close();
			}

			if (adapterManager.with_CIPC) {
				objectIDs = adapter.dbtree.getAncestorIds(stmt,
						"oz_category",
						objectIDs);
			}
			// check category permission
			if (rdbUtil.getPermCount(stmt,
					"oz_perm_category", perm,
					objectIDs, userIDs) > 0) {
				return true;
			} else {
				// A category grant on the parent or, with with_CIPC, on its ancestors is enough.
				// Only if none exists is the item's own grant checked.
				objectIDs.clear();
				objectIDs.addElement(new Integer(itemID));

				if (rdbUtil.getPermCount(stmt,
						"oz_perm_item", perm,
						objectIDs, userIDs) > 0) {
					return true;
				} else {
					return false;
				}
			}
		} catch (Exception ex) {
			conn.rollback();
			log.error(ex.getMessage(), ex);
			throw new OZRepositoryException(ex.getMessage());
		} finally {
			CloseUtil.closeQuietly(rset);
			CloseUtil.closeQuietly(stmt);
			rdbUtil.freeConn(conn);
		}
	}

	/**
	 * Same rule as hasUserPermission, but for a category key: the category itself is always
	 * included, plus its ancestors when with_CIPC is set.
	 */
	public boolean hasCategoryPermission(int executerKey, 
			int[] perm, int categoryID) throws OZRepositoryException {
		if(OZRDBUtil.isAccessGuestInt(executerKey)) {
			// guest 는 perm[0] 이 2 이하일 때만 허용한다.
			if(perm[0] <= 2 ) return true;
			else return false;
		}
		
		OZConnection conn = null;
		Statement stmt = null;
		String selectItem = "";
		ResultSet rset = null;
		Vector userIDs = new Vector();
		Vector objectIDs = new Vector();

		try {
			conn = rdbUtil.getConn();
			stmt = conn.createStatement();

			// user id
			String queryString;

			if (adapterManager.with_G) {
				queryString = "SELECT p_id FROM oz_user WHERE id = "
						+ executerKey;
				userIDs = rdbUtil.executeQueryIntArray(stmt, queryString);
			}

			if (adapterManager.with_GIPG) {
				userIDs = adapter.dbtree.getAncestorIds(stmt, "oz_group", userIDs);
			}
			userIDs.addElement(new Integer(executerKey));

			objectIDs.addElement(new Integer(categoryID));

			if (adapterManager.with_CIPC) {
				objectIDs = adapter.dbtree.getAncestorIds(stmt,
						"oz_category",
						objectIDs);
			}

			// check category permission
			if (rdbUtil.getPermCount(stmt,
					"oz_perm_category", perm,
					objectIDs, userIDs) > 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			conn.rollback();
			log.error(ex.getMessage(), ex);
			throw new OZRepositoryException(ex.getMessage());
		} finally {
			CloseUtil.closeQuietly(rset);
			CloseUtil.closeQuietly(stmt);
			rdbUtil.freeConn(conn);
		}
	}

	/**
	 * This runs on the caller's Statement and does not close it. Any ResultSet the caller still
	 * has open on stmt is closed when these queries run.
	 */
	public int[] getCategoryPermission(Statement stmt, int executerKey,
			int[] perm, int categoryID) throws OZRepositoryException {
		String queryString;
		Vector userIDs = new Vector();
		Vector objectIDs = new Vector();

		// user id
		if (adapterManager.with_G) {
			queryString = "SELECT p_id FROM oz_user WHERE id = " + executerKey;
			userIDs = rdbUtil.executeQueryIntArray(stmt, queryString);
		}

		if (adapterManager.with_GIPG) {
			userIDs = adapter.dbtree.getAncestorIds(stmt, "oz_group", userIDs);
		}

		userIDs.addElement(new Integer(executerKey));

		// With neither with_CIPC nor with_C set, objectIDs stays empty when passed to getMaxPerm.
		if (adapterManager.with_CIPC) {
			objectIDs.addElement(new Integer(categoryID));
			objectIDs = adapter.dbtree.getAncestorIds(stmt,
					"oz_category",
					objectIDs);
		} else if(adapterManager.with_C) objectIDs.addElement(
				new Integer(categoryID));

		// check category permission
		return rdbUtil.getMaxPerm(stmt,
				"oz_perm_category", perm,
				objectIDs, userIDs);
	}

	/**
	 * The index is the tableKey used by updateObjectAuth and makePermMask: 0 item, 1 category, 2
	 * user, 3 group.
	 */
	protected String[] PERM_TABLE_NAME = {
			"oz_perm_item",
			"oz_perm_category",
			"oz_perm_user",
			"oz_perm_group" };

	/**
	 * Writes a permission row by trying an UPDATE first and inserting only when no row matched.
	 * The INSERT values run execuID, objectID, then mask1 to mask5, and must match the table's
	 * column order because no column list is given.
	 */
	protected int updateObjectAuth(Statement stmt, int execuID,
			int objectID, byte perm, int tableKey) throws OZRepositoryException {
		String queryString;
		int[] myPerm = adapter.makePermMask(perm, tableKey);
		queryString = "UPDATE " + PERM_TABLE_NAME[tableKey] + "   SET mask1 = "
				+ myPerm[0] + ", " + "       mask2 = " + myPerm[1] + ", "
				+ "       mask3 = " + myPerm[2] + ", " + "       mask4 = "
				+ myPerm[3] + ", " + "       mask5 = " + myPerm[4]
				+ " WHERE object_id = " + objectID
				+ "   AND executer_id = " + execuID;

		int status = rdbUtil.executeQueryUpdate(stmt, queryString);
		// A status of 0 means no row exists for this executer and object pair.
		if(status == 0) {
			queryString = "INSERT INTO "
					+ PERM_TABLE_NAME[tableKey]
					+ " VALUES("
					+ execuID + ", " + objectID + ", "
					+ myPerm[0] + ", " + myPerm[1] + ", "
					+ myPerm[2] + ", " + myPerm[3] + ", "
					+ myPerm[4] + ")";
			
			status = rdbUtil.executeQueryUpdate(stmt, queryString);
		}
		// Returns the affected row count of whichever statement ran last.
		return status; 
	}

}

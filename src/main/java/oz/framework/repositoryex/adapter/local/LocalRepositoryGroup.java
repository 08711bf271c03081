/*
 * Presents the local repository as one root group "/" holding two fixed users, admin and guest.
 * getGroupInfo returns a freshly built root-group record, getUserInfoListInGroup fetches both
 * users through the adapter's user component, getGroupIdOfUser answers "/" for anyone, and admin
 * checks are delegated to that component's isCheckAdmin. Group creation, editing, transfer,
 * subgroup and admin-list calls throw OZRepositoryException 10611001. The overloads taking
 * user_langRef forward to those calls, so they throw it as well. No method that returns a result
 * reads its groupID argument.
 */
package oz.framework.repositoryex.adapter.local;

import com.forcs.log4oz.OZLog;

import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.OZRepositoryGroup;
import oz.framework.repositoryex.adapter.impl.OZGroupInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoListImpl;
import oz.framework.repositoryex.info.IOZGroupInfo;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.framework.repositoryex.info.IOZUserInfoList;

public class LocalRepositoryGroup implements OZRepositoryGroup {
	private OZLocalRepositoryAdapter adapter = null;
	/**
	 * Looked up once in the constructor; if OZRepositoryAdapterFactory.getInstance throws, the
	 * exception is swallowed and this stays null.
	 */
	private OZRepositoryAdapterManager adapterManager = null;
	public OZLog log = null;

	public LocalRepositoryGroup(OZLocalRepositoryAdapter adapter, OZLog log) {
		this.adapter = adapter;
		this.log = log;
		try {
			adapterManager = OZRepositoryAdapterFactory.getInstance();
		}catch(Exception e) {
		}
	}

	public int getAccessTypeGroup() {
		return 74944;
	}
	
	/**
	 * Returns the same adapter object passed to the constructor, typed as IOZRepository.
	 */
	public IOZRepository getOZRepository() throws OZRepositoryException {
		return this.adapter;
	}

	public String createGroup(Object user, String groupID, String groupName, String description)
			throws OZRepositoryException {
		// Every throwing method in this class uses code 10611001 with the message "Not
		// supported.", so callers can treat them alike.
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public String modifyGroupName(Object user, String groupID, String groupName)
			throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public boolean modifyGroupDesc(Object user, String groupID, String desc)
			throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public boolean deleteGroup(Object user, String groupID)
			throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public String createUserInGroup(Object user, String groupID, String userID, String userName, String password)
			throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public boolean transferGroup(Object user, String targetGroupID, String groupID)
			throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public boolean transferUser(Object user, String targetGroupID, String userID)
			throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public IOZUserInfoList getUserInfoListInGroup(Object user, String groupID)
			throws OZRepositoryException {
		OZUserInfoListImpl list = new OZUserInfoListImpl();
		// groupID is not read: whatever group is asked for, the list holds the admin entry first
		// and the guest entry second, each looked up on behalf of the calling user.
		list.addUserInfo(adapter.getRepositoryUser().getUserInfo(user, OZLocalRepositoryAdapter.ADMIN_ID));
		list.addUserInfo(adapter.getRepositoryUser().getUserInfo(user, OZLocalRepositoryAdapter.GUEST_ID));
		return list;
	}

	public IOZGroupInfo getGroupInfo(Object user, String groupID)
			throws OZRepositoryException {
		// A new object is built on every call, so changes a caller makes to it never reach later
		// results. All fields are fixed, with an empty name and description, no parent and update
		// time 0.
		OZGroupInfoImpl info = new OZGroupInfoImpl();
		info.setGroupID("/");
		info.setGroupName("");
		info.setDesc("");
		info.setParentGroupID("");
		info.setParentGroupName("");
		info.setUpdateTime(0L);
		info.setPerm(7);
		return info;
	}

	public IOZGroupInfoList getSubGroupInfoList(Object user, String groupID)
			throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public IOZGroupInfo getParentGroupInfo(Object user, String groupID)
			throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public String getGroupIdOfUser(Object user, String userID)
		throws OZRepositoryException {
		// Matches the "/" group ID that getGroupInfo reports, so every user maps to the single
		// root group.
		return "/";
	}

	public boolean addGroupAdmin(Object user, String groupID, String userID)
		throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public boolean removeGroupAdmin(Object user, String groupID, String userID)
		throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public boolean isUserGroupAdmin(Object user, String userID, String groupID)
		throws OZRepositoryException {
		// Admin status depends only on userID as judged by isCheckAdmin; groupID plays no part.
		return adapter.getRepositoryUser().isCheckAdmin(user, userID);
	}

	public boolean isUserGroupAdmin(Object user, String userID, String groupID, boolean includeSubgroup)
		throws OZRepositoryException {
		// includeSubgroup is ignored as well, so this gives the same answer as the three-argument
		// overload.
		return adapter.getRepositoryUser().isCheckAdmin(user, userID);
	}

	public IOZUserInfoList getUserAdminListInGroup(Object user, String groupID)
		throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public IOZGroupInfoList getGroupInfoListInGroup(Object user, String groupID, boolean isInRecursive)
		throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public IOZGroupInfoList getAuthGroupInfoList(Object user, String groupID)
		throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	/**
	 * Drops user_langRef and calls the four-argument createGroup, which always throws 10611001.
	 * Each overload below follows the same pattern and forwards to a method that always throws, so
	 * none of them can succeed.
	 */
	public String createGroup(Object user, String groupName, String groupComment, String parentGroupID,
			String user_langRef) throws OZRepositoryException {
		return this.createGroup(user, groupName, groupComment, parentGroupID);
	}

	public String modifyGroupName(Object user, String groupID, String groupComment, String user_langRef)
			throws OZRepositoryException {
		return this.modifyGroupName(user, groupID, groupComment);
	}

	public boolean hasTheGroup(Object user, String groupID) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public boolean deleteGroup(Object user, String groupID, String user_langRef)
			throws OZRepositoryException {
		return this.deleteGroup(user, groupID);
	}

	public String createUserInGroup(Object user, String groupID, String userComment, String userLoginName,
			String password, String user_langRef) throws OZRepositoryException {
		return this.createUserInGroup(user, groupID, userComment, userLoginName, password);
	}

	public boolean transferUser(Object user, String userID, String groupID, String user_langRef)
			throws OZRepositoryException {
		return this.transferUser(user, userID, groupID);
	}

	public boolean transferGroup(Object user, String groupID, String targetGroupID, String user_langRef)
			throws OZRepositoryException {
		return this.transferGroup(user, groupID, targetGroupID);
	}

	public boolean addGroupAdmin(Object user, String groupID, String userID, String user_langRef)
			throws OZRepositoryException {
		return this.addGroupAdmin(user, groupID, userID);
	}

	public boolean removeGroupAdmin(Object user, String groupID, String userID, String user_langRef)
			throws OZRepositoryException {
		return this.removeGroupAdmin(user, groupID, userID);
	}
}

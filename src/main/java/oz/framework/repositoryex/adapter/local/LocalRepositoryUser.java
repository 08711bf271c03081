/*
 * Manages user accounts for a local repository that knows only two accounts, an admin and a guest.
 * Their IDs and the admin's encrypted password are static fields on OZLocalRepositoryAdapter, so
 * every instance sees the same values. Renames and password changes write through
 * OZLocalRepositoryAdapter.savePassword and then update those static fields. Reads build user info
 * on the fly from the same static fields. Creating, deleting, group, admin-list and history
 * operations throw an OZRepositoryException, and the extra overloads delegate to the fuller ones.
 */
package oz.framework.repositoryex.adapter.local;

import com.forcs.log4oz.OZLog;

import oz.framework.cp.message.repository.OZCompatiblizer;
import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryUser;
import oz.framework.repositoryex.adapter.impl.OZUserInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoListImpl;
import oz.framework.repositoryex.info.IOZUserHistoryInfoList;
import oz.framework.repositoryex.info.IOZUserInfo;
import oz.framework.repositoryex.info.IOZUserInfoList;

public class LocalRepositoryUser implements OZRepositoryUser {

	/**
	 * Read only in getUserInfo, where it is cast to OZLocalRepositoryAdapter, so for the admin ID
	 * it must be that type or a ClassCastException results.
	 */
	private IOZRepository repository = null;
	/**
	 * Used only to log a failed admin password check in checkUserPwd, so a null log causes a
	 * NullPointerException on that path alone.
	 */
	public OZLog log = null;
	
	public LocalRepositoryUser(IOZRepository pRepository, OZLog pLog) {
		repository = pRepository;
		log = pLog;
		
	}
	
	public IOZRepository getOZRepository() {		
		return repository;
	}
	
	public int getAccessTypeUser() {		
		return 4070;
	}

	public String createUser(Object pServletContext, String pUserID,
			String pPassword, String pUserDesc) throws OZRepositoryException {	
		throw new OZRepositoryException(10611001, "Not supported.");
	} //end of createUser()

	public String createUser(Object pServletContext, String pUserID,
			String pPassword, String pUserDesc, String pProfile) throws OZRepositoryException {	
		throw new OZRepositoryException(10611001, "Not supported.");
	} //end of createUser()

	public String modifyUserName(Object pServletContext, String pOriginalUserID,
			String pNewUserID) throws OZRepositoryException {		
		// The guest test runs before the admin test, so the guest account can never be renamed.
		if(OZLocalRepositoryAdapter.GUEST_ID.equals(pOriginalUserID)) {
			// guest account don't support
			throw new OZRepositoryException(10611001, "Not supported.");
		} //end if
		
		if(OZLocalRepositoryAdapter.ADMIN_ID.equals(pOriginalUserID)) {
			// admin account
			
			OZLocalRepositoryAdapter.ADMIN_ID = pNewUserID;
			// ADMIN_ID is reassigned before saving, so the existing password is stored under the
			// new ID. ADMIN_PW is passed unchanged because it already holds the encrypted phrase.
			OZLocalRepositoryAdapter.savePassword(OZLocalRepositoryAdapter.ADMIN_ID, OZLocalRepositoryAdapter.ADMIN_PW);
			
			// refresh compatibility
			OZCompatiblizer.updateUserID(pOriginalUserID, pNewUserID);
			
			// Returns the new ID. Any ID other than the admin's falls through to the exception
			// below.
			return OZLocalRepositoryAdapter.ADMIN_ID;
		}
		
		// unknown user
		throw new OZRepositoryException(10611001, "Not supported.");
	} //end of modifyUserName()

	public boolean modifyUserPwd(Object servletContext, String pUserID,
			String pOldPassword, String pNewPassword, String pUserDesc, boolean pIsCheck) throws OZRepositoryException {
		boolean isSuccess = false;
		// For the guest this returns true without storing anything, since the guest has no
		// password.
		if(OZLocalRepositoryAdapter.GUEST_ID.equals(pUserID)) {
			// guest account
			isSuccess = true;
			return isSuccess;
		} //end if
		
		// With checking on, a non-admin caller gets an exception rather than false. This test runs
		// before the password comparison, so a wrong password is never reached for such a user.
		if(!isCheckAdmin(servletContext,pUserID) && pIsCheck) {
			throw new OZRepositoryException ("Password modification is not allowed except administrator. ");			
		}
		
		// The old password is checked against the admin account. A mismatch returns false and
		// nothing is saved.
		if(pIsCheck && !checkUserPwd(servletContext, OZLocalRepositoryAdapter.ADMIN_ID, pOldPassword)) {
			return isSuccess;
		} //end if
		
		// The new password is encrypted first, and the result is saved for ADMIN_ID whatever
		// pUserID is.
		String phrase = OZLocalRepositoryAdapter.crypto.encrypt(pNewPassword);
		isSuccess = OZLocalRepositoryAdapter.savePassword(OZLocalRepositoryAdapter.ADMIN_ID, phrase);
		// ADMIN_PW is replaced only after a successful save, so the in-memory value and the saved
		// one stay in step. On failure the old password keeps working.
		if(isSuccess) {
			OZLocalRepositoryAdapter.ADMIN_PW = phrase;
		} //end if
		
		return isSuccess;
	} //end of modifyUserPwd()

	public boolean modifyUserDesc(Object servletContext, String pUserID,
			String pNewDescription) throws OZRepositoryException {	
		// Passes true for the admin check, but the target overload throws in every case.
		return modifyUserDesc(servletContext, pUserID, pNewDescription,true);
	} //end of modifyUserDesc()

	public boolean modifyUserDesc(Object servletContext, String pUserID,
			String pNewDescription, boolean isCheckAdmin) throws OZRepositoryException {	
		throw new OZRepositoryException(10611001, "Not supported.");
	} //end of modifyUserDesc()

	public boolean deleteUser(Object servletContext, String pUserID)
			throws OZRepositoryException {	
		throw new OZRepositoryException(10611001, "Not supported.");
	} //end of deleteUser()

	public IOZUserInfo getUserInfo(Object servletContext, String pUserID)
			throws OZRepositoryException {		
		// Only the admin ID gets a password, read from the adapter in encrypted form. The guest
		// and any other ID get an empty string.
		String password = "";
		if(OZLocalRepositoryAdapter.ADMIN_ID.equals(pUserID)) {
			password = ((OZLocalRepositoryAdapter)repository).encryptdPassword();
		}
		
		// Built fresh on each call from fixed values: root group "/", an empty description, zero
		// timestamps and a user name equal to the ID. No existence check is made, so any ID gets
		// an entry.
		OZUserInfoImpl userInfo = new OZUserInfoImpl();
		userInfo.setGroupID("/");
		userInfo.setGroupName("/");
		userInfo.setDesc("");
		userInfo.setLastLoginTime(0L);
		userInfo.setUpdateUserTime(0L);
		userInfo.setUserID(pUserID);
		userInfo.setPassword(password);
		userInfo.setUserName(pUserID);
		userInfo.setSessionID("-1905");
		
		return userInfo;
	} //end of getUserInfo()

	public boolean checkUserPwd(Object servletContext, String pUserID,
			String pPassword) throws OZRepositoryException {		
		String id = pUserID;
		
		// The guest is accepted with any password, including null.
		if(OZLocalRepositoryAdapter.GUEST_ID.equals(id)) {
			// guest account don't need password
			return true;
		} //end if
		
		if(OZLocalRepositoryAdapter.ADMIN_ID.equals(id)) {
			// check password
			if(!OZLocalRepositoryAdapter.ADMIN_PW.equals(OZLocalRepositoryAdapter.crypto.encrypt(pPassword))) {
				log.debug("Fail to check password : " + id);
				return false;
			} //end if
			return true;
		} //end if
		
		// An unknown ID throws instead of returning false, so callers can tell a missing user from
		// a wrong password.
		throw new OZRepositoryException(10605012, "Fail to check password. User does not exist :" + id);
	} //end of checkUserPwd()

	public IOZUserInfoList getUserInfoList(Object servletContext)
			throws OZRepositoryException {		
		OZUserInfoListImpl userList = new OZUserInfoListImpl();
		// The list always has exactly two entries, admin first and then guest.
		userList.addUserInfo(getUserInfo(servletContext, OZLocalRepositoryAdapter.ADMIN_ID));
		userList.addUserInfo(getUserInfo(servletContext, OZLocalRepositoryAdapter.GUEST_ID));
		
		return userList;
	} //end of getUserInfoList()
	
	/**
	 * Returns true only for the current admin ID. The guest and any other ID give false, and no
	 * exception is ever thrown.
	 */
	public boolean isCheckAdmin(Object servletContext, String serverId) throws OZRepositoryException {
		boolean isApply = false;
		if(OZLocalRepositoryAdapter.GUEST_ID.equals(serverId)) {
			
		}
		else if(OZLocalRepositoryAdapter.ADMIN_ID.equals(serverId)) {
			isApply = true;
		}
		
		return isApply;
	}

	public IOZUserInfoList getUserInfoListInGroup(Object servletContext,
			String pGroupID, boolean pIsRecursive) throws OZRepositoryException {		
		throw new OZRepositoryException(10611001, "Not supported.");
	} //end of getUserInfoListInGroup()

	public boolean addAdmin(Object servletContext, String pUserID, String pAdminID) throws OZRepositoryException {		
		throw new OZRepositoryException(10611001, "Not supported.");
	} //end of addAdmin()

	public boolean removeAdmin(Object servletContext, String pUserID, String pAdminID) throws OZRepositoryException {		
		throw new OZRepositoryException(10611001, "Not supported.");
	} //end of removeAdmin()

	public boolean modifyAllowip(Object servletContext, String pUserID,
			String pNewDescription, String pPassword) throws OZRepositoryException {		
		throw new OZRepositoryException(10611001, "Not supported.");
	} //end of modifyAllowip()

	public boolean isExternalLogin() throws OZRepositoryException {		
		return false;
	} //end of isExternalLogin()

	public int getAdminCount(Object servletContext) throws OZRepositoryException {	
		// Fixed at 1, matching the single admin account this class knows.
		return 1;
	} //end of getAdminCount()

	public IOZUserHistoryInfoList getUserHistory(Object pServletContext, String pAdminID, String pGroupID, String pStartDate, String pEndDate, String pLoginType
			) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	} //end of getUserHistory()

	public IOZUserHistoryInfoList getUserHistory(Object pServletContext, String pAdminID, String pGroupID, String pStartDate, String pEndDate, String pLoginType
			, String pStart, String pCount) throws OZRepositoryException {		
		throw new OZRepositoryException(10611001, "Not supported.");
	} //end of getUserHistory()
	
	public String modifyUserName(Object servletContext, String pOriginalUserID,
			String pNewUserID, String pNewUserDesc) throws OZRepositoryException {		
		// The new description is dropped, since the three-argument rename ignores descriptions.
		return modifyUserName(servletContext, pOriginalUserID, pNewUserID);
	} //end of modifyUserName()

	public boolean modifyUserPwd(Object servletContext, String pUserID,
			String pOldPassword, String pNewPassword) throws OZRepositoryException {		
		// Uses an empty description and, through the next overload, turns checking on, so the
		// caller must be the admin and must supply the correct old password.
		return modifyUserPwd(servletContext, pUserID, pOldPassword, pNewPassword, "");
	}

	public boolean modifyUserPwd(Object servletContext, String pUserID, String pOldPassword, String pNewPassword, String pUserDesc)
			throws OZRepositoryException {
		return modifyUserPwd(servletContext, pUserID, pOldPassword, pNewPassword, pUserDesc,true);
	}

	public boolean deleteUser(Object servletContext, String pUserID, String pUserDesc) throws OZRepositoryException {		
		// The description is ignored, and the delegate throws, so this always throws too.
		return deleteUser(servletContext, pUserID);
		
	}

	public IOZUserInfoList getAdminList(Object pServletContext) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}
	
	public boolean hasTheUser(Object pServletContext,String pUserID) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	/**
	 * Does nothing, so no login history is recorded for local users.
	 */
	@Override
	public void addUserLoginHistory(Object pServletContext, String pUserId)
			throws OZRepositoryException {
	}	
}

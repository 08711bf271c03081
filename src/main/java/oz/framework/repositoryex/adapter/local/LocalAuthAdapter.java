/*
 * Wraps a local repository adapter as its user and group permission adapter, but only category and
 * item listing does real work: those calls go to the wrapped adapter's category part, with the
 * first argument and an auth value as filter. The per-group and per-user permission queries and
 * every modify call throw OZRepositoryException 10611001 "Not supported.". The list and check
 * methods forward to those same methods, so each either reaches the category listing or ends in
 * that exception. The access-type methods return fixed constants and keep no state.
 */
package oz.framework.repositoryex.adapter.local;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;
import java.util.Vector;

import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.RepositoryAuthInfoAccess;
import oz.framework.repositoryex.adapter.impl.OZGroupInfoListImpl;
import oz.framework.repositoryex.info.IOZCategoryInfoList;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.framework.repositoryex.info.IOZUserInfoList;

/*
 * 로컬 저장소의 사용자 및 그룹 권한 adapter 구현
 * 지원하지 않는 메소드들은 같은 예외가 발생됨
 * (10611001, "Not supported.");
 */
public class LocalAuthAdapter implements RepositoryAuthInfoAccess {

	/**
	 * Set only by the constructor; every working lookup reads its category part, and
	 * getOZRepository hands it back as the repository itself.
	 */
	private OZLocalRepositoryAdapter repositoryAdapter = null; // local repository
	private OZRepositoryAdapterManager adapterManager = null; // adapter manager
	public OZLog log = null;// logger

	/**
	 * constructor
	 * 
	 * @param repositoryAdapter
	 * @param log
	 */
	public LocalAuthAdapter(OZLocalRepositoryAdapter repositoryAdapter, OZLog log) {
		this.repositoryAdapter = repositoryAdapter;
		this.log = log;
		try {
			adapterManager = OZRepositoryAdapterFactory.getInstance();
		} catch (Exception e) {
		}
	}

	/**
	 * get repository access interface
	 * 
	 * @throws OZRepositoryException
	 */
	@Override
	public IOZRepository getOZRepository() throws OZRepositoryException {
		// Returns the object given to the constructor unchanged; nothing here throws despite the
		// declared exception.
		return this.repositoryAdapter;
	}

	@Override
	public int getAccessTypeAuthGroupCategory() {
		// Fixed code for group-to-category access; it does not depend on the wrapped repository.
		return 65544;
	}

	@Override
	public int getGroupAuthToCategory(Object user, String categoryId, String temp) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	@Override
	public IOZGroupInfoList getGroupListAuthToCategory(Object groupId, String categoryId, int authType)
			throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	/**
	 * Protected helper outside the interface that rejects every call the same way as the
	 * unsupported interface methods.
	 */
	protected OZGroupInfoListImpl getGroupInfoList(Vector vecResult, String categoryId, Hashtable htFilter)
			throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	/**
	 * groupId and sortOption are not passed on; the list is whatever the category adapter returns
	 * for categoryId filtered by authValue, in that adapter's order.
	 */
	@Override
	public IOZItemInfoList getItemListAuthToGroupInCategory(Object categoryId, String groupId, String authValue,
			int sortOption) throws OZRepositoryException {

		// get item list
		return this.repositoryAdapter.getRepositoryCategory().getItemListInCategory(categoryId, authValue);
	}

	/**
	 * The false flag given to getCategoryListInCategory is fixed here whatever the caller wants,
	 * and groupId and sortOption are not passed on.
	 */
	@Override
	public IOZCategoryInfoList getCategoryListAuthToGroupInCategory(Object categoryId, String groupId, String authValue,
			int sortOption) throws OZRepositoryException {

		// get category list
		return this.repositoryAdapter.getRepositoryCategory().getCategoryListInCategory(categoryId, authValue, false);
	}

	@Override
	public int getAccessTypeAuthGroupItem() {
		// Zero, the same value getAccessTypeAuthUserItem returns for user-to-item access.
		return 0;
	}

	@Override
	public int getGroupAuthToItem(Object groupId, String itemId, String temp) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	@Override
	public IOZGroupInfoList getGroupListAuthToItem(Object itemId, String temp, int authType)
			throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	@Override
	public IOZItemInfoList getItemListAuthToGroup(Object groupId, String temp, int authType)
			throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	@Override
	public int getAccessTypeAuthUserCategory() {
		// Fixed code for user-to-category access, independent of any argument or repository state.
		return 133120;
	}

	@Override
	public int getUserAuthToCategory(Object user, String categoryId, String temp) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	@Override
	public IOZUserInfoList getUserListAuthToCategory(Object categoryId, String temp, int authType)
			throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	/**
	 * categoryId and sortOption are not passed on; userId goes to getItemListInCategory as its
	 * first argument, with authValue as the filter.
	 */
	@Override
	public IOZItemInfoList getItemListAuthToUserInCategory(Object userId, String categoryId, String authValue,
			int sortOption) throws OZRepositoryException {

		// get item list
		return this.repositoryAdapter.getRepositoryCategory().getItemListInCategory(userId, authValue);
	}

	/**
	 * Also reached through listCategoryInfos, whose filter and order arrive here as authValue and
	 * sortOption; only userId and authValue reach the category adapter.
	 */
	@Override
	public IOZCategoryInfoList getCategoryListAuthToUserInCategory(Object userId, String categoryId, String authValue,
			int sortOption) throws OZRepositoryException {

		// get category list
		return this.repositoryAdapter.getRepositoryCategory().getCategoryListInCategory(userId, authValue, false);
	}

	@Override
	public int getAccessTypeAuthUserItem() {
		return 0;
	}

	@Override
	public int getUserAuthToItem(Object user, String itemId, String temp) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");

	}

	@Override
	public IOZUserInfoList getUserListAuthToItem(Object itemId, String temp, int authType)
			throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");

	}

	@Override
	public IOZItemInfoList getItemListAuthToUser(Object userId, String temp, int authType)
			throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");

	}

	/**
	 * All four modify methods reject every call, so this adapter never writes a permission to the
	 * local repository.
	 */
	@Override
	public boolean modifyItemUserAuth(Object userId, String itemId, String authValue1, int authValue2, String sortOption)
			throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");

	}

	@Override
	public boolean modifyCategoryUserAuth(Object userId, String categoryId, String authValue1, int authValue2,
			String sortOption) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");

	}

	@Override
	public boolean modifyItemGroupAuth(Object groupId, String categoryId, String authValue1, int authValue2,
			String sortOption) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");

	}

	@Override
	public boolean modifyCategoryGroupAuth(Object groupId, String categoryId, String authValue1, int authValue2,
			String sortOption) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");

	}

	@Override
	public IOZCategoryInfoList listCategoryInfos(Object user, String categoryId, String filter, int order,
			boolean recursive) throws OZRepositoryException {
		// The recursive flag is dropped, and order becomes sortOption, which the target does not
		// use, so only user and filter affect the result.
		return getCategoryListAuthToUserInCategory(user, categoryId, filter, order);
	}

	@Override
	public IOZUserInfoList listUserInfos(Object group, String itemId, int accessType, boolean b)
			throws OZRepositoryException {
		// Forwards to getUserListAuthToItem, so it ends in exception 10611001; the boolean
		// argument is not used.
		return getUserListAuthToItem(group, itemId, accessType);
	}

	@Override
	public IOZGroupInfoList listGroupInfos(Object group, String itemId, int accessType, boolean b)
			throws OZRepositoryException {
		// Forwards to getGroupListAuthToItem and so throws the same not-supported exception; the
		// boolean is ignored.
		return getGroupListAuthToItem(group, itemId, accessType);
	}

	@Override
	public IOZUserInfoList listUserInfosOfGroup(Object user, String categoryId, int accessType, boolean b)
			throws OZRepositoryException {
		// Passes user, categoryId and accessType to getUserListAuthToCategory, which throws, so no
		// list is returned.
		return getUserListAuthToCategory(user, categoryId, accessType);
	}

	@Override
	public IOZGroupInfoList listGroupInfosOfUser(Object user, String categoryId, int accessType, boolean b)
			throws OZRepositoryException {
		// Forwards to getGroupListAuthToCategory and ends in the same exception.
		return getGroupListAuthToCategory(user, categoryId, accessType);
	}

	@Override
	public boolean checkCategoryAccess(Object group, String categoryId, String name, int accessType, String b,
			boolean c) throws OZRepositoryException {
		// Hands accessType on as authValue2 and b as sortOption while dropping c;
		// modifyCategoryUserAuth throws, so no boolean is ever returned.
		return modifyCategoryUserAuth(group, categoryId, name, accessType, b);
	}

	@Override
	public boolean checkItemAccess(Object user, String itemId, String name, int accessType, String b, boolean c)
			throws OZRepositoryException {
		// Forwards to modifyCategoryGroupAuth, which throws 10611001, so this never returns a
		// value and c is unused.
		return modifyCategoryGroupAuth(user, itemId, name, accessType, b);
	}

}

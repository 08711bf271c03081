package oz.framework.repositoryex.auth;

import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.framework.repositoryex.info.IOZUserInfoList;

/**
 * 사용자의 아이템 접근 권한
 */
public interface IOZRepositoryAuthUserItem {

	public int getAccessTypeAuthUserItem ( ) ;

	public IOZRepository getOZRepository() throws OZRepositoryException;

	public int getUserAuthToItem ( Object session, String userId, String itemId ) throws OZRepositoryException;
	public IOZUserInfoList getUserListAuthToItem ( Object session, String itemId, int perm ) throws OZRepositoryException;
	public IOZItemInfoList getItemListAuthToUser ( Object session, String userId, int perm ) throws OZRepositoryException;
	public boolean modifyItemUserAuth ( Object session, String userId, String itemId, int perm, String comment ) throws OZRepositoryException;
}

package oz.framework.repositoryex.auth;

import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.info.IOZCategoryInfoList;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.framework.repositoryex.info.IOZUserInfoList;

/**
 * 사용자의 분류 접근 권한
 */
public interface IOZRepositoryAuthUserCategory {

	public int getAccessTypeAuthUserCategory ( ) ;

	public IOZRepository getOZRepository() throws OZRepositoryException;

	public int getUserAuthToCategory ( Object session, String userId, String categoryId ) throws OZRepositoryException;
	public IOZUserInfoList getUserListAuthToCategory ( Object session, String categoryId, int perm ) throws OZRepositoryException;
	public IOZItemInfoList getItemListAuthToUserInCategory ( Object session, String userId, String categoryId, int perm ) throws OZRepositoryException;
	public IOZCategoryInfoList getCategoryListAuthToUserInCategory ( Object session, String userId, String categoryId, int perm ) throws OZRepositoryException;
	public boolean modifyCategoryUserAuth ( Object session, String userId, String categoryId, int perm, String comment ) throws OZRepositoryException;
}

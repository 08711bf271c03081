package oz.framework.repositoryex.auth;

import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.info.IOZCategoryInfoList;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.framework.repositoryex.info.IOZItemInfoList;

/**
 * 그룹의 분류 접근 권한
 */
public interface IOZRepositoryAuthGroupCategory {

	public int getAccessTypeAuthGroupCategory ( ) ;

	public IOZRepository getOZRepository() throws OZRepositoryException;

	public int getGroupAuthToCategory ( Object session, String categoryId, String groupId ) throws OZRepositoryException;
	public IOZGroupInfoList getGroupListAuthToCategory ( Object session, String categoryId, int perm ) throws OZRepositoryException;
	public IOZItemInfoList getItemListAuthToGroupInCategory ( Object session, String groupId, String categoryId, int perm ) throws OZRepositoryException;
	public IOZCategoryInfoList getCategoryListAuthToGroupInCategory ( Object session, String groupId, String categoryId, int perm ) throws OZRepositoryException;
	public boolean modifyCategoryGroupAuth ( Object session, String categoryId, String groupId, int perm, String comment ) throws OZRepositoryException;
}

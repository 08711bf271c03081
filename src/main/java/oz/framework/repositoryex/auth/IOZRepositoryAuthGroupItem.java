package oz.framework.repositoryex.auth;

import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.framework.repositoryex.info.IOZItemInfoList;

/**
 * 그룹의 아이템 접근 권한
 */
public interface IOZRepositoryAuthGroupItem {

	public int getAccessTypeAuthGroupItem ( ) ;

	public IOZRepository getOZRepository() throws OZRepositoryException;

	public int getGroupAuthToItem ( Object session, String groupId, String itemId ) throws OZRepositoryException;
	public IOZGroupInfoList getGroupListAuthToItem ( Object session, String itemId, int perm ) throws OZRepositoryException;
	public IOZItemInfoList getItemListAuthToGroup ( Object session, String groupId, int perm ) throws OZRepositoryException;
	public boolean modifyItemGroupAuth ( Object session, String groupId, String itemId, int perm, String comment ) throws OZRepositoryException;
}

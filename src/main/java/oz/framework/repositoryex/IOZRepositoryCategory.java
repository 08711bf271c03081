package oz.framework.repositoryex;

import java.io.InputStream;

import oz.framework.repositoryex.info.IOZCategoryInfo;
import oz.framework.repositoryex.info.IOZCategoryInfoList;
import oz.framework.repositoryex.info.IOZItemInfoList;

public interface IOZRepositoryCategory {

	public int getAccessTypeCategory ( ) ;

	public IOZRepository getOZRepository() throws OZRepositoryException;

	// 분류 안에 아이템 생성
	public String [] createItemInCategory ( Object session, String [] itemNames, String [] descs, String [] categoryIds, InputStream [] streams, String comment, int [] errorCodes, String [] errorMessages ) throws OZRepositoryException;

	public String [] createCategory ( Object session, String [] names, String [] parentCategoryIds, String comment, int [] errorCodes, String [] errorMessages ) throws OZRepositoryException;
	public String modifyCategoryName ( Object session, String categoryId, String name, String comment ) throws OZRepositoryException;
	public boolean [] deleteCategory ( Object session, String [] categoryIds, boolean [] recursives, String comment, int [] errorCodes, String [] errorMessages ) throws OZRepositoryException;
	public boolean [] unDeleteCategory ( Object session, String [] categoryIds, String comment, int [] errorCodes, String [] errorMessages ) throws OZRepositoryException;

	public boolean hasTheItemInCategory ( Object session, String itemId ) throws OZRepositoryException;
	public int getItemCountInCategory ( Object session, String categoryId ) throws OZRepositoryException;
	public IOZItemInfoList getItemListInCategory ( Object session, String categoryId ) throws OZRepositoryException;
	public String getCategoryIdOfItem ( Object session, String itemId ) throws OZRepositoryException;

	public IOZCategoryInfo getCategoryInfo ( Object session, String categoryId ) throws OZRepositoryException;
	// 하위 분류 리스트 (recursive: 모든 하위 분류)
	public IOZCategoryInfoList getCategoryListInCategory ( Object session, String categoryId, boolean recursive ) throws OZRepositoryException;

	public IOZItemInfoList getDeletedItemListInCategory ( Object session, String categoryId ) throws OZRepositoryException;
	public IOZItemInfoList getSearchItemListInCategory ( Object session, String categoryId, String keyword, long fromDate, long toDate, int searchRange, String forUserId, String forDeptName ) throws OZRepositoryException;

	public boolean transferItem ( Object session, String [] itemIds, String categoryId ) throws OZRepositoryException;
	public boolean transferCategory ( Object session, String categoryId, String parentCategoryId ) throws OZRepositoryException;
}

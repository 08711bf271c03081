package oz.framework.repositoryex;

import java.io.InputStream;

import oz.framework.repositoryex.info.IOZHistoryInfoList;

public interface IOZRepositoryItemHistory {
	public static final int ACCESS_ITEM_HISTORY_NOT = 0x00000000;               // 비정상적인 접근
	public static final int ACCESS_ROLLBACK_ITEM = 0x00000001;                        // 아이템 Rollback 권한
	public static final int ACCESS_GET_ITEM_BY_VERSION = 0x00000002;                  // 아이템 버전별 데이터 가져오기 권한
	public static final int ACCESS_GET_HISTORY_ITEMLIST = 0x00000004;                 // 아이템 히스토리 리스트 가져오기 권한 
	public static final int ACCESS_GET_DELETE_HISTORY_ITEMLIST = 0x00000008;          // Delete 된 아이템 히스토리 리스트 가져오기 권한 
	public static final int ACCESS_REMOVE_HISTORY_ITEM = 0x00000010;                  // 선택한 아이템 히스토리 영구삭제 권한
	public static final int ACCESS_GET_HISTORY_ITEM_BY_TIME = 0x00000020;             // 아이템 시간별 데이터 가져오기 권한
	public static final int ACCESS_MODIFY_HISOTRY_ITEM_TIME = 0x00000040;             // 아이템 History 변경시 현재 시간으로 변경하는 권한 
	public static final int ACCESS_MODIFY_HISOTRY_ITEM_COMMENT = 0x00000080;          // 아이템 History Comment 변경 권한
	public static final int ACCESS_GET_HISTORY_ITEMLIST_BY_TIME = 0x00000100;             // 아이템 히스토리 리스트 가져오기 권한 시간 지정
	public static final int ACCESS_REPOSITORY_DISTRIBUTE = 0x00000200;             // 저장소 배포 권한

	public int getAccessTypeItemHistory ( ) ;

	public IOZRepository getOZRepository() throws OZRepositoryException;

	public boolean rollBackItem ( Object session, String itemId, int version, String comment) throws OZRepositoryException;

	public InputStream getItemByVersion ( Object session, String itemId, int version ) throws OZRepositoryException;

	public IOZHistoryInfoList getHistoryItemList( Object session, String itemId ) throws OZRepositoryException;	
	
	// 아이템 히스토리 리스트 가져오기 : 아이템이 삭제 되었어도 history 참조 가능 
	public IOZHistoryInfoList getDeleteHistoryItemInfo( Object session, String itemId ) throws OZRepositoryException;	
	
	// remove history
	public boolean removeHistoryItem ( Object session, String itemId, int version ) throws OZRepositoryException;	
}

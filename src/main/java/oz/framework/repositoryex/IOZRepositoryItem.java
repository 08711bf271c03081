package oz.framework.repositoryex;

import java.io.InputStream;

import oz.framework.repositoryex.info.IOZItemInfo;

public interface IOZRepositoryItem {
	public static final int ACCESS_ITEM_NOT = 0x00000000;          // 비정상적인 접근
	public static final int ACCESS_CREATE_ITEM = 0x00000001;            // 아이템 생성 권한(ITEM INFO Auth 포함) 
	public static final int ACCESS_MODIFY_ITEMNAME = 0x00000002;        // 아이템 이름 변경 권한 
	public static final int ACCESS_DELETE_ITEM = 0x00000004;            // 아이템 영구 삭제 권한
	public static final int ACCESS_UN_DELETE_ITEM = 0x00000008;         // 아이템 삭제 취소(롤백) 권한 
	public static final int ACCESS_MODIFY_ITEM_DESC = 0x00000010; 	    // 아이템 설명 변경 권한 
	public static final int ACCESS_HAS_THE_ITEM = 0x00000020;           // 아이템 존재확인 권한
	public static final int ACCESS_GET_ITEM_INFO = 0x00000040;          // 아이템 상세정보 보기 권한
	public static final int ACCESS_GET_ITEMS_UNCONDITION = 0x00000080; // 무조건 아이템 상세 정보보기 권한
	public static final int ACCESS_GET_ITEMS = 0x00000100;              // 아이템 데이터 보기 권한
	public static final int ACCESS_CHECKOUT_ITEM = 0x00000200;          // 아이템 체크 아웃 권한
	public static final int ACCESS_CHECKIN_ITEM = 0x00000400;           // 아이템 체크 인 권한
	public static final int ACCESS_UNDO_CHECKOUT_ITEM = 0x00000800;     // 아이템 체크 아웃 취소 권한
	public static final int ACCESS_IS_CHECKOUT_USER = 0x00001000;       // 아이템 체크아웃 유저 확인 권한
	public static final int ACCESS_CREATE_ITEM_TIME = 0x00002000;       // 아이템 생성시 시간 설정 권한
	public static final int ACCESS_MODIFY_ITEM_TIME = 0x00004000;       // 아이템 수정시 시간 설정 권한
	public static final int ACCESS_CHECKIN_ITEM_TIME = 0x00008000;       // 아이템 체크인시 시간 설정 권한
	public static final int ACCESS_GET_ITEM_INFO_LIST_IN_CATEGORY = 0x00010000;      // 분류하에 아이템 정보 리스트 보기 권한
	public static final int ACCESS_REPOSITORY_DISTRIBUTE = 0x00020000;      // 저장소 배포 권한


	public int getAccessTypeItem ( ) ;
	
	public IOZRepository getOZRepository() throws OZRepositoryException;
	
	public String [] createItem ( Object session, String [] keys, String [] name, InputStream [] streams, String categoryId, int[] options, String [] comments) throws OZRepositoryException;
	public String modifyItemName ( Object session, String itemId, String name, String comment ) throws OZRepositoryException;
	public boolean [] deleteItem ( Object session, String [] itemIds, boolean [] reals, String categoryId, int[] permisions, String [] comments) throws OZRepositoryException;
	
	// 아이템 원복 
	public boolean [] unDeleteItem ( Object session, String [] itemIds, String categoryId, int[] permisions, String [] comments) throws OZRepositoryException;
	public boolean modifyItemDesc ( Object session, String itemId, String desc ) throws OZRepositoryException;
	public IOZItemInfo getItemInfo ( Object session, String itemId ) throws OZRepositoryException;
	public boolean hasTheItem ( Object session, String itemId ) throws OZRepositoryException;
	
	public InputStream [] getItems ( Object session, String [] itemIds, int [] fileVersions, String [] comments ) throws OZRepositoryException;
	
	public InputStream [] getItems ( Object session, String [] itemIds, boolean [] isLastversion, long[] modifyTime, int[] permisions, String [] comments ) throws OZRepositoryException;
	
	// 아이템 체크아웃 
	public InputStream[] checkOutItem  ( Object session, String[] itemIds, String [] keys, long[] times, String[] types,  int[] options, String [] comments) throws OZRepositoryException ;
	
	// 아이템 체크인	
	public boolean [] checkInItem( Object session, String [] itemIds, InputStream [] streams, String categoryId, boolean [] lastversions, int[] options, String [] comments) throws OZRepositoryException;
	
	// 아이템 체크아웃 되돌리기 
	public InputStream [] undoCheckOutItem ( Object session, String [] itemIds, boolean [] lastversions, int[] options, String [] comments ) throws OZRepositoryException;

	public boolean[] isCheckOutUser  ( Object session, String[] itemIds ) throws OZRepositoryException ;
	
}

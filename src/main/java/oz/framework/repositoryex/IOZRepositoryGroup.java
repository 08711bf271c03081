package oz.framework.repositoryex;

import oz.framework.repositoryex.info.IOZGroupInfo;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.framework.repositoryex.info.IOZUserInfoList;

public interface IOZRepositoryGroup {
	public static final int ACCESS_GROUP_NOT = 0x00000000;                 // 비정상적인 접근
	public static final int ACCESS_CREATE_GROUP = 0x00000001;				   // 그룹 생성 권한
	public static final int ACCESS_MODIFY_GROUP_NAME = 0x00000002;         // 그룹 이름 수정 권한
	public static final int ACCESS_MODIFY_GROUP_DESC = 0x00000004;         // 그룹 설명 수정 권한
	public static final int ACCESS_DELETE_GROUP = 0x00000008;              // 그룹 삭제 권한
	public static final int ACCESS_CREATE_UESR_IN_GROUP = 0x00000010;      // 그룹 안의 유저 생성 권한 
	public static final int ACCESS_TRANSFER_USER = 0x00000020;             // 유저의 그룹 변경 
	public static final int ACCESS_GET_USERINFOLIST_IN_GROUP = 0x00000040; // 그룹 내의 유저 정보 리스트 가져오기
    public static final int ACCESS_GET_GROUPINFO = 0x00000080;             // 그룹 정보 가져오기
    public static final int ACCESS_GET_SUB_GROUPINFO_LIST = 0x00000100;	   // 하위 그룹 리스트 가져오기 
    public static final int ACCESS_GET_PARENT_GROUPINFO = 0x00000200;	   // 상위 그룹 정보 가져오기
    public static final int ACCESS_GET_GROUPID_OF_USER = 0x00000400;	   // User 의 group id 가져오기
    public static final int ACCESS_ADD_GROUP_ADMIN = 0x00000800;	       // Group Admin 설정
    public static final int ACCESS_REMOVE_GROUP_ADMIN = 0x00001000;	       // Group Admin 제거
    public static final int ACCESS_IS_USER_GROUP_ADMIN = 0x00002000;	   // User 가 Group Admin 여부
    public static final int ACCESS_GET_USER_ADMINLIST_IN_GROUP = 0x00004000;	   // Group Admin List 가져오기
    public static final int ACCESS_TRANSFER_GROUP = 0x00008000;             // 그룹의 Parent 그룹 변경 
    public static final int ACCESS_GET_GROUPINFO_LIST_IN_GROUP = 0x00010000;	   // 하위 그룹 리스트 가져오기(UserGroupAdmin 제외)
    public static final int ACCESS_GET_AUTH_GROUPINFO_LIST_IN_GROUP = 0x00020000;	   // 하위 그룹 리스트 가져오기(user 기반)

	public int getAccessTypeGroup ( ) ;
	
	public IOZRepository getOZRepository() throws OZRepositoryException;
	
	public String createGroup ( Object session, String parentGroupId, String name, String desc ) throws OZRepositoryException;
	public String modifyGroupName ( Object session, String groupId, String name ) throws OZRepositoryException;
	public boolean modifyGroupDesc ( Object session, String groupId, String desc) throws OZRepositoryException;
	public boolean deleteGroup ( Object session, String groupId ) throws OZRepositoryException;
	
	
	public String createUserInGroup ( Object session,  String groupId, String userId, String userName, String password ) throws OZRepositoryException;
	public boolean transferUser ( Object session, String groupId, String userId ) throws OZRepositoryException;
	public boolean transferGroup ( Object session, String groupId, String parentGroupId ) throws OZRepositoryException;
	public IOZUserInfoList getUserInfoListInGroup ( Object session, String groupId ) throws OZRepositoryException ;
	
	public IOZGroupInfo getGroupInfo ( Object session, String groupId ) throws OZRepositoryException ;	
	
	// 하위 그룹 리스트 가져오기 
	public IOZGroupInfoList getSubGroupInfoList ( Object session, String groupId ) throws OZRepositoryException ;
	// 상위 그룹 정보 가져오기
	public IOZGroupInfo getParentGroupInfo ( Object session, String groupId ) throws OZRepositoryException ;

	// User 의 groupId 가져오기
	public String getGroupIdOfUser ( Object session, String userId ) throws OZRepositoryException ;

	// Group Admin 설정
	public boolean addGroupAdmin ( Object session, String groupId, String userId ) throws OZRepositoryException ;
	// Group Admin 제거
	public boolean removeGroupAdmin ( Object session, String groupId, String userId ) throws OZRepositoryException ;
	// User 가 Group Admin 여부
    public boolean isUserGroupAdmin ( Object session, String groupId, String userId ) throws OZRepositoryException ;
    // Group Admin List 가져오기 
    public IOZUserInfoList getUserAdminListInGroup ( Object session, String groupId ) throws OZRepositoryException ;
    
    // 하위 그룹 리스트 가져오기(user 기반)
    public IOZGroupInfoList getAuthGroupInfoList ( Object session, String groupId ) throws OZRepositoryException ;

	
}

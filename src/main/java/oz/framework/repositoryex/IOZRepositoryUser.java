/*
 * Declares the user-management view of a repository: integer access constants, a getter for the
 * access value, and a link back to the owning IOZRepository. It also declares operations to
 * create, modify, delete and look up users, check passwords and check admin status. Each operation
 * takes the untyped session object first, as returned by the repository's login check, and may
 * throw OZRepositoryException.
 */
package oz.framework.repositoryex;

import oz.framework.repositoryex.info.IOZUserInfo;
import oz.framework.repositoryex.info.IOZUserInfoList;

public interface IOZRepositoryUser {
	/**
	 * ACCESS_CREATE_USER through ACCESS_GET_USERINFO_LIST_IN_GROUP each hold one distinct bit, so
	 * they can be OR-ed into one int and tested with AND; for example 0x1 | 0x4 gives 0x5, and 0x5
	 * & 0x4 is non-zero, marking both user creation and password change, while this zero value
	 * sets no bit at all.
	 */
	public static final int ACCESS_USER_NOT = 0x00000000;       // 비정상적인 접근
	public static final int ACCESS_CREATE_USER = 0x00000001;          // 유저 생성 권한
	public static final int ACCESS_MODIFY_USER_NAME = 0x00000002;     // 유저 이름 수정 권한
	public static final int ACCESS_MODIFY_USER_PWD = 0x00000004;      // 유저 암호 수정 권한 
	public static final int ACCESS_MODIFY_USER_DESC = 0x00000008;     // 유저 설명 수정 권한
	public static final int ACCESS_DELETE_USER = 0x00000010;          // 유저 삭제 권한
	public static final int ACCESS_GET_USERINFO = 0x00000020;	      // 유저 정보 가져오기 권한
	public static final int ACCESS_CHECK_USER_PWD = 0x00000040;	  // 유저 암호 체크 권한 
	public static final int ACCESS_GET_USERINFO_LIST = 0x00000080;	  // 전체 유저 정보 가져오기 권한
	public static final int ACCESS_GET_IS_CHECK_ADMIN = 0x00000100;	  
	public static final int ACCESS_GET_USERINFO_LIST_IN_GROUP = 0x00000200;	  
	public static final int ACCESS_ADD_ADMIN = 0x00000300;	  
	public static final int ACCESS_REMOVE_ADMIN = 0x00000400;	 	
	public static final int ACCESS_MODIFY_ALLOWIP = 0x00000500;	 	
	public static final int ACCESS_GET_IS_EXTERNALLOGIN  = 0x00000600;	
	public static final int ACCESS_GET_ADDMIN_COUNT = 0x00000700;	 	
	public static final int ACCESS_GET_ADMIN_LIST = 0x00000800;	 	
	public static final int ACCESS_GET_USER_HISTORY = 0x00000900;	 	
	public static final int ACCESS_GET_USER_HISTORY_PAGE = 0x00001000;	 	

	
	public int getAccessTypeUser ( ) ;

	public IOZRepository getOZRepository() throws OZRepositoryException;
	
	/**
	 * createUser and modifyUserName return a String, whereas the password, description and delete
	 * operations return a boolean.
	 */
	public String createUser ( Object session, String userId, String userName, String password ) throws OZRepositoryException;
	public String modifyUserName ( Object session, String userId, String userName) throws OZRepositoryException;
	public boolean modifyUserPwd ( Object session, String userId, String oldPwd, String newPwd) throws OZRepositoryException;
	public boolean modifyUserDesc(Object session, String userId, String desc) throws OZRepositoryException;
	public boolean deleteUser ( Object session, String userId ) throws OZRepositoryException;
	
	public IOZUserInfo getUserInfo ( Object session, String userId ) throws OZRepositoryException;
	public boolean checkUserPwd ( Object session, String userId, String password ) throws OZRepositoryException;
	public IOZUserInfoList getUserInfoList ( Object session ) throws OZRepositoryException;
	
	public boolean isCheckAdmin ( Object session, String userId ) throws OZRepositoryException ;
	
}

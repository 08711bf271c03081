/*
 * Declares the user operations a repository adapter must provide beyond the base user contract.
 * These cover creating, renaming, deleting and describing users, password and allowed-IP changes,
 * admin membership, login history and existence checks. Apart from isExternalLogin, every method
 * takes an untyped session object first. All of them throw OZRepositoryException.
 */
package oz.framework.repositoryex.adapter;

import oz.framework.repositoryex.IOZRepositoryUser;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.info.IOZUserHistoryInfoList;
import oz.framework.repositoryex.info.IOZUserInfoList;

public interface OZRepositoryUser extends IOZRepositoryUser {

    public IOZUserInfoList getUserInfoListInGroup(Object session, String parentGroup,
                                                  boolean deep) throws
        OZRepositoryException;

    /**
     * Argument order differs between this pair: addAdmin takes the path before the identifier, and
     * removeAdmin takes the identifier before the path.
     */
    public boolean addAdmin(Object session, String path, String identifier) throws OZRepositoryException;

    public boolean removeAdmin(Object session, String identifier, String path) throws OZRepositoryException;

    /**
     * Takes the allowed IP value as a single String, along with an executerId.
     */
    public boolean modifyAllowip(Object session,
                                 String identifier,
                                 String allowIp,
                                 String executerId) throws
        OZRepositoryException;

    /**
     * The only method here without a session argument.
     */
    public boolean isExternalLogin() throws OZRepositoryException;

     public int getAdminCount(Object session) throws OZRepositoryException;

    /**
     * Both getUserHistory overloads take every filter, dates included, as a String. The second
     * overload adds sortColumn and sortOrder.
     */
    public IOZUserHistoryInfoList getUserHistory(Object session,
                                                 String identifier,
                                                 String startDate,
                                                 String endDate,
                                                 String action,
                                                 String ipAddress) throws
        OZRepositoryException;

    public IOZUserHistoryInfoList getUserHistory(Object session, String identifier,
                                                 String startDate, String endDate,
                                                 String action, String ipAddress,
                                                 String sortColumn, String sortOrder) throws OZRepositoryException;

    public IOZUserInfoList getAdminList(Object session) throws OZRepositoryException;

    public String createUser(Object session, String identifier, String password,
                             String name, String description) throws OZRepositoryException;

    /**
     * Returns a String, while the password, description and delete calls return boolean.
     */
    public String modifyUserName(Object session,
                                 String identifier,
                                 String newName,
                                 String executerId) throws
        OZRepositoryException;

    public boolean modifyUserPwd(Object session,
                                 String identifier,
                                 String oldPasssword,
                                 String newPassword,
                                 String executerId) throws
        OZRepositoryException;

     /**
      * Matches the previous overload except for the trailing isAdmin flag.
      */
     public boolean modifyUserPwd(Object session,
                                 String identifier,
                                 String oldPasssword,
                                 String newPassword,
                                 String executerId,
                                 boolean isAdmin) throws
         OZRepositoryException;

    /**
     * append is passed as a boolean with the new description, and no executerId is taken.
     */
    public boolean modifyUserDesc(Object session,
                                  String identifier,
                                  String newDescription,
                                  boolean append) throws
        OZRepositoryException;

    public boolean deleteUser(Object session, String identifier, String executerId) throws
        OZRepositoryException;

    /**
     * void, so a failure surfaces only as OZRepositoryException.
     */
    public void addUserLoginHistory(Object session, String identifier) throws OZRepositoryException;

    public boolean hasTheUser(Object session, String identifier) throws OZRepositoryException;
}

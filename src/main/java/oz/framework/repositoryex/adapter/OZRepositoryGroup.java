/*
 * Declares the group operations a repository adapter must provide beyond the base group contract.
 * These cover listing, creating, renaming, deleting and moving groups, adding or moving users, and
 * granting or removing group admin rights. Every call takes an untyped session object and throws
 * OZRepositoryException on failure.
 */
package oz.framework.repositoryex.adapter;

import oz.framework.repositoryex.IOZRepositoryGroup;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.info.IOZGroupInfoList;

public interface OZRepositoryGroup extends IOZRepositoryGroup {

    public IOZGroupInfoList getGroupInfoListInGroup(Object session, String path,
        boolean deep) throws OZRepositoryException;

    /**
     * createGroup, deleteGroup and the two group-admin calls take an executerId argument.
     * modifyGroupName, createUserInGroup and the transfer calls do not.
     */
    public String createGroup(Object session, String parentGroup,
                              String groupName,
                              String groupDescription, String executerId) throws
        OZRepositoryException;

    public String modifyGroupName(Object session, String parentGroup,
                                  String oldName,
                                  String newName) throws OZRepositoryException;

    public boolean deleteGroup(Object session, String groupPath,
                               String executerId) throws
        OZRepositoryException;

    /**
     * Returns a String, while the transfer and admin calls return boolean.
     */
    public String createUserInGroup(Object session, String groupPath,
                                    String identifier, String password,
                                    String name, String description) throws
        OZRepositoryException;

    public boolean transferUser(Object session, String identifier,
                                String sourceGroup, String targetGroup) throws
        OZRepositoryException;

    public boolean transferGroup(Object session, String groupPath,
                                 String sourceGroup, String targetGroup) throws
        OZRepositoryException;

    public boolean addGroupAdmin(Object session, String user, String groupPath,
    		String executerId) throws OZRepositoryException;

    public boolean removeGroupAdmin(Object session, String adminUser,
                                    String groupPath,
                                    String executerId) throws
        OZRepositoryException;

    public boolean hasTheGroup(Object session, String groupPath) throws OZRepositoryException;

    /**
     * The only query here with an extra boolean, andSubGroups, besides the identifier and group
     * path.
     */
    public boolean isUserGroupAdmin(Object session, String identifier, String groupPath, boolean andSubGroups)throws OZRepositoryException ;
}

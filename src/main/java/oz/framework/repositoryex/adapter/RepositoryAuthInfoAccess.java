/*
 * Merges four IOZRepositoryAuth interfaces, covering group and user access to categories and
 * items, into one contract. It adds list queries for category, user and group info and two boolean
 * access checks. Every added method declares OZRepositoryException.
 */
package oz.framework.repositoryex.adapter;

import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.auth.IOZRepositoryAuthGroupCategory;
import oz.framework.repositoryex.auth.IOZRepositoryAuthGroupItem;
import oz.framework.repositoryex.auth.IOZRepositoryAuthUserCategory;
import oz.framework.repositoryex.auth.IOZRepositoryAuthUserItem;
import oz.framework.repositoryex.info.IOZCategoryInfoList;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.framework.repositoryex.info.IOZUserInfoList;

public interface RepositoryAuthInfoAccess extends IOZRepositoryAuthGroupCategory,
    IOZRepositoryAuthGroupItem, IOZRepositoryAuthUserCategory, IOZRepositoryAuthUserItem
{
  public IOZCategoryInfoList listCategoryInfos(Object owner, String categorypath, String userid,
      int mode, boolean self) throws OZRepositoryException;

  public IOZUserInfoList listUserInfos(Object owner, String userid, int mode, boolean self)
      throws OZRepositoryException;

  public IOZGroupInfoList listGroupInfos(Object owner, String userid, int mode, boolean self)
      throws OZRepositoryException;

  /**
   * This method is keyed by group id, unlike the other list methods, which take a user id;
   * listGroupInfosOfUser is its counterpart in the other direction.
   */
  public IOZUserInfoList listUserInfosOfGroup(Object owner, String groupid, int mode, boolean self)
      throws OZRepositoryException;

  public IOZGroupInfoList listGroupInfosOfUser(Object owner, String userid, int mode, boolean self)
      throws OZRepositoryException;

  /**
   * Both checks take a permSets string and an isAdmin flag where the list methods take self.
   * checkItemAccess has the same shape keyed by item id.
   */
  public boolean checkCategoryAccess(Object owner, String categorypath, String userid, int mode,
      String permSets, boolean isAdmin) throws OZRepositoryException;

  public boolean checkItemAccess(Object owner, String itemid, String userid, int mode,
      String permSets, boolean isAdmin) throws OZRepositoryException;

}

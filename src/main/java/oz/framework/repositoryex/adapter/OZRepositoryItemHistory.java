/*
 * Declares the item history operations an adapter must provide beyond the base history contract.
 * These cover reading a history entry by date, changing the date or comment of a numbered version,
 * listing history, setting an update time from an item info object, and checking whether a version
 * exists. Dates here are long values and versions are int.
 */
package oz.framework.repositoryex.adapter;

import java.io.InputStream;

import oz.framework.repositoryex.IOZRepositoryItemHistory;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.info.IOZHistoryInfoList;
import oz.framework.repositoryex.info.IOZItemInfo;

public interface OZRepositoryItemHistory extends IOZRepositoryItemHistory {

    public InputStream getHistoryItemByDatetime(Object session, String itemFullPath,
                                                long date) throws OZRepositoryException;

    public boolean modifyHistoryItemDatetime(Object session, String itemFullPath,
                                             int version, long newDate) throws
        OZRepositoryException;

    public boolean modifyHistoryItemComment(Object session, String itemFullPath,
                                            int version, String newComment) throws
        OZRepositoryException;

    public IOZHistoryInfoList getHistoryItemListByDatetime(Object session,
        String itemFullPath) throws OZRepositoryException;

    /**
     * The only void method in this interface, so failure shows only as OZRepositoryException.
     */
    public void setUpdateTime(Object session, String fullPath,
                              IOZItemInfo data, long lastModfiedTime) throws
        OZRepositoryException;

    /**
     * Looks up an item by full path together with an int version number.
     */
    public boolean hasTheItemByVersion(Object session, String fullPath, int version) throws
        OZRepositoryException;
}

/*
 * Serves version history for items in the local repository by forwarding each call to the
 * LocalBackUpHistory store passed to the constructor. The public operations that use the store
 * first check it for null and throw OZRepositoryException 10611001 ("Not supported.") when it is
 * absent. The date-based and deleted-history queries throw that exception unconditionally.
 * Rollback and history removal also refuse the guest user, each with its own error code.
 * setUpdateTime builds on getHistoryItemList, so it has the same need for a store.
 */
package oz.framework.repositoryex.adapter.local;

import com.forcs.log4oz.OZLog;

import java.io.InputStream;

import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryItemHistory;
import oz.framework.repositoryex.adapter.impl.OZHistoryInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoImpl;
import oz.framework.repositoryex.info.IOZHistoryInfoList;
import oz.framework.repositoryex.info.IOZItemInfo;

public class LocalItemHistory implements OZRepositoryItemHistory {
	private IOZRepository repository = null;
	public OZLog log = null;
	/**
	 * Static, yet assigned by every constructor call, so the path and buffer size of the most
	 * recently built instance apply to all instances.
	 */
	public static String path = "";
	public static int bufferSize = 8192;
	public LocalBackUpHistory store = null;

	public LocalItemHistory(IOZRepository repository, String _path, LocalBackUpHistory _store, int _bufferSize) {
		this.repository = repository;
		path = _path;
		store = _store;
		bufferSize = _bufferSize;
	}

	public IOZRepository getOZRepository() {
		return this.repository;
	}

	public int getAccessTypeItemHistory() {
		return 503;
	}

	public boolean rollBackItem(Object user, String itemID, int version, String historyComment) throws OZRepositoryException {
		if(store != null) {
			// Guest is identified by comparing user.toString() with GUEST_ID, so a null user fails
			// with NullPointerException before the store is touched.
			if(OZLocalRepositoryAdapter.GUEST_ID.equals(user.toString())) {
				throw new OZRepositoryException(10606014,
						"To roll back item user must have WRITE permission to item");
			}

			long v = store.rollbackItem(itemID, version);
			// The store reports the outcome as a long; any value of zero or more counts as success
			// and a negative one as failure, so for example -1 gives false.
			if(v >= 0) {
				return true;
			}
			return false;
		}else {
			throw new OZRepositoryException(10611001, "Not supported.");
		}
	}

	public boolean hasTheItemByVersion(Object user, String itemID, int version) throws OZRepositoryException {
		if(store != null) {
			return store.hasVersion(itemID, version);
		}else {
			throw new OZRepositoryException(10611001, "Not supported.");
		}
	}

	public InputStream getItemByVersion(Object user, String itemID, int version) throws OZRepositoryException {
		if(store != null) {
			return store.openVersion(itemID, version);
		}else {
			throw new OZRepositoryException(10611001, "Not supported.");
		}
	}

	public IOZHistoryInfoList getHistoryItemList(Object user, String itemID) throws OZRepositoryException {
		if(store != null) {
			return store.getHistoryList(itemID);
		}else {
			throw new OZRepositoryException(10611001, "Not supported.");
		}
	}

	public IOZHistoryInfoList getDeleteHistoryItemInfo(Object user, String itemID)
			throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public boolean removeHistoryItem(Object user, String itemID, int version)
			throws OZRepositoryException {
		if(store != null) {
			if(OZLocalRepositoryAdapter.GUEST_ID.equals(user.toString())) {
				throw new OZRepositoryException(10606016,
						"To remove history item user must have WRITE permission to item");
			}

			store.clearItemVersion(itemID, version);
			// True is returned whenever clearItemVersion returns without throwing; no result from
			// the store is checked.
			return true;
		}else {
			throw new OZRepositoryException(10611001, "Not supported.");
		}
	}

	/**
	 * Unlike the public methods, these protected helpers call store without a null check, so they
	 * need a store set at construction or they throw NullPointerException.
	 */
	protected String getDescription(String physicalPath) throws OZRepositoryException {
		return store.getDescription(physicalPath);
	}

	protected String getComment(String physicalPath) throws OZRepositoryException {
		return store.getComment(physicalPath);
	}

	protected void setDescription(String physicalPath, String info) throws OZRepositoryException {
		store.setDescription(physicalPath, info);
	}

	public InputStream getHistoryItemByDatetime(Object user, String itemID,
			long datetime) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public boolean modifyHistoryItemDatetime(Object user, String itemID,
			int version, long datetimeTime) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public boolean modifyHistoryItemComment(Object user, String itemID, int version, String historyComment)
			throws OZRepositoryException {
		if(store != null) {
			// The store takes the comment before the version, the reverse of this method's
			// parameter order.
			return store.setHistoryComment(itemID, historyComment, version);
		}else {
			throw new OZRepositoryException(10611001, "Not supported.");
		}
	}

	protected OZHistoryInfoImpl getHistoryItemLastVersion(String itemID) throws OZRepositoryException{
		return store.getHistoryItemLastVersion(itemID);
	}

	public IOZHistoryInfoList getHistoryItemListByDatetime(Object user, String itemID)
			throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public void setUpdateTime(Object user, String itemID, IOZItemInfo info, long checkOutDatetime) throws OZRepositoryException {
		IOZHistoryInfoList history = getHistoryItemList(user, itemID);
		// With check-in times [100, 200, 300] and checkOutDatetime 250, index 2 is skipped, index
		// 1 matches and the update time becomes 300 from index 2. With 350, index 2 matches and
		// its own 300 is used. With 50, or with an empty list (lastVer is -1), nothing is set.
		int lastVer = history.getSize()-1;
		// find the newest version checked in at or before checkOutDatetime; use its own time if it is
		// the last version, otherwise the check-in time of the version after it
		for(int i = lastVer; 0 <= i; i--) {
			if(history.getHistoryInfo(i).getHistoryCheckInTime() > checkOutDatetime) {
				continue;
			}
			if(i == lastVer) {
				((OZItemInfoImpl)info).setUpdateTime(history.getHistoryInfo(i).getHistoryCheckInTime());
			}else {
				((OZItemInfoImpl)info).setUpdateTime(history.getHistoryInfo(i+1).getHistoryCheckInTime());
			}
			break;
		}
	}
}

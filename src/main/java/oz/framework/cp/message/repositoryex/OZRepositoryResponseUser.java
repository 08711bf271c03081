package oz.framework.cp.message.repositoryex;

import com.forcs.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.impl.OZUserHistoryInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoListImpl;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Answer to OZRepositoryRequestUser: class name, Environment, int type, then by type
 * <pre>
 * 1, 2                                           String user id
 * 4, 8, 16, 64, 256, 768, 1024, 1280, 1536       boolean success
 * 32                                             the user info
 * 128, 512, 2048                                 the user info list
 * 1792                                           int count of administrators
 * 2304                                           the user history list
 * </pre>
 */
public class OZRepositoryResponseUser extends OZCPResponseAbstract {
	private static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryResponseUser");

	private String userID;
	private boolean successable;
	private int count;
	private OZUserInfoImpl userInfo;
	private OZUserInfoListImpl userInfoList;
	private OZUserHistoryInfoListImpl userHistoryInfoList;

	public OZRepositoryResponseUser() {
		setClassName("oz.framework.cp.message.repositoryex.OZRepositoryResponseUser");
	}

	public void setUserID(String userID) { this.userID = userID; }
	public String getUserID() { return userID; }

	public void setSuccessable(boolean successable) { this.successable = successable; }
	public boolean isSuccessable() { return successable; }

	public void setCount(int count) { this.count = count; }
	public int getCount() { return count; }

	public void setUserInfo(OZUserInfoImpl userInfo) { this.userInfo = userInfo; }
	public OZUserInfoImpl getUserInfo() { return userInfo; }

	public void setUserInfoList(OZUserInfoListImpl userInfoList) { this.userInfoList = userInfoList; }
	public OZUserInfoListImpl getUserInfoList() { return userInfoList; }

	public void setUserHistoryInfoList(OZUserHistoryInfoListImpl userHistoryInfoList) { this.userHistoryInfoList = userHistoryInfoList; }
	public OZUserHistoryInfoListImpl getUserHistoryInfoList() { return userHistoryInfoList; }

	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());
			switch (type) {
			case 1:
			case 2:
				userID = in.readString();
				break;
			case 4:
			case 8:
			case 16:
			case 64:
			case 256:
			case 768:
			case 1024:
			case 1280:
			case 1536:
				successable = in.readBoolean();
				break;
			case 32:
				userInfo = new OZUserInfoImpl();
				userInfo.read(in);
				break;
			case 128:
			case 512:
			case 2048:
				userInfoList = new OZUserInfoListImpl();
				userInfoList.read(in);
				break;
			case 1792:
				count = in.readInt();
				break;
			case 2304:
				userHistoryInfoList = new OZUserHistoryInfoListImpl();
				userHistoryInfoList.read(in);
				break;
			default:
			}
		} catch (IOException e) {
			cat.error("Error occured during reading Message via network", e);
			throw e;
		}
	}

	public void write(OZDataOutputStream out) throws IOException {
		try {
			out.writeString(getClassName());
			env.write(out);
			out.writeInt(getType());
			switch (type) {
			case 1:
			case 2:
				out.writeString(userID);
				break;
			case 4:
			case 8:
			case 16:
			case 64:
			case 256:
			case 768:
			case 1024:
			case 1280:
			case 1536:
				out.writeBoolean(successable);
				break;
			case 32:
				(userInfo == null ? new OZUserInfoImpl() : userInfo).write(out);
				break;
			case 128:
			case 512:
			case 2048:
				(userInfoList == null ? new OZUserInfoListImpl() : userInfoList).write(out);
				break;
			case 1792:
				out.writeInt(count);
				break;
			case 2304:
				(userHistoryInfoList == null ? new OZUserHistoryInfoListImpl() : userHistoryInfoList).write(out);
				break;
			default:
			}
			out.flush();
		} catch (IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}
}

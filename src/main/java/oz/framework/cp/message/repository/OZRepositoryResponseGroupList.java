package oz.framework.cp.message.repository;

import com.forcs.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.impl.OZGroupInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZGroupInfoListImpl;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Answer to OZRepositoryRequestGroupList: class name, Environment, int type, then
 * 184: the group info; 119, 140, 155, 311, 409: the group info list (ids are OZCompatiblizer numbers).
 */
public class OZRepositoryResponseGroupList extends OZCPResponseAbstract {
	private static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryResponseGroupList");

	private OZGroupInfoImpl groupInfo;
	private OZGroupInfoListImpl groupInfoList;

	public OZRepositoryResponseGroupList() {
		setClassName("oz.framework.cp.message.repository.OZRepositoryResponseGroupList");
	}

	public OZGroupInfoImpl getGroupInfo() {
		return groupInfo;
	}

	public void setGroupInfo(OZGroupInfoImpl groupInfo) {
		this.groupInfo = groupInfo;
	}

	public OZGroupInfoListImpl getGroupInfoList() {
		return groupInfoList;
	}

	public void setGroupInfoList(OZGroupInfoListImpl groupInfoList) {
		this.groupInfoList = groupInfoList;
	}

	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());
			switch (type) {
			case 184:
				groupInfo = new OZGroupInfoImpl();
				groupInfo.read(in);
				break;
			case 119:
			case 140:
			case 155:
			case 311:
			case 409:
				groupInfoList = new OZGroupInfoListImpl();
				groupInfoList.read(in);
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
			case 184:
				(groupInfo == null ? new OZGroupInfoImpl() : groupInfo).write(out);
				break;
			case 119:
			case 140:
			case 155:
			case 311:
			case 409:
				(groupInfoList == null ? new OZGroupInfoListImpl() : groupInfoList).write(out);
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

package oz.framework.repositoryex.adapter.impl;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repositoryex.info.IOZUserInfo;
import oz.framework.repositoryex.info.IOZUserInfoList;

public class OZUserInfoListImpl implements IOZUserInfoList {

	private Vector infos = new Vector();

	public OZUserInfoListImpl() {
	}

	public OZUserInfoListImpl(IOZUserInfoList list) {
		for (int i = 0; i < list.getSize(); i++) {
			infos.add(list.getUserInfo(i));
		}
	}

	public void addUserInfo(IOZUserInfo info) {
		infos.add(info);
	}

	public IOZUserInfo getUserInfo(int idx) {
		return (IOZUserInfo)infos.elementAt(idx);
	}

	public int getSize() {
		return infos.size();
	}

	public IOZUserInfo[] getUserInfos() {
		IOZUserInfo[] result = new IOZUserInfo[infos.size()];
		infos.copyInto(result);
		return result;
	}

	/** count, then each item */
	public void write(OZDataOutputStream out) throws IOException {
		out.writeInt(infos.size());
		for (int i = 0; i < infos.size(); i++) {
			new OZUserInfoImpl(getUserInfo(i)).write(out);
		}
	}

	public void read(OZDataInputStream in) throws IOException {
		infos.clear();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			OZUserInfoImpl info = new OZUserInfoImpl();
			info.read(in);
			infos.add(info);
		}
	}
}

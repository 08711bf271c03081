package oz.framework.repositoryex.adapter.impl;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repositoryex.info.IOZGroupInfo;
import oz.framework.repositoryex.info.IOZGroupInfoList;

public class OZGroupInfoListImpl implements IOZGroupInfoList {

	private Vector infos = new Vector();

	public OZGroupInfoListImpl() {
	}

	public OZGroupInfoListImpl(IOZGroupInfoList list) {
		for (int i = 0; i < list.getSize(); i++) {
			infos.add(list.getGroupInfo(i));
		}
	}

	public void addGroupInfo(IOZGroupInfo info) {
		infos.add(info);
	}

	public IOZGroupInfo getGroupInfo(int idx) {
		return (IOZGroupInfo)infos.elementAt(idx);
	}

	public int getSize() {
		return infos.size();
	}

	public IOZGroupInfo[] getGroupInfos() {
		IOZGroupInfo[] result = new IOZGroupInfo[infos.size()];
		infos.copyInto(result);
		return result;
	}

	/** count, then each item */
	public void write(OZDataOutputStream out) throws IOException {
		out.writeInt(infos.size());
		for (int i = 0; i < infos.size(); i++) {
			new OZGroupInfoImpl(getGroupInfo(i)).write(out);
		}
	}

	public void read(OZDataInputStream in) throws IOException {
		infos.clear();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			OZGroupInfoImpl info = new OZGroupInfoImpl();
			info.read(in);
			infos.add(info);
		}
	}
}

package oz.framework.repositoryex.adapter.impl;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repositoryex.info.IOZHistoryInfo;
import oz.framework.repositoryex.info.IOZHistoryInfoList;

public class OZHistoryInfoListImpl implements IOZHistoryInfoList {

	private Vector infos = new Vector();

	public OZHistoryInfoListImpl() {
	}

	public OZHistoryInfoListImpl(IOZHistoryInfoList list) {
		for (int i = 0; i < list.getSize(); i++) {
			infos.add(list.getHistoryInfo(i));
		}
	}

	public void addHistoryInfo(IOZHistoryInfo info) {
		infos.add(info);
	}

	public IOZHistoryInfo getHistoryInfo(int idx) {
		return (IOZHistoryInfo)infos.elementAt(idx);
	}

	public int getSize() {
		return infos.size();
	}

	public IOZHistoryInfo[] getHistoryInfos() {
		IOZHistoryInfo[] result = new IOZHistoryInfo[infos.size()];
		infos.copyInto(result);
		return result;
	}

	/** count, then each item */
	public void write(OZDataOutputStream out) throws IOException {
		out.writeInt(infos.size());
		for (int i = 0; i < infos.size(); i++) {
			new OZHistoryInfoImpl(getHistoryInfo(i)).write(out);
		}
	}

	public void read(OZDataInputStream in) throws IOException {
		infos.clear();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			OZHistoryInfoImpl info = new OZHistoryInfoImpl();
			info.read(in);
			infos.add(info);
		}
	}
}

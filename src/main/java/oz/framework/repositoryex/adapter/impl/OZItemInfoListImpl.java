package oz.framework.repositoryex.adapter.impl;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repositoryex.info.IOZItemInfo;
import oz.framework.repositoryex.info.IOZItemInfoList;

public class OZItemInfoListImpl implements IOZItemInfoList {

	private Vector infos = new Vector();

	public OZItemInfoListImpl() {
	}

	public OZItemInfoListImpl(IOZItemInfoList list) {
		for (int i = 0; i < list.getSize(); i++) {
			infos.add(list.getItemInfo(i));
		}
	}

	public void addItemInfo(IOZItemInfo info) {
		infos.add(info);
	}

	public IOZItemInfo getItemInfo(int idx) {
		return (IOZItemInfo)infos.elementAt(idx);
	}

	public int getSize() {
		return infos.size();
	}

	public IOZItemInfo[] getItemInfos() {
		IOZItemInfo[] result = new IOZItemInfo[infos.size()];
		infos.copyInto(result);
		return result;
	}

	/** count, then each item */
	public void write(OZDataOutputStream out) throws IOException {
		out.writeInt(infos.size());
		for (int i = 0; i < infos.size(); i++) {
			new OZItemInfoImpl(getItemInfo(i)).write(out);
		}
	}

	public void read(OZDataInputStream in) throws IOException {
		infos.clear();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			OZItemInfoImpl info = new OZItemInfoImpl();
			info.read(in);
			infos.add(info);
		}
	}
}

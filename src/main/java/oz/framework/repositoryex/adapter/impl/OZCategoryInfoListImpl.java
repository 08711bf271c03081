package oz.framework.repositoryex.adapter.impl;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repositoryex.info.IOZCategoryInfo;
import oz.framework.repositoryex.info.IOZCategoryInfoList;

public class OZCategoryInfoListImpl implements IOZCategoryInfoList {

	private Vector infos = new Vector();

	public OZCategoryInfoListImpl() {
	}

	public OZCategoryInfoListImpl(IOZCategoryInfoList list) {
		for (int i = 0; i < list.getSize(); i++) {
			infos.add(list.getCategoryInfo(i));
		}
	}

	public void addCategoryInfo(IOZCategoryInfo info) {
		infos.add(info);
	}

	public IOZCategoryInfo getCategoryInfo(int idx) {
		return (IOZCategoryInfo)infos.elementAt(idx);
	}

	public int getSize() {
		return infos.size();
	}

	public IOZCategoryInfo[] getCategoryInfos() {
		IOZCategoryInfo[] result = new IOZCategoryInfo[infos.size()];
		infos.copyInto(result);
		return result;
	}

	/** count, then each item */
	public void write(OZDataOutputStream out) throws IOException {
		out.writeInt(infos.size());
		for (int i = 0; i < infos.size(); i++) {
			new OZCategoryInfoImpl(getCategoryInfo(i)).write(out);
		}
	}

	public void read(OZDataInputStream in) throws IOException {
		infos.clear();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			OZCategoryInfoImpl info = new OZCategoryInfoImpl();
			info.read(in);
			infos.add(info);
		}
	}
}

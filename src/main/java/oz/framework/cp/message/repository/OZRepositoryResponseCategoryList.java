package oz.framework.cp.message.repository;

import com.forcs.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.impl.OZCategoryInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZCategoryInfoListImpl;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Answer to OZRepositoryRequestCategoryList: class name, Environment, int type, then
 * 171: the category info; 132, 152, 153, 192, 194, 195: the category info list
 * (ids are OZCompatiblizer numbers).
 */
public class OZRepositoryResponseCategoryList extends OZCPResponseAbstract {
	private static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryResponseCategoryList");

	private OZCategoryInfoImpl categoryInfo;
	private OZCategoryInfoListImpl categoryInfoList;

	public OZRepositoryResponseCategoryList() {
		setClassName("oz.framework.cp.message.repository.OZRepositoryResponseCategoryList");
	}

	public OZCategoryInfoImpl getCategoryInfo() {
		return categoryInfo;
	}

	public void setCategoryInfo(OZCategoryInfoImpl categoryInfo) {
		this.categoryInfo = categoryInfo;
	}

	public OZCategoryInfoListImpl getCategoryInfoList() {
		return categoryInfoList;
	}

	public void setCategoryInfoList(OZCategoryInfoListImpl categoryInfoList) {
		this.categoryInfoList = categoryInfoList;
	}

	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());
			switch (type) {
			case 171:
				categoryInfo = new OZCategoryInfoImpl();
				categoryInfo.read(in);
				break;
			case 132:
			case 152:
			case 153:
			case 192:
			case 194:
			case 195:
				categoryInfoList = new OZCategoryInfoListImpl();
				categoryInfoList.read(in);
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
			case 171:
				(categoryInfo == null ? new OZCategoryInfoImpl() : categoryInfo).write(out);
				break;
			case 132:
			case 152:
			case 153:
			case 192:
			case 194:
			case 195:
				(categoryInfoList == null ? new OZCategoryInfoListImpl() : categoryInfoList).write(out);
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

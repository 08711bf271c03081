package oz.framework.cp.message.repository;

import com.forcs.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Wire half of OZRepositoryRequestInfoByItem (numeric ids, see OZCompatiblizer):
 * class name, Environment, int type, then
 * 123, 124, 126, 201: int itemId;
 * 125 (move): int itemId, int newCategoryId.
 */
public class OZRepositoryRequestInfoByItemCM extends OZCPRequestAbstract {
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryRequestInfoByItem");

	private int itemId;
	private int newCategoryId;

	public OZRepositoryRequestInfoByItemCM() {
		setClassName("oz.framework.cp.message.repository.OZRepositoryRequestInfoByItem");
	}

	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public int getNewCategoryId() {
		return newCategoryId;
	}

	public void setNewCategoryId(int newCategoryId) {
		this.newCategoryId = newCategoryId;
	}

	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());
			switch (type) {
			case 123:
			case 124:
			case 126:
			case 201:
				itemId = in.readInt();
				break;
			case 125:
				itemId = in.readInt();
				newCategoryId = in.readInt();
				break;
			default:
			}
			serviceParameter.append("iID=" + itemId + ", newCID=" + newCategoryId);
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
			case 123:
			case 124:
			case 126:
			case 201:
				out.writeInt(itemId);
				break;
			case 125:
				out.writeInt(itemId);
				out.writeInt(newCategoryId);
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

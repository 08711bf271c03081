package oz.framework.cp.message.repository;

import com.forcs.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Wire half of OZRepositoryRequestGroupList (numeric ids, see OZCompatiblizer):
 * class name, Environment, int type, then
 * 119, 409, 184: int groupId;
 * 140: int itemId, int permission;
 * 155: int categoryId, int permission;
 * 311: nothing.
 */
public class OZRepositoryRequestGroupListCM extends OZCPRequestAbstract {
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryRequestGroupList");

	private int groupId;
	private int itemId;
	private int categoryId;
	private int permission;

	public OZRepositoryRequestGroupListCM() {
		setClassName("oz.framework.cp.message.repository.OZRepositoryRequestGroupList");
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public int getPermission() {
		return permission;
	}

	public void setPermission(int permission) {
		this.permission = permission;
	}

	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());
			switch (type) {
			case 119:
			case 184:
			case 409:
				groupId = in.readInt();
				break;
			case 140:
				itemId = in.readInt();
				permission = in.readInt();
				break;
			case 155:
				categoryId = in.readInt();
				permission = in.readInt();
				break;
			default:
			}
			serviceParameter.append("gID=" + groupId + ", iID=" + itemId + ", cID=" + categoryId + ", perm=" + permission);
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
			case 119:
			case 184:
			case 409:
				out.writeInt(groupId);
				break;
			case 140:
				out.writeInt(itemId);
				out.writeInt(permission);
				break;
			case 155:
				out.writeInt(categoryId);
				out.writeInt(permission);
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

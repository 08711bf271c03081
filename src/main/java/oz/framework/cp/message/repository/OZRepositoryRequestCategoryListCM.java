package oz.framework.cp.message.repository;

import com.forcs.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Wire half of OZRepositoryRequestCategoryList (numeric ids, see OZCompatiblizer):
 * class name, Environment, int type, then
 * 132, 171: int categoryId;
 * 152, 192: int userId, int categoryId, int permission;
 * 153, 194: int groupId, int categoryId, int permission;
 * 195: nothing.
 */
public class OZRepositoryRequestCategoryListCM extends OZCPRequestAbstract {
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryRequestCategoryList");

	private int userId;
	private int groupId;
	private int categoryId;
	private int permission;

	public OZRepositoryRequestCategoryListCM() {
		setClassName("oz.framework.cp.message.repository.OZRepositoryRequestCategoryList");
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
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
			case 132:
			case 171:
				categoryId = in.readInt();
				break;
			case 152:
			case 192:
				userId = in.readInt();
				categoryId = in.readInt();
				permission = in.readInt();
				break;
			case 153:
			case 194:
				groupId = in.readInt();
				categoryId = in.readInt();
				permission = in.readInt();
				break;
			default:
			}
			serviceParameter.append("uID=" + userId + ", gID=" + groupId + ", cID=" + categoryId + ", perm=" + permission);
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
			case 132:
			case 171:
				out.writeInt(categoryId);
				break;
			case 152:
			case 192:
				out.writeInt(userId);
				out.writeInt(categoryId);
				out.writeInt(permission);
				break;
			case 153:
			case 194:
				out.writeInt(groupId);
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

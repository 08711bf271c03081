package oz.framework.cp.message.repository;

import java.util.Hashtable;

import oz.framework.repositoryex.adapter.impl.OZCategoryInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZCategoryInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZGroupInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZGroupInfoListImpl;
import oz.framework.repositoryex.info.IOZCategoryInfo;
import oz.framework.repositoryex.info.IOZCategoryInfoList;
import oz.framework.repositoryex.info.IOZGroupInfo;
import oz.framework.repositoryex.info.IOZGroupInfoList;

/**
 * 이전 저장소 프로토콜(cp.message.repository)의 숫자 아이디와 지금 저장소의 경로(사용자는 이름)를 잇는다.
 * 경로는 처음 알려질 때 번호를 받는다 (경로의 해시에서 시작해 비어 있는 번호);
 * 루트 분류와 루트 그룹은 0, admin 은 1048576, guest 는 1048577 이다.
 * 모르는 번호는 그 번호의 문자열로 돌려주므로 저장소가 없는 아이디로 거절한다.
 */
public class OZCompatiblizer {

	/** the numbers of one kind of object, both ways */
	private static final class IdMap {
		private final Hashtable<Integer, String> paths = new Hashtable<Integer, String>();
		private final Hashtable<String, Integer> ids = new Hashtable<String, Integer>();

		synchronized void put(String path, int id) {
			paths.put(Integer.valueOf(id), path);
			ids.put(path, Integer.valueOf(id));
		}

		synchronized int register(String path) {
			if (path == null) path = "";
			Integer known = ids.get(path);
			if (known != null) return known.intValue();
			int id = path.hashCode() & 0x7FFFFFFF;
			while (paths.containsKey(Integer.valueOf(id))) {
				id = (id + 1) & 0x7FFFFFFF;
			}
			put(path, id);
			return id;
		}

		synchronized String get(int id) {
			String path = paths.get(Integer.valueOf(id));
			return (path == null) ? String.valueOf(id) : path;
		}

		synchronized void update(String oldPath, String newPath) {
			if (oldPath == null || newPath == null) return;
			Integer id = ids.remove(oldPath);
			if (id == null) return;
			ids.remove(newPath);
			put(newPath, id.intValue());
		}
	}

	private static final IdMap categories = new IdMap();
	private static final IdMap groups = new IdMap();
	private static final IdMap items = new IdMap();
	private static final IdMap users = new IdMap();

	static {
		categories.put("/", 0);
		groups.put("/", 0);
		users.put("admin", 1048576);
		users.put("guest", 1048577);
	}

	private OZCompatiblizer() {
	}

	public static String getCategoryID(int id) {
		return categories.get(id);
	}

	public static String getGroupID(int id) {
		return groups.get(id);
	}

	public static String getItemID(int id) {
		return items.get(id);
	}

	public static String getUserID(int id) {
		return users.get(id);
	}

	public static int registerCategoryID(String path) {
		return categories.register(path);
	}

	public static int registerGroupID(String path) {
		return groups.register(path);
	}

	/** the renamed or moved object keeps its number */
	public static void updateGroupID(String oldPath, String newPath) {
		groups.update(oldPath, newPath);
	}

	public static void updateItemID(String oldPath, String newPath) {
		items.update(oldPath, newPath);
	}

	public static void updateUserID(String oldName, String newName) {
		users.update(oldName, newName);
	}

	/** a copy of the category whose id and parent id are the numbers */
	public static OZCategoryInfoImpl convert(IOZCategoryInfo info) {
		OZCategoryInfoImpl result = new OZCategoryInfoImpl(info);
		result.setCategoryID(String.valueOf(registerCategoryID(info.getCategoryID())));
		if (info.getParentCategoryID() != null && info.getParentCategoryID().length() > 0) {
			result.setParentCategoryID(String.valueOf(registerCategoryID(info.getParentCategoryID())));
		}
		return result;
	}

	public static OZCategoryInfoListImpl convert(IOZCategoryInfoList list) {
		OZCategoryInfoListImpl result = new OZCategoryInfoListImpl();
		for (int i = 0; i < list.getSize(); i++) {
			result.addCategoryInfo(convert(list.getCategoryInfo(i)));
		}
		return result;
	}

	/** a copy of the group whose id and parent id are the numbers */
	public static OZGroupInfoImpl convert(IOZGroupInfo info) {
		OZGroupInfoImpl result = new OZGroupInfoImpl(info);
		result.setGroupID(String.valueOf(registerGroupID(info.getGroupID())));
		if (info.getParentGroupID() != null && info.getParentGroupID().length() > 0) {
			result.setParentGroupID(String.valueOf(registerGroupID(info.getParentGroupID())));
		}
		return result;
	}

	public static OZGroupInfoListImpl convert(IOZGroupInfoList list) {
		OZGroupInfoListImpl result = new OZGroupInfoListImpl();
		for (int i = 0; i < list.getSize(); i++) {
			result.addGroupInfo(convert(list.getGroupInfo(i)));
		}
		return result;
	}
}

package oz.framework.cp.message.repository;

/**
 * Names of the numeric request types of the older repository protocol (cp.message.repository),
 * for the debug log of its request classes.
 */
public class OZRepositoryRequestUser {

	private OZRepositoryRequestUser() {
	}

	/**
	 * "type : NAME" of a numeric repository request type, or just the number for an unknown type.
	 */
	public static String getRepositoryTypeName(int type) {
		String name;
		switch (type) {
		case 113: case 304: name = "CREATE_GROUP"; break;
		case 114: name = "DELETE_GROUP"; break;
		case 115: case 305: name = "ADD_GROUP_ADMIN"; break;
		case 116: name = "IS_GROUP_ADMIN"; break;
		case 117: name = "MOVE_GROUP"; break;
		case 119: case 409: name = "GET_SUB_GROUP_LIST"; break;
		case 123: name = "GET_CATEGORY_OF_ITEM"; break;
		case 125: name = "MOVE_ITEM"; break;
		case 132: name = "GET_SUB_CATEGORY_LIST"; break;
		case 140: name = "GET_GROUP_LIST_AUTH_TO_ITEM"; break;
		case 144: name = "RENAME_GROUP"; break;
		case 152: name = "GET_CATEGORY_LIST_AUTH_TO_USER"; break;
		case 153: case 194: name = "GET_CATEGORY_LIST_AUTH_TO_GROUP"; break;
		case 155: name = "GET_GROUP_LIST_AUTH_TO_CATEGORY"; break;
		case 171: name = "GET_CATEGORY_INFO"; break;
		case 184: name = "GET_GROUP_INFO"; break;
		case 192: name = "GET_CATEGORY_AND_LIST_AUTH_TO_USER"; break;
		case 195: name = "GET_ROOT_CATEGORY"; break;
		case 306: name = "REMOVE_GROUP_ADMIN"; break;
		case 311: name = "GET_ROOT_SUB_GROUP_LIST"; break;
		case 406: name = "REGISTER_GROUP_ID"; break;
		case 407: name = "DISTRIBUTE_CATEGORY"; break;
		case 408: name = "DISTRIBUTE_ITEMS"; break;
		default: return String.valueOf(type);
		}
		return type + " : " + name;
	}
}

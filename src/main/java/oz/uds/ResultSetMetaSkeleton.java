package oz.uds;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Types;
import java.util.HashMap;

/**
 * Result set metadata helpers for user data stores: the names of the java.sql.Types codes.
 */
public class ResultSetMetaSkeleton {

	private static final HashMap typeNames = new HashMap();

	static {
		Field[] fields = Types.class.getFields();
		for (int i = 0; i < fields.length; i++) {
			try {
				if (Modifier.isStatic(fields[i].getModifiers()) && fields[i].getType() == int.class) {
					typeNames.put(Integer.valueOf(fields[i].getInt(null)), fields[i].getName());
				}
			} catch (IllegalAccessException e) {
			}
		}
	}

	/** The name of a java.sql.Types code (e.g. 12: "VARCHAR"), or the code as text if it has none. */
	public static String typeName(int type) {
		String name = (String)typeNames.get(Integer.valueOf(type));
		return name == null ? String.valueOf(type) : name;
	}
}

package oz.dm.meta;

import java.util.Hashtable;

/**
 * Makes the component of an ODI element from its tag name. Elements of other tags (designer information
 * and the like) are no components: the loader skips them.
 */
public final class OZComponentFactory {

	private static final Hashtable classes = new Hashtable();

	static {
		String[][] tags = {
			{ "OZDATAMODULE", "OZDataModuleImpl" },
			{ "OZPARAMETERSTORE", "OZParameterStore" },
			{ "OZPARAMETERSET", "OZParameterSet" },
			{ "PARAMFIELD", "OZParameterField" },
			{ "OZDBSTORE", "OZDBMS" },
			{ "OZQUERY", "OZDBQuerySet" },
			{ "OZMULTIQUERY", "OZRDBMultiDataSet" },
			{ "OZPROCEDURE", "OZProcedureDataSet" },
			{ "PROCEDUREPARAM", "OZProcedureParameter" },
			{ "OZPREQUERY", "OZPreQuery" },
			{ "OZPOSTQUERY", "OZPostQuery" },
			{ "DATAFIELD", "OZBasicDataField" },
			{ "CALCFIELD", "OZCalculatedField" },
			{ "OZUDSTORE", "OZUDStore" },
			{ "OZUDSET", "OZUDSet" },
			{ "OZFILESTORE", "OZFileStore" },
			{ "OZFILESET", "OZFileSet" },
			{ "OZSHADOWSTORE", "OZShadowDataStore" },
			{ "OZPIVOTINGSET", "OZPivotingSet" },
			{ "OZINCLUDESET", "OZIncludeSet" },
			{ "INCLUDEFIELD", "OZIncludeField" },
			{ "OZTRANSACTION", "OZTransaction" },
			{ "OZTRANSACTIONSET", "OZTransactionSet" },
			{ "TRANSACTIONPARAM", "OZTransactionParameter" },
			{ "OZWSSTORE", "OZWSStore" },
			{ "OZWSSET", "OZWSSet" },
			{ "OZWSDAC", "OZWSDAC" },
			{ "OZWSINPUTFIELD", "OZWSInputField" },
			{ "OZSCRIPT", "OZScriptModule" },
		};
		for (int i = 0; i < tags.length; i++) {
			classes.put(tags[i][0], "oz.dm.meta." + tags[i][1]);
		}
	}

	private OZComponentFactory() {
	}

	public static boolean isDataModuleComponentTag(String tagName) {
		return classes.containsKey(tagName);
	}

	/**
	 * @return a new component for the tag, or null if the tag names no component
	 */
	public static OZComponent getComponent(String tagName) throws Exception {
		String className = (String)classes.get(tagName);
		if (className == null) return null;
		return (OZComponent)Class.forName(className).getDeclaredConstructor().newInstance();
	}
}

package oz.script.js;

import java.util.HashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import oz.script.js.wrapper.This_DataModule;

/**
 * The script events of a data module and the objects scripts see the components as.
 * <p>
 * Events: 1002/1003 data module start/end of binding; 2001/2006/2002 data store initialize/after
 * initialize/finalize; 3001/3002 data set initialize/finalize, 3003 bind (may give an OZJSResultSet),
 * 3007 after bind; 6001-6005 transaction initialize, finalize, pre-transaction, post-transaction,
 * transaction; 7001/7002/7004 transaction set initialize, finalize, after bind.
 */
public class Event {

	/** Script event id of the data module component (getJavaScriptEventID). */
	public static final int DATAMODULE = 1001;

	private static final HashMap descriptions = new HashMap();

	static {
		describe(1002, "DataModule OnStartBinding");
		describe(1003, "DataModule OnEndBinding");
		describe(2001, "DataStore OnInitialize");
		describe(2006, "DataStore OnAfterInitialize");
		describe(2002, "DataStore OnFinalize");
		describe(3001, "DataSet OnInitialize");
		describe(3002, "DataSet OnFinalize");
		describe(3003, "DataSet OnBind");
		describe(3007, "DataSet OnAfterBind");
		describe(6001, "Transaction OnInitialize");
		describe(6002, "Transaction OnFinalize");
		describe(6003, "Transaction OnPreTransaction");
		describe(6004, "Transaction OnPostTransaction");
		describe(6005, "Transaction OnTransaction");
		describe(7001, "TransactionSet OnInitialize");
		describe(7002, "TransactionSet OnFinalize");
		describe(7004, "TransactionSet OnAfterBind");
	}

	private static void describe(int eventType, String description) {
		descriptions.put(Integer.valueOf(eventType), description);
	}

	public static String getEventDescription(int eventType) {
		String description = (String)descriptions.get(Integer.valueOf(eventType));
		return description == null ? "Event " + eventType : description;
	}

	/**
	 * The object a script sees a component as: the data module as a This_DataModule, other components as
	 * plain Java objects.
	 */
	public Object createWrapperClass(int componentID, Object target, Context cx, Scriptable scope) throws Exception {
		if (componentID == DATAMODULE) {
			if (ScriptableObject.getProperty(scope, "This_DataModule") == Scriptable.NOT_FOUND) {
				ScriptableObject.defineClass(scope, This_DataModule.class);
			}
			return cx.newObject(scope, "This_DataModule", new Object[] { target });
		}
		return Context.javaToJS(target, scope);
	}
}

package oz.dm.meta;

import java.util.Enumeration;
import java.util.Hashtable;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;
import org.xml.sax.AttributeList;

import oz.framework.cp.OZCPException;
import oz.script.js.Event;
import oz.script.js.OZJavaScriptException;
import oz.util.StringUtil2;

/**
 * The JavaScript (Rhino) of a data module, run on binding events.
 * <p>
 * In the ODI each script is an OZSCRIPT element inside the component it belongs to: EVENT is the event
 * id (1002 before binding, 1003 after; 2001/2006/2002 store init/after init/end; 3001/3002 set init/end,
 * 3003 on bind (may return a result set), 3007 after bind; 6001-6005 and 7001/7002/7004 transactions),
 * NAME the component (default: the enclosing one). Each such element hands its text to the data module's
 * script module, which compiles them all in createScript. When an event fires, the script runs with
 * "This" bound to the component's wrapper and "DataModule" to the module's; its value is the event
 * result.
 */
public class OZScriptModule extends OZAbstractComponent implements OZTextable {

	// as an OZSCRIPT element
	private OZDataModule targetModule;
	private String componentName;
	private int eventID;
	private StringBuffer text = new StringBuffer();

	// as the data module's script module
	private OZDataModule dataModule;
	private Hashtable sources = new Hashtable();
	private Hashtable scripts = new Hashtable();
	private ScriptableObject scope;
	private Event event;
	private Object eventResult;

	public void setAttr(AttributeList atts) {
		super.setAttr(atts);
		if (!StringUtil2.isEmpty(name)) componentName = name;
		eventID = StringUtil2.toInt(atts.getValue("EVENT"), 0);
	}

	public void setParent(OZComponent parent) {
		if (parent instanceof OZDataModule) {
			targetModule = (OZDataModule)parent;
		} else if (parent instanceof OZDataStore) {
			targetModule = ((OZDataStore)parent).getDataModule();
		} else if (parent instanceof OZDataSet) {
			targetModule = ((OZDataSet)parent).getDataModule();
		} else if (parent instanceof OZTransaction) {
			targetModule = ((OZTransaction)parent).getDataModule();
		}
		if (componentName == null && parent != null) componentName = parent.getName();
	}

	public void addChars(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	public void completeText() {
		if (StringUtil2.isEmpty(componentName) && targetModule != null) componentName = targetModule.getName();
		if (targetModule == null || targetModule.getScriptModule() == null) {
			cat.warn("<" + componentName + "> Script outside of a data module is ignored.");
			return;
		}
		targetModule.getScriptModule().addScript(targetModule, componentName, eventID, GetText());
	}

	public String GetText() {
		return text.toString().trim();
	}

	/** Registers the script of a component's event. */
	public void addScript(OZDataModule module, String component, int eventType, String source) {
		dataModule = module;
		if (!StringUtil2.isEmpty(source)) sources.put(key(eventType, component), source);
	}

	private static String key(int eventType, String component) {
		return eventType + "#" + component;
	}

	public boolean isScriptLoad() {
		return !sources.isEmpty();
	}

	/** Compiles the registered scripts and makes the global scope. */
	public void createScript() throws OZCPException {
		Context cx = Context.enter();
		try {
			scope = cx.initStandardObjects();
			for (Enumeration keys = sources.keys(); keys.hasMoreElements();) {
				String key = (String)keys.nextElement();
				scripts.put(key, cx.compileString((String)sources.get(key), key, 1, null));
			}
			ScriptableObject.putProperty(scope, "DataModule", wrap(dataModule, cx));
		} catch (RhinoException e) {
			throw new OZCPException(25001000, "Script compile error : " + e.getMessage());
		} finally {
			Context.exit();
		}
	}

	/**
	 * Runs the script of the component's event, if there is one. A script error is an
	 * OZJavaScriptException (logged by the caller) when the module ignores script errors (IGNORESCRIPTERROR),
	 * else an OZCPException.
	 * @return true if a script ran
	 */
	public boolean executeScriptEvent(int eventType, String component, Object target)
			throws OZJavaScriptException, OZCPException {
		Script script = (Script)scripts.get(key(eventType, component));
		if (script == null || scope == null) return false;

		Context cx = Context.enter();
		try {
			ScriptableObject.putProperty(scope, "This", wrap(target, cx));
			Object result = script.exec(cx, scope);
			if (result instanceof Wrapper) result = ((Wrapper)result).unwrap();
			eventResult = result instanceof Undefined ? null : result;
			return true;
		} catch (RhinoException e) {
			String msg = "Script error on event " + eventType + " : " + e.getMessage();
			if (dataModule != null && dataModule.isIgnoreJavaScriptError()) {
				throw new OZJavaScriptException(msg, e);
			}
			throw new OZCPException(25001000, "<" + component + "> " + msg);
		} finally {
			Context.exit();
		}
	}

	private Object wrap(Object target, Context cx) {
		if (target == null) return null;
		if (target instanceof OZComponent) {
			try {
				Object wrapper = getEvent().createWrapperClass(((OZComponent)target).getJavaScriptEventID(), target, cx, scope);
				if (wrapper != null) return wrapper;
			} catch (Exception e) {
				cat.debug("No script wrapper for " + target.getClass().getName() + " : " + e.getMessage());
			}
		}
		return Context.javaToJS(target, scope);
	}

	/** The value of the last script that ran. */
	public Object getEventResult() {
		return eventResult;
	}

	public Event getEvent() {
		if (event == null) event = new Event();
		return event;
	}

	public Context getContext() {
		return Context.getCurrentContext();
	}

	public ScriptableObject getScriptableObject() {
		return scope;
	}

	public void release() {
		scripts.clear();
		sources.clear();
		scope = null;
		eventResult = null;
		dataModule = null;
	}
}

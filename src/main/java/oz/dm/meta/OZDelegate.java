/*
 * Creates an object of the class named at construction and passes every data-change and
 * transaction call to it as an IDelegate. prepareInitialization must run first, because it is the
 * only place that builds the instance and sets the delegate. In bare standalone mode with a
 * library path set, the class is loaded from that path through its own URLClassLoader; otherwise,
 * or if that load fails, it comes from the default class path. Instances that implement ILoggerRef
 * get this wrapper's logger before any call reaches them.
 */
package oz.dm.meta;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Dictionary;

import oz.framework.dac.OZDACItem;
import oz.framework.log.OZLogManager;
import oz.server.OZServer;
import oz.server.PathProperties;
import oz.udd.IDelegate;
import oz.udd.ILoggerRef;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZDelegate {
	private OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Delegate");

	private String className;
	private String libraryPath;
	public Object getImplementation() {
		return implementation;
	}

	private Object implementation;
	private IDelegate delegate;

	protected OZDelegate(String className, String libraryPath) {
		this.className = className;
		this.libraryPath = libraryPath;
	}

	public void prepareInitialization() throws Exception {
		// The separate loader is used only in bare standalone mode with a non-empty path; a load
		// failure is logged and swallowed so the class-path fallback below still runs.
		if (OZServer.isBareStandAlone && !StringUtil2.isEmpty(libraryPath)) {
			try {
				libraryPath = PathProperties.getInstance().replaceOZHOME(libraryPath);
				URL[] urlList = new URL[1];
				urlList[0] = new File(libraryPath).toURL();
				URLClassLoader loader = new URLClassLoader(urlList);
				implementation = loader.loadClass(className).newInstance();
				logger.debug("Success to load design time library");
			} catch (Exception e) {
				logger.error("Error loading design time library. ", e);
			}
		}

		// Reached when the separate loader was skipped or failed, so implementation is still null.
		if ( null == implementation) {
			implementation = Class.forName(className).newInstance();
		}

		if (implementation instanceof ILoggerRef) {
			((ILoggerRef)implementation).setLogger(logger);
		}
		// Throws ClassCastException if the class is not an IDelegate; implementation is already
		// set by then, so getImplementation still returns it while delegate stays null.
		this.delegate = (IDelegate)implementation;
	}

	public void init(String configFilePath) throws Exception {
		delegate.init(configFilePath);
	}

	public void close() {
		delegate.close();
	}

	public String insert(OZDACItem errorObj, Dictionary errorDesc) throws Exception {
		return delegate.insert(errorObj, errorDesc);
	}

	public String update(OZDACItem errorObj, Dictionary errorDesc) throws Exception {
		return delegate.update(errorObj, errorDesc);
	}

	public String delete(OZDACItem errorObj, Dictionary errorDesc) throws Exception {
		return delegate.delete(errorObj, errorDesc);
	}

	public String commit() throws Exception {
		return delegate.commit();
	}

	public void rollback() throws Exception {
		delegate.rollback();
	}

}

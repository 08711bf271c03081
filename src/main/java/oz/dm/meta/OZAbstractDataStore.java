/*
 * Base for data stores inside a data module. setParent makes the store register itself with its
 * module, and setAttr reads the optional delegate settings. initDelegate then prepares the
 * delegate, gives it the module's parameters and initialises it. Data-source attributes can be
 * redirected through an alias resolved by a DataSourceManager. Servlet, client and user details
 * are read through the owning module. The transaction and connection methods here only throw "Not
 * supported".
 */
package oz.dm.meta;

import java.io.PrintStream;
import java.sql.Connection;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.xml.sax.AttributeList;

import oz.dm.OZBindException;
import oz.dm.meta.param._ParamterHandler;
import oz.framework.config.DataSourceException;
import oz.framework.config.DataSourceManager;
import oz.framework.policy.CPExceptionFactory;
import oz.server.ManagerException;
import oz.server.OZServer;
import oz.server.ResourceManager;
import oz.udd.IParameterRef;
import oz.udl.OZUserDefinedLogTarget;
import oz.udl.OZUserDefinedLogTarget_Servlet5;
import oz.util.StringUtil2;

public abstract class OZAbstractDataStore extends OZAbstractComponent implements OZDataStore, OZUserDefinedLogTarget, OZUserDefinedLogTarget_Servlet5{

	public static final int ERR_BASE = 11500;

	public OZDataModule module;
	private OZDelegate delegate = null;

	public OZDelegate getDelegate() { return delegate; }

	protected OZAbstractDataStore() {
	};

	/**
	 * The parent must be an OZDataModule; the cast fails for any other parent. The store is added
	 * to that module's list as part of linking.
	 */
	public void setParent(OZComponent parent) {
		module = (OZDataModule)parent;
		module.addDataStore(this);
	};

	public final OZDataModule getDataModule() {
		return module;
	};

	public void PrintInfo(PrintStream out) {
		out.println("<<OZAbstractDataStore Info>>");
		if (module != null) {
			module.PrintInfo(out);
		}
		out.println("<</OZAbstractDataStore Info>>");
		out.println();
	};
	public String getDBSessionID() { return ""; }

	public Connection getDACConnection() throws OZBindException {
		throw CPExceptionFactory.createException("Not supported");
	}

	private boolean uds = false;
	public void setUDS(boolean b) { uds = b; }
	public boolean isUDS() { return uds; }

	public String commit() throws OZBindException {
		throw CPExceptionFactory.createException("Not supported");
	}

	public void rollback() throws OZBindException {
		throw CPExceptionFactory.createException("Not supported");
	}

	private boolean delegateEnabled;
	private boolean setDACEnabled;

	public boolean useDelegate() { return delegateEnabled; }
	public boolean enableSetDAC() { return setDACEnabled; }

	public void setAttr(AttributeList atts) {
		super.setAttr(atts);

		// An empty or missing DAC_DELEGATE returns early. delegate then stays null and setDAC
		// stays false, and initDelegate does nothing.
		String delegateClass = atts.getValue("DAC_DELEGATE");
		delegateEnabled = !StringUtil2.isEmpty(delegateClass);
		if (!delegateEnabled) return;

		delegate = new OZDelegate(delegateClass, atts.getValue("DAC_DELEGATE_LIB"));
		// Only a value equal to "true", ignoring case, enables setDAC. Any other non-empty value
		// disables it, and an empty one leaves the earlier value.
		String dacEnable = atts.getValue("DAC_SETENABLE");
		if (!StringUtil2.isEmpty(dacEnable)) {
			setDACEnabled = "true".equalsIgnoreCase(dacEnable);
		}
	}

	/**
	 * Needs setAttr and setParent to have run first. The steps run in a fixed order: prepare the
	 * delegate, pass the module's parameters if the implementation accepts them, run the subclass
	 * hook, then call init. The parameter step requires the module to be an OZDataModuleImpl.
	 */
	public final void initDelegate() throws Exception {
		if(!delegateEnabled) return;

		delegate.prepareInitialization();

		if (delegate.getImplementation() instanceof IParameterRef) {
			OZDataModuleImpl impl = (OZDataModuleImpl)module;
			IParameterRef paramRef = (IParameterRef)delegate.getImplementation();
			paramRef.setParameter(impl.getParameters());
		}
		cat.debug("Success to pass oz parameters");

		prepareDelegateInitialization();
		cat.debug("Success to prepare delegate initialization");

		// set init parameter
		String initParam = getAttr().getValue("DAC_DELEGATE_INIT_PARAM");
		delegate.init(initParam);
	}

	/**
	 * Subclass hook that runs after parameters are passed and before delegate.init.
	 */
	protected void prepareDelegateInitialization() {}

	/**
	 * Null or empty input is returned unchanged. Otherwise a new handler is built for each call
	 * and resolves parameter references in s against this store's data module. Failures are logged
	 * with the key and rethrown.
	 */
	public final String replaceParameter(String s) throws OZBindException {
		try{
			if (s == null || "".equals(s)) return s;
			_ParamterHandler handle = new _ParamterHandler(getName());
			handle.setup(getDataModule(), s);
			String p = handle.getParsedString();
			return p;
		} catch(OZBindException e) {
			String errMsg = e.getAllInformation() + "[Key : " + s + "] Paramter parsing Error.";
			cat.error(errMsg);
			throw e;
		}
	}

	/**
	 * isNoticed is an optional out-flag: element 0 is set to true only when the alias path is
	 * taken. Without USEALIAS="true" the given attributes are returned as they are.
	 */
	public final AttributeList getDataSourceAttribute(String name, AttributeList atts, boolean[] isNoticed) throws OZBindException {
		if (null!=isNoticed && 0 < isNoticed.length) isNoticed[0] = false;

		try {
			if (!"true".equalsIgnoreCase(atts.getValue("USEALIAS"))) return atts;
			else {
				if (null!=isNoticed && 0 < isNoticed.length) isNoticed[0] = true;
			}

			DataSourceManager dsm = null;
			// In bare stand-alone mode with ALIASFILENAME set, a manager is built from that file.
			// In every other case the server's shared manager is used.
			if (OZServer.isBareStandAlone && !StringUtil2.isEmpty(atts.getValue("ALIASFILENAME"))) {
				dsm = new DataSourceManager(atts.getValue("ALIASFILENAME"));
			}
			else {
				dsm = ResourceManager.getInstance().getDataSourceManager();
			}

			// The alias name may contain parameter references, so it is resolved before the
			// lookup.
			return dsm.getDataSource(replaceParameter(atts.getValue("ALIAS")), name, getDataModule().getParameterFlag());
		} catch (ManagerException e) {
		    String info = "Failed to load data source properties. " + e.getMessage();
		    cat.error(info, e);
		    throw CPExceptionFactory.createException(e.getErrorCode(), getName(), info);
		}catch (DataSourceException e) {
		    String info = "Failed to resolve data source. " + e.getMessage();
		    cat.error(info, e);
		    throw CPExceptionFactory.createException(e.getErrorCode(), getName(), info);
		}
	}

	/**
	 * Any failure, such as a module that is not an OZDataModuleImpl or a missing request holder,
	 * gives null instead of an exception.
	 */
	public HttpServletRequest getHttpRequest() {
		try{
			OZDataModuleImpl impl = (OZDataModuleImpl)getDataModule();
			return (HttpServletRequest)impl.ozHttpServletRequest.getHttpServletRequest();
		}catch(Exception e) {
			return null;
		}
	}

	public HttpServlet getHttpServlet() {
		try{
			OZDataModuleImpl impl = (OZDataModuleImpl)getDataModule();
			return (HttpServlet)impl.ozHttpServer.getHttpServlet();
		}catch(Exception e) {
			return null;
		}
	}

	/**
	 * No servlet type is named here and nothing is caught, so a cast or null failure reaches the
	 * caller.
	 */
	public Object getHttpRequest_Servlet5() {
		OZDataModuleImpl impl = (OZDataModuleImpl)getDataModule();
		return impl.ozHttpServletRequest.getHttpServletRequest();
	}

	public Object getHttpServlet_Servlet5() {
		OZDataModuleImpl impl = (OZDataModuleImpl)getDataModule();
		return impl.ozHttpServer.getHttpServlet();
	}

	public String getIPAddress() {
		return getDataModule().getClientIP();
	}

	public String getUserID() {
		return getDataModule().getUserID();
	}

	public String getProcessorID() {
		return getDataModule().getProcessorID();
	}
};

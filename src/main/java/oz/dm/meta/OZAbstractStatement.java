/*
 * Base for statements that supply a data set's raw input. Each statement is bound to its parent
 * OZDataSet, from which its name and data module come. Subclasses provide the raw stream.
 * getStream wraps it and skips a leading byte order mark. In design time, an optional design-time
 * file replaces the live source. File names and dynamic values are resolved through parameter
 * handlers that are built on first use and then reused.
 */
package oz.dm.meta;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.xml.sax.AttributeList;

import oz.Helper;
import oz.dm.OZBindException;
import oz.dm.meta.param._ParamterHandler;
import oz.framework.policy.CPExceptionFactory;
import oz.udl.OZUserDefinedLogTarget;
import oz.udl.OZUserDefinedLogTarget_Servlet5;
import oz.util.StringUtil2;

public abstract class OZAbstractStatement extends OZAbstractComponent implements OZStatement, OZUserDefinedLogTarget, OZUserDefinedLogTarget_Servlet5 {

	private final String designTimeFileNameKey = "DESIGNTIMEFILENAME";
	protected String			designTimeFileName;
	protected OZDataSet 		set;
	private _ParamterHandler	dynamicParamHandler;
	private _ParamterHandler	designTimeParamHandler;
	private String				dynamicValueSource;

	/**
	 * True only in design-time mode with a file name that is not blank after trimming.
	 */
	protected final boolean useDesignFile() {
		return getDataModule().isDesignTime() && designTimeFileName != null && !designTimeFileName.trim().equals("");
	}

	/**
	 * Needs setParent to have run; before that, set is null.
	 */
	public final String getName() {
		return set.getName();
	}

	protected final InputStream getDesignTimeStream() throws OZBindException {

		// The local variable holds the parameter-resolved name and shadows the raw field, so the
		// messages below show the resolved path.
		String designTimeFileName = getDesignTimeFileName();

		long begin = System.currentTimeMillis(), end;

		try {
			return new FileInputStream(designTimeFileName);
		} catch (FileNotFoundException fnfe) {
			String info = "[Designe Time File Name : " + designTimeFileName + "] Can't find this file.";
			cat.error(Helper.msg(10101011, getDataModule().getODIFilename(), getName(), info), fnfe);
			throw CPExceptionFactory.createException(10101011, getName(), info, fnfe);
		} catch (IOException ioe) {
			String info = "[Designe Time File Name : " + designTimeFileName + "] Fail to read this file for I/O error.";
			cat.error(Helper.msg(10101012, getDataModule().getODIFilename(), getName(), info), ioe);
			throw CPExceptionFactory.createException(10101012, getName(), info, ioe);
		} finally {
			// Timing is logged whether the open succeeded or failed. If building the detailed
			// message throws, a shorter one is logged instead.
			try {
				end = System.currentTimeMillis();
				cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + ", " + (end-begin) + "msec> Open design time file " + designTimeFileName);
			} catch (Exception e) {
				cat.debug("<" + getName() + "> Open design time file '" + designTimeFileName + "'");
			}
		}
	}

	/**
	 * The handler is built on the first call and bound to that string. A later call with a
	 * different string throws, so each statement supports only one dynamic source string.
	 */
	protected final String getDynamicValue(String sql_tag_value) throws OZBindException {
		if(dynamicParamHandler == null) {
			dynamicValueSource = sql_tag_value;
			dynamicParamHandler = new _ParamterHandler(getName());
			dynamicParamHandler.setup(getDataModule(), sql_tag_value);
		}

		if(!sql_tag_value.equals(dynamicValueSource))
			throw new RuntimeException("[OZ Internal Error] Parsing String is invalid");

		return StringUtil2.normalize(dynamicParamHandler.getParsedString(), true);
	}

	/**
	 * In this base class it only logs an error and returns null.
	 */
	public ResultSet getResultSet() throws OZBindException {
		cat.error("OZAbstractStatement.getResultSet not support");
		return null;
	}

	public final InputStream getStream() throws OZBindException {
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(getStreamInternal());
			// Marking 3 bytes allows a reset after the longest mark check reads. If a mark is
			// found the stream is left just past it, and if not it is reset to the start.
			in.mark(3);
			if (!hasByteOrderMark(in)) in.reset();
			return in;
		} catch(IOException ioe) {
			// The buffered wrapper is closed before the error is raised, and the error maps to
			// code 10101012.
			if (in !=null) {
				try { in.close(); } catch (IOException e1) { }
			}

			String info = "IO error occurred during reading file";
			cat.error(info, ioe);
			throw CPExceptionFactory.createException(10101012, getName(), info);
		}
	}

	public HttpServletRequest getHttpRequest() {
		try {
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

	/**
	 * Reads up to three bytes and compares them against the byte-order marks named in the log
	 * messages. For example, bytes -17, -69, -65 return true after three reads, while -1, -2
	 * return true after two. A short first read, such as a one-byte stream, returns false.
	 */
	private boolean hasByteOrderMark(InputStream in) throws IOException {
		byte [] b = new byte[2];
		if (2 > in.read(b, 0, 2)) return false;

		if (-1 == b[0] && -2 == b[1]) {
			cat.debug("Stream is composed of UTF-16 little endian");
			return true;
		}
		else if (-2 == b[0] && -1 == b[1]) {
			cat.debug("Stream is composed of UTF-16 big endian");
			return true;
		}

		byte b3 = (byte)in.read();
		if (-1 == b3) return false;
		else if (-17 == b[0] && -69 == b[1] && -65 == b3) {
			cat.debug("Stream is composed of UTF-8");
			return true;
		}

		return false;
	}

	protected abstract InputStream getStreamInternal() throws OZBindException;

	public OZDataSet getDataSet() { return set; }

	/**
	 * Stores the raw, unresolved value; parameters are resolved only in getDesignTimeFileName.
	 */
	protected void setupDataSource(AttributeList qdatamodule_attribute) {
		designTimeFileName = qdatamodule_attribute.getValue(designTimeFileNameKey);
	};

	/**
	 * Rejects any parent that is not a data set, then registers this object as the set's
	 * statement.
	 */
	public void setParent(OZComponent parent) {
		if (!(parent instanceof OZDataSet)) {
			String errMsg = "[OZ Internal ERROR] OZ Report File is Invalid!!. OZStatement's parent must be OZSet";
			cat.error(errMsg);
			throw new RuntimeException(errMsg);
		}
		set = (OZDataSet)parent;
		set.setStatement(this);
	}

	public final OZDataModule getDataModule() { return set.getDataModule(); }

	/**
	 * The handler is built from the field's value at the first call. Later changes to
	 * designTimeFileName are not parsed again.
	 */
	private String getDesignTimeFileName() throws OZBindException {
		if(designTimeParamHandler == null) {
			designTimeParamHandler = new _ParamterHandler(getName());
			designTimeParamHandler.setup(getDataModule(), designTimeFileName);
		}

		return StringUtil2.normalize(designTimeParamHandler.getParsedString(), true);
	}
};

package oz.dm.meta;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.xml.sax.AttributeList;

import oz.Helper;
import oz.dm.OZBindException;
import oz.framework.db.ConnectionPoolInfo;
import oz.framework.db.OZConnection;
import oz.framework.db.Vendor;
import oz.framework.db.VendorUtil;
import oz.framework.policy.CPExceptionFactory;
import oz.server.ResourceManager;
import oz.util.StringUtil2;

/**
 * A DB store (OZDBSTORE): holds one connection from the data module's connection manager while binding.
 * <p>
 * With USEALIAS="true" the connection comes from the pool named by POOLALIAS (or ALIAS); otherwise from
 * the pool whose key the vendor's key format (dbconfig.xml: "VENDOR^{user}^{item}...") gives with the
 * store's VENDOR, USERNAME and item attributes. AUTOCOMMIT, QUERYTIMEOUT, IGNOREQUERYERROR,
 * ENCODECHARSET (text sent) and DECODECHARSET (text read) override the pool's settings. Pre-queries run after the connection is taken,
 * post-queries before it is given back.
 */
public class OZDBMS extends OZAbstractDataStore {

	private OZConnection ozconn;
	private ConnectionPoolInfo poolInfo;
	private String poolAlias;
	private String poolKey;
	private Boolean autoCommit;
	private int queryTimeout = -1;
	private Boolean ignoreQueryError;
	private String encodeCharSet;
	private String decodeCharSet;
	private Vector preQueries = new Vector();
	private Vector postQueries = new Vector();

	public void setAttr(AttributeList atts) {
		super.setAttr(atts);
		String v = atts.getValue("AUTOCOMMIT");
		autoCommit = StringUtil2.isEmpty(v) ? null : Boolean.valueOf("true".equalsIgnoreCase(v));
		v = atts.getValue("QUERYTIMEOUT");
		queryTimeout = StringUtil2.isEmpty(v) ? -1 : StringUtil2.toInt(v, 0);
		v = atts.getValue("IGNOREQUERYERROR");
		ignoreQueryError = StringUtil2.isEmpty(v) ? null : Boolean.valueOf("true".equalsIgnoreCase(v));
		encodeCharSet = atts.getValue("ENCODECHARSET");
		decodeCharSet = atts.getValue("DECODECHARSET");
	}

	public void addPreQuery(OZPreQuery q) {
		preQueries.add(q);
	}

	public void addPostQuery(OZPostQuery q) {
		postQueries.add(q);
	}

	public void init() throws OZBindException {
		if (ozconn != null) return;

		DBConnectionManager manager = getDataModule().getDBConnMgr();
		AttributeList atts = getAttr();
		try {
			if ("true".equalsIgnoreCase(atts.getValue("USEALIAS"))) {
				String alias = atts.getValue("POOLALIAS");
				if (StringUtil2.isEmpty(alias)) alias = atts.getValue("ALIAS");
				poolAlias = replaceParameter(alias);
				ozconn = manager.getConnectionByAlias(poolAlias);
			} else {
				poolKey = makePoolKey(atts);
				ozconn = manager.getConnection(poolKey, "");
			}
		} catch (OZBindException e) {
			throw e;
		} catch (Exception e) {
			String msg = "Fail to get a DB connection [" + (poolAlias != null ? "alias : " + poolAlias : "key : " + poolKey) + "] : " + e.getMessage();
			cat.error(Helper.msg(10102001, getDataModule().getODIFilename(), getName(), msg), e);
			throw CPExceptionFactory.createBindException(10102001, getName(), msg, e);
		}
		if (ozconn == null) {
			String msg = "There is no active connection pool for " + (poolAlias != null ? "alias '" + poolAlias : "key '" + poolKey) + "'";
			cat.error(Helper.msg(10102001, getDataModule().getODIFilename(), getName(), msg));
			poolAlias = null;
			poolKey = null;
			throw CPExceptionFactory.createBindException(10102001, getName(), msg);
		}
		poolInfo = manager.getConnectionPoolInfo();
		cat.debug("<" + getDataModule().getODIFilename() + " Store Name : " + getName() + "> Got a DB connection.");

		try {
			if (autoCommit != null) ozconn.getConnection().setAutoCommit(autoCommit.booleanValue());
			for (int i = 0; i < preQueries.size(); i++) {
				OZPreQuery q = (OZPreQuery)preQueries.elementAt(i);
				q.init();
				q.execute();
			}
			for (int i = 0; i < postQueries.size(); i++) {
				((OZPostQuery)postQueries.elementAt(i)).init();
			}
		} catch (SQLException e) {
			free();
			String msg = "Fail to set auto commit : " + e.getMessage();
			throw CPExceptionFactory.createBindException(10102001, getName(), msg, e);
		} catch (OZBindException e) {
			free();
			throw e;
		}
	}

	/** The pool key: the vendor's key format filled with USERNAME and the store's item attributes. */
	private String makePoolKey(AttributeList atts) throws Exception {
		String vendorName = atts.getValue("VENDOR");
		if (StringUtil2.isEmpty(vendorName)) {
			throw new SQLException("Neither VENDOR nor a pool alias is given");
		}
		Vendor vendor = ResourceManager.getInstance().getOZDBConfigManager().getVendor(vendorName.toUpperCase());
		if (vendor == null) throw new SQLException("Unknown vendor '" + vendorName + "' (dbconfig.xml)");

		HashMap items = new HashMap();
		items.put("user", nvl(replaceParameter(atts.getValue("USERNAME"))));
		for (Iterator it = vendor.getItems().keySet().iterator(); it.hasNext();) {
			String key = (String)it.next();
			items.put(key, nvl(replaceParameter(atts.getValue(key))));
		}
		return VendorUtil.replaceKey(vendor.getKeyFormat(), items);
	}

	private static String nvl(String s) {
		return s == null ? "" : s;
	}

	public void free() {
		if (ozconn == null) return;
		for (int i = 0; i < postQueries.size(); i++) {
			try {
				((OZPostQuery)postQueries.elementAt(i)).execute();
			} catch (OZBindException e) {
				cat.error("<" + getName() + "> Post-query failed : " + e.getMessage());
			}
		}
		DBConnectionManager manager = getDataModule().getDBConnMgr();
		if (manager != null) {
			if (poolAlias != null) manager.freeConnectionByAlias(poolAlias, ozconn);
			else manager.freeConnection(poolKey, ozconn);
		}
		ozconn = null;
		poolInfo = null;
		poolAlias = null;
		poolKey = null;
	}

	public OZConnection getOZConnection() {
		return ozconn;
	}

	public Connection getDBConnection() {
		return ozconn == null ? null : ozconn.getConnection();
	}

	public Connection getDACConnection() throws OZBindException {
		if (ozconn == null) init();
		return getDBConnection();
	}

	public String getDBSessionID() {
		return ozconn == null ? "" : ozconn.getSessionID();
	}

	public int getQueryTimeout() {
		if (queryTimeout >= 0) return queryTimeout;
		return poolInfo == null ? 0 : poolInfo.getQueryTimeout();
	}

	public boolean getIgnoreQueryError() {
		if (ignoreQueryError != null) return ignoreQueryError.booleanValue();
		return poolInfo != null && poolInfo.getIgnoreQueryError();
	}

	public boolean getAutoCommit() {
		if (autoCommit != null) return autoCommit.booleanValue();
		try {
			return ozconn == null || ozconn.getConnection().getAutoCommit();
		} catch (SQLException e) {
			return true;
		}
	}

	public String commit() throws OZBindException {
		try {
			if (ozconn != null && !getAutoCommit()) ozconn.getConnection().commit();
			return "";
		} catch (SQLException e) {
			throw CPExceptionFactory.createBindException(10102007, getName(), "Fail to commit : " + e.getMessage(), e);
		}
	}

	/** Rolls back the work of the connection unless it commits by itself. */
	public void rollback(boolean autoCommit) {
		if (autoCommit || ozconn == null) return;
		try {
			ozconn.getConnection().rollback();
		} catch (SQLException e) {
			cat.error("<" + getName() + "> Fail to rollback : " + e.getMessage(), e);
		}
	}

	public void rollback() throws OZBindException {
		rollback(getAutoCommit());
	}

	/** The text in the form the DB takes it: re-encoded from ENCODECHARSET (or the pool's) when one is set. */
	public String stringToStore(String s) {
		String charset = !StringUtil2.isEmpty(encodeCharSet) ? encodeCharSet : (poolInfo == null ? null : poolInfo.getEncodeCharSet());
		if (s == null || StringUtil2.isEmpty(charset)) return s;
		try {
			return new String(s.getBytes(charset), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			cat.warn("<" + getName() + "> Unknown charset " + charset);
			return s;
		}
	}

	/** The charset the DB's text is decoded with: DECODECHARSET or the pool's (null if none). */
	public String getDecodeCharSet() {
		if (!StringUtil2.isEmpty(decodeCharSet)) return decodeCharSet;
		return poolInfo == null ? null : poolInfo.getDecodeCharSet();
	}

	public void _write(PrintStream out) {
		out.println("  <OZDBMS> [NAME:" + getName() + "] [VENDOR:" + (getAttr() == null ? "" : getAttr().getValue("VENDOR")) + "]");
	}

	public int getODI_ClassID() {
		return 101;
	}

	public int getJavaScriptEventID() {
		return 2001;
	}
}

/*
 * Serves a REST endpoint that lists, adds, modifies and removes database connection pools
 * ("aliases") through the PoolManager held by ResourceManager, choosing the action from the HTTP
 * method. The code maps JSON property names to ConnectionPoolInfo and ConnectionPoolStatus getters
 * and setters by reflection: it drops the "get" or "set" prefix and compares the rest
 * case-insensitively. Listing merges vendor item values, getter values, pool status and pool
 * properties for each pool, and flags the pool the repository uses. Add and modify build a fresh
 * ConnectionPoolInfo, fill in the vendor's items together with user and password, and derive the
 * driver, URL and key from the vendor's format strings. Each change is persisted with
 * PoolManager.save.
 */
package oz.webconsole.v1.config.server;

import com.forcs.log4oz.OZLog;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

import oz.framework.db.ConnectionPoolInfo;
import oz.framework.db.ConnectionPoolStatus;
import oz.framework.db.PoolManager;
import oz.framework.db.Vendor;
import oz.framework.db.VendorUtil;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.server.ResourceManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import webconsole.BaseRestService;

public class Db extends BaseRestService {
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Db");

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {

		if (req.getMethod().equalsIgnoreCase("GET")) {
			super.sendAsJson(res, getAliasList(req));
		} else if ((req.getMethod().equalsIgnoreCase("POST"))) {
			super.sendAsJson(res, addAlias(req));
		} else if ((req.getMethod().equalsIgnoreCase("PUT"))) {
			super.sendAsJson(res, modifyAlias(req));
		} else if ((req.getMethod().equalsIgnoreCase("DELETE"))) {
			super.sendAsJson(res, removeAlias(req));
		}
	}

	public static final String ENCRYPTED = "encrypted";

	/**
	 * Names checked in add and modify request bodies; they match settableProperties except that
	 * the client sends "aliasName" where the setter and getter name is "alias".
	 */
	private final static String[] aliasProperties = { "aliasName", "vendor", "user", "password", "maxconns",
			"initconns", "timeout", "initSqls", "closeSqls", "doConnectionCheck", "testQueryString", "sessionQuery",
			"encodecharset", "decodecharset", "fetchrow", "doConnectionCheckMaxTime", "doConnectionCheckMinTime",
			"querytimeout", "ignoreQueryError", "DoAutoCommit", "active", ENCRYPTED };
	/**
	 * Matched against ConnectionPoolInfo accessor names, so "alias" finds getAlias/setAlias and
	 * "maxconns" finds a method such as getMaxconns regardless of case.
	 */
	private final static String[] settableProperties = { "alias", "vendor", "user", "password", "maxconns",
			"initconns", "timeout", "initSqls", "closeSqls", "doConnectionCheck", "testQueryString", "sessionQuery",
			"encodecharset", "decodecharset", "fetchrow", "doConnectionCheckMaxTime", "doConnectionCheckMinTime",
			"querytimeout", "ignoreQueryError", "DoAutoCommit", "active", ENCRYPTED };

	/**
	 * Matched against ConnectionPoolStatus getters; the listing sends each value as text.
	 */
	private final static String[] statusProperties = { "CheckedOutConnectionCount", "StatusString",
			"FreeConnectionCount", "ErrorMessage", };
	private static String repositoryTypeKey = "REPOSITORY_TYPE";
	private static String rdbType = "RDB";
	private static String hybridType = "HYBRID";
	private static String repositoryAliasKey = "REPOSITORY_DB_ALIAS";
	private static String aliasKey = "alias";
	private static String aliasNameKey = "aliasName";
	private static String usedForServerKey = "usedForServer";
	private static String modifyAliasNameKey = "modifyAliasName";

	public String getAliasList(OZHttpServletRequest req) {
		JsonObject jobj = new JsonObject();
		try {
			SortProperties properties = OZRepositoryAdapterFactory.getInstance().getRepositoryProperties();
			String repositoryType = properties.getProperty(repositoryTypeKey, "");
			String repositoryDBAlias = "";
			// Only RDB and HYBRID repositories name a database alias; for other types it stays "",
			// so no named pool is flagged as used for the server.
			if (repositoryType.equalsIgnoreCase(rdbType) || repositoryType.equalsIgnoreCase(hybridType)) {
				repositoryDBAlias = properties.getProperty(repositoryAliasKey, "");
			}
			ConnectionPoolInfo[] poolInfoArr = ResourceManager.getInstance().getPoolManager().getPoolInfoList();
			// Statuses are paired with poolInfoArr by position i, so the two lists must share
			// order and length.
			ConnectionPoolStatus[] poolStatusArr = ResourceManager.getInstance().getPoolManager().getPoolStatusList();

			// getDeclaredMethods returns only methods declared in the class itself, so inherited
			// accessors are not matched.
			Method[] poolInfoMethods = ConnectionPoolInfo.class.getDeclaredMethods();
			Method[] poolStatusMethods = ConnectionPoolStatus.class.getDeclaredMethods();

			JsonArray jarr = new JsonArray();
			int i = 0;
			for (ConnectionPoolInfo poolInfo : poolInfoArr) {
				JsonObject jobj2 = new JsonObject();

				// copy the vendor specific items
				Vendor vendor = (Vendor) ResourceManager.getInstance().getOZDBConfigManager().getVendors()
						.get(poolInfo.getVendor().toUpperCase());
				String[] itemKeys = (String[]) vendor.getItems().keySet().toArray(new String[vendor.getItems().size()]);
				for (String key : itemKeys) {
					jobj2.put(key, poolInfo.getItems().get(key));
				}

				for (String key : settableProperties) {
					Method method = null;
					for (Method m : poolInfoMethods) {
						if (!m.getName().startsWith("get"))
							continue;
						if (m.getName().substring(3).equalsIgnoreCase(key)) {
							method = m;
							break;
						}
					}
					if (method == null) {
						continue;
					}
					// A property with no matching getter was skipped above; the value is handled
					// as a string before its JSON type is chosen.
					String value = method.invoke(poolInfo).toString();
					if ((value.equalsIgnoreCase("true")) || (value.equalsIgnoreCase("false"))) {
						jobj2.putBoolean(key, (value.equalsIgnoreCase("true")) ? true : false);
					} else if (value.length() > 0 && value.matches("^[0-9]*$")) {
						// Unlike the data source listing, no key is kept as text here, so an
						// all-digit password is sent as a number.
						jobj2.putInt(key, StringUtil2.toInt(value, 0));
					} else {
						// The getter name "alias" is reported under "aliasName" to match what add
						// and modify expect.
						if (key.equalsIgnoreCase(aliasKey)) {
							jobj2.put(aliasNameKey, value);
						} else {
							jobj2.put(key, value);
						}
					}
				}

				ConnectionPoolStatus status = poolStatusArr[i];
				boolean usedForServer = false;
				// The repository alias is compared without regard to case.
				if (jobj2.getString("aliasName", "").equalsIgnoreCase(repositoryDBAlias)) {
					usedForServer = true;
				}
				jobj2.putBoolean(usedForServerKey, usedForServer);

				for (String key : statusProperties) {

					Method method = null;
					for (Method m : poolStatusMethods) {
						if (!m.getName().startsWith("get"))
							continue;
						if (m.getName().substring(3).equalsIgnoreCase(key)) {
							method = m;
							break;
						}
					}
					if (method == null)
						continue;
					jobj2.put(key, method.invoke(status).toString());
				}
				// Driver connection properties are appended last, each as text with "" for a
				// missing value.
				Properties pro = poolInfo.getProperties();
				Enumeration proEnum = pro.keys();
				while (proEnum.hasMoreElements()) {
					String key = (String) proEnum.nextElement();
					jobj2.put(key, pro.getProperty(key, ""));
				}
				jarr.add(jobj2);
				i++;
			}
			jobj.put("result", jarr);

			jobj.putInt("status", 200);
			jobj.putInt("errorCode", 0);
			jobj.put("message", "");
		} catch (Exception e) {
			log.error(e);

			try {
				jobj.putInt("status", 500);
				jobj.putInt("errorCode", 1030901);
				jobj.put("message", e.getMessage());
			} catch (JsonException e1) {
			}
		}
		return jobj.toString();

	}

	public String modifyAlias(OZHttpServletRequest req) {
		JsonObject jobj = new JsonObject();
		String body = this.getBody(req);
		try {
			JsonObject jobj2 = new JsonObject(body);
			// The body is checked against aliasProperties before any setter is called.
			this.validParameter(jobj2, aliasProperties);

			String alias = jobj2.getRequiredString(aliasNameKey);
			ConnectionPoolInfo pInfo = new ConnectionPoolInfo();

			Method[] poolInfoMethods = ConnectionPoolInfo.class.getDeclaredMethods();

			// set Meta data
			for (String key : settableProperties) {
				// The value is read under the body's name before DoAutoCommit is renamed to
				// AutoCommit for the setter lookup.
				String value = jobj2.getString(key, "");

				if (key.equalsIgnoreCase("DoAutoCommit")) {
					key = "AutoCommit";
				}
				Method method = null;
				for (Method m : poolInfoMethods) {
					if (!m.getName().startsWith("set"))
						continue;
					if (m.getName().substring(3).equalsIgnoreCase(key)) {
						method = m;
						break;
					}
				}
				if (method == null) {
					continue;
				}
				// AutoCommit is never parsed as a boolean, so "true" reaches its setter as the
				// string "true", while an all-digit value still goes to Integer.parseInt.
				if (((value.equalsIgnoreCase("true")) || (value.equalsIgnoreCase("false"))) && !key.equalsIgnoreCase("AutoCommit") ) {
					method.invoke(pInfo, Boolean.parseBoolean(value));
				} else if (value.length() > 0 && value.matches("^[0-9]*$")) {
					// Digits beyond int range, such as "9999999999", make parseInt throw, and the
					// request fails with status 500.
					method.invoke(pInfo, Integer.parseInt(value));
				} else {
					// The body key for the alias is "aliasName", so "alias" usually reads as "";
					// the real name is set from modifyAliasName before the pool is added.
					method.invoke(pInfo, value);
				}
			}

			HashMap items = new HashMap();
			Vendor vendor = (Vendor) ResourceManager.getInstance().getOZDBConfigManager().getVendors()
					.get(pInfo.getVendor());
			for (String key : (Set<String>) vendor.getItems().keySet()) {
				// Each vendor item is taken from the body and trimmed; user and password are then
				// put in, replacing any vendor item of the same name.
				items.put(key, getAttr(alias, jobj2, key));

			}

			String user = jobj2.getRequiredString("user");
			String password = jobj2.getRequiredString("password");
			items.put("user", user);
			items.put("password", password);

			pInfo.setItems(items);
			pInfo.setProperties(VendorUtil.makeProperties(vendor.getItems(), items));
			pInfo.setItems(items);
			pInfo.setProperties(VendorUtil.makeProperties(vendor.getItems(), items));

			String driver = vendor.getDriverFormat();
			String url = vendor.getURLFormat();
			String key = vendor.getKeyFormat();

			// replace
			pInfo.setDriver(VendorUtil.replaceKey(driver, items));
			// The driver, URL and key are built from the vendor's format strings and the collected
			// items.
			pInfo.setURL(VendorUtil.replaceKey(url, items));
			pInfo.setKey(VendorUtil.replaceKey(key, items));

			// save
			PoolManager pManager = ResourceManager.getInstance().getPoolManager();
			// The old pool is found by an exact, case-sensitive alias match so that it can be put
			// back if the new one cannot be added.
			ConnectionPoolInfo oldInfo = null;
			for (ConnectionPoolInfo p : pManager.getPoolInfoList()) {
				if (alias.equals(p.getAlias())) {
					oldInfo = p;
				}
			}
			// The old pool is removed and saved first, so a pool that keeps its name does not
			// clash with itself when it is added again.
			pManager.removePool(alias);
			pManager.save();

			try {
				pInfo.setAlias(jobj2.getRequiredString(modifyAliasNameKey));
				pManager.addPool(pInfo);
			} catch (Exception ex) {
				// If adding fails, the old pool is restored and saved, and the exception is
				// rethrown so the response still reports the error; nothing is restored when no
				// old pool matched.
				if (oldInfo != null) {
					pManager.addPool(oldInfo);
					pManager.save();
				}
				throw ex;
			}
			pManager.save();

			jobj.putInt("status", 200);
			jobj.putInt("errorCode", 0);
			jobj.put("message", "");
		} catch (Exception e) {
			log.error(e);

			try {
				Hashtable htKeyValue = new Hashtable();
				// A message containing "already exists" maps to 1030907; otherwise the default
				// 1030903 is used.
				htKeyValue.put("already exists", 1030907);
				int errCode = this.getErrorCode(e, htKeyValue, 1030903);
				jobj.putInt("status", 500);
				jobj.putInt("errorCode", errCode);
				jobj.put("message", e.getMessage());
			} catch (JsonException e1) {
			}
		}
		return jobj.toString();
	}

	/**
	 * Returns the body's text for key with surrounding whitespace removed; the value is only ever
	 * taken from jobj2.getText.
	 */
	public String getAttr(String beforeAlias, JsonObject jobj2, String key) {
		String value = null;
		if (value == null) {
			value = jobj2.getText(key);
		}
		return value.trim();

	}

	public String addAlias(OZHttpServletRequest req) {
		JsonObject jobj = new JsonObject();
		String body = this.getBody(req);
		try {
			JsonObject jobj2 = new JsonObject(body);
			this.validParameter(jobj2, aliasProperties);
			String alias = jobj2.getRequiredString(aliasNameKey);
			ConnectionPoolInfo pInfo = new ConnectionPoolInfo();

			Method[] poolInfoMethods = ConnectionPoolInfo.class.getDeclaredMethods();

			// set Meta data
			for (String key : settableProperties) {
				Method method = null;
				for (Method m : poolInfoMethods) {
					if (!m.getName().startsWith("set"))
						continue;
					// DoAutoCommit is matched to setAutoCommit, but key keeps its body name, so
					// the value is read under "DoAutoCommit".
					if (m.getName().substring(3).equalsIgnoreCase(key.equalsIgnoreCase("DoAutoCommit") ? "AutoCommit" : key)) {
						method = m;
						break;
					}
				}
				if (method == null) {
					continue;
				}
				if(key.equalsIgnoreCase("alias")){
					// The setAlias value comes from the body's "aliasName" field.
					key = aliasNameKey;
				}
				String value = jobj2.getString(key, "");
				// As in modifyAlias, the auto-commit value is never passed as a boolean.
				if (((value.equalsIgnoreCase("true")) || (value.equalsIgnoreCase("false"))) && !key.equalsIgnoreCase("DoAutoCommit")) {
					method.invoke(pInfo, Boolean.parseBoolean(value));
				} else if (value.length() > 0 && value.matches("^[0-9]*$")) {
					method.invoke(pInfo, Integer.parseInt(value));
				} else {
					method.invoke(pInfo, value);
				}
			}

			HashMap items = new HashMap();
			Vendor vendor = (Vendor) ResourceManager.getInstance().getOZDBConfigManager().getVendors()
					.get(pInfo.getVendor());
			for (String key : (Set<String>) vendor.getItems().keySet()) {
				items.put(key, getAttr(alias, jobj2, key));

			}

			String user = jobj2.getRequiredString("user");
			String password = jobj2.getRequiredString("password");
			items.put("user", user);
			items.put("password", password);

			pInfo.setItems(items);
			pInfo.setProperties(VendorUtil.makeProperties(vendor.getItems(), items));
			pInfo.setItems(items);
			pInfo.setProperties(VendorUtil.makeProperties(vendor.getItems(), items));

			String driver = vendor.getDriverFormat();
			String url = vendor.getURLFormat();
			String key = vendor.getKeyFormat();

			// replace
			pInfo.setDriver(VendorUtil.replaceKey(driver, items));
			pInfo.setURL(VendorUtil.replaceKey(url, items));
			pInfo.setKey(VendorUtil.replaceKey(key, items));

			// save
			PoolManager pManager = ResourceManager.getInstance().getPoolManager();
			// addPool fails for an alias that already exists, which the catch maps to 1030907
			// instead of the default 1030902.
			pManager.addPool(pInfo);
			pManager.save();

			jobj.putInt("status", 200);
			jobj.putInt("errorCode", 0);
			jobj.put("message", "");
		} catch (Exception e) {
			log.error(e);

			try {
				Hashtable htKeyValue = new Hashtable();
				htKeyValue.put("already exists", 1030907);
				int errCode = this.getErrorCode(e, htKeyValue, 1030902);
				jobj.putInt("status", 500);
				jobj.putInt("errorCode", errCode);
				jobj.put("message", e.getMessage());
			} catch (JsonException e1) {
			}
		}
		return jobj.toString();
	}

	public String removeAlias(OZHttpServletRequest req) {
		JsonObject jobj = new JsonObject();
		String body = this.getBody(req);
		try {
			JsonArray jarr = new JsonArray(body);
			this.validParameter(jarr, new String[] { aliasNameKey });
			PoolManager pManager = ResourceManager.getInstance().getPoolManager();

			// Each removal is saved at once, so if a later alias fails, the earlier removals are
			// already persisted.
			for (int i = 0; i < jarr.size(); i++) {
				JsonObject jobj2 = jarr.getObject(i);
				pManager.removePool(jobj2.getRequiredString(aliasNameKey));
				pManager.save();
			}

			jobj.putInt("status", 200);
			jobj.putInt("errorCode", 0);
			jobj.put("message", "");
		} catch (Exception e) {
			log.error(e);
			try {
				int errCode = this.getErrorCode(e, new Hashtable(), 1030904);
				jobj.putInt("status", 500);
				jobj.putInt("errorCode", errCode);
				jobj.put("message", e.getMessage());
			} catch (JsonException e1) {
			}
		}

		return jobj.toString();

	}
}

package oz.scheduler.api;

import com.forcs.log4oz.OZLog;

import java.util.Vector;

import oz.framework.db.Auth;
import oz.framework.log.OZLogManager;
import oz.scheduler.cp.ClientManager;
import oz.scheduler.main.PropertiesManager;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.json.JsonObject;

/**
 * The scheduler's configuration (scheduler_server.properties) for the web console: messages 216 (read) and
 * 217 (change). The JavaMail.* entries travel as one text, JavaMailProperties, one "key=value" a line; the
 * SMTP account travels in clear with the flag Encrypted telling whether it is kept encrypted.
 */
public class ConfigHandler extends BaseHandler {
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Config");
	private static final String JAVAMAIL_PREFIX = "JavaMail.";
	private static final String JAVAMAIL_PROPERTIES = "JavaMailProperties";
	private static final String ENCRYPTED = "Encrypted";
	private static final String SMTP_ID = "SMTPUserID";
	private static final String SMTP_PW = "SMTPUserPassword";
	private static final String SMTP_ID_ENC = "SMTPUserID_encrypted";
	private static final String SMTP_PW_ENC = "SMTPUserPassword_encrypted";
	/** settings the console sends that the read form only has when the web console is used */
	private static final String[] CONSOLE_KEYS = { "UseSMTP", "IdleTime.Active" };

	public JsonObject get() {
		JsonObject ret = new JsonObject();
		try {
			PropertiesManager.setUseWebConeol(true);
			SortProperties props = ClientManager.getInstance().getSchedulerConfig(null);
			StringBuffer javaMail = new StringBuffer();
			boolean encrypted = false;
			Vector keys = props.propertyNames();
			for (int i = 0; i < keys.size(); i++) {
				String key = (String) keys.elementAt(i);
				String value = props.getProperty(key, "");
				if (key.startsWith(JAVAMAIL_PREFIX)) {
					javaMail.append(key.substring(JAVAMAIL_PREFIX.length())).append('=').append(value).append('\n');
				} else if (key.equals(SMTP_ID_ENC) || key.equals(SMTP_PW_ENC)) {
					if (value.length() > 0) {
						ret.put(key.equals(SMTP_ID_ENC) ? SMTP_ID : SMTP_PW, Auth.denc(value)[1]);
						encrypted = true;
					}
				} else if (key.equals(SMTP_ID) || key.equals(SMTP_PW)) {
					ret.put(key, value);
				} else {
					putValue(ret, key, value);
				}
			}
			ret.put(JAVAMAIL_PROPERTIES, javaMail.toString());
			ret.put(ENCRYPTED, encrypted);
			ret.putInt("status", 200);
			ret.put("message", "");
			ret.putInt("errorCode", 0);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			ret.putInt("status", 500);
			ret.put("message", e.getMessage());
			ret.putInt("errorCode", getErrorCode(new JsonObject(), e, 1040301));
		}
		return ret;
	}

	public JsonObject post(String jsonString) {
		JsonObject ret = new JsonObject();
		try {
			JsonObject json = new JsonObject(jsonString);
			PropertiesManager.setUseWebConeol(true);
			SortProperties current = ClientManager.getInstance().getSchedulerConfig(null);
			SortProperties props = new SortProperties();
			Vector keys = current.propertyNames();
			for (int i = 0; i < keys.size(); i++) {
				String key = (String) keys.elementAt(i);
				if (key.startsWith(JAVAMAIL_PREFIX) || key.equals(SMTP_ID_ENC) || key.equals(SMTP_PW_ENC)) {
					continue;
				}
				props.setProperty(key, json.has(key) ? json.optString(key, "") : current.getProperty(key, ""));
			}
			for (int i = 0; i < CONSOLE_KEYS.length; i++) {
				if (json.has(CONSOLE_KEYS[i])) {
					props.setProperty(CONSOLE_KEYS[i], json.optString(CONSOLE_KEYS[i], ""));
				}
			}

			String[] lines = json.optString(JAVAMAIL_PROPERTIES, "").split("[\r\n]+");
			for (int i = 0; i < lines.length; i++) {
				int eq = lines[i].indexOf('=');
				if (eq > 0) {
					props.setProperty(JAVAMAIL_PREFIX + lines[i].substring(0, eq).trim(), lines[i].substring(eq + 1).trim());
				}
			}

			String id = json.has(SMTP_ID) ? json.optString(SMTP_ID, "") : props.getProperty(SMTP_ID, "");
			String pw = json.has(SMTP_PW) ? json.optString(SMTP_PW, "") : props.getProperty(SMTP_PW, "");
			if ("true".equalsIgnoreCase(json.optString(ENCRYPTED, "false"))) {
				props.remove(SMTP_ID);
				props.remove(SMTP_PW);
				if (!StringUtil2.isEmpty(id)) {
					props.setProperty(SMTP_ID_ENC, encrypt(SMTP_ID, id));
				}
				if (!StringUtil2.isEmpty(pw)) {
					props.setProperty(SMTP_PW_ENC, encrypt(SMTP_PW, pw));
				}
			} else {
				props.setProperty(SMTP_ID, id);
				props.setProperty(SMTP_PW, pw);
			}

			ClientManager.getInstance().setSchedulerConfig(null, props);
			ret.putInt("status", 200);
			ret.put("message", "");
			ret.putInt("errorCode", 0);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			ret.putInt("status", 500);
			ret.put("message", e.getMessage());
			ret.putInt("errorCode", getErrorCode(new JsonObject(), e, 1040302));
		}
		return ret;
	}

	/** the encrypted form of an SMTP account value, as Auth writes it after "alias.key_encrypted=" */
	private static String encrypt(String key, String value) {
		String enc = Auth.enc("scheduler", key, value);
		return enc.substring(enc.indexOf('=') + 1);
	}
}

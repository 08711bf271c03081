package oz.framework.mail;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import oz.framework.db.Auth;
import oz.framework.log.OZLogManager;
import oz.server.ManagerException;
import oz.util.OZAttributeList;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * The mail aliases of mail.properties: "&lt;alias&gt;.&lt;key&gt;=value" with the keys active, fromSend, toSend,
 * SMTPServer, SMTPServerPort, SMTPUserID (or SMTPUserID_encrypted), SMTPUserPassword (or
 * SMTPUserPassword_encrypted), SendRetryCount, SendRetryPeriodTime, PrefixSubjectMessage, EnableSSL.
 * log.properties names one with Mail.alias.
 */
public class OZMailManager {

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZMailManager");

	private static OZMailManager instance = null;

	private String filePath;

	/** the entries of mail.properties, in file order */
	private SortProperties config = new SortProperties();

	/**
	 * Reads the mail aliases; a missing file gives none.
	 * @param path mail.properties
	 */
	public OZMailManager(String path) {
		filePath = path;
		FileInputStream in = null;
		try {
			if (path != null && new File(path).exists()) {
				in = new FileInputStream(path);
				config.load(in);
			} else {
				logger.info("Mail configuration file is not found; no mail alias. " + path);
			}
		} catch (IOException e) {
			logger.error("Fail to read the mail configuration file " + path, e);
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException ignore) {
			}
		}
		instance = this;
	}

	public static OZMailManager getInstance() {
		return instance;
	}

	public void release() {
		instance = null;
	}

	/**
	 * @return the settings of each alias, its name as namespace
	 */
	public synchronized OZAttributeList[] getProperties() {
		OZAttributeList all = new OZAttributeList();
		Vector keys = config.propertyNames();
		for (int i = 0; i < keys.size(); i++) {
			String key = (String) keys.elementAt(i);
			if (key.indexOf('.') > 0) {
				all.put(key, config.getProperty(key));
			}
		}
		return all.split();
	}

	/**
	 * @return a sender with the settings of the alias, or null if there is none
	 */
	public synchronized MailSender getMail(String alias) {
		if (!hasAlias(alias)) {
			return null;
		}
		MailSender mail = new MailSender(value(alias, "active"), alias);
		mail.setSmtpServer(value(alias, "SMTPServer"));
		mail.setSmtpServerPort(value(alias, "SMTPServerPort"));
		mail.setEnableSSL("true".equalsIgnoreCase(value(alias, "EnableSSL")));
		mail.setFrom(value(alias, "fromSend"));
		mail.addAddress(MailConfig.TO, value(alias, "toSend"));
		mail.setSmtpUserId(secret(alias, "SMTPUserID"));
		mail.setSmtpUserPassword(secret(alias, "SMTPUserPassword"));
		mail.setSendRetryCount(StringUtil2.toInt(value(alias, "SendRetryCount"), 5));
		mail.setSendRetryPeriodTime(StringUtil2.toInt(value(alias, "SendRetryPeriodTime"), 30));
		mail.setPrefixSubjectMessage(value(alias, "PrefixSubjectMessage"));
		return mail;
	}

	private String value(String alias, String key) {
		return config.getProperty(alias + "." + key);
	}

	/** the plain value, or the decoded _encrypted one */
	private String secret(String alias, String key) {
		String plain = value(alias, key);
		String encrypted = value(alias, key + "_encrypted");
		if (StringUtil2.isEmpty(plain) && !StringUtil2.isEmpty(encrypted)) {
			return Auth.denc(encrypted)[1];
		}
		return plain;
	}

	private boolean hasAlias(String alias) {
		if (StringUtil2.isEmpty(alias)) {
			return false;
		}
		Vector keys = config.propertyNames();
		for (int i = 0; i < keys.size(); i++) {
			if (((String) keys.elementAt(i)).startsWith(alias + ".")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds an alias and saves the file.
	 * @throws ManagerException if the alias exists or the file can't be written
	 */
	public synchronized void add(String alias, OZAttributeList attributes) throws ManagerException {
		if (StringUtil2.isEmpty(alias) || alias.indexOf('.') >= 0) {
			throw new ManagerException(-1905, "MAIL", "Invalid mail alias name : " + alias);
		}
		if (hasAlias(alias)) {
			throw new ManagerException(-1905, "MAIL", "[" + alias + "] mail configuration already exist");
		}
		for (int i = 0; i < attributes.count(); i++) {
			String val = attributes.getValue(i);
			if (val != null) {
				config.setProperty(alias + "." + attributes.getKey(i), val);
			}
		}
		save();
	}

	/**
	 * Replaces the settings of an alias, renaming it to newAlias, and saves the file.
	 * @throws ManagerException if the alias is missing, newAlias is taken, or the file can't be written
	 */
	public synchronized void modify(String alias, String newAlias, OZAttributeList attributes) throws ManagerException {
		if (!hasAlias(alias)) {
			throw new ManagerException(-1905, "MAIL", "[" + alias + "] mail configuration is not exist");
		}
		if (StringUtil2.isEmpty(newAlias)) {
			newAlias = alias;
		}
		if (!newAlias.equals(alias) && hasAlias(newAlias)) {
			throw new ManagerException(-1905, "MAIL", "[" + newAlias + "] name is duplicated");
		}
		if (newAlias.indexOf('.') >= 0) {
			throw new ManagerException(-1905, "MAIL", "Invalid mail alias name : " + newAlias);
		}
		removeEntries(alias);
		add(newAlias, attributes);
	}

	/**
	 * Removes an alias and saves the file.
	 * @throws ManagerException if the alias is missing or the file can't be written
	 */
	public synchronized void remove(String alias) throws ManagerException {
		if (!hasAlias(alias)) {
			throw new ManagerException(-1905, "MAIL", "[" + alias + "] mail configuration is not exist");
		}
		removeEntries(alias);
		save();
	}

	private void removeEntries(String alias) {
		Vector keys = config.propertyNames();
		for (int i = 0; i < keys.size(); i++) {
			String key = (String) keys.elementAt(i);
			if (key.startsWith(alias + ".")) {
				config.remove(key);
			}
		}
	}

	private void save() throws ManagerException {
		FileOutputStream out = null;
		try {
			logger.info("Start save properties...");
			out = new FileOutputStream(filePath, false);
			config.save(out, "##    Mail Properties    Last Modified : " + new Date());
			logger.info("End save properties.");
		} catch (IOException e) {
			throw new ManagerException(-1905, "MAIL", "Fail to save the mail configuration file " + filePath + " : " + e.getMessage(), e);
		} finally {
			try {
				if (out != null) out.close();
			} catch (IOException ignore) {
			}
		}
	}
}

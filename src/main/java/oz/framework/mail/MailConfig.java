package oz.framework.mail;

import java.io.InputStream;
import java.util.Vector;

/**
 * The settings of one mail alias (mail.properties, or the Mail.* keys of log.properties) and the
 * mail to send with them. OZLogManager keeps one and hands out a clone per error mail.
 */
public abstract class MailConfig implements Cloneable {

	/** kinds of addresses for addAddress */
	public static final int TO = 1;
	public static final int CC = 2;
	public static final int BCC = 3;

	protected String alias;
	protected boolean active;
	protected String smtpServer;
	protected String smtpServerPort;
	protected String smtpUserId;
	protected String smtpUserPassword;
	protected boolean enableSSL;
	protected String from;
	/** {kind, addresses} pairs */
	protected Vector addresses = new Vector();
	protected int sendRetryCount = 1;
	/** seconds between tries */
	protected int sendRetryPeriodTime = 30;
	protected String prefixSubjectMessage;

	/**
	 * @param active "true" to send mails
	 * @param alias the name of these settings
	 */
	protected MailConfig(String active, String alias) {
		this.active = "true".equalsIgnoreCase(active == null ? null : active.trim());
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setSmtpServer(String smtpServer) {
		this.smtpServer = smtpServer;
	}

	public void setSmtpServerPort(String smtpServerPort) {
		this.smtpServerPort = smtpServerPort;
	}

	public void setSmtpUserId(String smtpUserId) {
		this.smtpUserId = smtpUserId;
	}

	public void setSmtpUserPassword(String smtpUserPassword) {
		this.smtpUserPassword = smtpUserPassword;
	}

	public void setEnableSSL(boolean enableSSL) {
		this.enableSSL = enableSSL;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	/**
	 * @param kind TO, CC or BCC
	 * @param address one or more addresses, separated by ',' or ';'
	 */
	public void addAddress(int kind, String address) {
		if (address != null && address.trim().length() > 0) {
			addresses.addElement(new Object[] { Integer.valueOf(kind), address.trim() });
		}
	}

	public void setSendRetryCount(int sendRetryCount) {
		this.sendRetryCount = sendRetryCount;
	}

	public void setSendRetryPeriodTime(int sendRetryPeriodTime) {
		this.sendRetryPeriodTime = sendRetryPeriodTime;
	}

	public void setPrefixSubjectMessage(String prefixSubjectMessage) {
		this.prefixSubjectMessage = prefixSubjectMessage;
	}

	public abstract void setSubject(String subject);

	/**
	 * @param content the text of the mail
	 * @param html true if it is HTML
	 */
	public abstract void setContent(String content, boolean html);

	/**
	 * @param in the content of the attachment (read at once)
	 * @param name its file name
	 */
	public abstract void addAttachment(InputStream in, String name) throws java.io.IOException;

	/**
	 * @return true if the mail was sent
	 */
	public abstract boolean send();

	/**
	 * @return a copy with the same settings and its own address list
	 */
	public Object clone() {
		try {
			MailConfig copy = (MailConfig) super.clone();
			copy.addresses = (Vector) addresses.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
}

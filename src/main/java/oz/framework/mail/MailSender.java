package oz.framework.mail;

import com.forcs.log4oz.OZLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Sends a mail over SMTP (javax.mail) with the settings of its MailConfig, trying again
 * sendRetryCount times, sendRetryPeriodTime seconds apart.
 */
public class MailSender extends MailConfig {

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".MailSender");

	private String subject = "";
	private String content = "";
	private boolean html;
	/** {name, bytes} pairs */
	private Vector attachments = new Vector();

	/**
	 * @param active "true" to send mails
	 * @param alias the name of these settings
	 */
	public MailSender(String active, String alias) {
		super(active, alias);
	}

	public void setSubject(String subject) {
		this.subject = subject == null ? "" : subject;
	}

	public void setContent(String content, boolean html) {
		this.content = content == null ? "" : content;
		this.html = html;
	}

	public void addAttachment(InputStream in, String name) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		attachments.addElement(new Object[] { name, out.toByteArray() });
	}

	public boolean send() {
		if (!active) {
			logger.debug("Mail [" + alias + "] is not active.");
			return false;
		}
		int tries = Math.max(1, sendRetryCount);
		for (int i = 1; i <= tries; i++) {
			try {
				Transport.send(createMessage());
				return true;
			} catch (MessagingException e) {
				logger.warn("Fail to send mail [" + alias + "] (" + i + "/" + tries + ") : " + e.getMessage());
			}
			if (i < tries) {
				try {
					Thread.sleep(sendRetryPeriodTime * 1000L);
				} catch (InterruptedException e) {
					return false;
				}
			}
		}
		return false;
	}

	private MimeMessage createMessage() throws MessagingException {
		Properties props = new Properties();
		props.setProperty("mail.transport.protocol", "smtp");
		props.setProperty("mail.smtp.host", smtpServer == null ? "localhost" : smtpServer.trim());
		if (smtpServerPort != null && smtpServerPort.trim().length() > 0) {
			props.setProperty("mail.smtp.port", smtpServerPort.trim());
		}
		if (enableSSL) {
			props.setProperty("mail.smtp.ssl.enable", "true");
		}
		Authenticator auth = null;
		if (smtpUserId != null && smtpUserId.length() > 0) {
			props.setProperty("mail.smtp.auth", "true");
			final PasswordAuthentication pa = new PasswordAuthentication(smtpUserId, smtpUserPassword == null ? "" : smtpUserPassword);
			auth = new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return pa;
				}
			};
		}
		MimeMessage message = new MimeMessage(Session.getInstance(props, auth));
		if (from != null && from.trim().length() > 0) {
			message.setFrom(new InternetAddress(from.trim()));
		}
		for (int i = 0; i < addresses.size(); i++) {
			Object[] entry = (Object[]) addresses.elementAt(i);
			int kind = ((Integer) entry[0]).intValue();
			Message.RecipientType type = kind == CC ? Message.RecipientType.CC
					: kind == BCC ? Message.RecipientType.BCC : Message.RecipientType.TO;
			message.addRecipients(type, InternetAddress.parse(((String) entry[1]).replace(';', ',')));
		}
		String prefix = prefixSubjectMessage == null ? "" : prefixSubjectMessage;
		message.setSubject(prefix + subject, "UTF-8");
		message.setSentDate(new Date());

		String type = (html ? "text/html" : "text/plain") + "; charset=UTF-8";
		if (attachments.isEmpty()) {
			message.setContent(content, type);
		} else {
			MimeMultipart multipart = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setContent(content, type);
			multipart.addBodyPart(text);
			for (int i = 0; i < attachments.size(); i++) {
				Object[] entry = (Object[]) attachments.elementAt(i);
				MimeBodyPart part = new MimeBodyPart();
				part.setDataHandler(new DataHandler(new ByteArrayDataSource((byte[]) entry[1], "application/octet-stream")));
				part.setFileName((String) entry[0]);
				multipart.addBodyPart(part);
			}
			message.setContent(multipart);
		}
		return message;
	}

	public Object clone() {
		MailSender copy = (MailSender) super.clone();
		copy.attachments = (Vector) attachments.clone();
		return copy;
	}
}

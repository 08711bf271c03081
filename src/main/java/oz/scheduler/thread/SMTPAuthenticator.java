package oz.scheduler.thread;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * The SMTP user of the scheduler's result mails (SMTPUserID / SMTPUserPassword).
 */
public class SMTPAuthenticator extends Authenticator {
	private final String userId;
	private final String password;

	public SMTPAuthenticator(String userId, String password) {
		this.userId = userId;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(userId, password == null ? "" : password);
	}
}

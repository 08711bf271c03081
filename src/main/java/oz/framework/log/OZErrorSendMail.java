/*
 * Sends one error mail through the shared sender from OZLogManager, either directly through
 * sendMail or on another thread through run. The constructor stores subject, body, optional log
 * bytes and a flag. sendMail fills in the sender and sends, and if the flag is set it deactivates
 * the sender after a failed send.
 */
package oz.framework.log;

import com.forcs.log4oz.OZLog;

import java.io.ByteArrayInputStream;

import oz.framework.mail.MailConfig;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZErrorSendMail implements Runnable {

	public static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".OZSendMail");

	private boolean deactivateOnFailure;
	private byte[] attachment;
	private String subject;
	private String content;

	/**
	 * 에러 메일을 준비합니다. attachment가 있으면 server.log로 첨부합니다.
	 */
	public OZErrorSendMail(byte[] attachment, String subject, String content, boolean deactivateOnFailure) {
		this.deactivateOnFailure = deactivateOnFailure;
		this.subject = subject;
		this.content = content;
		this.attachment = attachment;
	}

	public void sendMail() {
		MailConfig mail = OZLogManager.getMailSender();

		try {
			mail.setSubject(subject);
			mail.setContent(content, false);
			if (null != attachment) {
				mail.addAttachment(new ByteArrayInputStream(attachment), "server.log");
			}
		} catch (Throwable error) {
			cat.error("Failed to set up error mail contents. ", error);
			return;
		}

		boolean sent = mail.send();
		// With deactivateOnFailure false, a failed send is only logged at debug level.
		if (this.deactivateOnFailure && false == sent) {
			OZLogManager.deactivateMailSender();
		}

		if (true == sent) {
			cat.debug("Success to send mail.");
		} else {
			cat.debug("Failed to send mail.");
		}
	}

	public void run() {
		sendMail();
	}

}

/*
 * Sends one SendMail over SMTP with the mail settings held by the global manager. It checks for a
 * host, a sender and at least one recipient, then builds session properties and, if a POP3 host is
 * set, logs in there first. It then builds a MIME text message and sends it, with credentials only
 * when an SMTP user is set.
 */
package org.seltanex.seabass.service.mail;

import java.io.IOException;
import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import org.seltanex.manager.GlobalManager;
import org.seltanex.seabass.ServiceDef;
import org.seltanex.seabass.conf.MailConfig;

/**
 * SMTPによるメール送信.
 * mail.conf の [smtp] host, port(省略時25), user, passwd(SMTP認証), from(省略時の送信元),
 * charset(省略時UTF-8) を利用します.
 * [pop3] host が設定されている場合は、送信前に [pop3] host, port(省略時110), user, passwd
 * でPOP before SMTP認証を行います.
 */
public class SendMailService {

	private static final String CHARSET = "UTF-8";
	/**
	 * Thirty seconds in milliseconds, used for both the connect timeout and the read timeout.
	 */
	private static final String TIMEOUT = "30000";

	private SendMailService() {
	}

	/**
	 * メール送信.
	 * 
	 * @param mail
	 * @throws Exception
	 */
	public static final void sendMail(SendMail mail) throws Exception {
		MailConfig conf = (MailConfig) GlobalManager.getValue(ServiceDef.MANAGER_BY_MAIL_CONFIG);
		if (conf == null || conf.getSmtp("host") == null) {
			throw new IOException("SMTPサーバが設定されていません");
		}
		// The message's own sender wins and the [smtp] from setting is the fallback; if both are
		// null the next check throws.
		String from = (mail.getFrom() != null) ? mail.getFrom() : conf.getSmtp("from");
		if (from == null || mail.getTo().isEmpty()) {
			throw new IllegalArgumentException("送信元または送信先がありません");
		}
		String charset = (conf.getSmtp("charset") == null) ? CHARSET : conf.getSmtp("charset").trim();
		String user = conf.getSmtp("user");

		Properties p = new Properties();
		p.put("mail.smtp.host", conf.getSmtp("host").trim());
		p.put("mail.smtp.port", (conf.getSmtp("port") == null) ? "25" : conf.getSmtp("port").trim());
		// Auth is on exactly when an SMTP user is configured, which matches the choice between the
		// two Transport.send calls at the end.
		p.put("mail.smtp.auth", String.valueOf(user != null));
		p.put("mail.smtp.connectiontimeout", TIMEOUT);
		p.put("mail.smtp.timeout", TIMEOUT);
		Session session = Session.getInstance(p);

		// POP before SMTP.
		if (conf.getPop3("host") != null) {
			// The store is only connected and closed, so the login must happen before sending; a
			// non-numeric port makes parseInt throw before any mail goes out.
			Store store = session.getStore("pop3");
			store.connect(conf.getPop3("host").trim(),
					(conf.getPop3("port") == null) ? 110 : Integer.parseInt(conf.getPop3("port").trim()),
					conf.getPop3("user"), conf.getPop3("passwd"));
			store.close();
		}

		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(from));
		// Every address becomes a TO recipient, and an address that InternetAddress rejects aborts
		// the whole send.
		for (String to : mail.getTo()) {
			msg.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
		}
		msg.setSubject(mail.getSubject(), charset);
		msg.setText(mail.getBody(), charset);
		msg.setSentDate(new java.util.Date());
		if (user != null) {
			Transport.send(msg, user, conf.getSmtp("passwd"));
		} else {
			Transport.send(msg);
		}
	}
}

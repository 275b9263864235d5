/*
 * Sends mail through a GreenMail server with SMTP and POP3 on free local ports. The settings are
 * written to a temporary ini file and registered as MAIL_CONFIG in the global manager. One test
 * sends directly, logging in to POP3 before SMTP, and then through the mail queue. The other
 * checks the failures with no config file, with no host, and with a wrong POP3 password. stop
 * tears down the queue, the registered config and the server, so the next test starts empty.
 */
package org.seltanex.seabass.service.mail;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.seltanex.manager.GlobalManager;
import org.seltanex.seabass.conf.MailConfig;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class SendMailServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private GreenMail green;

	@Before
	public void start() {
		green = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] {
				new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
				new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3) }));
		green.start();
		// The POP3 account the configs log into; the login succeeds only with the password secret.
		green.setUser("pop@example.com", "pop", "secret");
	}

	@After
	public void stop() {
		SendMailQueue.destroySingle();
		GlobalManager.getInstance().remove("MAIL_CONFIG");
		green.stop();
	}

	private void config(String ini) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), ini.getBytes("UTF8"));
		MailConfig conf = new MailConfig();
		conf.open(f.getPath());
		// This is the key under which the tests hand the settings to SendMailService, and each
		// call replaces the one before.
		GlobalManager.getInstance().put("MAIL_CONFIG", conf);
	}

	private static SendMail mail(String subject) {
		SendMail m = new SendMail();
		m.addTo("to@example.com");
		m.setSubject(subject);
		// A Japanese body and a line starting with a dot, which SMTP dot-stuffing has to carry
		// through; the received text keeps the dot and has CRLF line ends.
		m.setBody("本文\n.dot line");
		return m;
	}

	@Test
	public void sendsDirectWithPopBeforeSmtpAndThroughQueue() throws Exception {
		config("[smtp]\nhost=127.0.0.1\nport=" + green.getSmtp().getPort() + "\nfrom=from@example.com\n"
				+ "[pop3]\nhost=127.0.0.1\nport=" + green.getPop3().getPort() + "\nuser=pop\npasswd=secret\n");
		SendMailService.sendMail(mail("件名"));
		MimeMessage m = green.getReceivedMessages()[0];
		assertEquals("件名", m.getSubject());
		assertEquals("from@example.com", m.getFrom()[0].toString());
		assertEquals("本文\r\n.dot line", String.valueOf(m.getContent()).trim());

		// The queue sends in the background, so the test waits up to five seconds for the second
		// message. The message's own from replaces the address in the config.
		SendMailQueue.initSingle();
		SendMail q = mail("queued");
		q.setFrom("me@example.com");
		SendMailQueue.getInstance().sendMail(q);
		assertTrue(green.waitForIncomingEmail(5000, 2));
		assertEquals("me@example.com", green.getReceivedMessages()[1].getFrom()[0].toString());
	}

	@Test
	public void failsWithoutHostOrWithWrongPop3Password() throws Exception {
		MailConfig none = new MailConfig();
		// none.conf is never written, so this config has no settings at all.
		none.open(new File(tmp.getRoot(), "none.conf").getPath());
		GlobalManager.getInstance().put("MAIL_CONFIG", none);
		try {
			SendMailService.sendMail(mail("x"));
			fail();
		} catch (IOException e) {
		}
		// This config has a from but no host.
		config("[smtp]\nfrom=from@example.com\n");
		try {
			SendMailService.sendMail(mail("x"));
			fail();
		} catch (IOException e) {
		}
		config("[smtp]\nhost=127.0.0.1\nfrom=f@example.com\nport=" + green.getSmtp().getPort() + "\n[pop3]\nhost=127.0.0.1\nport="
				+ green.getPop3().getPort() + "\nuser=pop\npasswd=wrong\n");
		try {
			SendMailService.sendMail(mail("x"));
			fail();
		} catch (AuthenticationFailedException e) {
		}
		// None of the three attempts delivered a message.
		assertEquals(0, green.getReceivedMessages().length);
	}
}

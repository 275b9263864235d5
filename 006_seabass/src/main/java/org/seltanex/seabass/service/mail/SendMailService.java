package org.seltanex.seabass.service.mail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.seltanex.manager.GlobalManager;
import org.seltanex.seabass.conf.MailConfig;
import org.seltanex.util.Base64;

/**
 * SMTPによるメール送信. mail.conf の [smtp] host, port(省略時25), from(省略時の送信元) を利用します.
 */
public class SendMailService {

	private static final String CHARSET = "UTF-8";
	private static final int TIMEOUT = 30000;

	private SendMailService() {
	}

	public static final void sendMail(SendMail mail) throws Exception {
		MailConfig conf = (MailConfig) GlobalManager.getValue("MAIL_CONFIG");
		if (conf == null || conf.getSmtp("host") == null) {
			throw new IOException("SMTPサーバが設定されていません");
		}
		String port = conf.getSmtp("port");
		String from = (mail.getFrom() != null) ? mail.getFrom() : conf.getSmtp("from");
		if (from == null || mail.getTo().isEmpty()) {
			throw new IllegalArgumentException("送信元または送信先がありません");
		}
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(conf.getSmtp("host").trim(),
					(port == null) ? 25 : Integer.parseInt(port.trim())), TIMEOUT);
			s.setSoTimeout(TIMEOUT);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), CHARSET));
			OutputStream out = s.getOutputStream();
			reply(in, 220);
			command(in, out, "HELO localhost", 250);
			command(in, out, "MAIL FROM:<" + from + ">", 250);
			for (String to : mail.getTo()) {
				command(in, out, "RCPT TO:<" + to + ">", 250);
			}
			command(in, out, "DATA", 354);
			StringBuilder buf = new StringBuilder();
			buf.append("From: ").append(from).append("\r\n");
			buf.append("To: ").append(String.join(", ", mail.getTo())).append("\r\n");
			buf.append("Subject: =?UTF-8?B?").append(Base64.encode(mail.getSubject().getBytes(CHARSET)))
					.append("?=\r\n");
			buf.append("MIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n")
					.append("Content-Transfer-Encoding: 8bit\r\n\r\n");
			for (String line : mail.getBody().split("\r?\n", -1)) {
				buf.append(line.startsWith(".") ? "." : "").append(line).append("\r\n");
			}
			out.write(buf.toString().getBytes(CHARSET));
			command(in, out, ".", 250);
			command(in, out, "QUIT", 221);
		} finally {
			s.close();
		}
	}

	private static final void command(BufferedReader in, OutputStream out, String cmd, int code) throws Exception {
		out.write((cmd + "\r\n").getBytes(CHARSET));
		out.flush();
		reply(in, code);
	}

	private static final void reply(BufferedReader in, int code) throws Exception {
		String line;
		do {
			if ((line = in.readLine()) == null) {
				throw new IOException("SMTPサーバから切断されました");
			}
		} while (line.length() > 3 && line.charAt(3) == '-');
		if (!line.startsWith(String.valueOf(code))) {
			throw new IOException("SMTPエラー:" + line);
		}
	}
}

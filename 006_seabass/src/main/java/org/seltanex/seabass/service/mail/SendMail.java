/*
 * Holds one outgoing message (sender, recipient list, subject, body) for SendMailService to read;
 * from starts null so the configured sender is used, while subject and body start empty.
 */
package org.seltanex.seabass.service.mail;

import java.util.ArrayList;
import java.util.List;

/**
 * 送信メール情報.
 */
public class SendMail {
	private String from = null;
	private final List<String> to = new ArrayList<String>();
	private String subject = "";
	private String body = "";

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	/**
	 * Returns the list itself, so adding to it works like addTo.
	 */
	public List<String> getTo() {
		return to;
	}

	public void addTo(String address) {
		to.add(address);
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
}

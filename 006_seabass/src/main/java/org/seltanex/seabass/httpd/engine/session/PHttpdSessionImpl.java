/*
 * Adapts a PSession to the HttpdSession interface by forwarding every element and metadata call to
 * the wrapped session. Any exception the session raises is rethrown as an IllegalStateException,
 * so callers of HttpdSession need no throws clause.
 */
package org.seltanex.seabass.httpd.engine.session;

import java.util.Date;

import org.seltanex.seabass.session.client.PSession;

/**
 * PSessionをHttpdSessionとして利用するアダプタ.
 */
public class PHttpdSessionImpl implements HttpdSession {

	private final PSession session;

	public PHttpdSessionImpl(PSession session) {
		this.session = session;
	}

	@Override
	public void setElement(String key, String data) {
		try {
			session.put(key, data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void removeElement(String key) {
		try {
			session.remove(key);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String getElement(String key) {
		try {
			Object o = session.get(key);
			// Stored values may be any object and non-null ones are returned through toString, so
			// a stored null and a missing key both yield null.
			return (o == null) ? null : o.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String getSessionId() {
		try {
			return session.getSessionId();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Date getUpdateDate() {
		try {
			return new Date(session.getUpdateTime());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

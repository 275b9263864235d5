/*
 * Checked exception that carries an HTTP status and a detail text. The inherited message joins
 * both, so state 503 with the text "busy" reads "(503) busy".
 */
package org.seltanex.seabass.httpd;

/**
 * HTTPステータス付き例外.
 */
public class HttpdStateException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int state;
	private final String errorMessage;

	public HttpdStateException(int state, String errorMessage) {
		super("(" + state + ") " + errorMessage);
		this.state = state;
		this.errorMessage = errorMessage;
	}

	public int getState() {
		return state;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}

/*
 * Maps HTTP status codes to their standard reason phrases. The map is built once, at class load,
 * from a flat code/phrase array, and codes not in the table yield "Unknown".
 */
package org.seltanex.seabass.httpd;

import java.util.HashMap;
import java.util.Map;

/**
 * HTTPステータスの理由句.
 */
public class HttpdErrorDef {
	private static final Map<Integer, String> MSG = new HashMap<Integer, String>();
	static {
		// Entries alternate an Integer code and then a String phrase. The loop reads them in
		// pairs, so an odd length or a misplaced type would fail class initialization.
		Object[] o = { 100, "Continue", 101, "Switching Protocols", 200, "OK", 201, "Created", 202, "Accepted",
				203, "Non-Authoritative Information", 204, "No Content", 205, "Reset Content", 206,
				"Partial Content", 300, "Multiple Choices", 301, "Moved Permanently", 302, "Found", 303,
				"See Other", 304, "Not Modified", 305, "Use Proxy", 307, "Temporary Redirect", 400, "Bad Request",
				401, "Unauthorized", 402, "Payment Required", 403, "Forbidden", 404, "Not Found", 405,
				"Method Not Allowed", 406, "Not Acceptable", 407, "Proxy Authentication Required", 408,
				"Request Timeout", 409, "Conflict", 410, "Gone", 411, "Length Required", 412,
				"Precondition Failed", 413, "Request Entity Too Large", 414, "Request-URI Too Long", 415,
				"Unsupported Media Type", 416, "Requested Range Not Satisfiable", 417, "Expectation Failed",
				500, "Internal Server Error", 501, "Not Implemented", 502, "Bad Gateway", 503,
				"Service Unavailable", 504, "Gateway Timeout", 505, "HTTP Version Not Supported" };
		for (int i = 0; i < o.length; i += 2) {
			MSG.put((Integer) o[i], (String) o[i + 1]);
		}
	}

	public static final String convertErrorMessage(int code) {
		String s = MSG.get(code);
		// E.g. 404 gives "Not Found", while 418, which is absent from the table, gives "Unknown".
		return (s == null) ? "Unknown" : s;
	}
}

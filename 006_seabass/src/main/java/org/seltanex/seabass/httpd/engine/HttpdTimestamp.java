/*
 * Formats and parses HTTP dates with English day and month names in GMT, using one
 * SimpleDateFormat per thread. Parse failures yield -1 instead of throwing.
 */
package org.seltanex.seabass.httpd.engine;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * HTTP日付(RFC1123, GMT).
 */
public class HttpdTimestamp {

	/**
	 * SimpleDateFormat is not thread-safe, so each thread lazily gets its own instance from
	 * initialValue.
	 */
	private static final ThreadLocal<SimpleDateFormat> FORMAT = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("GMT"));
			return f;
		}
	};

	private HttpdTimestamp() {
	}

	/**
	 * 現在時刻.
	 */
	public static final String getNowTimestamp() {
		return getTimestamp(System.currentTimeMillis());
	}

	/**
	 * 指定時刻(ミリ秒).
	 */
	public static final String getTimestamp(long time) {
		return FORMAT.get().format(new Date(time));
	}

	/**
	 * 指定時刻. relativeがtrueの場合、timeは現在時刻からの相対時間(ミリ秒).
	 */
	public static final String getTimestamp(boolean relative, long time) {
		// E.g. relative true with time 60000 formats the instant one minute from now; relative
		// false treats time as absolute epoch milliseconds.
		return getTimestamp(relative ? System.currentTimeMillis() + time : time);
	}

	/**
	 * HTTP日付を解析(解析できない場合は-1).
	 */
	public static final long parseTimestamp(String value) {
		// Surrounding whitespace is trimmed first; a null value or unparsable text ends in the
		// catch and returns -1.
		try {
			return FORMAT.get().parse(value.trim()).getTime();
		} catch (Exception e) {
			return -1L;
		}
	}
}

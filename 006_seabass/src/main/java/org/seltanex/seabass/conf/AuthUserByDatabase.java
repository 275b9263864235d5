/*
 * Looks up a user's password values with one SQL query built at construction from the given table
 * and column names, and caches each result per user with the time it was read. getPassword serves
 * from the cache while the entry is younger than reload milliseconds; otherwise it queries and
 * refreshes the entry. isUser is true when the lookup found at least one row.
 */
package org.seltanex.seabass.conf;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.seltanex.dao.dbms.Record;
import org.seltanex.dao.dbms.RecordFactory;
import org.seltanex.seabass.httpd.engine.auth.HttpdAuthUsers;

/**
 * データベースの認証ユーザ. 取得したパスワードは reload ミリ秒の間キャッシュされます.
 */
public class AuthUserByDatabase implements HttpdAuthUsers {

	private final RecordFactory recordFactory;
	private final String sql;
	private final long reload;
	/**
	 * Each entry holds the read time as a Long and the password array, which is null when no row
	 * matched.
	 */
	private final Map<String, Object[]> cache = new ConcurrentHashMap<String, Object[]>();

	public AuthUserByDatabase(RecordFactory recordFactory, String table, String user, String passwd, long reload) {
		if (table == null || user == null || passwd == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		this.recordFactory = recordFactory;
		this.sql = new StringBuilder("SELECT ").append(passwd).append(" FROM ").append(table).append(" WHERE ")
				.append(user).append("=?").toString();
		this.reload = reload;
	}

	@Override
	public String[] getPassword(String user) throws Exception {
		// The user name is trimmed before use, so both cache key and query parameter are the
		// trimmed form.
		if (user == null || (user = user.trim()).length() <= 0) {
			throw new IllegalArgumentException("ユーザ名が不正です");
		} else if (recordFactory == null) {
			throw new IllegalStateException("データベースは利用できません");
		}
		long now = System.currentTimeMillis();
		Object[] c = cache.get(user);
		// Example: with reload 60000, an entry read at 1000 is served until now reaches 61000; a
		// reload of zero or less queries every time.
		if (c != null && (Long) c[0] + reload > now) {
			return (String[]) c[1];
		}
		String[] ret = null;
		Record record = recordFactory.getRecord();
		try {
			ResultSet rs = record.executeQuery(true, sql, new Object[] { user }, 1);
			try {
				List<String> lst = new ArrayList<String>();
				while (rs.next()) {
					String s = rs.getString(1);
					// A NULL column becomes an empty string, so a matched user always yields a
					// non-null array.
					lst.add((s == null) ? "" : s);
				}
				if (lst.size() > 0) {
					ret = lst.toArray(new String[lst.size()]);
				}
			} finally {
				rs.close();
			}
		} finally {
			record.close();
		}
		// Misses are cached too, so isUser stays false for that name until the entry ages out.
		cache.put(user, new Object[] { now, ret });
		return ret;
	}

	@Override
	public boolean isUser(String user) throws Exception {
		return getPassword(user) != null;
	}
}

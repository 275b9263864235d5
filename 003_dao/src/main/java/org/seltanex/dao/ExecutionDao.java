/*
 * Builds select statements that list columns table by table in a fixed order, runs them and other
 * SQL through Record, and turns each row into a DaoMap keyed by Java names with values read by
 * JDBC type. createJoinSQL and createManySQL fill an out list with join names in alias order;
 * executionJoin and executionMany take it as joinNames and read each joined model's columns from
 * the matching row position, so both must see the same map order. When the DBMS cannot page in
 * SQL, skip reads past offset rows and caps the count.
 */
package org.seltanex.dao;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.seltanex.dao.dbms.DaoMap;
import org.seltanex.dao.dbms.DbUtil;
import org.seltanex.dao.dbms.MetaColumn;
import org.seltanex.dao.dbms.Record;
import org.seltanex.dao.dbms.kind.SupportKind;

/**
 * SeltanexDaoのSQL実行処理.
 *
 * select文のカラムはテーブル名で修飾し(table.column)、joinしたテーブルは
 * 別名(j0,j1..:join, k0,k1..:srcJoin)で参照します.
 * join : key=このテーブルのカラム名(joinするテーブルのidを持つ), value=joinするモデル名.
 * srcJoin : key=このテーブルのidを参照するモデル名, value=そのモデルの参照カラム名.
 */
public class ExecutionDao {
	private ExecutionDao() {
	}

	/**
	 * シーケンスID(idカラム)を持つテーブルかチェック.
	 */
	public static final boolean isSequence(MetaColumn meta) {
		// A result of 0 or more means the column exists, so these three checks just test for a
		// column named id, optimistic_lock_version or update_time.
		return meta.getColumnNameByNumber("id") >= 0;
	}

	/**
	 * 楽観ロック(optimistic_lock_versionカラム)を持つテーブルかチェック.
	 */
	public static final boolean isOptimisticLock(MetaColumn meta) {
		return meta.getColumnNameByNumber("optimistic_lock_version") >= 0;
	}

	/**
	 * 更新日付(update_timeカラム)を持つテーブルかチェック.
	 */
	public static final boolean isUpdateTime(MetaColumn meta) {
		return meta.getColumnNameByNumber("update_time") >= 0;
	}

	/**
	 * insert,update,deleteを実行.
	 * パラメータの素のObjectは、次のシーケンスIDに置き換えます.
	 * 自動採番(identity)のDBMSでは、その位置をDEFAULTにして採番されたIDを取得します.
	 *
	 * @param outId [null]以外で、idを含むinsertの場合、[0]に追加したIDが設定されます.
	 * @return int 処理件数が返されます.
	 */
	public static final int executionSql(Long[] outId, Record record, String model, MetaColumn meta,
		boolean sequence, String sql, Object[] params, int paramLen) throws Exception {
		// Any parameter whose class is exactly Object, not a subclass, marks an id to be
		// generated.
		SupportKind kind = record.getSupportKind();
		boolean identity = false;
		for (int i = 0; i < paramLen; i++) {
			if (params[i] == null || params[i].getClass() != Object.class) {
				continue;
			}
			String seq = kind.getSequenceId(meta.getTable());
			// With a sequence query from SupportKind the marker becomes the Long that query
			// returns.
			if (seq != null) {
				params[i] = getLong(record, seq);
			} else {
				// ?の位置をDEFAULTにして、パラメータから除外.
				int p = -1;
				// Finds the (i+1)th '?' in sql; for i = 2 it stops on the third one.
				for (int j = 0; j <= i; j++) {
					p = sql.indexOf('?', p + 1);
				}
				sql = sql.substring(0, p) + "DEFAULT" + sql.substring(p + 1);
				// Removes entry i from params; for example [a, marker, b] with i = 1 becomes [a,
				// b] and paramLen drops from 3 to 2.
				Object[] o = new Object[paramLen - 1];
				System.arraycopy(params, 0, o, 0, i);
				System.arraycopy(params, i + 1, o, i, paramLen - i - 1);
				params = o;
				paramLen--;
				// Steps i back so the entry that moved into slot i is examined too.
				i--;
				identity = true;
			}
		}
		int ret = record.executeUpdate(sql, params, paramLen);
		String lower = sql.toLowerCase();
		// An id is reported only for an insert whose column list starts with id, matching "(id,"
		// or "(id)" in the lowercased SQL.
		if (outId != null && lower.startsWith("insert") &&
			(lower.indexOf("(id,") != -1 || lower.indexOf("(id)") != -1)) {
			if (identity) {
				outId[0] = getLong(record, kind.getInsertId());
			} else if (paramLen > 0 && params[0] instanceof Long) {
				outId[0] = (Long) params[0];
			}
		}
		return ret;
	}

	/**
	 * select文(select table.column... from table)を作成.
	 */
	public static final StringBuilder createSQL(MetaColumn meta, DaoSession session) {
		StringBuilder buf = new StringBuilder("select ");
		appendColumns(buf, meta, meta.getTable());
		return buf.append(" from ").append(meta.getTable());
	}

	/**
	 * join付きのselect文を作成.
	 *
	 * @param out joinの名前(joinのkey)が順番に設定されます.
	 */
	public static final StringBuilder createJoinSQL(List<String> out, MetaColumn meta, DaoSession session,
		Map<String, String> join) throws Exception {
		StringBuilder buf = new StringBuilder("select ");
		StringBuilder from = new StringBuilder(" from ").append(meta.getTable());
		appendColumns(buf, meta, meta.getTable());
		Iterator<String> it = join.keySet().iterator();
		// The i-th join key gets alias j followed by i, and its model's columns follow the main
		// table's in the select list, in the map's key order.
		for (int i = 0; it.hasNext(); i++) {
			String key = it.next();
			MetaColumn jm = session.getMeta(join.get(key));
			buf.append(",");
			appendColumns(buf, jm, "j" + i);
			// A left join keeps main rows with no match; the join key, converted by
			// DbUtil.convertJavaNameByDBName, names this table's column compared with the joined
			// table's id.
			from.append(" left join ").append(jm.getTable()).append(" j").append(i).append(" on ").
				append(meta.getTable()).append(".").append(DbUtil.convertJavaNameByDBName(key)).
				append("=j").append(i).append(".id");
			out.add(key);
		}
		return buf.append(from);
	}

	/**
	 * 多対多(srcJoin)のselect文を作成.
	 *
	 * @param out srcJoinのモデル名(srcJoinのkey)が順番に設定されます.
	 */
	public static final StringBuilder createManySQL(List<String> out, MetaColumn meta, DaoSession session,
		Map<String, Object> srcJoin) throws Exception {
		StringBuilder buf = new StringBuilder("select ");
		StringBuilder from = new StringBuilder(" from ").append(meta.getTable());
		appendColumns(buf, meta, meta.getTable());
		Iterator<String> it = srcJoin.keySet().iterator();
		for (int i = 0; it.hasNext(); i++) {
			String key = it.next();
			MetaColumn sm = session.getMeta(key);
			buf.append(",");
			appendColumns(buf, sm, "k" + i);
			// Here the joined table points at this one: its column named by the srcJoin value must
			// equal this table's id, so one main row can come back once per referencing row.
			from.append(" left join ").append(sm.getTable()).append(" k").append(i).append(" on k").
				append(i).append(".").append(DbUtil.convertJavaNameByDBName(String.valueOf(srcJoin.get(key)))).
				append("=").append(meta.getTable()).append(".id");
			out.add(key);
		}
		return buf.append(from);
	}

	/**
	 * where句内のカラム名をテーブル名で修飾.
	 *
	 * @return String 先頭にスペースを付加した条件が返されます.
	 */
	public static final String addWhereByTableSimbol(String where, MetaColumn meta) {
		// Copies where character by character, prefixing the table name to bare words that are
		// columns of meta. With table users having columns name and id, "name = 'a' and t.id = 1"
		// becomes " users.name = 'a' and t.id = 1", assuming and is not a column.
		StringBuilder buf = new StringBuilder(" ");
		int len = where.length();
		for (int i = 0; i < len;) {
			char c = where.charAt(i);
			if (c == '\'' || c == '"') {
				// 文字列はそのまま.
				int e = where.indexOf(c, i + 1);
				e = (e == -1) ? len : e + 1;
				buf.append(where, i, e);
				i = e;
			} else if (Character.isLetter(c) || c == '_') {
				int e = i;
				while (e < len && (Character.isLetterOrDigit(where.charAt(e)) || where.charAt(e) == '_')) {
					e++;
				}
				String word = where.substring(i, e);
				// A word right after or right before a dot is already part of a qualified name and
				// is left as it is.
				boolean dot = (i > 0 && where.charAt(i - 1) == '.') || (e < len && where.charAt(e) == '.');
				if (!dot && meta.getColumnNameByNumber(word.toLowerCase()) >= 0) {
					buf.append(meta.getTable()).append(".");
				}
				buf.append(word);
				i = e;
			} else {
				buf.append(c);
				i++;
			}
		}
		return buf.toString();
	}

	/**
	 * selectを実行.
	 */
	public static final List<Map<String, Object>> executionSelect(Record record, String model, MetaColumn meta,
		String sql, int columnLen, int offset, int limit, Object[] params, int paramLen) throws Exception {
		List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
		ResultSet rs = executeQuery(record, sql, params, paramLen);
		try {
			// max is limit only when skip had to pass over offset rows itself; otherwise no cap
			// applies here.
			int max = skip(record, rs, offset, limit);
			while (ret.size() < max && rs.next()) {
				Map<String, Object> m = new DaoMap();
				convertResultByObject(m, meta, rs, columnLen);
				ret.add(m);
			}
		} finally {
			rs.close();
		}
		return ret;
	}

	/**
	 * join付きのselectを実行.
	 * joinのkeyのカラムに、joinしたモデルの情報(Map)が設定されます.
	 */
	public static final List<Map<String, Object>> executionJoin(Record record, String model, MetaColumn meta,
		String sql, int offset, int limit, Object[] params, int paramLen, Map<String, String> join,
		List<String> joinNames) throws Exception {
		List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
		MetaColumn[] metas = getMetas(record, joinNames, join);
		ResultSet rs = executeQuery(record, sql, params, paramLen);
		try {
			int max = skip(record, rs, offset, limit);
			while (ret.size() < max && rs.next()) {
				Map<String, Object> m = new DaoMap();
				// Row layout: the main table's columns first, then each joined model's block in
				// joinNames order, matching createJoinSQL.
				convert(m, meta, rs, 0, meta.size());
				int pos = meta.size();
				for (int i = 0; i < metas.length; i++) {
					Map<String, Object> j = new DaoMap();
					convert(j, metas[i], rs, pos, metas[i].size());
					pos += metas[i].size();
					// The key is converted to a DB name and back to a Java name; a joined model
					// whose id is null, because the left join found no row, is stored as null.
					m.put(DbUtil.convertDBNameByJavaName(false, DbUtil.convertJavaNameByDBName(joinNames.get(i))),
						j.get("id") == null ? null : j);
				}
				ret.add(m);
			}
		} finally {
			rs.close();
		}
		return ret;
	}

	/**
	 * 多対多(srcJoin)のselectを実行.
	 * srcJoinのkeyに、参照しているモデルの情報(List)が設定されます.
	 */
	public static final List<Map<String, Object>> executionMany(Record record, String model, MetaColumn meta,
		String sql, Object[] params, int paramLen, List<String> joinNames) throws Exception {
		// Keyed by the main row's id in first-seen order, so the several result rows the joins
		// produce for one main row merge into one map.
		Map<Object, Map<String, Object>> rows = new LinkedHashMap<Object, Map<String, Object>>();
		MetaColumn[] metas = getMetas(record, joinNames, null);
		ResultSet rs = executeQuery(record, sql, params, paramLen);
		try {
			while (rs.next()) {
				Map<String, Object> m = new DaoMap();
				convert(m, meta, rs, 0, meta.size());
				Map<String, Object> row = rows.get(m.get("id"));
				if (row == null) {
					row = m;
					for (int i = 0; i < metas.length; i++) {
						row.put(joinNames.get(i), new ArrayList<Map<String, Object>>());
					}
					rows.put(m.get("id"), row);
				}
				int pos = meta.size();
				for (int i = 0; i < metas.length; i++) {
					Map<String, Object> s = new DaoMap();
					convert(s, metas[i], rs, pos, metas[i].size());
					pos += metas[i].size();
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> lst = (List<Map<String, Object>>) row.get(joinNames.get(i));
					// Skips an empty side of the left join and entries already added; with two
					// srcJoin models matching 2 and 3 rows, each main id appears in 6 result rows,
					// and this keeps exactly 2 and 3 entries.
					if (s.get("id") != null && !containsId(lst, s.get("id"))) {
						lst.add(s);
					}
				}
			}
		} finally {
			rs.close();
		}
		return new ArrayList<Map<String, Object>>(rows.values());
	}

	/**
	 * offset,limit付きの多対多(srcJoin)のselectを実行.
	 * 対象の行を取得した後、srcJoinのモデルを行毎に取得します.
	 */
	public static final List<Map<String, Object>> executionHandMany(Record record, String model, MetaColumn meta,
		String sql, int columnLen, int offset, int limit, Object[] params, int paramLen,
		Map<String, Object> srcJoin) throws Exception {
		// Pages the main rows first, then runs one query per srcJoin model and per row, selecting
		// referencing rows whose reference column equals that row's id.
		List<Map<String, Object>> ret = executionSelect(record, model, meta, sql, columnLen, offset, limit, params,
			paramLen);
		Iterator<String> it = srcJoin.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			MetaColumn sm = record.getMetaColumn(DbUtil.convertJavaNameByDBName(key));
			StringBuilder buf = new StringBuilder("select ");
			appendColumns(buf, sm, sm.getTable());
			String s = buf.append(" from ").append(sm.getTable()).append(" where ").
				append(DbUtil.convertJavaNameByDBName(String.valueOf(srcJoin.get(key)))).append("=?").toString();
			for (Map<String, Object> row : ret) {
				// offset and limit of -1 make skip read every referencing row.
				row.put(key, executionSelect(record, key, sm, s, sm.size(), -1, -1,
					new Object[] { row.get("id") }, 1));
			}
		}
		return ret;
	}

	/**
	 * countを実行.
	 */
	public static final int executionCount(Record record, String model, MetaColumn meta, String sql,
		Object[] params, int paramLen) throws Exception {
		ResultSet rs = executeQuery(record, sql, params, paramLen);
		try {
			// An empty result counts as 0.
			return rs.next() ? rs.getInt(1) : 0;
		} finally {
			rs.close();
		}
	}

	/**
	 * 任意のselect文を実行.
	 * 結果のキーは、ResultSetのカラム名をJava名に変換したものです.
	 */
	public static final List<Map<String, Object>> executionNormalSelect(Record record, String model, String sql,
		int offset, int limit, Object[] params, int paramLen) throws Exception {
		List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
		ResultSet rs = executeQuery(record, sql, params, paramLen);
		try {
			ResultSetMetaData rm = rs.getMetaData();
			int len = rm.getColumnCount();
			int max = skip(record, rs, offset, limit);
			while (ret.size() < max && rs.next()) {
				Map<String, Object> m = new DaoMap();
				for (int i = 1; i <= len; i++) {
					m.put(DbUtil.convertDBNameByJavaName(false, rm.getColumnLabel(i).toLowerCase()),
						getValue(rm.getColumnType(i), rs, i));
				}
				ret.add(m);
			}
		} finally {
			rs.close();
		}
		return ret;
	}

	/**
	 * 現在行の情報をJava名のキーで設定(値はカラムのJDBC型で変換).
	 */
	public static final void convertResultByObject(Map<String, Object> out, MetaColumn meta, ResultSet rs,
		int columnLen) throws Exception {
		convert(out, meta, rs, 0, columnLen);
	}

	/* pos番目(0から)のカラムから、metaのカラムとして設定. */
	private static final void convert(Map<String, Object> out, MetaColumn meta, ResultSet rs, int pos, int len)
		throws Exception {
		for (int i = 0; i < len; i++) {
			out.put(meta.getColumnName(true, i), getValue(meta.getColumnType(i), rs, pos + i + 1));
		}
	}

	/* JDBC型に応じて値を取得. */
	private static final Object getValue(int type, ResultSet rs, int no) throws Exception {
		Object ret;
		switch (type) {
		case Types.BIGINT:
			// getLong, getInt, getFloat, getDouble and getBoolean give 0 or false for SQL NULL, so
			// the wasNull check after the switch turns those back into null; cases that return
			// directly bypass it.
			ret = rs.getLong(no);
			break;
		case Types.INTEGER:
		case Types.SMALLINT:
			ret = rs.getInt(no);
			break;
		case Types.REAL:
		case Types.FLOAT:
			ret = rs.getFloat(no);
			break;
		case Types.DOUBLE:
			ret = rs.getDouble(no);
			break;
		case Types.NUMERIC:
		case Types.DECIMAL:
			BigDecimal b = rs.getBigDecimal(no);
			// Whole-number decimals come back as Long and others as Double; 100 with scale 0 gives
			// 100L, 12.50 with scale 2 gives 12.5.
			return b == null ? null : (b.scale() <= 0 ? (Object) b.longValue() : (Object) b.doubleValue());
		case Types.BIT:
		case Types.BOOLEAN:
		case Types.TINYINT:
			ret = rs.getBoolean(no);
			break;
		case Types.CHAR:
			// Booleanを"1","0"で保持するDBMSの場合.
			String s = rs.getString(no);
			// A trimmed "1" or "true" in any case is true; any other text, such as "0", is false.
			return s == null ? null : ("1".equals(s.trim()) || "true".equalsIgnoreCase(s.trim()));
		case Types.DATE:
			return rs.getDate(no);
		case Types.TIME:
			return rs.getTime(no);
		case Types.TIMESTAMP:
			return rs.getTimestamp(no);
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return rs.getBytes(no);
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
			return rs.getString(no);
		default:
			return rs.getObject(no);
		}
		return rs.wasNull() ? null : ret;
	}

	/* カラム一覧(name.column,...)を追加. */
	private static final void appendColumns(StringBuilder buf, MetaColumn meta, String name) {
		int len = meta.size();
		for (int i = 0; i < len; i++) {
			if (i != 0) {
				buf.append(",");
			}
			buf.append(name).append(".").append(meta.getColumnName(i));
		}
	}

	/* join先のメタ情報を取得. */
	private static final MetaColumn[] getMetas(Record record, List<String> names, Map<String, String> join)
		throws Exception {
		MetaColumn[] ret = new MetaColumn[names.size()];
		for (int i = 0; i < ret.length; i++) {
			String name = (join != null) ? join.get(names.get(i)) : names.get(i);
			ret[i] = record.getMetaColumn(DbUtil.convertJavaNameByDBName(name));
		}
		return ret;
	}

	/* 指定IDの要素が存在するかチェック. */
	private static final boolean containsId(List<Map<String, Object>> list, Object id) {
		for (Map<String, Object> m : list) {
			if (id.equals(m.get("id"))) {
				return true;
			}
		}
		return false;
	}

	/* SQLでoffset,limitできない場合は、offset分読み飛ばす. 取得する最大件数が返されます. */
	private static final int skip(Record record, ResultSet rs, int offset, int limit) throws Exception {
		// -1 in either offset or limit turns paging off here, and when isLimit is true this method
		// leaves paging to the SQL.
		if (offset == -1 || limit == -1 || record.getSupportKind().isLimit()) {
			return Integer.MAX_VALUE;
		}
		// Stops early if rows run out, so the caller's first next then returns false. For offset
		// 20 and limit 10 it reads past 20 rows and returns 10.
		for (int i = 0; i < offset && rs.next(); i++) {
		}
		return limit;
	}

	/* クエリ実行. */
	private static final ResultSet executeQuery(Record record, String sql, Object[] params, int paramLen)
		throws Exception {
		// Without parameters the plain executeQuery(sql) form is used.
		if (params != null && paramLen > 0) {
			return record.executeQuery(false, sql, params, paramLen);
		}
		return record.executeQuery(sql);
	}

	/* 1行1列のlong値を取得. */
	private static final Long getLong(Record record, String sql) throws Exception {
		ResultSet rs = record.executeQuery(sql);
		try {
			// Reads column 1 of the first row as a long.
			rs.next();
			return rs.getLong(1);
		} finally {
			rs.close();
		}
	}
}

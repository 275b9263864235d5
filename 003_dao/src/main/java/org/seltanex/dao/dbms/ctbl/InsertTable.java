/*
 * Loads CSV rows into one table. The header row names the columns, each column's type comes from
 * the table definitions, and the insert prefix is built once. Each later row is converted value by
 * value and then either executed with placeholders or printed as an insert with SQL literals.
 * After execution, when ids were inserted, the id sequence is moved up to the largest id so later
 * saves do not reuse those ids.
 */
package org.seltanex.dao.dbms.ctbl;

import java.io.BufferedReader;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;

import org.seltanex.conf.Config;
import org.seltanex.dao.DaoSessionFactory;
import org.seltanex.dao.dbms.DbUtil;
import org.seltanex.dao.dbms.Record;
import org.seltanex.dao.dbms.RecordSequenceId;
import org.seltanex.util.Base64;
import org.seltanex.util.ObjectArray;

/**
 * CSV(OperationTable.exportCsvの形式)からテーブルにデータを追加.
 *
 * 1行目はDBカラム名、2行目以降はデータ(文字列、日付、Base64のバイナリは"で囲む).
 */
public class InsertTable {
	private InsertTable() {
	}

	/**
	 * CSVのデータをテーブルに追加.
	 *
	 * @param execute [true]の場合はDBで実行、[false]の場合はinsert文を標準出力に表示のみ.
	 * @param csvName CSV名を設定します(テーブル名 + ".csv").
	 * @param table DBMSのTableを設定します.
	 * @param record 実行するRecordを設定します.
	 * @param conf テーブル定義を設定します.
	 * @param reader CSVを読み込むReaderを設定します.
	 * @return int 追加件数が返されます.
	 * @throws Exception 例外.
	 */
	public static final int insertCSV(boolean execute, String csvName, Table table, Record record, Config conf,
		Reader reader) throws Exception {
		// "owner.csv" becomes "owner" before DbUtil converts it to the table name.
		String model = csvName.endsWith(".csv") ? csvName.substring(0, csvName.length() - 4) : csvName;
		model = DbUtil.convertJavaNameByDBName(model);
		BufferedReader br = new BufferedReader(reader);
		String line = br.readLine();
		if (line == null) {
			return 0;
		}
		// ヘッダ(カラム名)と各カラムの型.
		List<String> head = DbUtil.cutCsv(true, line.trim(), ",");
		// When ids cannot be inserted, the id column is dropped from both the header and the rows,
		// leaving its value to the database.
		boolean useId = table.isInsertId() || DaoSessionFactory.getInstance().isJavaSequence();
		int len = head.size();
		// types runs parallel to the header; a null entry marks a skipped column.
		String[] types = new String[len];
		StringBuilder buf = new StringBuilder("insert into ").append(model).append(" (");
		int cnt = 0;
		for (int i = 0; i < len; i++) {
			String column = head.get(i).trim().toLowerCase();
			types[i] = getType(table, conf, model, column);
			if (!useId && "id".equals(column)) {
				types[i] = null;
				continue;
			}
			// The comma goes before every column except the first. Header "id,name" with useId
			// false gives "insert into owner (name) values (".
			buf.append(cnt++ != 0 ? "," : "").append(column);
		}
		buf.append(") values (");
		String insert = buf.toString();
		long maxId = 0L;
		int ret = 0;
		while ((line = br.readLine()) != null) {
			if (line.trim().length() <= 0) {
				continue;
			}
			List<String> data = DbUtil.cutCsv(true, line, ",");
			ObjectArray pms = new ObjectArray();
			buf = new StringBuilder(insert);
			cnt = 0;
			for (int i = 0; i < len; i++) {
				if (types[i] == null) {
					continue;
				}
				// Missing trailing fields count as empty and become null.
				String v = i < data.size() ? data.get(i) : "";
				Object o = convertValue(types[i], v);
				// getType always types id as long, so a non-null id arrives here as a Long; null
				// ids are not tracked.
				if ("id".equals(head.get(i).trim().toLowerCase()) && o instanceof Long) {
					maxId = Math.max(maxId, (Long) o);
				}
				buf.append(cnt++ != 0 ? "," : "");
				if (execute) {
					buf.append("?");
					pms.add(o);
				} else {
					buf.append(toLiteral(table, types[i], v, o));
				}
			}
			buf.append(")");
			if (execute) {
				record.executeUpdate(buf.toString(), pms.getObjectArray(), pms.size());
			} else {
				System.out.println(buf.append(table.getSemicolon()));
			}
			ret++;
		}
		if (execute && useId && maxId > 0L) {
			updateSequence(record, model, maxId);
		}
		return ret;
	}

	/* 追加したIDの最大値まで、シーケンスを進める. */
	private static final void updateSequence(Record record, String model, long maxId) throws Exception {
		RecordSequenceId jseq = DaoSessionFactory.getInstance().getJavaSequence();
		if (jseq != null) {
			jseq.setId(model, maxId);
			return;
		}
		// A null SQL means the DBMS assigns ids itself, so nothing is advanced.
		String sql = record.getSupportKind().getSequenceId(model);
		if (sql == null) {
			return;
		}
		long now = 0L;
		// Draws sequence values until one reaches maxId. After importing ids 1 and 2 into a
		// sequence that yields 1 and then 2, the next save gets 3.
		while (now < maxId) {
			ResultSet rs = record.executeQuery(sql);
			try {
				rs.next();
				now = rs.getLong(1);
			} finally {
				rs.close();
			}
		}
	}

	/* 定義からカラムの型名(boolean,int,...)を取得. */
	private static final String getType(Table table, Config conf, String model, String column) {
		// id needs no lookup. Other columns use the first value of their key that names a type, so
		// "char, not null" gives "char". Undeclared columns default to "char".
		if ("id".equals(column)) {
			return "long";
		}
		Object[] sects = conf.getSections();
		for (int i = 0; sects != null && i < sects.length; i++) {
			if (!model.equalsIgnoreCase((String) sects[i])) {
				continue;
			}
			String[] keys = conf.getKeys((String) sects[i]);
			for (int j = 0; keys != null && j < keys.length; j++) {
				if (!column.equalsIgnoreCase(keys[j])) {
					continue;
				}
				String[] vals = conf.getAll((String) sects[i], keys[j]);
				for (int k = 0; vals != null && k < vals.length; k++) {
					if (TableUtil.getColumnName(table, vals[k]) != null) {
						return vals[k].trim().toLowerCase();
					}
				}
			}
		}
		return "char";
	}

	/* 囲み文字を除去. */
	private static final String cutCote(String v) {
		// Removes one enclosing pair of double quotes only; a single quote character on its own is
		// kept.
		if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
			return v.substring(1, v.length() - 1);
		}
		return v;
	}

	/* CSVの値を型に応じたオブジェクトに変換. */
	private static final Object convertValue(String type, String v) throws Exception {
		// The emptiness check comes before unquoting, so an empty field is null but a quoted empty
		// field becomes an empty string.
		if (v.length() <= 0) {
			return null;
		}
		v = cutCote(v);
		if ("boolean".equals(type)) {
			// "true", "t" or "1" give true; any other text gives false.
			return "true".equalsIgnoreCase(v) || "1".equals(v) || "t".equalsIgnoreCase(v);
		} else if ("int".equals(type)) {
			return Integer.valueOf(v.trim());
		} else if ("long".equals(type)) {
			return Long.valueOf(v.trim());
		} else if ("float".equals(type)) {
			return Float.valueOf(v.trim());
		} else if ("double".equals(type)) {
			return Double.valueOf(v.trim());
		} else if ("bytes".equals(type)) {
			return Base64.decode(v);
		} else if ("date".equals(type)) {
			// Dates, times and timestamps must match these fixed patterns, or parsing throws.
			return new java.sql.Date(new SimpleDateFormat("yyyy/MM/dd").parse(v).getTime());
		} else if ("time".equals(type)) {
			return new Time(new SimpleDateFormat("HH:mm:ss").parse(v).getTime());
		} else if ("timestamp".equals(type)) {
			return new Timestamp(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(v).getTime());
		}
		return v;
	}

	/* 表示用のSQLリテラルに変換. */
	private static final String toLiteral(Table table, String type, String v, Object o) {
		if (o == null) {
			return "null";
		} else if (o instanceof Boolean) {
			// Booleans use the Table's own true and false text.
			return (Boolean) o ? table.getBooleanByTrue() : table.getBooleanByFalse();
		} else if (o instanceof Number) {
			return o.toString();
		} else if (o instanceof java.util.Date) {
			// Date, Time and Timestamp all extend java.util.Date, so they take this branch and get
			// DBMS-specific wrapping.
			return table.convertTypeToData(type, "'" + o + "'");
		}
		// Strings, and Base64 byte values, are printed as their unquoted CSV text inside single
		// quotes.
		return "'" + cutCote(v) + "'";
	}
}

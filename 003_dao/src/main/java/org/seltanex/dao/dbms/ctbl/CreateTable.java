/*
 * Merges every .conf and .ini file under a definitions directory into one Config. For each chosen
 * section it builds DDL from the DBMS-specific Table: the sequence drop followed by the create
 * statements. The text is either printed, or run line by line on a Record with auto-commit on,
 * ignoring failed drops. Afterwards the connection's earlier auto-commit mode is restored and the
 * shared MetaFactory is cleared.
 */
package org.seltanex.dao.dbms.ctbl;

import java.io.File;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import org.seltanex.conf.Config;
import org.seltanex.dao.dbms.DbUtil;
import org.seltanex.dao.dbms.MetaFactory;
import org.seltanex.dao.dbms.Record;
import org.seltanex.dao.dbms.RecordFactory;
import org.seltanex.util.StringUtil;

/**
 * テーブル定義ディレクトリ(table/)からテーブルを生成.
 *
 * 定義ファイル(*.conf, *.ini)は[テーブル名]のセクションに、
 * カラム名 = 型, not null, unique, key, index の形式で記述します.
 */
public class CreateTable {
	private CreateTable() {
	}

	/**
	 * テーブル定義ディレクトリ内の定義ファイルを1つのConfigに読み込む.
	 *
	 * @param child [true]の場合、サブディレクトリも読み込みます.
	 * @param cut [true]の場合、値をカンマで区切って複数の値にします.
	 * @param dir テーブル定義ディレクトリを設定します.
	 * @return Config 定義情報が返されます.
	 * @throws Exception 例外.
	 */
	public static final Config readTableConfig(boolean child, boolean cut, String dir) throws Exception {
		Config ret = new Config();
		readDir(ret, child, cut, new File(dir));
		return ret;
	}

	/* ディレクトリ内の定義ファイルを読み込む. */
	private static final void readDir(Config out, boolean child, boolean cut, File dir) throws Exception {
		// listFiles gives null when the path is not a readable directory, which is reported as a
		// missing definitions directory.
		File[] list = dir.listFiles();
		if (list == null) {
			throw new IllegalArgumentException("テーブル定義ディレクトリ[" + dir + "]は存在しません");
		}
		// Sorting by path merges files and subdirectories in name order, so the values collected
		// under each key come in a fixed order.
		Arrays.sort(list);
		for (File f : list) {
			String name = f.getName();
			if (f.isDirectory()) {
				if (child) {
					readDir(out, child, cut, f);
				}
			} else if (name.endsWith(".conf") || name.endsWith(".ini")) {
				Config conf = Config.read(f.getPath());
				Object[] sects = conf.getSections();
				for (int i = 0; sects != null && i < sects.length; i++) {
					String sect = (String) sects[i];
					String[] keys = conf.getKeys(sect);
					for (int j = 0; keys != null && j < keys.length; j++) {
						String[] vals = conf.getAll(sect, keys[j]);
						for (int k = 0; vals != null && k < vals.length; k++) {
							// With cut, "name = char, not null" is stored as two values under the
							// same key: "char" and "not null".
							if (cut) {
								List<String> lst = StringUtil.cutString(vals[k], ",");
								for (String v : lst) {
									out.put(sect, keys[j], v.trim());
								}
							} else {
								out.put(sect, keys[j], vals[k]);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 指定テーブルの再生成(drop, create, sequence).
	 *
	 * @param execute [true]の場合はDBで実行、[false]の場合は標準出力に表示のみ.
	 * @param model 対象のテーブル名(DB名)を設定します.
	 * @param table DBMSのTableを設定します.
	 * @param conf テーブル定義を設定します.
	 * @param record 実行するRecordを設定します.
	 * @throws Exception 例外.
	 */
	public static final void recreateTable(boolean execute, String model, Table table, Config conf, Record record)
		throws Exception {
		// Lookup ignores case and returns the section as spelled in the definitions.
		String sect = getSection(conf, model);
		if (sect == null) {
			throw new IllegalArgumentException("テーブル定義[" + model + "]は存在しません");
		}
		String sql = table.dropSequence(sect);
		// dropSequence may return null, leaving only the create statements.
		sql = (sql != null ? sql : "") + table.createTable(sect, conf);
		// In print mode the Record is never touched, which is why create can pass null for it.
		if (!execute) {
			System.out.println(sql);
			return;
		}
		Connection conn = record.getConnection();
		boolean autoCommit = conn.getAutoCommit();
		// DDLは1文毎に確定させる(失敗したdropが後の文を巻き込まないように).
		conn.setAutoCommit(true);
		try {
			String semicolon = table.getSemicolon();
			// Each line runs as a separate statement, so the Table must emit every statement on a
			// single line.
			List<String> lines = StringUtil.cutString(sql, "\n");
			for (String s : lines) {
				s = s.trim();
				// A trailing separator is removed before execution; an empty separator skips this
				// step.
				if (semicolon.length() > 0 && s.endsWith(semicolon)) {
					s = s.substring(0, s.length() - semicolon.length()).trim();
				}
				if (s.length() <= 0) {
					continue;
				}
				try {
					record.executeUpdate(s);
				} catch (Exception e) {
					// 存在しないテーブル、シーケンスのdropは無視.
					if (!s.toLowerCase().startsWith("drop ")) {
						throw e;
					}
				}
			}
		} finally {
			// This runs even after a failure, so the connection always returns to its earlier
			// auto-commit mode.
			record.clearStatements();
			conn.setAutoCommit(autoCommit);
			MetaFactory.getInstance().clear();
		}
	}

	/**
	 * テーブル定義の出力及び生成.
	 *
	 * @param execute [true]の場合はDBで実行、[false]の場合は標準出力に表示のみ.
	 * @param tablePath テーブル定義ディレクトリを設定します.
	 * @param modelPath モデルディレクトリを設定します(未使用).
	 * @param tableName 対象テーブル名を設定します. [null]の場合は全テーブル.
	 * @param factory レコードファクトリを設定します.
	 * @throws Exception 例外.
	 */
	public static final void create(boolean execute, String tablePath, String modelPath, String tableName,
		RecordFactory factory) throws Exception {
		Table table = TableMaster.get(factory.getSupportKind().getAdapter());
		Config conf = readTableConfig(true, true, tablePath);
		Object[] sects = conf.getSections();
		// A Record is taken from the factory only when statements will be executed.
		Record record = execute ? factory.getRecord() : null;
		try {
			for (int i = 0; sects != null && i < sects.length; i++) {
				String sect = (String) sects[i];
				// A null tableName selects every section; otherwise the name is converted with
				// DbUtil and compared ignoring case.
				if (tableName == null || sect.equalsIgnoreCase(DbUtil.convertJavaNameByDBName(tableName))) {
					recreateTable(execute, sect, table, conf, record);
				}
			}
		} finally {
			if (record != null) {
				record.close();
			}
		}
	}

	/* 定義内のセクション名を取得(大文字小文字は区別しない). */
	private static final String getSection(Config conf, String model) {
		Object[] sects = conf.getSections();
		for (int i = 0; sects != null && i < sects.length; i++) {
			if (((String) sects[i]).equalsIgnoreCase(model)) {
				return (String) sects[i];
			}
		}
		return null;
	}
}

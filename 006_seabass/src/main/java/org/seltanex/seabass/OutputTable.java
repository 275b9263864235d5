/*
 * Command-line tool that builds a record factory from the database settings under conf/ and hands
 * the table/ and model/ directories, plus an optional table name taken from the first argument, to
 * CreateTable.create. getRecordFactory reads every configuration file named by the base config
 * into one IniFile before building the factory. When no factory results, execution prints a
 * message and stops; otherwise the factory is cleared after generation.
 */
package org.seltanex.seabass;

import org.seltanex.dao.dbms.RecordFactory;
import org.seltanex.dao.dbms.ctbl.CreateTable;
import org.seltanex.seabass.conf.BaseConfig;
import org.seltanex.seabass.conf.IniFile;
import org.seltanex.seabass.conf.StartupConfig;
import org.seltanex.util.FileUtil;

/**
 * DB世代用のテーブル定義表示.
 *
 */
public class OutputTable {
	private OutputTable() {
	}

	/**
	 * スタート関数.
	 *
	 * @param args
	 * @throws Exception
	 */
	public static final void main(String[] args) throws Exception {
		new OutputTable().execution(args);
	}

	/**
	 * 実行.
	 *
	 * @param args
	 * @throws Exception
	 */
	private void execution(String[] args) throws Exception {
		// ベースパスを取得.
		String basePath = StartupConfig.getPath(".");

		// レコードファクトリが存在しない場合はエラー.
		RecordFactory factory = getRecordFactory(basePath);
		if (factory == null) {
			System.out.println("データベース接続が無効です.");
			return;
		}

		// テーブル情報が定義されているディレクトリパス名を取得.
		String tablePath = basePath + "table/";
		// モデル情報を静的表示させるディレクトリパス名を取得.
		String modelPath = basePath + "model/";

		// テーブル名を設定.
		String param = null;
		// With no arguments, null is passed as the table name.
		if (args != null && args.length > 0) {
			param = args[0];
		} else {
			param = null;
		}

		// テーブル定義を生成.
		CreateTable.create(false, tablePath, modelPath, param, factory);

		// メモリ解除処理.
		factory.clear();
	}

	/**
	 * RecordFactory取得.
	 *
	 * @param path
	 * @return
	 * @throws Exception
	 */
	private RecordFactory getRecordFactory(String path) throws Exception {
		// conf is resolved to a full path ending in a separator, because readConfig receives that
		// directory and each file name separately.
		path = path + "conf/";
		path = FileUtil.getFullPath(path) + FileUtil.FILE_SPACE;
		// SeaBass設定ファイルを取得.
		BaseConfig bconf = StartupConfig.getBaseConfig(path);

		String name;
		int len = bconf.size();
		IniFile config = new IniFile();
		for (int i = 0; i < len; i++) {
			name = bconf.getConfig(i);
			// Names are trimmed, and null or blank entries are skipped.
			if (name != null && (name = name.trim()).length() > 0) {
				// 設定(*.ini)ファイルを読み込み.
				StartupConfig.readConfig(config, path, name);
			}
		}
		// DB接続設定のレコードファクトリを取得.
		return StartupConfig.getRecordFactory(false, config);
	}
}

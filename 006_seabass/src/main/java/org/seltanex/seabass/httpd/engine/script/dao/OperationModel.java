/*
 * Provides static helpers that rebuild a model's table, import CSV into it, or export it as CSV,
 * all through OperationTable. Each helper turns the model name into a table name. The first two
 * also take the record factory and the master cache from GlobalManager. Rebuild and import clear
 * the model's cache entries both before and after the table change. Export reads without touching
 * the cache.
 */
package org.seltanex.seabass.httpd.engine.script.dao;

import java.io.Reader;
import java.io.Writer;

import org.seltanex.dao.dbms.DbUtil;
import org.seltanex.dao.dbms.OperationTable;
import org.seltanex.dao.dbms.Record;
import org.seltanex.dao.dbms.RecordFactory;
import org.seltanex.manager.GlobalManager;

/**
 * モデル操作.
 */
public abstract class OperationModel {

	/**
	 * モデルテーブルの再作成.
	 * 
	 * @param model
	 *            モデル名が設定されます.
	 * @exception Exception
	 *                例外.
	 */
	public static final void recreateTable(String model) throws Exception {
		// A null or empty name is rejected before any conversion or global lookup.
		if (model == null || model.length() <= 0) {
			throw new IllegalArgumentException("モデル名が設定されていません");
		}
		// The name goes through two DbUtil conversions. The first result is the cache key, and the
		// second is the table name passed to OperationTable.
		model = DbUtil.convertDBNameByJavaName(true, model);
		final String dbModel = DbUtil.convertJavaNameByDBName(model);

		final RecordFactory factory = (RecordFactory) GlobalManager
				.getInstance().get("DBMS_POOL");

		// モデルキャッシュ情報をクリア.
		final MasterCache cache = (MasterCache) GlobalManager.getInstance()
				.get("MASTER_DB_CACHE_MANAGER");
		// Clearing both before and after the rebuild also drops anything cached from the table
		// while it is being recreated.
		cache.clearCache(model);

		// モデルに対するテーブルの再作成.
		OperationTable.recreateTable(factory, "table/", dbModel);

		// モデルキャッシュ情報をクリア.
		cache.clearCache(model);
	}

	/**
	 * CSV形式からモデルテーブルにインポート.
	 * 
	 * @param model
	 *            モデル名が設定されます.
	 * @param record
	 *            モデル見本の[Record]が設定されます.
	 * @param reader
	 *            CSVを格納してるReaderが設定されます.
	 * @return int インポート数が取得されます.
	 * @exception Exception
	 *                例外.
	 */
	public static final int importCsv(String model, final Record record,
			final Reader reader) throws Exception {
		// Both the name and the reader are checked before the cache is touched. The record is not
		// checked here.
		if (model == null || model.length() <= 0) {
			throw new IllegalArgumentException("モデル名が設定されていません");
		} else if (reader == null) {
			throw new IllegalArgumentException("Readerが設定されていません");
		}
		model = DbUtil.convertDBNameByJavaName(true, model);
		final String dbModel = DbUtil.convertJavaNameByDBName(model);
		final RecordFactory factory = (RecordFactory) GlobalManager
				.getInstance().get("DBMS_POOL");

		// モデルキャッシュ情報をクリア.
		final MasterCache cache = (MasterCache) GlobalManager.getInstance()
				.get("MASTER_DB_CACHE_MANAGER");
		cache.clearCache(model);

		// If the import throws, the exception propagates and the second clear does not run. Only
		// the first clear has happened by then.
		final int ret = OperationTable.importCsv(factory, record, "table/",
				dbModel, reader);

		// モデルキャッシュ情報をクリア.
		cache.clearCache(model);

		// The count is whatever OperationTable.importCsv reports.
		return ret;
	}

	/**
	 * モデルテーブルをCSV形式でエクスポート.
	 * 
	 * @param writer
	 *            格納先のWriterが設定されます.
	 * @param record
	 *            モデル見本の[Record]が設定されます.
	 * @param model
	 *            モデル名が設定されます.
	 * @return int エクスポート数が取得されます.
	 * @exception Exception
	 *                例外.
	 */
	public static final int exportCsv(final Writer writer,
			final Record record, String model) throws Exception {
		if (model == null || model.length() <= 0) {
			throw new IllegalArgumentException("モデル名が設定されていません");
		} else if (writer == null) {
			throw new IllegalArgumentException("Writerが設定されていません");
		}
		model = DbUtil.convertDBNameByJavaName(true, model);
		final String dbModel = DbUtil.convertJavaNameByDBName(model);
		// Export takes no factory and clears no cache. OperationTable receives only the writer,
		// the sample record and the table name.
		return OperationTable.exportCsv(writer, record, dbModel);
	}
}

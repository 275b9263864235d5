package org.seltanex.seabass.httpd.engine.script;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.seltanex.dao.ResultLine;
import org.seltanex.dao.dbms.DbUtil;
import org.seltanex.dao.dbms.MetaColumn;
import org.seltanex.dao.dbms.MetaFactory;
import org.seltanex.dao.dbms.Record;
import org.seltanex.manager.GlobalManager;
import org.seltanex.seabass.SeaBassContext;
import org.seltanex.seabass.httpd.engine.script.dao.Dao;
import org.seltanex.seabass.httpd.engine.script.dao.DaoFactory;
import org.seltanex.seabass.httpd.engine.script.dao.DaoUtil;
import org.seltanex.seabass.httpd.engine.script.dao.MasterCache;
import org.seltanex.util.StringUtil;

/**
 * Daoの拡張用インターフェースを実装.
 * 
 */
public class BaseModelImpl implements BaseModel {

	/** [Record]情報. **/
	private Record record = null;

	/** 設定された現在のSeaBassContext. **/
	private SeaBassContext context = null;

	/** 更新・削除対象のテーブル名一覧. **/
	private List<String> updateTables = null;

	/** 作成されたかチェック(true=作成/false=未作成). **/
	private boolean createFlag = false;

	/**
	 * コンストラクタ.
	 */
	public BaseModelImpl() {
	}

	@Override
	protected void finalize() throws Exception {
		// Finalization runs clear, so an abandoned model commits its pending work rather than
		// rolling it back.
		clear();
	}

	/**
	 * 生成.
	 * 
	 * @param ctx
	 *            SeaBassContextが設定されます.
	 * @param rec
	 *            MasterDatabase用のレコードが設定されます.
	 */
	public void create(SeaBassContext ctx, Record rec)
			throws Exception {
		// Only the record is required; the context may be null. Table names left from earlier use
		// are dropped.
		if (rec == null) {
			throw new IOException("Recordは不正です");
		}
		this.record = rec;
		this.context = ctx;
		this.updateTables = null;
		this.createFlag = true;
	}

	/**
	 * 同一スレッド用のdb情報をクリア.
	 */
	public void clear() {
		// Clearing commits pending work before closing and never rolls it back; failures in either
		// step are swallowed so the fields are always reset.
		if(record != null) {
			try {
				record.commit();
			}catch(Exception e) {}
			try {
				record.close();
			}catch(Exception e) {}
		}
		if(updateTables != null) {
			updateTables.clear();
		}
		this.record = null;
		this.context = null;
		this.updateTables = null;
		this.createFlag = false;
	}

	/**
	 * コミット.
	 */
	public void commit() throws Exception {
		// Does nothing until create has run. checkCommit throws when the record is missing or not
		// in use.
		if (createFlag) {
			checkCommit();
			record.commit();
			if (updateTables != null && updateTables.size() >= 0) {
				// Cache entries are cleared only after the record commit succeeds; if the commit
				// throws, the table names are kept for a later commit.
				MasterCache cache = (MasterCache) GlobalManager
						.getInstance().get("MASTER_DB_CACHE_MANAGER");
				// Without a registered cache the table names are still discarded.
				if(cache != null) {
					int len = updateTables.size();
					for (int i = 0; i < len; i++) {
						cache.clearCache(updateTables.get(i));
					}
				}
				updateTables.clear();
				updateTables = null;
			}
		}
	}

	/**
	 * ロールバック.
	 */
	public void rollback() throws Exception {
		// Rollback leaves the recorded table names in place, so the next successful commit still
		// clears their cache entries.
		if (createFlag && record != null) {
			record.rollback();
		}
	}

	/**
	 * 更新対象のテーブル情報を設定.
	 */
	public void setUpdateOrDeleteTable(String name) {
		// Names are trimmed and blanks ignored; duplicates are kept, so a table may have its cache
		// cleared more than once.
		if (name != null && (name = name.trim()).length() > 0) {
			if (updateTables == null) {
				updateTables = new ArrayList<String>();
			}
			updateTables.add(name);
		}
	}

	/**
	 * 生成済みかチェック.
	 * 
	 * @return boolean [true]の場合、生成済みです.
	 */
	public boolean isCreate() {
		return createFlag;
	}

	/**
	 * BaseModel型であるかチェック.
	 * 
	 * @return boolean [true]が返されます.
	 */
	public boolean isType() {
		// Always true for this class.
		return true;
	}

	/**
	 * 設定されたSeaBassContextを取得.
	 * 
	 * @return SeaBassContext SeaBassContextが取得されます.
	 */
	public SeaBassContext getScriptContext() {
		return context;
	}

	/**
	 * 設定されたDatabase情報を取得.
	 * 
	 * @return Record Recordが取得されます.
	 */
	public Record getRecord() {
		return record;
	}

	/**
	 * モデル名に対するMetaColumnを取得.
	 * 
	 * @param model
	 *            対象のモデル名を設定します.
	 * @return MetaColumn 対象のMetaColumnが設定されます.
	 */
	public MetaColumn getMeta(final String model) throws Exception {
		checkCreate();

		return MetaFactory.getInstance().getMetaColumn(true, model);
	}

	/**
	 * データを保存.
	 * 
	 * @param model
	 *            対象のモデル名を設定します.
	 * @param sequence
	 *            シーケンス利用の有無を設定します.
	 * @param param
	 *            パラメータが設定されます.
	 * @return Long シーケンス値が返されます.
	 */
	public Long save(final String model, final boolean sequence, Map<String, Object> param)
			throws Exception {
		checkCreate();

		final DaoFactory factory = getDaoFactory();
		final Dao dao = factory.getDao(record, model);
		if (!dao.save(record, sequence, param)) {
			// -1 means the Dao reported the save as not done.
			return new Long(-1L);
		}

		// The id is read from the parameter map after the save: a Long is returned as is, other
		// numbers and numeric strings go through DaoUtil.convertId, and anything else gives null.
		final Object val = param.get("id");
		if (val instanceof Long) {
			return (Long) val;
		} else if (val instanceof Short || val instanceof Integer || val instanceof Float
				|| val instanceof Double) {
			return DaoUtil.convertId(val);
		} else if (val instanceof String) {
			if (StringUtil.isNumber((String) val)) {
				return DaoUtil.convertId(val);
			}
		}

		return null;
	}

	/**
	 * データの更新.
	 * 
	 * @param model
	 *            対象のモデル名を設定します.
	 * @param where
	 *            where文が設定されます.
	 * @param param
	 *            パラメータが設定されます.
	 */
	public void update(final String model, final String where, final List<Object> param) throws Exception {
		checkCreate();

		final DaoFactory factory = getDaoFactory();
		final Dao dao = factory.getDao(record, model);
		dao.update(record, where, param);
	}

	/**
	 * データの削除.
	 * 
	 * @param model
	 *            対象のモデル名を設定します.
	 * @param join
	 *            join情報を設定します.
	 * @param where
	 *            where文が設定されます. 例 id = ? のように設定します.
	 * @param param
	 *            whereに対するパラメータが設定されます.
	 */
	public void remove(final String model, final Map<String, String> join, final String where,
			final List<Object> param) throws Exception {
		checkCreate();

		final DaoFactory factory = getDaoFactory();
		final Dao dao = factory.getDao(record, model);
		dao.remove(record, join, where, param);
	}

	/**
	 * データの削除.
	 * 
	 * @param model
	 *            対象のモデル名を設定します.
	 * @param join
	 *            join情報を設定します.
	 * @param param
	 *            パラメータが設定されます.
	 */
	public void removeData(final String model, final Map<String, String> join,
			final Map<String, Object> param) throws Exception {
		checkCreate();

		final DaoFactory factory = getDaoFactory();
		final Dao dao = factory.getDao(record, model);
		dao.remove(record, join, param);
	}

	/**
	 * データの検索.
	 * 
	 * @param model
	 *            対象のモデル名を設定します.
	 * @param join
	 *            join情報を設定します.
	 * @param param
	 *            パラメータが設定されます.
	 * @param where
	 *            where文が設定されます. 例 id = ? のように設定します.
	 * @param whereParam
	 *            whereに対するパラメータが設定されます.
	 * @return List<Map<String,Object>> 検索結果が返されます.
	 */
	public List<Map<String, Object>> find(final String model, final Map<String, String> join,
			final Map<String, Object> param, final String where, final List<Object> whereParam)
			throws Exception {
		checkCreate();

		final DaoFactory factory = getDaoFactory();
		final Dao dao = factory.getDao(record, model);
		return dao.find(record, join, param, where, whereParam);
	}

	/**
	 * データの検索(limit付き).
	 * 
	 * @param model
	 *            対象のモデル名を設定します.
	 * @param join
	 *            join情報を設定します.
	 * @param param
	 *            パラメータが設定されます.
	 * @param offset
	 *            取得対象のオフセットが設定されます.
	 * @param limit
	 *            取得対象の制限数が設定されます.
	 * @param where
	 *            where文が設定されます. 例 id = ? のように設定します.
	 * @param whereParam
	 *            whereに対するパラメータが設定されます.
	 * @return List<Map<String,Object>> 検索結果が返されます.
	 */
	public List<Map<String, Object>> limit(final String model, final Map<String, String> join,
			final Map<String, Object> param, final int offset, final int limit, final String where,
			final List<Object> whereParam) throws Exception {
		checkCreate();

		final DaoFactory factory = getDaoFactory();
		final Dao dao = factory.getDao(record, model);
		return dao.limit(record, join, param, offset, limit, where, whereParam);
	}

	/**
	 * データの検索(最初だけ).
	 * 
	 * @param model
	 *            対象のモデル名を設定します.
	 * @param join
	 *            join情報を設定します.
	 * @param param
	 *            パラメータが設定されます.
	 * @param where
	 *            where文が設定されます. 例 id = ? のように設定します.
	 * @param whereParam
	 *            whereに対するパラメータが設定されます.
	 * @return List<Map<String,Object>> 検索結果が返されます.
	 */
	public List<Map<String, Object>> first(final String model, final Map<String, String> join,
			final Map<String, Object> param, final String where, final List<Object> whereParam)
			throws Exception {
		checkCreate();

		final DaoFactory factory = getDaoFactory();
		final Dao dao = factory.getDao(record, model);
		return dao.first(record, join, param, where, whereParam);
	}

	/**
	 * 検索実行(SELECT文一発).
	 * 
	 * @param model
	 *            対象のモデル名を設定します.
	 * @param where
	 *            where文が設定されます. join文などを設定します.
	 * @param whereParam
	 *            whereに対するパラメータが設定されます.
	 * @return ResultLine 検索結果が返されます.
	 */
	public ResultLine readLine(final String model, final String where, final List<Object> whereParam)
			throws Exception {
		final DaoFactory factory = getDaoFactory();
		final Dao dao = factory.getDao(record, model);
		return dao.readLine(record, where, whereParam);
	}

	/**
	 * 件数を取得.
	 * 
	 * @param model
	 *            対象のモデル名を設定します.
	 * @param where
	 *            where文が設定されます. join文などを設定します.
	 * @param whereParam
	 *            whereに対するパラメータが設定されます.
	 * @return int 対象の件数が返されます.
	 */
	public int count(final String model, final String where, final List<Object> whereParam)
			throws Exception {
		checkCreate();

		final DaoFactory factory = getDaoFactory();
		final Dao dao = factory.getDao(record, model);
		return dao.count(record, where, whereParam);
	}

	/**
	 * リアルタイムSQLメソッド実行.
	 * 
	 * 設定されたSQLからモデル名を解析し、そのＤＢスキーマを元にＳＱＬを実行します.
	 * 
	 * @param sql
	 *            対象のＳＱＬが設定されます.
	 * @param param
	 *            対象のパラメータが設定されます.
	 * @param offset
	 *            対象のオフセット値が設定されます.
	 * @param limit
	 *            対象の制御数が設定されます.
	 * @return List<Map<String,Object>> データが格納されたListが返されます.
	 */
	public List<Map<String, Object>> selectSQL(final String sql, final List<Object> param, final int offset,
			final int limit) throws Exception {
		// The model name is parsed from the SQL before the create check, so a parse failure is
		// reported even on an uncreated model.
		String model = DbUtil.getSelectSqlByModelName(sql);

		checkCreate();

		final DaoFactory factory = getDaoFactory();
		final Dao dao = factory.getDao(record, model);
		return dao.selectSQL(record, model, sql, offset, limit, param);
	}

	/**
	 * リアルタイムSQLメソッド実行(UPDATE).
	 * 
	 * 設定されたUPDATEのSQLを実行します.
	 * 
	 * @param sql
	 *            対象のＳＱＬが設定されます.
	 * @return int 実行した内容からの更新件数が返されます.
	 */
	public int executionUpdate(final String sql) throws Exception {
		// Runs the SQL directly on the record without a Dao; this method is not declared in
		// BaseModel, so callers need this class's type.
		checkCreate();

		return record.executeUpdate(sql);
	}

	/**
	 * 楽観的同時実行制御.
	 * 
	 * @param model
	 *            対象のモデル名を設定します.
	 * @param whereParam
	 *            更新対象のwhere情報を設定します.
	 * @param updateParam
	 *            更新されるパラメータが設定されます.
	 */
	public void optimisticLock(final String model, final Map<String, Object> whereParam,
			final Map<String, Object> updateParam) throws Exception {
		checkCreate();

		final DaoFactory factory = getDaoFactory();
		final Dao dao = factory.getDao(record, model);
		dao.optimisticLock(record, model, whereParam, updateParam);
	}

	/**
	 * デバックモードかチェック.
	 * 
	 * @return boolean [true]の場合、デバッグモードです.
	 */
	public boolean isDebug() {
		// An uncreated or cleared model reports false.
		if(record != null) {
			return record.isDebug();
		}
		return false;
	}

	/**
	 * DaoFactoryを取得.
	 * 
	 * @return DaoFactory DaoFactoryが返されます.
	 */
	private DaoFactory getDaoFactory() {
		// The factory is looked up on every call under the key "DAO_FACTORY".
		return (DaoFactory) GlobalManager.getInstance().get("DAO_FACTORY");
	}

	/**
	 * 作成されているかチェック.
	 */
	private void checkCreate() throws Exception {
		// Only the create flag is checked; clear resets it, so every data call after clear fails
		// until create is called again.
		if (!isCreate()) {
			throw new IOException("BaseModelは生成されていません");
		}
	}

	/**
	 * コミットはOK状態かチェック.
	 */
	private void checkCommit() throws Exception {
		// Recordが不正な場合.
		if (record == null) {
			// Commit requires a record that exists and is still in use; the two cases are reported
			// with different messages.
			throw new IOException("レコードは利用できません");
		}
		// 利用終了している場合.
		else if (!record.isUse()) {
			throw new IOException("レコード処理エラー");
		}
	}
}

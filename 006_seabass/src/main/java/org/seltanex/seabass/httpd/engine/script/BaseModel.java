package org.seltanex.seabass.httpd.engine.script;

import java.util.List;
import java.util.Map;

import org.seltanex.dao.ResultLine;
import org.seltanex.dao.dbms.MetaColumn;
import org.seltanex.dao.dbms.Record;
import org.seltanex.seabass.SeaBassContext;

/**
 * Daoの拡張用インターフェース
 * 
 */
public interface BaseModel {

	/**
	 * 生成.
	 * 
	 * @param context
	 *            SeaBassContextが設定されます.
	 * @param record
	 *            MasterDatabase用のレコードが設定されます.
	 */
	public void create(SeaBassContext context, Record record)
			throws Exception;

	/**
	 * 同一スレッド用のdb情報をクリア.
	 */
	public void clear();

	/**
	 * コミット.
	 */
	public void commit() throws Exception;

	/**
	 * ロールバック.
	 */
	public void rollback() throws Exception;

	/**
	 * 更新対象のテーブル情報を設定.
	 */
	public void setUpdateOrDeleteTable(String name) ;

	/**
	 * 生成済みかチェック.
	 * 
	 * @return boolean [true]の場合、生成済みです.
	 */
	public boolean isCreate();

	/**
	 * BaseModel型であるかチェック.
	 * 
	 * @return boolean [true]が返されます.
	 */
	public boolean isType();

	/**
	 * 設定されたSeaBassContextを取得.
	 * 
	 * @return SeaBassContext SeaBassContextが取得されます.
	 */
	public SeaBassContext getScriptContext();

	/**
	 * 設定されたDatabase情報を取得.
	 * 
	 * @return Record Recordが取得されます.
	 */
	public Record getRecord();

	/**
	 * モデル名に対するMetaColumnを取得.
	 * 
	 * @param modelName
	 *            対象のモデル名を設定します.
	 * @return MetaColumn 対象のMetaColumnが設定されます.
	 */
	public MetaColumn getMeta(String modelName) throws Exception;

	/**
	 * データを保存.
	 * 
	 * @param modelName
	 *            対象のモデル名を設定します.
	 * @param sequence
	 *            シーケンス利用の有無を設定します.
	 * @param param
	 *            パラメータが設定されます.
	 * @return Long シーケンス値が返されます.
	 */
	public Long save(String modelName, boolean sequence, Map<String, Object> param) throws Exception;

	/**
	 * データの更新.
	 * 
	 * @param modelName
	 *            対象のモデル名を設定します.
	 * @param where
	 *            where文が設定されます.
	 * @param param
	 *            パラメータが設定されます.
	 */
	public void update(String modelName, String where, List<Object> param) throws Exception;

	/**
	 * データの削除.
	 * 
	 * @param modelName
	 *            対象のモデル名を設定します.
	 * @param join
	 *            join情報を設定します.
	 * @param where
	 *            where文が設定されます. 例 id = ? のように設定します.
	 * @param param
	 *            whereに対するパラメータが設定されます.
	 */
	public void remove(final String modelName, final Map<String, String> join, final String where,
			final List<Object> param) throws Exception;

	/**
	 * データの削除.
	 * 
	 * @param modelName
	 *            対象のモデル名を設定します.
	 * @param join
	 *            join情報を設定します.
	 * @param param
	 *            パラメータが設定されます.
	 */
	public void removeData(final String modelName, final Map<String, String> join, final Map<String, Object> param) throws Exception;

	/**
	 * データの検索.
	 * 
	 * @param modelName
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
	public List<Map<String, Object>> find(final String modelName, final Map<String, String> join, final Map<String, Object> param,
			final String where, final List<Object> whereParam) throws Exception;

	/**
	 * データの検索(limit付き).
	 * 
	 * @param modelName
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
	public List<Map<String, Object>> limit(final String modelName, final Map<String, String> join,
			final Map<String, Object> param, final int offset, final int limit,
			final String where, final List<Object> whereParam) throws Exception;

	/**
	 * データの検索(最初だけ).
	 * 
	 * @param modelName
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
	public List<Map<String, Object>> first(final String modelName, final Map<String, String> join,
			final Map<String, Object> param, final String where, final List<Object> whereParam) throws Exception;

	/**
	 * 検索実行(SELECT文一発).
	 * 
	 * @param modelName
	 *            対象のモデル名を設定します.
	 * @param where
	 *            where文が設定されます. join文などを設定します.
	 * @param whereParam
	 *            whereに対するパラメータが設定されます.
	 * @return ResultLine 検索結果が返されます.
	 */
	public ResultLine readLine(final String modelName, final String where, final List<Object> whereParam)
			throws Exception;

	/**
	 * 件数を取得.
	 * 
	 * @param modelName
	 *            対象のモデル名を設定します.
	 * @param where
	 *            where文が設定されます. join文などを設定します.
	 * @param whereParam
	 *            whereに対するパラメータが設定されます.
	 * @return int 対象の件数が返されます.
	 */
	public int count(final String modelName, final String where, final List<Object> whereParam) throws Exception;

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
	public List<Map<String, Object>> selectSQL(final String sql, final List<Object> param,
			final int offset, final int limit) throws Exception;

	/**
	 * 楽観的同時実行制御.
	 * 
	 * @param modelName
	 *            対象のモデル名を設定します.
	 * @param whereParam
	 *            更新対象のwhere情報を設定します.
	 * @param updateParam
	 *            更新されるパラメータが設定されます.
	 */
	public void optimisticLock(final String modelName, final Map<String, Object> whereParam,
			final Map<String, Object> updateParam) throws Exception;

}

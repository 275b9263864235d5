/*
 * Wraps one table name and runs each data operation through the same steps: get a DaoSession from
 * the Record, rewrite inputs to match the table's column types, call the shared SeltanexDao, clear
 * the session, and convert any returned rows. Map-based calls first reduce nested values to their
 * id with convertBeanByJoin and then coerce values with convertInputMap, both in place.
 * Where-based calls parse the clause with ParseSQL, convert the bound values by the parameter
 * names it finds, and rebuild the SQL. Every operation method clears its session once, on success
 * or in finally, and hands callers only SeltanexDaoException.
 */
package org.seltanex.seabass.httpd.engine.script.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.dao.DaoSession;
import org.seltanex.dao.DaoSessionFactory;
import org.seltanex.dao.SeltanexDao;
import org.seltanex.dao.SeltanexDaoException;
import org.seltanex.dao.ResultLine;
import org.seltanex.dao.dbms.DbUtil;
import org.seltanex.dao.dbms.MetaColumn;
import org.seltanex.dao.dbms.MetaFactory;
import org.seltanex.dao.dbms.ParseSQL;
import org.seltanex.dao.dbms.Record;

/**
 * Dao関連情報.
 */
public class Dao {
	
	/** ID情報カラム名. **/
	private static final String FD_COLUMN_ID =
		DbUtil.convertDBNameByJavaName(false, "id");
	
	/** 登録日付.**/
	private static final String FD_COLUMN_CREATE_TIME =
		DbUtil.convertDBNameByJavaName(false, "create_time");
	
	/** 最終更新日付. **/
	private static final String FD_COLUMN_UPDATE_TIME =
		DbUtil.convertDBNameByJavaName(false, "update_time");
	
	/** 楽観的ロック向けのバージョン.**/
	private static final String FD_COLUMN_OPTIMISTIC_LOCK =
		DbUtil.convertDBNameByJavaName(false, "optimistic_lock_version");

	/** ログ. **/
	private static final Log LOG = LogFactory.getLog(Dao.class);

	/**
	 * テーブル名.
	 */
	private String model = null;
	
	/**
	 * コンストラクタ.
	 */
	private Dao() {}
	
	/**
	 * コンストラクタ.
	 *
	 * @param model テーブル名.
	 */
	public Dao(String model) throws Exception {
		// The name is trimmed before the check, so " users " is stored as "users", and a blank or
		// null name throws IllegalArgumentException; this trimmed name is what every SeltanexDao
		// call and metadata lookup below receives.
		if(model != null) {
			model = model.trim();
		}
		if(model == null || model.length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		this.model = model;
	}
	
	/**
	 * モデル名を取得.
	 *
	 * @return
	 */
	public String getModel() {
		return model;
	}

	// daoを取得.
	private SeltanexDao dao = SeltanexDao.getInstance();
	
	/**
	 * データ登録.
	 *
	 * @param record
	 * @param sequence
	 * @param data
	 * @return
	 * @throws SeltanexDaoException
	 */
	public boolean save(Record record, boolean sequence,
		Map<String, Object> data) throws SeltanexDaoException {
		// Because convertBeanByJoin runs with mode false, the map it returns is the caller's data
		// itself, so data is changed in place: nested rows become their id and values are coerced
		// to column types before dao.save sees them. Fields the save returns are then copied back
		// into data.
		DaoSession session = null;
		try {
			// セッションを取得.
			session = getSession(record);
			
			// クラスのパラメータを、DB向けIDに変更.
			Map<String, Object> map = convertBeanByJoin(false, data);
			
			// 入力元Mapを、DB内の情報と一致するように変換.
			map = convertInputMap(map);
			
			// 問い合わせ.
			map = dao.save(session, model, sequence, map);
			
			// 値を元の情報にセット.
			if(sequence && data.get(FD_COLUMN_ID) == null) {
				// Copies the returned id when sequence numbering was requested and the caller had
				// no id; the id check further down also copies any non-null returned id.
				data.put(FD_COLUMN_ID, map.get(FD_COLUMN_ID));
			}
			
			if(map.get(FD_COLUMN_CREATE_TIME) != null) {
				data.put(FD_COLUMN_CREATE_TIME, map.get(FD_COLUMN_CREATE_TIME));
			}
			
			if(map.get(FD_COLUMN_UPDATE_TIME) != null) {
				data.put(FD_COLUMN_UPDATE_TIME, map.get(FD_COLUMN_UPDATE_TIME));
			}
			
			if(map.get(FD_COLUMN_OPTIMISTIC_LOCK) != null) {
				data.put(FD_COLUMN_OPTIMISTIC_LOCK, 
					map.get(FD_COLUMN_OPTIMISTIC_LOCK));
			}
			
			if(map.get(FD_COLUMN_ID) != null) {
				data.put(FD_COLUMN_ID, map.get(FD_COLUMN_ID));
			}
			
			// セッションをクリア.
			session.clear();
			// Clearing and then nulling the session on success lets the finally block clear it
			// only when an exception left it set, so each session is cleared once.
			session = null;
			
		} catch(SeltanexDaoException md) {
			// SeltanexDaoException passes through unchanged; any other exception is wrapped so
			// callers only ever see SeltanexDaoException.
			throw md;
		} catch(Exception e) {
			throw new SeltanexDaoException(e);
		} finally {
			if(session != null) {
				session.clear();
			}
		}
		return true;
	}
	
	/**
	 * データ更新.
	 *
	 * @param record
	 * @param where
	 * @param params
	 * @throws SeltanexDaoException
	 */
	public void update(Record record, String where, List<Object> params)
		throws SeltanexDaoException {
		// The where string goes through parseSql, convertInputList and srcSql in that order.
		// Parsing comes first because the parameter names it yields decide which column type each
		// params entry is converted to. A blank where gives null both for the bound values and for
		// the rebuilt clause.
		DaoSession session = null;
		try {
			// セッションを取得.
			session = getSession(record);
			// クエリ解析.
			List<String> sql = parseSql(where);
			// 入力値.
			Object[] pms = convertInputList(sql, params);
			// where句の情報を取得.
			where = srcSql(sql);
			// 問い合わせ.
			dao.update(session, model, where, pms);
			
			// セッションをクリア.
			session.clear();
			session = null;
		} catch(SeltanexDaoException md) {
			throw md;
		} catch(Exception e) {
			throw new SeltanexDaoException(e);
		} finally {
			if(session != null) {
				session.clear();
			}
		}
	}
	
	/**
	 * データ主な履歴情報を、枝モデルテーブル参照時の削除処理.
	 *
	 * @param record
	 * @param srcJoin
	 * @param where
	 * @param params
	 * @throws SeltanexDaoException
	 */
	public void remove(Record record, Map<String, String> srcJoin,
		String where, List<Object> params) throws SeltanexDaoException {
		// Uses the same where-clause steps as update, with srcJoin handed unchanged to dao.delete.
		DaoSession session = null;
		try {
			// セッションを取得.
			session = getSession(record);
			// クエリ解析.
			List<String> sql = parseSql(where);
			// 入力値.
			Object[] pms = convertInputList(sql, params);
			// where句の情報を取得.
			where = srcSql(sql);
			// 問い合わせ.
			dao.delete(session, srcJoin, model, where, pms);
			
			// セッションをクリア.
			session.clear();
			session = null;
		} catch(SeltanexDaoException md) {
			throw md;
		} catch(Exception e) {
			throw new SeltanexDaoException(e);
		} finally {
			if(session != null) {
				session.clear();
			}
		}
	}

	/**
	 * データ主な履歴情報を、枝モデルテーブル参照時の削除処理.
	 *
	 * @param record
	 * @param srcJoin
	 * @param data
	 * @throws SeltanexDaoException
	 */
	public void remove(Record record, Map<String, String> srcJoin, Map<String, Object> data)
		throws SeltanexDaoException {
		// Map-based delete: as in save, data is rewritten in place before dao.delete gets it, with
		// nested values reduced to their id and values coerced to column types.
		DaoSession session = null;
		try {
			// セッションを取得.
			session = getSession(record);
			// クラスのパラメータを、DB向けIDに変更.
			Map<String, Object> map = convertBeanByJoin(false, data);
			// 入力元Mapを、DB内の情報と一致するように変換.
			map = convertInputMap(map);
			// 問い合わせ.
			dao.delete(session, srcJoin, model, map);
			// セッションをクリア.
			session.clear();
			session = null;
		} catch(SeltanexDaoException md) {
			throw md;
		} catch(Exception e) {
			throw new SeltanexDaoException(e);
		} finally {
			if(session != null) {
				session.clear();
			}
		}
	}
	
	/**
	 * 検索処理.
	 *
	 * @param record
	 * @param join
	 * @param srcJoin
	 * @param where
	 * @param params
	 * @return
	 * @throws SeltanexDaoException
	 */
	public List<Map<String, Object>> find(Record record,
		Map<String, String> join, Map<String, Object> srcJoin,
		String where, List<Object> params) throws SeltanexDaoException {
		
		// Passes -1 for both offset and limit, while limit passes the caller's values and first
		// passes 0 and 1. Rows come back through convertResult, so a row holding no columns makes
		// the whole call return null.
		DaoSession session = null;
		
		try {
			// セッションを取得.
			session = getSession(record);
			
			// クエリ解析.
			List<String> sql = parseSql(where);
			
			// 入力値.
			Object[] pms = convertInputList(sql, params);
			
			// where句の情報を取得.
			where = srcSql(sql);
			
			// 問い合わせ.
			List<Map<String, Object>> res = dao.find(session, join, srcJoin,
				model, where, -1, -1, pms);
			
			// セッションをクリア.
			session.clear();
			session = null;
			
			// 結果を変換.
			return convertResult(res);
			
		} catch(SeltanexDaoException md) {
			throw md;
		} catch(Exception e) {
			throw new SeltanexDaoException(e);
		} finally {
			if(session != null) {
				session.clear();
			}
		}
	}
	
	/**
	 * 検索(リミット・オフセット処理あり).
	 *
	 * @param record
	 * @param join
	 * @param srcJoin
	 * @param offset
	 * @param limit
	 * @param where
	 * @param params
	 * @return
	 * @throws SeltanexDaoException
	 */
	public List<Map<String, Object>> limit(Record record, Map<String, String> join,
		Map<String, Object> srcJoin, int offset, int limit, String where, List<Object> params)
		throws SeltanexDaoException {
		
		// Offset and limit reach dao.find without any range check here.
		DaoSession session = null;
		
		try {
			
			// セッションを取得.
			session = getSession(record);
			
			// クエリ解析.
			List<String> sql = parseSql(where);
			
			// 入力値.
			Object[] pms = convertInputList(sql, params);
			
			// where句の情報を取得.
			where = srcSql(sql);
			
			// 問い合わせ.
			List<Map<String, Object>> res = dao.find(session, join, srcJoin,
				model, where, offset, limit, pms);
			
			// セッションをクリア.
			session.clear();
			session = null;
			
			// 結果を変換.
			return convertResult(res);
			
		} catch(SeltanexDaoException md) {
			throw md;
		} catch(Exception e) {
			throw new SeltanexDaoException(e);
		} finally {
			if(session != null) {
				session.clear();
			}
		}
	}
	
	/**
	 * 最初の要素だけを取得処理.
	 *
	 * @param record
	 * @param join
	 * @param srcJoin
	 * @param where
	 * @param params
	 * @return
	 * @throws SeltanexDaoException
	 */
	public List<Map<String, Object>> first(Record record,
		Map<String, String> join, Map<String, Object> srcJoin,
		String where, List<Object> params) throws SeltanexDaoException {
		
		// Asks for offset 0 and limit 1 but still returns a list, which is a new empty list when
		// dao.find gives null or no rows.
		DaoSession session = null;
		
		try {
			// セッションを取得.
			session = getSession(record);
			
			// クエリ解析.
			List<String> sql = parseSql(where);
			
			// 入力値.
			Object[] pms = convertInputList(sql, params);
			
			// where句の情報を取得.
			where = srcSql(sql);
			
			// 問い合わせ.
			List<Map<String, Object>> res = dao.find(session, join, srcJoin,
				model, where, 0, 1, pms);
			
			// セッションをクリア.
			session.clear();
			session = null;
			
			// 結果を変換.
			return convertResult(res);
			
		} catch(SeltanexDaoException md) {
			throw md;
		} catch(Exception e) {
			throw new SeltanexDaoException(e);
		} finally {
			if(session != null) {
				session.clear();
			}
		}
	}
	
	/**
	 * 単体リードライン処理.
	 *
	 * @param record
	 * @param where
	 * @param params
	 * @return
	 * @throws SeltanexDaoException
	 */
	public ResultLine readLine(Record record, String where, List<Object> params)
		throws SeltanexDaoException {
		DaoSession session = null;
		try {
			// セッションを取得.
			session = getSession(record);
			
			// クエリ解析.
			List<String> sql = parseSql(where);
			
			// 入力値.
			Object[] pms = convertInputList(sql, params);
			
			// where句の情報を取得.
			where = srcSql(sql);
			
			// 問い合わせ.
			ResultLine ret = new ResultLine();
			// dao.readLine fills the ResultLine created here rather than returning one.
			dao.readLine(ret, session, model, where, pms);
			
			// セッションをクリア.
			session.clear();
			session = null;
			
			// 結果を返却.
			return ret;
			
		} catch(SeltanexDaoException md) {
			throw md;
		} catch(Exception e) {
			throw new SeltanexDaoException(e);
		} finally {
			if(session != null) {
				session.clear();
			}
		}
	}
	
	/**
	 * 指定条件にマッチしたカウントを取得.
	 *
	 * @param record
	 * @param where
	 * @param params
	 * @return
	 * @throws SeltanexDaoException
	 */
	public int count(Record record, String where, List<Object> params)
		throws SeltanexDaoException {
		DaoSession session = null;
		try {
			// セッションを取得.
			session = getSession(record);
			
			// クエリ解析.
			List<String> sql = parseSql(where);
			
			// 入力値.
			Object[] pms = convertInputList(sql, params);
			
			// where句の情報を取得.
			where = srcSql(sql);
			
			// 問い合わせ.
			int ret = dao.count(session, model, where, pms);
			
			// セッションをクリア.
			session.clear();
			session = null;
			
			// 結果を返却.
			return ret;
			
		} catch(SeltanexDaoException md) {
			throw md;
		} catch(Exception e) {
			throw new SeltanexDaoException(e);
		} finally {
			if(session != null) {
				session.clear();
			}
		}
	}
	
	/**
	 * SQLを発行して処理をする.
	 *
	 * @param record
	 * @param modelName
	 * @param sql
	 * @param offset
	 * @param limit
	 * @param params
	 * @return
	 * @throws SeltanexDaoException
	 */
	public List<Map<String, Object>> selectSQL(Record record,
		String modelName, String sql, int offset, int limit,
		List<Object> params) throws SeltanexDaoException {
		// The full SQL goes through the same parse, bind and rebuild steps. Parameter names and
		// their column types are resolved against this Dao's model, not modelName, which is only
		// passed on to dao.selectSQL.
		DaoSession session = null;
		
		try {
			// セッションを取得.
			session = getSession(record);
			
			// クエリ解析.
			List<String> sqlList = parseSql(sql);
			
			// 入力値.
			Object[] pms = convertInputList(sqlList, params);
			
			// where句の情報を取得.
			sql = srcSql(sqlList);
			
			// 問い合わせ.
			List<Map<String, Object>> res = dao.selectSQL(session,
				modelName, sql, offset, limit, pms);
			
			// セッションをクリア.
			session.clear();
			session = null;
			
			// 結果を変換.
			return convertResult(res);
			
		} catch(SeltanexDaoException md) {
			throw md;
		} catch(Exception e) {
			throw new SeltanexDaoException(e);
		} finally {
			if(session != null) {
				session.clear();
			}
		}
	}
	
	/**
	 * 楽観的ロック処理.
	 *
	 * @param record
	 * @param modelName
	 * @param where
	 * @param value
	 * @throws SeltanexDaoException
	 */
	public void optimisticLock(Record record,
		String modelName, Map<String, Object> where, Map<String, Object> value)
		throws SeltanexDaoException {
		// Only the where map is converted, and against this Dao's model rather than modelName;
		// value reaches dao.optimisticLock unconverted. convertInputMap changes where in place and
		// turns an empty map into null.
		DaoSession session = null;
		
		try {
			
			// セッションを取得.
			session = getSession(record);
			
			// 入力元Mapを、DB内の情報と一致するように変換.
			where = convertInputMap(where);
			
			// 問い合わせ.
			dao.optimisticLock(session, modelName, where, value);
			
			// セッションをクリア.
			session.clear();
			session = null;
			
		} catch(SeltanexDaoException md) {
			throw md;
		} catch(Exception e) {
			throw new SeltanexDaoException(e);
		} finally {
			if(session != null) {
				session.clear();
			}
		}
	}
	
	// daoSessionFactory取得.
	private DaoSessionFactory daoSessionFactory = DaoSessionFactory.getInstance();
	
	/**
	 * DaoセッションをRecord情報から取得.
	 *
	 * @param record
	 * @return
	 * @throws SeltanexDaoException
	 */
	private DaoSession getSession(Record record) throws SeltanexDaoException {
		return daoSessionFactory.getDaoSession(record);
	}
	
	// metaFactory情報.
	private MetaFactory metaFactory = MetaFactory.getInstance();
	
	/**
	 * 入力元Mapを、DB内の情報と一致するように変換処理.
	 *
	 * このメソッドは引数のmapオブジェクトを破壊しています.
	 * @param map
	 * @return
	 * @throws Exception
	 */
	private Map<String, Object> convertInputMap(Map<String, Object> map)
		throws Exception {
		// A null or empty input yields null, not an empty map.
		if(map == null || map.size() <= 0) {
			return null;
		}
		
		MetaColumn meta = metaFactory.getMetaColumn(true, model);
		
		Object o;
		boolean[] result = new boolean[1];
		
		String name;
		// Values are replaced with put on keys already present, so the key set does not change
		// during the walk. A key with no matching column keeps its original value, because DaoUtil
		// sets result[0] false and the put is skipped. For example, with an INTEGER column "30.8"
		// becomes Integer 30.
		Iterator<?> it = map.keySet().iterator();
		while(it.hasNext()) {
			
			name = (String)it.next();
			o = DaoUtil.convertByDBObject(result, meta, model, name, map.get(name));
			if(result[0]) {
				map.put(name, o);
			}
			
		}
		
		return map;
	}
	
	/**
	 * where句の情報を解析.
	 *
	 * @param where
	 * @return
	 * @throws Exception
	 */
	private List<String> parseSql(String where) throws Exception {
		// A null or blank clause yields null, which convertInputList and srcSql both treat as
		// having no clause.
		if(where != null) {
			where = where.trim();
		}

		if(where == null || where.length() <= 0) {
			return null;
		}

		List<String> ret = ParseSQL.parse(where);
		
		ret = ParseSQL.addParams(ret, model);
		
		return ret;
	}
	
	/**
	 * where句の情報を取得.
	 *
	 * @param list
	 * @return
	 * @throws Exception
	 */
	private String srcSql(List<String> list) throws Exception {
		if(list == null || list.size() <= 0) {
			return null;
		}
		return ParseSQL.toSQL(list);
	}
	
	/**
	 * 入力値を取得.
	 *
	 * @param sql
	 * @param params
	 * @return
	 * @throws Exception
	 */
	private Object[] convertInputList(List<String> sql, List<Object> params)
		throws Exception {
		// Bound values are matched to parameter names by position and cut to the shorter list, so
		// three names with two params give two values.
		if(sql == null || sql.size() <= 0 ||
			params == null || params.size() <= 0) {
			return null;
		}
		
		// パラメータ名情報を取得.
		List<String> paramNames = ParseSQL.getValues(sql);
		
		int len = paramNames.size();
		
		if(len >= params.size()) {
			len = params.size();
		}
		
		if(len <= 0) {
			return null;
		}
		
		// メタカラムファクトリから、テーブルの定義Mapを取得.
		MetaColumn meta = metaFactory.getMetaColumn(true, model);
		
		// 入力値を定義.
		String name;
		
		// 出力パラメータを設定.
		Object[] ret = new Object[len];
		
		// オブジェクトを設定.
		Object o;
		
		// 結果保存用.
		boolean[] result = new boolean[1];
		
		int cnt = 0;
		for(int i = 0; i < len; i ++) {
			name = paramNames.get(i);
			// A param whose name has no column is skipped without advancing cnt, so later values
			// move left and the array ends with null slots. For names a, x, b with x unknown, the
			// result is a', b', null.
			o = DaoUtil.convertByDBObject(result, meta, model, name, params.get(i));
			if(result[0]) {
				ret[cnt] = o;
				cnt ++;
			}
		}
		return ret;
	}
	
	/**
	 * 検索結果の値を変換.
	 *
	 * @param result
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> convertResult(List<Map<String, Object>> result)
		throws Exception {
		// A null or empty result becomes a new empty list.
		if(result == null || result.size() <= 0) {
			return new ArrayList<Map<String, Object>>();
		}
		
		int len = result.size();
		Map<String, Object> map;
		for(int i = 0; i < len; i ++) {
			map = result.get(i);
			// One row with no columns makes the whole method return null instead of the list.
			if(map.size() <= 0) {
				return null;
			}
			
			Object value;
			String name;
			Iterator<?> it = map.keySet().iterator();
			while(it.hasNext()) {
				name = (String)it.next();
				value = map.get(name);
				if(value != null) {
					// A nested list is converted recursively as a list of rows; an empty nested
					// list is kept as it is.
					if(value instanceof List<?>) {
						if(((List<Object>)value).size() > 0) {
							value = convertResult(((List<Map<String, Object>>)value));
						}
					} else if(value instanceof Map<?, ?>) {
						// Each entry of a nested map is converted and put back under the same key,
						// with any error reported against this Dao's model name.
						Map<String, Object> valueMap = (Map<String, Object>)value;
						if(valueMap.size() > 0) {
							String valueMapName;
							Object valueMapValue;
							Iterator<?> it2 = valueMap.keySet().iterator();
							while(it2.hasNext()) {
								valueMapName = (String)it2.next();
								valueMapValue = valueMap.get(valueMapName);
								valueMapValue = DaoUtil.convertResult(
									model, valueMapName, valueMapValue);
								valueMap.put(valueMapName, valueMapValue);
							}
						}
					} else {
						// Plain values go through DaoUtil.convertResult, which returns supported
						// types unchanged and throws for others, so a BigDecimal in a row fails
						// the call.
						value = DaoUtil.convertResult(model, name, value);
					}
				}
				map.put(name, value);
			}
		}
		return result;
	}
	
	/**
	 * indexから抽出したBeanをJoinした場合のデータに変換.
	 *
	 * 入れ子になっているパラメータを、主キーに変換する.
	 *
	 * このメソッドは引数のmapオブジェクトを破壊しています.
	 * @param mode
	 * @param map
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> convertBeanByJoin(boolean mode,
		Map<String, Object> map) throws Exception {
		// With mode true the converted entries go to a new HashMap; with mode false, the only mode
		// used in this class, they overwrite the caller's map.
		if(map == null || map.size() <= 0) {
			return map;
		}
		
		Map<String, Object> ret;
		if(mode) {
			ret = new HashMap<String, Object>();
		} else {
			ret = map;
		}
		
		// Keys are copied to an array first, so the puts below never touch the key set being
		// walked.
		Object[] keys = map.keySet().toArray();
		if(keys == null || keys.length <= 0) {
			return ret;
		}
		
		String name;
		Object value;
		int len = keys.length;
		for(int i = 0; i < len; i++) {
			name = (String)keys[i];
			value = map.get(name);
			if(value != null) {
				// A list is reduced to the "id" of its first element and a map to its own "id", so
				// {owner: {id: 5, name: a}} becomes {owner: 5}. An empty list stays an empty list,
				// and a map without "id" becomes null.
				if(value instanceof List<?>) {
					if(((List<Object>)value).size() > 0) {
						value = ((Map<String, Object>)
							((List<Object>)value).get(0)).get("id");
					}
				} else if(value instanceof Map<?, ?>) {
					value = ((Map<String, Object>)value).get("id");
				}
			}
			ret.put(name, value);
		}
		
		return ret;
	}
}

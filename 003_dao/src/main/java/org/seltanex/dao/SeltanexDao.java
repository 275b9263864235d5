/*
 * Builds insert, update, delete, select and count SQL for a named model from the column metadata a
 * DaoSession returns, and passes each statement with its bound parameters to ExecutionDao or
 * directly to the session's Record. Each public method first checks the session and model name.
 * Inside a try block it then gets the Record and MetaColumn, builds the SQL in a StringBuilder,
 * and wraps any exception that is not already a SeltanexDaoException. save uses isEntry to choose
 * between update and insert; isEntry also checks the optimistic lock version in the caller's map
 * and advances it. The delete methods can first remove related rows through deleteBySrcJoin and
 * removeTableById. All callers share the single instance from getInstance, which holds only
 * constants.
 */
package org.seltanex.dao;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.seltanex.dao.dbms.DbUtil;
import org.seltanex.dao.dbms.MetaColumn;
import org.seltanex.dao.dbms.Record;
import org.seltanex.dao.dbms.RecordSequenceId;
import org.seltanex.dao.dbms.kind.SupportKind;
import org.seltanex.util.ObjectArray;
import org.seltanex.util.StringUtil;

/**
 * Seltanex dao. ( javaの場合はこのモジュールをimporntして利用してください ).
 *
 */
public class SeltanexDao {
	/**
	 * Returned unchanged by getVersion.
	 */
	private final String VERSION = "1.14";
	/**
	 * Created eagerly when the class loads. The private constructor makes getInstance the only way
	 * to reach an instance.
	 */
	private static final SeltanexDao SNGL = new SeltanexDao();

	/**
	 * 楽観ロック用カラム名.
	 */
	public static final String COLUMN_OPTIMISTIC_LOCK_JAVA_NAME =
		DbUtil.convertDBNameByJavaName(false, "optimistic_lock_version");

	/**
	 * コンストラクタ.
	 */
	private SeltanexDao() {}

	/**
	 * インスタンス取得.
	 * 
	 * @return
	 */
	public static final SeltanexDao getInstance() {
		return SNGL;
	}

	/**
	 * 現在のバージョンを取得.
	 * 
	 * @return String VERSION String.
	 */
	public String getVersion() {
		return VERSION;
	}

	/**
	 * 情報を登録または更新.
	 * 
	 * @param session
	 *            Daoセッション情報です.
	 * @param modelName
	 *            対象のモデル名を設定します.
	 * @param sequence
	 *            trueの場合は、idがシーケンス番号処理されます.
	 * @param params
	 *            保存するパラメータを設定します.
	 * @return Map<String, Object>
	 *         保存された情報が設定されます.特に、シーケンス.
	 * @exception SeltanexDaoException
	 *                例外.
	 */
	public Map<String, Object> save(
		final DaoSession session,
		String modelName, boolean sequence, final Map<String, Object> params)
		throws SeltanexDaoException {
		// The condition trims modelName in place, so all later code uses the trimmed name. The
		// nested checks only choose which message to throw: a missing session first, then empty
		// params, otherwise the model name.
		if (session == null || params == null ||
			params.size() <= 0 ||
			modelName == null ||
			(modelName = modelName.trim()).length() <= 0) {
			if(session == null) {
				throw new SeltanexDaoException(
						"\u30bb\u30c3\u30b7\u30e7\u30f3\u60c5\u5831\u304c\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
			} else if(params == null || params.size() <= 0) {
				throw new SeltanexDaoException(
						"\u4fdd\u5b58\u30d1\u30e9\u30e1\u30fc\u30bf\u304c\u3042\u308a\u307e\u305b\u3093");
			}
			throw new SeltanexDaoException(
					"\u30e2\u30c7\u30eb\u540d\u304c\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
		}
		try {
			// The Record runs the queries and the MetaColumn supplies the table name and the
			// column list for this model; both come from the session.
			Record record = session.getRecord();
			MetaColumn meta = session.getMeta(modelName);
			StringBuilder buf;
			int len, cnt;
			boolean flg = false;
			boolean idFlg;
			if(sequence) {
				// シーケンスの場合は、テーブルがシーケンス対象かをidフラグとする.
				idFlg = ExecutionDao.isSequence(meta);
			} else {
				// シーケンス情報がない場合は、idが設定しているかを取得.
				if(params.containsKey("id")) {
					// A present "id" key with a null value makes idFlg false, so isEntry reports
					// no row and save goes to insert. The insert's non-sequence branch then throws
					// because the id is null.
					idFlg = params.get("id") != null;
				} else {
					// Without sequence numbering the map must contain the "id" key, even when its
					// value is null.
					throw new SeltanexDaoException(
							"ID\u304c\u6307\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
				}
			}
			// 楽観ロックオブジェクトを取得.
			Object optLock = params.get(COLUMN_OPTIMISTIC_LOCK_JAVA_NAME);
			
			// isEntry is true only when idFlg is set, an id is present and a row with that id
			// exists. On optimistic-lock tables it also throws on a version mismatch and writes
			// the next version into params, so the update below stores the bumped value.
			if(isEntry(record, idFlg, meta, params, modelName)) {
				// 存在している場合のupdate処理.
				//
				buf = new StringBuilder();
				// update table set (column=?)...cnt where id=?
				buf.append("update ").append(meta.getTable()).
					append(" set ");
				// len counts every metadata column, id included; id is skipped inside the loop.
				len = meta.size();
				cnt = 0;
				
				// Holds the set values in column order, then the id and the optional version for
				// the where clause, so the placeholders and the values line up.
				ObjectArray pms = new ObjectArray();

				// columnからカラム名及び変数を作成.
				String column, javaName;
				Object value;
				// Each column with a value adds "column=?" to the set clause in metadata order.
				// For columns id, name, update_time with name "a", the SQL becomes "update T set
				// name=?,update_time=? where id=?".
				for (int i = 0; i < len; i++) {
					column = meta.getColumnName(i);
					javaName = DbUtil.convertDBNameByJavaName(false, column);

					// idの場合はSQL対象外.
					if ("id".equals(column)) {
						// The id is never changed by the update; it is bound only in the where
						// clause.
						continue;
					}
					// update_timeの場合は、元の値を強制的に上書きする.
					// それ以外の場合は、値がnullなら対象外.
					if ("update_time".equals(column)) {
						value = new Timestamp(System.currentTimeMillis());
						// Writing the timestamp back into params makes the returned map show the
						// time that was stored.
						params.put(javaName, value);
					} else {
						value = params.get(javaName);
						// A null or missing value leaves that column unchanged, so this path
						// cannot set a column to null.
						if(value == null) {
							continue;
						}
					}
					// The comma goes only between items, so cnt counts the set items written so
					// far.
					if (cnt != 0) {
						buf.append(",");
					}
					buf.append(column).append("=").append("?");
					pms.add(value);
					cnt++;
				}
				// where句.
				buf.append(" where id=?");
				// With a version sent, the row is only updated while it still holds that version, so
				// of two saves from the same version the later one matches no row.
				Long srcLock = ExecutionDao.isOptimisticLock(meta) ? convertObjectByLong(optLock) : null;
				if (srcLock != null) {
					buf.append(" and optimistic_lock_version=?");
				}

				// An update needs at least one non-id column. The IllegalArgumentException is
				// wrapped as SeltanexDaoException by the catch below.
				if (pms.size() <= 0) {
					throw new IllegalArgumentException(
							"\u4fdd\u5b58\u5bfe\u8c61\u306e\u30d1\u30e9\u30e1\u30fc\u30bf\u304c\u5168\u3066NULL\u3067\u3059");
				}

				String sql = buf.toString();
				buf = null;
				// `id`を対象とする.
				Object id = params.get("id");
				// The id, then the version sent, fill the placeholders of the where clause.
				pms.add(id);
				if (srcLock != null) {
					pms.add(srcLock);
				}
				
				// A result of zero or below is treated as a lost optimistic lock only when a
				// version was sent. Without one, an update that matches no row passes without
				// error.
				if (ExecutionDao.executionSql(null, record, modelName, meta,
						sequence, sql, pms.getObjectArray(), pms.size()) <= 0 && srcLock != null) {
					throw new OptimisticLockException("[" + modelName + "] - use optimistic lock." +
						"(src:" + srcLock + " now:[update])");
				}
			} else {
				// 存在しない場合のinsert処理.
				
				// 楽観ロックが設定されている場合.
				if(optLock != null && optLock instanceof Long && (Long)optLock > 1L) {
					// A Long version above 1 with no matching row is reported as a deleted row
					// when the table uses optimistic locking. A version of 1, or a value that is
					// not a Long, still inserts.
					if(ExecutionDao.isOptimisticLock(meta)) {
						throw new OptimisticLockException("[" +
							modelName +
							"] - use optimistic lock." +
							"(src:" +
							optLock +
							" now:[delete])");
					}
				}

				// insert into table(column1,column2,column3) values (?,?,?);
				buf = new StringBuilder();
				buf.append("insert into ").append(meta.getTable()).
					append(" (");
				// len again includes id. The check len != 1 adds a comma after "id" only when
				// other columns follow it.
				len = meta.size();

				// The id value goes first, then one value for every other column in metadata
				// order, matching the column list written to buf.
				ObjectArray pms = new ObjectArray();

				// シーケンス用IDの情報を出力.
				if(sequence && idFlg) {
					// シーケンスIDを設定.
					RecordSequenceId reqId =
						DaoSessionFactory.getInstance().getJavaSequence();
					// Only a Long id supplied by the caller is kept. When a sequence holder
					// exists, it is told about that id through setId so later numbers can follow
					// it.
					Object id = params.get("id");
					if(id != null) {
						if(id instanceof Long) {
							if(reqId != null) {
								reqId.setId(modelName, (Long)id);
							}
							pms.add(id);
							flg = true;
						} else {
							// An id that is not a Long is removed from params and replaced by a
							// bare Object marker, the same marker used when no sequence holder
							// exists. The id is then left to ExecutionDao and may come back
							// through resId.
							pms.add(new Object());
							params.remove("id");
							flg = true;
						}
					} else {
						if (reqId != null) {
							// With no id given, the next number for this model comes from the
							// sequence holder of the session factory.
							pms.add(new Long(reqId.getId(modelName)));
							flg = true;
						} else {
							// identityのDBMSでは、ExecutionDaoがDEFAULTにして採番IDを取得する.
							pms.add(new Object());
							flg = true;
						}
					}
					// Each of the three branches above sets flg, so in this branch the id column
					// is always written.
					if(flg) {
						buf.append("id");
						if(len != 1) {
							buf.append(",");
						}
					}
				} else {
					// Reached when sequence numbering is off or the table is not a sequence table.
					// The caller must then supply the id as a Long; an Integer 5, for example, is
					// rejected.
					Object id = params.get("id");
					if(id == null || !(id instanceof Long)) {
						throw new SeltanexDaoException(
							"\u975esequenceID\u30c6\u30fc\u30d6\u30eb["+modelName+
								"]\u306b\u5bfe\u3057\u3066\u3001ID\u304c\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
					}
					pms.add(id);
					buf.append("id");
					if(len != 1) {
						buf.append(",");
					}
					flg = true;
				}
					
				// columnからカラム名及び変数を作成.
				String column, javaName, lowerColumn;
				Object value;
				cnt = 0;
				for (int i = 0; i < len; i++) {
					column = meta.getColumnName(i);
					// The type code is used only to decide whether the version column is forced to
					// 1. That happens only when the code equals -5; with any other code the
					// caller's value is used.
					int type = meta.getColumnType(i);
					// The lowercase form makes the time and version checks match regardless of
					// case, while the id check compares the column name as given.
					lowerColumn = column.toLowerCase();
					javaName = DbUtil.convertDBNameByJavaName(false, column);
					
					if("id".equals(column)) {
						continue;
					}

					// create_timeとupdate_timeの場合は、元の値を強制的に上書きする.
					// optimistic_lock_versionの場合は１で上書きする.
					// それ以外の場合はパラメータの値を利用する.
					if("create_time".equals(lowerColumn) ||
						"update_time".equals(lowerColumn)) {
						// create_time and update_time both get the current time on insert and are
						// written back into params.
						value = new Timestamp(System.currentTimeMillis());
						params.put(javaName, value);
					} else if("optimistic_lock_version".equals(lowerColumn) &&
						-5 == type) {
						// Every new row starts at version 1. isEntry later requires callers to
						// send back exactly the stored value.
						value = new Long(1L);
						params.put(javaName, value);
					} else {
						value = params.get(javaName);
					}
					if (cnt != 0) {
						buf.append(",");
					}
					buf.append(column);
					// Unlike the update path, a null is bound as a parameter, so the insert lists
					// every non-id column.
					if(value == null) {
						pms.add(null);
					} else {
						pms.add(value);
					}
					cnt++;
				}
				
				// The values list has one placeholder for the id, then cnt more. For columns id,
				// name, update_time: flg is true and cnt is 2, so "?," is followed by "?", ",",
				// "?" and ")", giving "values (?,?,?)".
				buf.append(") values (");
				if (flg) {
					if(cnt == 0) {
						buf.append("?)");
					} else {
						buf.append("?,");
					}
				}
				for(int i = 0; i < cnt; i++) {
					if(i != 0) {
						buf.append(",");
					}
					buf.append("?");
				}
				buf.append(")");
				String sql = buf.toString();
				// A one-element array lets ExecutionDao hand back the id the database generated.
				Long[] resId = new Long[1];
				ExecutionDao.executionSql(
					resId,
					record, modelName, meta, sequence, sql,
					pms.getObjectArray(), pms.size());
				// The generated id is put into params so the caller reads the new id from the
				// returned map.
				if (sequence && flg && resId[0] != null &&
					resId[0] instanceof Long) {
					params.put("id", resId[0]);
				}
			}
		} catch(SeltanexDaoException md) {
			// Rethrown as is, so the catch below does not wrap it a second time.
			throw md;
		} catch(Exception e) {
			throw new SeltanexDaoException(e);
		}
		// Returns the same map the caller passed, changed in place with the id, times and version.
		return params;
	}

	/**
	 * 指定のSQLを実行.
	 * 
	 * @param session
	 *            Daoセッション情報です.
	 * @param modelName
	 *            対象のモデル名を設定します.
	 * @param set
	 *            set キー句を記述します.
	 * @param params
	 *            where句に入れるパラメータが存在する場合設定します.
	 * @exception SeltanexDaoException
	 *                例外.
	 */
	public void update(
		final DaoSession session, String modelName, String set, Object... params)
		throws SeltanexDaoException {
		// set and modelName are trimmed in place by the condition, and only the trimmed values are
		// used below.
		if (session == null || set == null ||	modelName == null ||
			(set = set.trim()).length() <= 0 ||
			(modelName = modelName.trim()).length() <= 0) {
			if(session == null) {
				throw new SeltanexDaoException(
						"\u30bb\u30c3\u30b7\u30e7\u30f3\u60c5\u5831\u304c\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
			} else if(set == null || set.length() <= 0) {
				throw new SeltanexDaoException(
						"Set\u6761\u4ef6\u304c\u4e0d\u6b63\u3067\u3059");
			}
			throw new SeltanexDaoException(
					"\u30e2\u30c7\u30eb\u540d\u304c\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
		}
		try {
			Record record = session.getRecord();
			MetaColumn meta = session.getMeta(modelName);
			StringBuilder buf = new StringBuilder();
			// update table {where}
			if(!set.toLowerCase().startsWith("set ")) {
				// The "set" keyword is added only when the caller did not write it. For example,
				// "name=? where id=?" becomes "update T set name=? where id=?".
				buf.append("update ").append(meta.getTable()).append(" set ").
					append(set);
			} else {
				buf.append("update ").append(meta.getTable()).append(" ").
					append(set);
			}
			String sql = buf.toString();
			buf = null;
			
			// When isUpdateTime holds for the table, addUpdateTime adds "update_time =?, " right
			// after "set". The flag reports whether it did, so the timestamp parameter is added
			// only in that case.
			if(ExecutionDao.isUpdateTime(meta)) {
				// A one-element array works as an out parameter for addUpdateTime.
				boolean updateTimeFlag[] = new boolean[1];
				updateTimeFlag[0] = false;
				sql = addUpdateTime(updateTimeFlag, sql);
				if(updateTimeFlag[0]) {
					// The timestamp becomes the first parameter because its placeholder is now the
					// first one in the statement.
					params = addUpdateTimeParam(params);
				}
			}
			// sequence is passed as false, since this statement never inserts a row.
			ExecutionDao.
				executionSql(
					null, record, modelName, meta,
					false, sql, params,
					(params != null ? params.length : 0));
		} catch(SeltanexDaoException md) {
			throw md;
		} catch(Exception e) {
			throw new SeltanexDaoException(e);
		}
	}

	/**
	 * レコード情報を削除.
	 * 
	 * @param session
	 *            Daoセッション情報です.
	 * @param srcJoin
	 *            削除対象レコードに対して複数のテーブル関係が在る場合に、まとめて削除する場合 関係するテーブル情報を設定します.
	 * @param modelName
	 *            対象のモデル名を設定します.
	 * @param model
	 *            where句を生成するための情報を設定します. SequenceID指定の場合、IDのみで削除されます.
	 * @exception SeltanexDaoException
	 *                例外.
	 */
	public void delete(
		final DaoSession session, Map<String, String> srcJoin,
		String modelName, Map<String, Object> model)
		throws SeltanexDaoException {
		if (session == null || modelName == null ||
			(modelName = modelName.trim()).length() <= 0) {
			if(session == null) {
				throw new SeltanexDaoException(
						"\u30bb\u30c3\u30b7\u30e7\u30f3\u60c5\u5831\u304c\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
			}
			throw new SeltanexDaoException(
					"\u30e2\u30c7\u30eb\u540d\u304c\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
		}
		try {
			Record record = session.getRecord();
			MetaColumn meta = session.getMeta(modelName);
			String sql;
			StringBuilder buf;

			// For tables without sequence numbering, the where clause is built from every column
			// of the model map.
			if (!ExecutionDao.isSequence(meta)) {

				// delete from table where (column=?) and (column=?)...
				buf = new StringBuilder();
				buf.append("delete from ").append(meta.getTable()).
					append(" where ");
				int len = meta.size();
				int cnt = 0;
				ObjectArray pms = new ObjectArray();
				// Each metadata column becomes one condition, and a missing or null value becomes
				// "is null", so the map must describe the whole row. With columns id, name and
				// name null, the clause is "where id=? and name is null".
				for (int i = 0; i < len; i++) {
					if (i != 0) {
						buf.append(" and ");
					}
					String column = meta.getColumnName(i);
					Object value = model.get(
						DbUtil.convertDBNameByJavaName(false, column));
					if (value == null) {
						buf.append(column).append(" is null");
					} else {
						buf.append(column).append("=?");
						pms.add(value);
						cnt++;
					}
				}
				// When every value was null, no parameters are passed.
				if (cnt <= 0) {
					pms = null;
				}
				sql = buf.toString();
				buf = null;

				ExecutionDao.executionSql(
					null,
					record, modelName, meta, false, sql,
					(pms != null ? pms.getObjectArray() : null),
					(pms != null ? pms.size() : 0));
			} else {
				// For sequence tables only the id is matched, so the model map needs just "id".
				Object id = model.get("id");
				if (id == null) {
					throw new IllegalArgumentException("ID\u304c\u5b58\u5728\u3057\u307e\u305b\u3093");
				}
				// Related rows are removed before the row itself, using the same id condition to
				// find them.
				deleteBySrcJoin(session, srcJoin, modelName, "where id=?", id);
				// delete from table where id=?
				buf = new StringBuilder();
				buf.append("delete from ").append(meta.getTable()).
					append(" where id=?");
				sql = buf.toString();
				buf = null;

				ExecutionDao.executionSql(
					null, record, modelName, meta, false, sql, new Object[] { id }, 1);
			}
		} catch(SeltanexDaoException md) {
			throw md;
		} catch(Exception e) {
			throw new SeltanexDaoException(e);
		}
	}

	/**
	 * レコード情報を削除.
	 * 
	 * @param session
	 *            Daoセッション情報です.
	 * @param srcJoin
	 *            削除対象レコードに対して複数のテーブル関係が在る場合に、まとめて削除する場合 関係するテーブル情報を設定します.
	 * @param modelName
	 *            対象のモデル名を設定します.
	 * @param where
	 *            where句を設定します.
	 * @param params
	 *            where句に入れるパラメータが存在する場合設定します.
	 * @exception SeltanexDaoException
	 *                例外.
	 */
	public void delete(
		final DaoSession session, Map<String, String> srcJoin,
		String modelName, String where, Object... params)
		throws SeltanexDaoException {
		if (session == null ||
			modelName == null ||
			(modelName = modelName.trim()).length() <= 0) {
			if(session == null) {
				throw new SeltanexDaoException(
						"\u30bb\u30c3\u30b7\u30e7\u30f3\u60c5\u5831\u304c\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
			}
			throw new SeltanexDaoException(
					"\u30e2\u30c7\u30eb\u540d\u304c\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
		}
		try {
			// Related tables are cleared first, using this where clause to find the ids of the
			// rows about to be deleted.
			deleteBySrcJoin(session, srcJoin, modelName, where, params);

			Record record = session.getRecord();
			MetaColumn meta = session.getMeta(modelName);
			StringBuilder buf = new StringBuilder();
			String sql;
			// where is appended as given after the table name, so it must contain the "where"
			// keyword itself. An empty where deletes every row and drops params.
			if (where != null && (where = where.trim()).length() > 0) {
				buf.append("delete from ").append(meta.getTable()).append(" ").
					append(where);
			} else {
				buf.append("delete from ").append(meta.getTable());
				params = null;
			}
			sql = buf.toString();
			buf = null;
			
			ExecutionDao.executionSql(
				null, record, modelName, meta,
				false, sql, params,
				(params != null ? params.length : 0));
		} catch(SeltanexDaoException md) {
			throw md;
		} catch(Exception e) {
			throw new SeltanexDaoException(e);
		}
	}

	/**
	 * 条件を設定しての取得.
	 * 
	 * @param session
	 *            Daoセッション情報です.
	 * @param join
	 *            join情報です.
	 * @param srcJoin
	 *            多対多の関係のテーブル情報を設定します.
	 * @param modelName
	 *            対象のモデル名を設定します.
	 * @param where
	 *            where句を設定します.
	 * @param params
	 *            where句に入れるパラメータが存在する場合設定します.
	 * @return List<Map<String, Object>> 情報が返されます.
	 * @exception SeltanexDaoException
	 *                例外.
	 */
	public List<Map<String, Object>> find(
		final DaoSession session,
		Map<String, Object> join, Map<String, Object> srcJoin,
		String modelName, String where, Object... params)
		throws SeltanexDaoException {
		// offset,limit指定なしで取得.
		return find(
			session, (Map) join, srcJoin, modelName, where,
			-1, -1, params);
	}

	/**
	 * 条件を設定してのリスト取得
	 * 
	 * @param session
	 *            Daoセッション情報です.
	 * @param join
	 *            join情報です.
	 * @param srcJoin
	 *            多対多の関係のテーブル情報を設定します.
	 * @param modelName
	 *            対象のモデル名を設定します.
	 * @param where
	 *            where句を設定します.
	 * @param offset
	 *            対象のオフセット位置です.
	 * @param limit
	 *            対象のリミット位置です.
	 * @param params
	 *            where句に入れるパラメータが存在する場合設定します.
	 * @return List<Map<String, Object>> 取得情報が応答されます.
	 * @exception SeltanexDaoException
	 *                例外.
	 */
	public List<Map<String, Object>> find(
		final DaoSession session, Map<String, String> join,
		Map<String, Object> srcJoin,
		String modelName, String where, int offset, int limit,
		Object... params)
		throws SeltanexDaoException {
		// modelName is trimmed in place by this check.
		if (session == null || modelName == null ||
			(modelName = modelName.trim()).length() <= 0) {
			if(session == null) {
				throw new SeltanexDaoException(
						"\u30bb\u30c3\u30b7\u30e7\u30f3\u60c5\u5831\u304c\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
			}
			throw new SeltanexDaoException(
					"\u30e2\u30c7\u30eb\u540d\u304c\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
		}
		try {
			Record record = session.getRecord();
			// The SupportKind supplies the paging clause below; without one the adapter is not
			// supported and the query stops here.
			SupportKind kind = record.getSupportKind();
			// An IOException here is wrapped as SeltanexDaoException by the catch below.
			if (kind == null) {
				throw new IOException("\u30b5\u30dd\u30fc\u30c8\u5916\u306e\u30a2\u30c0\u30d7\u30bf\u3067\u3059");
			}
			MetaColumn meta = session.getMeta(modelName);
			StringBuilder buf = null;
			String sql = null;

			// join要素が存在する場合.
			List<String> joinNameList = null;
			boolean joinMode = false;
			// join and srcJoin exclude each other. When both are given, or neither has entries, a
			// plain select of the model's table is built.
			if (join != null && join.size() > 0 && srcJoin == null) {
				// 通常のjoin.
				joinNameList = new ArrayList<String>();
				buf = ExecutionDao.createJoinSQL(joinNameList, meta, session, join);
				joinMode = false;
			} else if (srcJoin != null && srcJoin.size() > 0
					&& join == null) {
				// 多対多のjoin.
				joinNameList = new ArrayList<String>();
				// With both offset and limit given, only the model's own table is selected here
				// and srcJoin is handed to executionHandMany. Otherwise createManySQL builds one
				// joined statement.
				if(offset == -1 || limit == -1) {
					// 結合SQLで取得.
					buf = ExecutionDao.createManySQL(joinNameList, meta, session, srcJoin);
				} else {
					// 単体のselect.
					buf = ExecutionDao.createSQL(meta, session);
				}
				joinMode = true;
			} else {
				// 通常のselect.
				buf = ExecutionDao.createSQL(meta, session);
			}
			// The where text goes through addWhereByTableSimbol before it is appended. An empty
			// where discards params so no stray values are bound.
			if (where != null && (where = where.trim()).length() > 0) {
				buf.append(ExecutionDao.addWhereByTableSimbol(where, meta));
			} else {
				params = null;
			}
			// -1 in either offset or limit means no paging. The clause is added only when the kind
			// supports limit, while offset and limit are still passed to the execution methods
			// below.
			if (kind.isLimit() && offset != -1 && limit != -1) {
				buf.append(kind.getLimit(false, offset, limit));
			}
			sql = buf.toString();
			buf = null;

			// select実行.
			List<Map<String, Object>> ret = null;
			// joinNameList is set only in the two join branches; joinMode tells the many-to-many
			// branch apart from a normal join.
			if (joinNameList != null) {
				if(joinMode) {
					if(offset == -1 || limit == -1) {
						ret = ExecutionDao.executionMany(
							record, modelName, meta, sql, params,
							(params != null ? params.length : 0),
							joinNameList);
					} else {
						ret = ExecutionDao.executionHandMany(
							record, modelName, meta, sql, meta.size(),
							offset, limit, params,
							(params != null ? params.length : 0),
							srcJoin);
					}
				} else {
					ret = ExecutionDao.executionJoin(
						record, modelName, meta, sql, offset, limit,
						params, (params != null ? params.length : 0),
						join, joinNameList);
				}
			} else {
				ret = ExecutionDao.executionSelect(
					record, modelName, meta, sql, meta.size(), offset, limit,
					params, (params != null ? params.length : 0));
			}
			return ret;
		} catch(SeltanexDaoException md) {
			throw md;
		} catch(Exception e) {
			throw new SeltanexDaoException(e);
		}
	}

	/**
	 * selectした結果を解析することで一レコードずつを取り込む.
	 * 単純なselect命令のみで動作する
	 * 
	 * @param out
	 *            リード処理の命令を設定します.
	 * @param session
	 *            Daoセッション情報です.
	 * @param modelName
	 *            対象のモデル名を設定します.
	 * @param where
	 *            where句を設定します.
	 * @param params
	 *            where句に入れるパラメータが存在する場合設定します.
	 * @exception SeltanexDaoException
	 *                例外.
	 */
	public void readLine(
		final ResultLine out,
		final DaoSession session, String modelName, String where, Object... params)
		throws SeltanexDaoException {
		// out receives the result set, so it is checked before anything else.
		if (out == null) {
			throw new SeltanexDaoException(
					"\u623b\u308a\u60c5\u5831\u304c\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
		}
		if (session == null || modelName == null ||
			(modelName = modelName.trim()).length() <= 0) {
			if(session == null) {
				throw new SeltanexDaoException(
						"\u30bb\u30c3\u30b7\u30e7\u30f3\u60c5\u5831\u304c\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
			}
			throw new SeltanexDaoException(
					"\u30e2\u30c7\u30eb\u540d\u304c\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
		}
		ResultSet rs = null;
		try {
			Record record = session.getRecord();
			MetaColumn meta = session.getMeta(modelName);
			// SQL作成.
			String sql = null;
			StringBuilder buf = ExecutionDao.createSQL(meta, session);
			if (where != null && (where = where.trim()).length() > 0) {
				sql = buf.append(
					ExecutionDao.addWhereByTableSimbol(where, meta)).
					toString();
			} else {
				sql = buf.toString();
				params = null;
			}
			buf = null;

			// サポート実行があるかをチェック.
			SupportKind kind = record.getSupportKind();
			if (kind == null) {
				throw new SeltanexDaoException("\u30b5\u30dd\u30fc\u30c8\u5916\u306e\u30a2\u30c0\u30d7\u30bf\u3067\u3059");
			}

			// SQL実行.
			if (params != null && params.length > 0) {
				// The parameterised query is used only when there are values to bind; otherwise
				// the plain form runs.
				rs = record.executeQuery(false, sql, params,
					(params != null ? params.length : 0));
			} else {
				// The ResultSet is passed as is to out.create, which reads the rows; this method
				// does not close it.
				rs = record.executeQuery(sql);
			}

			// 結果を戻り値に出力.
			out.create(modelName, rs, meta);
		} catch(SeltanexDaoException md) {
			throw md;
		} catch(Exception e) {
			throw new SeltanexDaoException(e);
		}
	}

	/**
	 * モデル情報にあるレコード数を取得.
	 * 
	 * @param session
	 *            Daoセッション情報です.
	 * @param modelName
	 *            対象のモデル名を設定します.
	 * @return int 対象のレコード数が返されます.
	 * @exception SeltanexDaoException
	 *                例外.
	 */
	public int count(
		final DaoSession session, String modelName)
		throws SeltanexDaoException {
		// A null where counts every row of the table.
		return count(session, modelName, null, (Object[]) null);
	}

	/**
	 * モデル情報にあるレコード数を取得.
	 * 
	 * @param session
	 *            Daoセッション情報です.
	 * @param modelName
	 *            対象のモデル名を設定します.
	 * @param where
	 *            where句を設定します.
	 * @param params
	 *            where句に入れるパラメータが存在する場合設定します.
	 * @return int 対象のレコード数が返されます.
	 * @exception SeltanexDaoException
	 *                例外.
	 */
	public int count(
		final DaoSession session, String modelName, String where, Object... params)
		throws SeltanexDaoException {
		if (session == null ||
			modelName == null ||
			(modelName = modelName.trim()).length() <= 0) {
			if(session == null) {
				throw new SeltanexDaoException(
						"\u30bb\u30c3\u30b7\u30e7\u30f3\u60c5\u5831\u304c\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
			}
			throw new SeltanexDaoException(
					"\u30e2\u30c7\u30eb\u540d\u304c\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
		}
		try {
			Record record = session.getRecord();
			MetaColumn meta = session.getMeta(modelName);

			String sql;
			StringBuilder buf;
			// where is appended as given, not through addWhereByTableSimbol as in find, so it must
			// include the "where" keyword itself.
			if (where != null && (where = where.trim()).length() > 0) {
				buf = new StringBuilder();
				// 条件付きselect
				// select ? from ? where ...;
				buf.append("select count(id) from ").
					append(meta.getTable()).append(" ").
					append(where);
				sql = buf.toString();
				buf = null;
			} else {
				// 全件取得.
				sql = "select count(id) from " + meta.getTable();
				// Params are dropped when there is no where, since the statement has no
				// placeholders.
				params = null;
			}
			return ExecutionDao.executionCount(
				record, modelName, meta, sql, params,
				(params != null ? params.length : 0));
		} catch(SeltanexDaoException md) {
			throw md;
		} catch(Exception e) {
			throw new SeltanexDaoException(e);
		}
	}

	/**
	 * 指定のSQLを実行.
	 * 
	 * @param session
	 *            Daoセッション情報です.
	 * @param modelName
	 *            対象のモデル名を設定します.
	 * @param sql
	 *            select句を記述します.
	 * @param offset
	 *            対象のオフセット位置です.
	 * @param limit
	 *            対象のリミット位置です.
	 * @param params
	 *            where句に入れるパラメータが存在する場合設定します.
	 * @return List<Map<String, Object>> 情報が返されます.
	 * @exception SeltanexDaoException
	 *                例外.
	 */
	public List<Map<String, Object>> selectSQL(
		final DaoSession session, String modelName, String sql,
		int offset, int limit, Object... params)
		throws SeltanexDaoException {
		// modelName is not checked here; it is only passed through to executionNormalSelect.
		if (session == null) {
			throw new SeltanexDaoException(
					"\u30bb\u30c3\u30b7\u30e7\u30f3\u60c5\u5831\u304c\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
		} else if (sql == null || sql.length() <= 0) {
			throw new SeltanexDaoException(
					"\u5b9f\u884c\u5bfe\u8c61\u306eSQL\u6587\u306f\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
		}
		// 終端の[;]は除去する.
		sql = StringUtil.trim(sql);
		// A trailing semicolon is removed so the limit clause can follow. For example, "select *
		// from t ;" becomes "select * from t" and then gets " " and the limit.
		if (sql.endsWith(";")) {
			sql = StringUtil.trim(sql.substring(0, sql.length() - 1));
		}

		try {
			Record record = session.getRecord();
			SupportKind kind = record.getSupportKind();
			if (kind == null) {
				throw new IOException("\u30b5\u30dd\u30fc\u30c8\u5916\u306e\u30a2\u30c0\u30d7\u30bf\u3067\u3059");
			}
			StringBuilder buf = new StringBuilder().append(sql).append(" ");
			// The paging clause is added only when the kind supports limit and neither offset nor
			// limit is -1.
			if (kind.isLimit() && offset != -1 && limit != -1) {
				buf.append(kind.getLimit(false, offset, limit));
			}
			sql = buf.toString();
			buf = null;
			return ExecutionDao.executionNormalSelect(
				record, modelName, sql, offset, limit, params,
				(params != null ? params.length : 0));
		} catch(SeltanexDaoException md) {
			throw md;
		} catch(Exception e) {
			throw new SeltanexDaoException(e);
		}
	}
	
	/**
	 * 指定の情報が、楽観ロック情報の最新バージョンと一致するかの判定.
	 * 
	 * @param session
	 *            Daoセッション情報です.
	 * @param modelName
	 *            対象のモデル名を設定します.
	 * @param where
	 *            追加のwhere条件を設定します.
	 * @param value
	 *            変更する要素を設定します.
	 * @throws SeltanexDaoException
	 *            例外.
	 */
	public void optimisticLock(
		final DaoSession session, String modelName,
		Map<String, Object> where, Map<String, Object> value)
		throws SeltanexDaoException {
		if (session == null ||
			modelName == null ||
			(modelName = modelName.trim()).length() <= 0) {
			if(session == null) {
				throw new SeltanexDaoException(
						"\u30bb\u30c3\u30b7\u30e7\u30f3\u60c5\u5831\u304c\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
			}
			throw new SeltanexDaoException(
					"\u30e2\u30c7\u30eb\u540d\u304c\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
		}
		ResultSet rs = null;
		try {
			Record record = session.getRecord();
			MetaColumn meta = session.getMeta(modelName);
			int len = meta.size();
			Object optLock = value.get(COLUMN_OPTIMISTIC_LOCK_JAVA_NAME);
			// The check runs only when the version in value is a Long. A String or Integer version
			// returns quietly here, unlike isEntry, which converts it first.
			if(optLock != null && optLock instanceof Long) {
			} else {
				return;
			}
			boolean lockFlag = false;
			// The method also returns without checking when no column is named exactly
			// optimistic_lock_version.
			for(int i = 0; i < len; i ++) {
				if("optimistic_lock_version".equals(meta.
					getColumnName(i))) {
					lockFlag = true;
					break;
				}
			}
			if(!lockFlag) {
				return;
			}

			Long lockId = null;
			// 情報を取得.
			StringBuilder buf = new StringBuilder().
				append("select ").append("optimistic_lock_version").
				append(" from ").append(meta.getTable()).
				append(" where id=?");
			// pms[0] holds the id. Each where entry then adds "and column=?" and fills the next
			// slot in the same loop, so the conditions and the values stay in the map's iteration
			// order.
			Object[] pms = new Object[where != null ? where.size() + 1 : 1];
			pms[0] = value.get("id");
			if(where != null) {
				int cnt = 1;
				Iterator<String> it = where.keySet().iterator();
				String k;
				while(it.hasNext()) {
					k = it.next();
					buf.append(" and ").append(DbUtil.
						convertDBNameByJavaName(false, k)).
						append("=?");
					pms[cnt++] = where.get(k);
				}
			}
			String sql = buf.toString();
			buf = null;
			rs = record.executeQuery(false, sql, pms, pms.length);
			// Only the first row is read; lockId stays null when nothing matches.
			if(rs != null && rs.next()) {
				lockId = rs.getLong("optimistic_lock_version");
			}
			rs.close();
			rs = null;
			// No matching row is reported as a deleted record.
			if(lockId == null) {
				// 存在しない場合.
				throw new OptimisticLockException("[" +
					modelName +
					"] - use optimistic lock." +
					"(src:" +
					optLock +
					" now:[delete])");
			}
			// A stored version that differs from the one sent throws. This method only checks; it
			// never changes the version.
			if(lockId != null && !lockId.equals(optLock)) {
				// 楽観ロック不一致.
				throw new OptimisticLockException("[" +
					modelName +
					"] - use optimistic lock." +
					"(src:" +
					optLock +
					" now:" +
					lockId + ")");
			}
		} catch(SeltanexDaoException me) {
			throw me;
		} catch(Exception e) {
			throw new SeltanexDaoException(e);
		} finally {
			if(rs != null) {
				try {
					rs.close();
				} catch(Exception e) {}
			}
		}
	}

	/**
	 * 登録済みかを取得.
	 * 
	 * @param record
	 *            Record情報を設定します.
	 * @param idFlg
	 *            id割当なしの場合はfalse.
	 * @param meta
	 *            メタ情報を設定します.
	 * @param model
	 *            自動生成されるwhere句に利用されるパラメータ情報を設定します.
	 * @param modelName
	 *            対象のモデル名を設定します.
	 * @return boolean [true]の場合、登録済み.
	 * @exception Exception
	 *                例外.
	 */
	private boolean isEntry(
		final Record record,
		final boolean idFlg, final MetaColumn meta,
		final Map<String, Object> model, String modelName)
		throws Exception {

		// Without an id flag the record counts as new, and save inserts it.
		if (!idFlg) {
			return false;
		}

		// idが存在しない場合.
		Object value = model.get("id");
		if (value == null) {
			return false;
		}
		
		// 楽観ロックが設定されている場合.
		if(ExecutionDao.isOptimisticLock(meta)) {
			// 存在判定及び楽観ロック判定を条件に、update可能か否かを判別.
			StringBuilder buf = new StringBuilder();
			// The table name comes from convertJavaNameByDBName(modelName) rather than
			// meta.getTable().
			buf.append("select ").append("optimistic_lock_version").
				append(" from ").append(DbUtil.
					convertJavaNameByDBName(modelName)).append(" where id=?");
			String sql = buf.toString();
			buf = null;
			ResultSet rs = null;
			// Converting first lets String or Integer versions compare equal to the stored Long.
			Long optimisticLockValue = convertObjectByLong(model.
				get(COLUMN_OPTIMISTIC_LOCK_JAVA_NAME));
			boolean ret = false;
			try {
				rs = record.
					executeQuery(false, sql, new Object[] { value }, 1);
				if (rs != null) {
					// An existing row with a version sent must hold that same version, or an
					// OptimisticLockException is thrown.
					if (rs.next()) {
						if(optimisticLockValue != null) {
							Long nowLock = rs.getLong("optimistic_lock_version");
							if(!optimisticLockValue.equals(nowLock)) {
								throw new OptimisticLockException("[" +
									modelName +
									"] - use optimistic lock." +
									"(src:" +
									optimisticLockValue +
									" now:" +
									nowLock + ")");
							}
							// 最新バージョンをセット.
							optimisticLockValue++;
							// For example, the caller sends 3 and the stored value is 3, so 4 goes
							// into the map. save's update then writes 4 while its where clause
							// still checks for 3, the value it read before calling here.
							model.put(COLUMN_OPTIMISTIC_LOCK_JAVA_NAME, optimisticLockValue);
						} else {
							// With no version sent, the map gets 1. save then updates without a
							// version condition and stores 1.
							model.put(COLUMN_OPTIMISTIC_LOCK_JAVA_NAME, new Long(1L));
						}
						// true only when the row exists; with no row save goes to insert.
						ret = true;
					}
					rs.close();
					rs = null;
				}
				return ret;
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (Exception e) {
					}
				}
			}
		} else {
			// 存在判定を条件に、update可能か否かを判別.
			StringBuilder buf = new StringBuilder();
			// Tables without a lock column only test whether a row with this id exists.
			buf.append("select count(id) from ").
				append(DbUtil.convertJavaNameByDBName(modelName)).
				append(" where id=?");
			String sql = buf.toString();
			buf = null;
			ResultSet rs = null;
			boolean ret = false;
			try {
				rs = record.
					executeQuery(false, sql, new Object[] { value }, 1);
				if (rs != null) {
					if (rs.next()) {
						if (rs.getInt(1) > 0) {
							ret = true;
						}
					}
					rs.close();
					rs = null;
				}
				return ret;
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * update句の場合、"update_time"を強制的に追加.
	 * 
	 * @param addFlag
	 *            updateのSQL分を実行し、update_timeを追加した場合true.
	 * @param sql
	 *            実行対象のSQLを設定します.
	 * @return String 変更されたSQLが出力されます.
	 * @exception Exception
	 *                例外.
	 */
	private static final String addUpdateTime(final boolean[] addFlag, String sql)
		throws Exception {
		addFlag[0] = false;
		String lower = sql.toLowerCase();
		// Positions are found in a lowercase copy and then used to cut the original string.
		int s = lower.indexOf(" set ");
		int e = lower.indexOf(" where ");
		// Without " set " the SQL is returned unchanged and the flag stays false.
		if(s == -1) {
			return sql;
		}
		// Without a where clause the set clause runs to the end of the string.
		if(e == -1) {
			e = lower.length();
		}
		s += " set ".length();
		int x = lower.indexOf("update_time", s);
		lower = null;
		// For example, "update t set name=? where id=?" becomes "update t set update_time =?,
		// name=? where id=?". An update_time that appears only after the where keyword still
		// causes the column to be added.
		if (x == -1 || x > e) {
			// set句内に"update_time"が記述されていない場合のみ追加.
			// set文の次に追加する.
			sql = sql.substring(0, s) + "update_time" + " =?, "
				+ sql.substring(s, sql.length());
			addFlag[0] = true;
		}
		return sql;
	}

	/**
	 * update句の場合、"update_time"を強制的に追加した場合のみパラメータ情報の変更.
	 * 
	 * @param params
	 *            パラメータ情報を設定します.
	 * @return Object[] 変更されたパラメータ情報が返されます.
	 * @exception Exception
	 *                例外.
	 */
	private static final Object[] addUpdateTimeParam(final Object[] params)
		throws Exception {
		Object[] ret = null;
		if (params != null && params.length > 0) {
			int len = params.length;
			// The caller's values shift one place to the right, leaving slot 0 for the timestamp
			// of the first placeholder. For example, ["a", 5] becomes [ts, "a", 5].
			ret = new Object[len + 1];
			System.arraycopy(params, 0, ret, 1, len);
		} else {
			// With no parameters, the array holds only the timestamp.
			ret = new Object[1];
		}
		ret[0] = new Timestamp(System.currentTimeMillis());
		return ret;
	}

	/**
	 * srcJoinを利用して対象のテーブル内のレコード削除.
	 * 
	 * @param session
	 *            Daoセッション情報です.
	 * @param srcJoin
	 *            削除対象レコードに対して複数のテーブル関係が在る場合に、まとめて削除する場合 関係するテーブル情報を設定します.
	 * @param modelName
	 *            対象のモデル名を設定します.
	 * @param where
	 *            where句を設定します.
	 * @param params
	 *            where句に入れるパラメータが存在する場合設定します.
	 * @exception Exception
	 *                例外.
	 */
	private static final void deleteBySrcJoin(
		final DaoSession session, Map<String, String> srcJoin,
		String modelName, String where, Object... params)
		throws Exception {
		// Does nothing when no related tables are given.
		if (srcJoin == null || srcJoin.size() <= 0) {
			return;
		}
		Record record = session.getRecord();
		MetaColumn meta = session.getMeta(modelName);
		String sql;
		// where is appended as given, so it must include the "where" keyword. Without one, every
		// id in the table is selected.
		if (where != null && ((where = where.trim()).length() > 0)) {
			sql = "select id from " + meta.getTable() + " " + where;
		} else {
			sql = "select id from " + meta.getTable();
			params = null;
		}
		// Reads every matching id: offset 0 with Integer.MAX_VALUE as the limit. The 1 is in the
		// position where find passes meta.size(), matching the single id column selected.
		List<Map<String, Object>> out = ExecutionDao.executionSelect(
			record, modelName, meta,
			sql, 1,
			0, Integer.MAX_VALUE,
			params,
			(params != null ? params.length : 0));
		if (out == null || out.size() <= 0) {
			return;
		}
		int len = out.size();
		Map<String, Object> o;
		Iterator it;
		String table;
		String column;
		// Each id, combined with each srcJoin entry (table to column), runs one delete. Two ids
		// and two entries run four deletes. Entries with a null or blank column are skipped.
		for (int i = 0; i < len; i++) {
			o = out.get(i);
			Object id = o.get("id");
			if (id == null) {
				continue;
			}
			it = srcJoin.keySet().iterator();
			while (it.hasNext()) {
				table = (String)it.next();
				column = srcJoin.get(table);
				if(column == null) {
					continue;
				}
				if((column = column.trim()).length() <= 0) {
					continue;
				}
				// Both the table and the column name are converted with convertJavaNameByDBName
				// before use.
				removeTableById(
					session,
					DbUtil.convertJavaNameByDBName(table),
					DbUtil.convertJavaNameByDBName(column), id);
			}
		}
	}

	/**
	 * 指定のテーブル+id情報で削除.
	 * 
	 * @param session
	 *            Daoセッション情報です.
	 * @param modelName
	 *            削除対象のモデル名を設定します.
	 * @param column
	 *            削除条件のカラム名を設定します.
	 * @param id
	 *            削除対象のIDを設定します.
	 * @exception Exception
	 *                例外.
	 */
	private static final void removeTableById(
		final DaoSession session, String modelName, String column, Object id)
		throws Exception {
		// 指定のテーブルより、指定のidを削除.
		Record record = session.getRecord();
		// The related table's metadata supplies its table name; the column name goes into the SQL
		// as given.
		MetaColumn meta = session.getMeta(modelName);
		String sql = "delete from " + meta.getTable() + " where "
			+ column + "=?";
		ExecutionDao.executionSql(null, record, modelName, meta,
				false, sql, new Object[] { id }, 1);
	}
	
	/**
	 * オブジェクトをLongに変換.
	 * 
	 * @param o
	 *            変換対象を設定します.
	 * @return Long 変換されたLongのオブジェクトが返されます.
	 */
	private static final Long convertObjectByLong(final Object o) {
		if(o == null) {
			return null;
		} else if(o instanceof String) {
			// A String is parsed as a number; text that is not a number throws
			// NumberFormatException, which save wraps.
			return new Long((String)o);
		} else if(o instanceof Integer) {
			return new Long(((Integer)o).intValue());
		} else if(o instanceof Long) {
			return (Long)o;
		}
		// Any other type goes through toString. A Short 7 becomes 7, and text such as "3.0" fails
		// to parse and throws.
		return new Long(o.toString());
	}
}

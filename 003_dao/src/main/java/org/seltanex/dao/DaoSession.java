package org.seltanex.dao;

import org.seltanex.dao.dbms.DbUtil;
import org.seltanex.dao.dbms.MetaColumn;
import org.seltanex.dao.dbms.Record;
import org.seltanex.util.atomic.AtomicOBJECT;

/**
 * DaoSession.
 */
public class DaoSession {
	/** レコードオブジェクト. */
	private final AtomicOBJECT<Record> record = new AtomicOBJECT<Record>(null);
	
	/** 対象のファクトリ. **/
	private DaoSessionFactory factory = null;
	
	/**
	 * コンストラクタ.
	 */
	private DaoSession() {
	}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param f
	 */
	public DaoSession(DaoSessionFactory f) {
		factory = f;
	}
	
	/**
	 * 生成処理.
	 * 
	 * @param record
	 * @throws SeltanexDaoException
	 */
	protected void create(Record record)
		throws SeltanexDaoException {
		if(record == null) {
			throw new SeltanexDaoException("引数は不正です");
		}
		// The stored record is what marks this session as in use; isUsedObject stays true until
		// clear drops it.
		this.record.set(record);
	}
	
	/**
	 * クリア.
	 */
	public void clear() {
		// The record is dropped before the session goes back to the factory pool, so a pooled
		// session reports not in use. The record itself is not closed here.
		this.record.set(null);
		factory.push(this);
	}

	/**
	 * レコードオブジェクトを取得.
	 * 
	 * @return
	 */
	public Record getRecord() {
 		return record.get();
	}
	
	/**
	 * 指定条件のメタカラムを取得.
	 * 
	 * @param name
	 * @return
	 * @throws SeltanexDaoException
	 */
	public MetaColumn getMeta(String name)
		throws SeltanexDaoException {
		if(name == null || (name = name.trim()).length() <= 0) {
			throw new SeltanexDaoException("不正なモデル名です");
		}
		Record rc = record.get();
		try {
			// The name is converted to its database form before lookup. SeltanexDaoException
			// passes through as is; any other failure is wrapped in one.
			return rc.getMetaColumn(DbUtil.convertJavaNameByDBName(name));
		} catch(SeltanexDaoException md) {
			throw md;
		} catch(Exception e) {
			throw new SeltanexDaoException(e);
		}
	}
	
	/**
	 * オブジェクトが使用中かチェック.
	 * 
	 * @return boolean [true]の場合、使用中.
	 */
	public boolean isUsedObject() {
		if(record.get() != null) {
			return true;
		}
		return false;
	}

}

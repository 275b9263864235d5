/*
 * Keeps one Dao per trimmed model name in a concurrent map, building it on first request and
 * reusing it afterwards; the record is checked only for null and plays no part in the key, and
 * clear or finalize empties the map.
 */
package org.seltanex.seabass.httpd.engine.script.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.seltanex.dao.SeltanexDaoException;
import org.seltanex.dao.dbms.Record;

/**
 * Dao情報を保持する.
 */
public class DaoFactory {
	
	/**
	 * Dao管理情報.
	 */
	private final Map<String, Dao> man = new ConcurrentHashMap<String, Dao>();
	
	@Override
	protected void finalize() throws Exception {
		man.clear();
	}
	
	/**
	 * クリア処理.
	 */
	public void clear() {
		man.clear();
	}
	
	/**
	 * Dao情報の取得.
	 */
	public Dao getDao(Record record, String model) throws SeltanexDaoException {
		try {
			// 入力チェック.
			if(record == null || model == null || (model = model.trim()).length() <= 0) {
				throw new SeltanexDaoException("引数は不正です");
			}

			Dao ret = null;
			if((ret = man.get(model)) == null) {
				ret = new Dao(model);
				man.put(model, ret);
			}
			
			return ret;
			
		} catch(SeltanexDaoException md) {
			throw md;
		} catch(Exception e) {
			throw new SeltanexDaoException(e);
		}
	}
	
}

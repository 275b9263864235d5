/*
 * Wraps one JDBC ResultSet and turns it into maps one row at a time, using the MetaColumn passed
 * to create or, failing that, one looked up through MetaFactory by the model name on the first
 * row. create must be called before next; clear, which create and finalize also call, closes the
 * result set and resets every field, after which next returns null.
 */
package org.seltanex.dao;

import gnu.trove.THashMap;

import java.sql.ResultSet;
import java.util.Map;

import org.seltanex.dao.dbms.MetaColumn;
import org.seltanex.dao.dbms.MetaFactory;

/**
 * 実行結果一行取得.
 */
public class ResultLine {
	/** リザルトセット. **/
	protected ResultSet result = null;
	
	/** 使用モデル名. **/
	protected String name = null;
	
	/** 現在のデータ取得カウント位置. **/
	protected int count = -1;
	
	/** MetaColumn. **/
	protected MetaColumn column = null;
	
	/**
	 * コンストラクタ.
	 */
	public ResultLine() {
	}
	
	/**
	 * デストラクタ.
	 */
	@Override
	protected void finalize()
		throws Exception {
		clear();
	}
	
	/**
	 * 登録処理.
	 * 
	 * @param name
	 * @param result
	 * @param column
	 * @throws Exception
	 */
	public void create(String name, ResultSet result, MetaColumn column)
			throws Exception {
		// The name is trimmed first, so a blank name is rejected; a null column is allowed and is
		// resolved later in next.
		if (name == null || (name = name.trim()).length() <= 0 || result == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// Any earlier result set is closed before the new one replaces it.
		this.clear();
		this.result = result;
		this.name = name;
		this.column = column;
	}
	
	/**
	 * クリア処理.
	 */
	public void clear() {
		if(result != null) {
			try {
				result.close();
			} catch(Exception e) {}
		}
		this.result = null;
		this.name = null;
		this.column = null;
		// Starts at -1, so after the first row count is 0: it holds the index of the last row
		// read, not the number of rows.
		this.count = -1;
	}
	
	/**
	 * 次のデータを取得.
	 * 
	 * @return
	 * @throws Exception
	 */
	public Map<String, Object> next()
		throws Exception {
		if(result == null) {
			return null;
		} else if(!result.next()) {
			return null;
		}
		if(column == null) {
			// Resolved once and kept in the field, so later rows reuse the same metadata.
			column = MetaFactory.getInstance().getMetaColumn(true, name);
		}
		Map<String, Object> ret = new THashMap<String, Object>();
		ExecutionDao.convertResultByObject(ret, column, result, column.size());
		count ++;
		return ret;
	}
	
	/**
	 * 取得したカウントを取得.
	 * 
	 * @return
	 */
	public int count() {
		return count;
	}
	
	/**
	 * モデル名を取得.
	 * 
	 * @return
	 */
	public String getModelName() {
		return name;
	}
	
	/**
	 * 実行中かチェック.
	 * 
	 * @return boolean [true]の場合、実行中です.
	 */
	public boolean isUse() {
		if(result != null) {
			return true;
		}
		return false;
	}
}

package org.seltanex.bdb;

import com.sleepycat.je.Database;

import java.util.Iterator;
import java.util.concurrent.locks.Lock;

/**
 * 基本Bdbインターフェース.
 * 
 * 
 */
public interface Bdb {
	/**
	 * クローズ処理.
	 * 
	 * @throws Exception
	 */
	public void close() throws Exception;

	/**
	 * Databaseを取得.
	 * 
	 * @return
	 * @throws Exception
	 */
	public Database database() throws Exception;

	/**
	 * 情報の登録.
	 * 
	 * @param keyValue
	 * @exception Exception
	 */
	public void put(final BdbKeyValue keyValue) throws Exception;

	/**
	 * 情報の登録.
	 * 
	 * @param keyValue
	 * @param off
	 * @param len
	 * @exception Exception
	 */
	public void put(final BdbKeyValue keyValue, int off, int len)
			throws Exception;

	/**
	 * 指定条件を削除.
	 * 
	 * @param keyValue
	 * @return boolean [true]の場合、削除成功.
	 * @exception Exception
	 */
	public boolean remove(final BdbKeyValue keyValue) throws Exception;

	/**
	 * 指定条件で取得.
	 * 
	 * @param keyValue
	 * @return boolean [true]の場合、取得成功.
	 * @exception Exception
	 */
	public boolean get(final BdbKeyValue keyValue) throws Exception;

	/**
	 * 指定条件で取得.
	 * 
	 * @param keyValue
	 * @param off
	 * @param len
	 * @return boolean [true]の場合、取得成功.
	 * @exception Exception
	 */
	public boolean get(final BdbKeyValue keyValue, int off, int len)
			throws Exception;

	/**
	 * 指定条件で取得して削除.
	 * 
	 * @param keyValue
	 * @return boolean [true]の場合、削除成功.
	 * @exception Exception
	 */
	public boolean getToRemove(final BdbKeyValue keyValue) throws Exception;

	/**
	 * KeyValue情報が存在するかチェック.
	 * 
	 * @param keyValue
	 * @return boolean [true]の場合、条件のキーが存在する.
	 * @exception Exception
	 */
	public boolean containsKey(final BdbKeyValue keyValue) throws Exception;

	/**
	 * KeyをIteratorで管理.
	 * 
	 * @return Iterator キーの条件が戻されます.
	 * @exception Exception
	 */
	public Iterator<byte[]> keys() throws Exception;

	/**
	 * KeyをIteratorで管理.
	 * 
	 * @param keyValue キーの範囲を設定します.
	 * @return Iterator キーの条件が戻されます.
	 * @exception Exception
	 */
	public Iterator<byte[]> keys(final BdbKeyValue keyValue) throws Exception;

	/**
	 * KeyValueをIteratorで管理.
	 * 
	 * @return Iterator keyValueの条件が戻されます.
	 * @exception Exception
	 */
	public Iterator<BdbKeyValue> keyValues() throws Exception;

	/**
	 * KeyValueをIteratorで管理.
	 * 
	 * @param keyValue
	 * @return Iterator keyValueの条件が戻されます.
	 * @throws Exception
	 */
	public Iterator<BdbKeyValue> keyValues(final BdbKeyValue keyValue)
			throws Exception;

	/**
	 * サイズ情報を取得.
	 * 
	 * @return long サイズ情報が戻されます.
	 * @throws Exception
	 */
	public long size() throws Exception;

	/**
	 * Bdb名を取得.
	 * 
	 * @return String Bdb名が戻されます.
	 * @throws Exception
	 */
	public String getName() throws Exception;

	/**
	 * 読み込み用同期処理を取得.
	 * 
	 * @return
	 */
	public Lock getRSync();

	/**
	 * 書き込み用同期処理を取得.
	 * 
	 * @return
	 */
	public Lock getWSync();

	/**
	 * BdbKeyValue情報を取得.
	 * 
	 * @return
	 */
	public BdbKeyValue getBdbKeyValue();

	/**
	 * クローズしているかチェック.
	 * 
	 * @return
	 */
	public boolean isClose();

}

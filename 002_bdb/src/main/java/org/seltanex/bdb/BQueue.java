package org.seltanex.bdb;

import java.util.Iterator;

/**
 * Bdb-Queue.
 */
public interface BQueue {
	/**
	 * クローズ処理.
	 */
	public void close();

	/**
	 * データを追加.
	 *
	 * @param kv
	 *            BdbKeyValue オブジェクトを設定します.
	 * @param data
	 *            データを設定します.
	 * @throws Exception
	 */
	public void offer(BdbKeyValue kv, final byte[] data) throws Exception;

	/**
	 * データを取得.
	 *
	 * データが存在しない場合は、nullが返ります. 
	 * 但し、このメソッドが呼び出された際には、取得データは削除されます.
	 * 
	 * @param kv
	 *            BdbKeyValue オブジェクトを設定します.
	 * @return byte[] データが設定されます.
	 * @throws Exception
	 */
	public byte[] poll(final BdbKeyValue kv) throws Exception;
	
	/**
	 * データをピーク処理.
	 *
	 * データが存在しない場合は、nullが返ります.
	 * 但し、このメソッドが呼び出された際には、取得データは削除されません.
	 * 
	 * @param kv
	 *            BdbKeyValue オブジェクトを設定します.
	 * @return byte[] データが設定されます.
	 * @throws Exception
	 */
	public byte[] peek(final BdbKeyValue kv) throws Exception;

	/**
	 * Iteratorの取得.
	 *
	 * @return Iterator<byte[]> Iteratorが設定されます.
	 */
	public Iterator<byte[]> iterator() throws Exception;
	
	/**
	 * 長さを取得.
	 * 
	 * @return
	 * @throws Exception
	 */
	public long length() throws Exception;
	
	/**
	 * 最大長を取得.
	 * 
	 * @return
	 */
	public long getMaxLength();
	
	/**
	 * 警告値を取得.
	 * 
	 * @return
	 */
	public double getWarning();
	
	/**
	 * 名称取得.
	 * 
	 * @return
	 */
	public String getName();
	
	/**
	 * このキューで使用しているBdbKeyValueを取得.
	 * 
	 * @return BdbKeyValue データが設定されます.
	 */
	public BdbKeyValue getBdbKeyValue();
	
	/**
	 * 警告状態かチェック.
	 * 
	 * @return boolean [true]の場合、警告状態です.
	 * @throws Exception
	 */
	public boolean isWarning() throws Exception;
	
	/**
	 * クローズされているかチェック.
	 * 
	 * @return boolean [true]の場合、クローズされています.
	 */
	public boolean isClose();
	
}

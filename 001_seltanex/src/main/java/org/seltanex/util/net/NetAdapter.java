package org.seltanex.util.net;

import java.util.Iterator;

/**
 * ネットワークアダプタ情報群取得用のインターフェイス.
 * 
 * 各種環境では、インターフェイスを継承したクラス群を用意して、 NIC情報を取得します.
 * 
 */
public interface NetAdapter {
	
	
	/**
	 * テーブルのクリア.
	 * 
	 */
	public void clear();
	
	/**
	 * 各環境からOSが認識しているNIC情報を取得.
	 * 
	 * @throws Exception
	 *             例外.
	 */
	public void load() throws Exception;
	
	/**
	 * イーサネットアダプタ情報を取得.
	 * 
	 * @param name
	 *            対象のイーサネット名を設定します.
	 * @return NetAdapterElement イーサネットアダプタ情報が返されます.
	 */
	public NetAdapterElement get(String name);
	
	/**
	 * 共通イテレータ情報を取得.
	 * 
	 * @return Iterator イテレータが返されます.
	 */
	public Iterator iterator();
	
	/**
	 * イーサネットアダプタ数を取得.
	 * 
	 * @return int イーサネットアダプタ数が返されます.
	 */
	public int size();
	
}

package org.seltanex.util;

/**
 * Objectリストインターフェイス.
 * 
 * 
 */
public interface OList {
	/** 縮小判定率. */
	public static final double REDUCTION_ARRAY = 0.375;

	/** デフォルトの開始配列数. */
	public static final int DEFAULT_START_LENGTH = 8;

	/** 最大数. */
	public static final int MAX_START_LENGTH = Integer.MAX_VALUE;

	/** 最小数. */
	public static final int MIN_START_LENGTH = 2;

	/**
	 * 全情報をクリア.
	 * 
	 */
	public void clear();

	/**
	 * 情報の追加.
	 * 
	 * @param value
	 */
	public void add(Object value);

	/**
	 * 情報の設定.
	 * 
	 * @param no
	 * @param value
	 */
	public void set(int no, Object value);

	/**
	 * 情報の削除.
	 * 
	 * @param no
	 * @return Object
	 */
	public Object remove(int no);

	/**
	 * 情報の取得.
	 * 
	 * @param no
	 * @return
	 */
	public Object get(int no);

	/**
	 * 要素数を取得.
	 * 
	 * @return
	 */
	public int size();

}

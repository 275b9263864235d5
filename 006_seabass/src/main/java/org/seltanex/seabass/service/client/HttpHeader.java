package org.seltanex.seabass.service.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Httpヘッダー情報.
 * ヘッダー名は大文字小文字を区別せず、１つの名前に複数の値を持てます.
 */
public class HttpHeader {
	
	// ヘッダー情報.
	private final Map<String, List<String>> headers = new TreeMap<String, List<String>>(
		String.CASE_INSENSITIVE_ORDER);
	
	/**
	 * コンストラクタ.
	 */
	public HttpHeader() {
	}
	
	/**
	 * ヘッダー情報を設定(同じ名前の値は置き換え).
	 * 
	 * @param name
	 * @param value
	 */
	public void put(String name, String value) {
		// Drops every value of the name, matched case-insensitively, then stores a single one.
		headers.remove(name);
		add(name, value);
	}
	
	/**
	 * ヘッダー情報を追加.
	 * 
	 * @param name
	 * @param value
	 */
	public void add(String name, String value) {
		// The name is trimmed before storing. A null or blank name throws.
		if(name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		List<String> list = headers.get(name);
		if(list == null) {
			list = new ArrayList<String>();
			headers.put(name, list);
		}
		// A null value is stored as "".
		list.add(value == null ? "" : value);
	}
	
	/**
	 * 先頭のヘッダー情報を取得.
	 * 
	 * @param name
	 * @return String 存在しない場合は[null]が返されます.
	 */
	public String get(String name) {
		List<String> list = headers.get(name);
		// The first value added under the name.
		return (list == null) ? null : list.get(0);
	}
	
	/**
	 * ヘッダー情報を全て取得.
	 * 
	 * @param name
	 * @return List<String> 存在しない場合は[null]が返されます.
	 */
	public List<String> getAll(String name) {
		// This is the stored list itself, so changes made to it change this header.
		return headers.get(name);
	}
	
	/**
	 * ヘッダー情報を削除.
	 * 
	 * @param name
	 */
	public void remove(String name) {
		headers.remove(name);
	}
	
	/**
	 * ヘッダー名一覧を取得.
	 * 
	 * @return Iterator<String>
	 */
	public Iterator<String> names() {
		return headers.keySet().iterator();
	}
	
	/**
	 * ヘッダー数を取得.
	 * 
	 * @return int
	 */
	public int size() {
		return headers.size();
	}
}

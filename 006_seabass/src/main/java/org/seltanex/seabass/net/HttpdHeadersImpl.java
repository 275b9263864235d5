/*
 * Stores HTTP headers as a case-insensitive multimap whose two maps share the trimmed, lower-cased
 * name as key. One map holds the spelling from the first add, and the other holds the values in
 * arrival order. Lookups normalize the name the same way, and iteration yields the registered
 * spellings in insertion order.
 */
package org.seltanex.seabass.net;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.seltanex.seabass.httpd.HttpdHeaders;

/**
 * HTTPヘッダ. キーは大文字小文字を区別せず、最初に登録された名前で出力されます.
 */
public class HttpdHeadersImpl implements HttpdHeaders {

	// 小文字キー => 登録名.
	private final Map<String, String> names = new LinkedHashMap<String, String>();
	// 小文字キー => 値.
	private final Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();

	public HttpdHeadersImpl() {
	}

	/**
	 * 内容をクリア.
	 */
	public void clear() {
		names.clear();
		values.clear();
	}

	@Override
	public void addHeader(String key, String value) {
		// Null or blank names are silently ignored, and the trimmed name is the spelling that gets
		// stored.
		if (key == null || (key = key.trim()).length() <= 0) {
			return;
		}
		String k = key.toLowerCase();
		List<String> lst = values.get(k);
		if (lst == null) {
			lst = new ArrayList<String>();
			values.put(k, lst);
			// The spelling is recorded only when the name is new, so adding "content-type" after
			// "Content-Type" keeps "Content-Type" and appends a second value.
			names.put(k, key);
		}
		lst.add(value);
	}

	@Override
	public void setHeader(String key, String value) {
		if (key == null || (key = key.trim()).length() <= 0) {
			return;
		}
		String k = key.toLowerCase();
		// Removing both entries before re-adding drops every old value and lets this call's
		// spelling win, unlike addHeader.
		values.remove(k);
		names.remove(k);
		addHeader(key, value);
	}

	@Override
	public String getHeader(String key) {
		return getHeader(key, 0);
	}

	@Override
	public String getHeader(String key, int no) {
		if (key == null) {
			return null;
		}
		List<String> lst = values.get(key.trim().toLowerCase());
		if (lst == null || no < 0 || no >= lst.size()) {
			return null;
		}
		return lst.get(no);
	}

	@Override
	public Iterator<String> iterator() {
		// Iterates over a copy of the spellings, so adding headers while iterating, as add(this)
		// would, cannot disturb the iterator.
		return new ArrayList<String>(names.values()).iterator();
	}

	@Override
	public int size() {
		return values.size();
	}

	@Override
	public int size(String key) {
		if (key == null) {
			return 0;
		}
		List<String> lst = values.get(key.trim().toLowerCase());
		return (lst == null) ? 0 : lst.size();
	}

	@Override
	public void add(HttpdHeaders header) {
		if (header == null || header.size() <= 0) {
			return;
		}
		Iterator<String> it = header.iterator();
		while (it.hasNext()) {
			String key = it.next();
			int len = header.size(key);
			for (int i = 0; i < len; i++) {
				addHeader(key, header.getHeader(key, i));
			}
		}
	}
}

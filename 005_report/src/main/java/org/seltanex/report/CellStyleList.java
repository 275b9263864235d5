/*
 * Keeps named CellStyle blocks in a THashMap keyed by each style's name, so a later put with the
 * same name replaces the earlier entry. Only styles still in use are accepted. Lookups trim the
 * name and reject blank names, and copy duplicates every entry through CellStyle.copy.
 */
package org.seltanex.report;

import gnu.trove.THashMap;

import java.util.Iterator;
import java.util.Map;

/**
 * セルをリスト指定した場合の情報.
 *
 */
public class CellStyleList {
	private Map<String, CellStyle> map = null;

	/**
	 * コンストラクタ.
	 */
	protected CellStyleList() {
		map = new THashMap();
	}

	/**
	 * クリア処理.
	 */
	public void clear() {
		this.map.clear();
	}

	/**
	 * コピー処理.
	 * 
	 * @return
	 */
	public CellStyleList copy() {
		final CellStyleList ret = new CellStyleList();
		final Map<String, CellStyle> m = ret.map;
		String k;
		CellStyle s;
		final Iterator it = this.map.keySet().iterator();
		while (it.hasNext()) {
			k = (String) it.next();
			s = this.map.get(k);
			if (s == null) {
				m.put(k, null);
			} else {
				m.put(k, s.copy());
			}
		}
		return ret;
	}

	/**
	 * セルスタイルを登録.
	 * 
	 * @param cs
	 */
	public void put(CellStyle cs) {
		// Null or destroyed styles are ignored silently instead of being stored.
		if (cs == null || !cs.isUse()) {
			return;
		}
		map.put(cs.getName(), cs);
	}

	/**
	 * セルスタイルを取得.
	 * 
	 * @param name
	 * @return
	 */
	public CellStyle get(String name) {
		// Names are trimmed before lookup, matching the trimmed names that CellStyle stores.
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		return map.get(name);
	}

	/**
	 * セルスタイル名が存在するかチェック.
	 * 
	 * @param name
	 * @return
	 */
	public boolean containsKey(String name) {
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		return map.containsKey(name);
	}

	/**
	 * セルスタイル数を取得.
	 * 
	 * @return
	 */
	public int size() {
		return map.size();
	}

	/**
	 * イテレータを取得.
	 * 
	 * @return
	 */
	public Iterator iterator() {
		// Yields the style names, not CellStyle objects; callers fetch each style with get.
		return map.keySet().iterator();
	}
}

/*
 * Groups the cell positions found for each template variable name, keeping every position of a
 * repeated name in the order put was called. Names prefixed with seq: mark a cell style's sequence
 * cell, and getSequence returns only the first of them. copy gives a list whose positions are
 * copied one by one, so changes to it do not reach this one.
 */
package org.seltanex.report;

import gnu.trove.THashMap;

import java.util.Iterator;
import java.util.Map;

/**
 * 変数名毎のセルポジション情報.
 *
 * 「${seq:セルスタイル名}」の変数は、そのセルスタイルのシーケンスセルとなります.
 */
public class CellPositionList {
	/** シーケンス変数のヘッダ. **/
	protected static final String SEQUENCE_HEAD = "seq:";

	private Map<String, CellPosition[]> map = null;

	/**
	 * コンストラクタ.
	 */
	protected CellPositionList() {
		map = new THashMap();
	}

	/**
	 * コピー処理(セルポジションも複製します).
	 *
	 * @return
	 */
	public CellPositionList copy() {
		final CellPositionList ret = new CellPositionList();
		final Iterator it = this.map.keySet().iterator();
		while (it.hasNext()) {
			final String k = (String) it.next();
			final CellPosition[] src = this.map.get(k);
			final CellPosition[] dest = new CellPosition[src.length];
			for (int i = 0; i < src.length; i++) {
				dest[i] = src[i].copy();
			}
			ret.map.put(k, dest);
		}
		return ret;
	}

	/**
	 * セルポジションを登録.
	 *
	 * @param cp
	 */
	public void put(final CellPosition cp) {
		// Positions without a name are ignored rather than stored under a null key.
		if (cp == null || cp.getName() == null) {
			return;
		}
		// Each put replaces the array with a new one longer copy, so an array already returned by
		// get is not changed by later puts.
		final CellPosition[] old = map.get(cp.getName());
		final CellPosition[] n;
		if (old == null) {
			n = new CellPosition[] { cp };
		} else {
			n = new CellPosition[old.length + 1];
			System.arraycopy(old, 0, n, 0, old.length);
			n[old.length] = cp;
		}
		map.put(cp.getName(), n);
	}

	/**
	 * 変数名のセルポジション群を取得.
	 *
	 * @param name
	 * @return CellPosition[] 存在しない場合はnullが返されます.
	 */
	public CellPosition[] get(final String name) {
		return map.get(name);
	}

	/**
	 * セルスタイルのシーケンスセルを取得.
	 *
	 * @param cellStyleName
	 * @return CellPosition 存在しない場合はnullが返されます.
	 */
	public CellPosition getSequence(final String cellStyleName) {
		final CellPosition[] ret = map.get(SEQUENCE_HEAD + cellStyleName);
		return ret == null ? null : ret[0];
	}

	/**
	 * 変数名数を取得.
	 *
	 * @return
	 */
	public int size() {
		return map.size();
	}

	/**
	 * 変数名のイテレータを取得.
	 *
	 * @return
	 */
	public Iterator iterator() {
		return map.keySet().iterator();
	}
}

package org.seltanex.seabass;

import java.util.HashMap;
import java.util.Iterator;

/**
 * スクリプトコンテキストのメモリ.
 * <p>
 * スクリプトの変数・関数はこのマップに格納され、API化される場合はそのまま
 * 親マップとして利用されます.
 * </p>
 */
public class SeaBassMap extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	/**
	 * キー一覧を取得.
	 *
	 * @return Iterator<String> キー一覧が返されます.
	 */
	public Iterator<String> keys() {
		// Removing through this iterator also removes the entry from the map.
		return keySet().iterator();
	}
}

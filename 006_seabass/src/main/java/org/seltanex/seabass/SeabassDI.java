package org.seltanex.seabass;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * DIコンテナ(di.confで生成されたオブジェクト).
 */
public class SeabassDI {

	/** シングルトン. **/
	private static final SeabassDI SNGL = new SeabassDI();

	/** 名前とオブジェクト. **/
	private final Map<String, Object> map = new ConcurrentHashMap<String, Object>();

	/** コンストラクタ. **/
	private SeabassDI() {
	}

	/**
	 * インスタンスを取得.
	 *
	 * @return SeabassDI インスタンスが返されます.
	 */
	public static final SeabassDI getInstance() {
		return SNGL;
	}

	/**
	 * DIマップを取得.
	 *
	 * @return Map<String, Object> DIマップが返されます.
	 */
	public Map<String, Object> getMap() {
		// Returns the live shared map, not a copy; a ConcurrentHashMap rejects null keys and
		// values.
		return map;
	}
}

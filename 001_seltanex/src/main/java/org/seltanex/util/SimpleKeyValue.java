package org.seltanex.util;

/**
 * キーとバリューのセッションデータ.
 * 
 */
public class SimpleKeyValue {
	/** キー情報. **/
	public String key = null;

	/** バリュー情報. **/
	public Object value = null;
}

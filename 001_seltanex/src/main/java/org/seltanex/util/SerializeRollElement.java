/*
 * Holds one binary payload with a numeric id and a position; unset fields use null and -1, and
 * clear restores exactly those values so an instance can be reused.
 */
package org.seltanex.util;

/**
 * SerializeRollの要素.
 * 
 */
public class SerializeRollElement {

	/** バイナリ. **/
	private byte[] binary = null;

	/** ID. **/
	private long id = -1L;

	/** 位置. **/
	private int position = -1;

	/**
	 * コンストラクタ.
	 */
	public SerializeRollElement() {
	}

	/**
	 * クリア.
	 */
	public void clear() {
		binary = null;
		id = -1L;
		position = -1;
	}

	public byte[] getBinary() {
		return binary;
	}

	public void setBinary(byte[] binary) {
		this.binary = binary;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}

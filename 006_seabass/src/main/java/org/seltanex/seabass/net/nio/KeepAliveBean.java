/*
 * Mutable pair of keep-alive values for one connection, the timeout in seconds and the remaining
 * request count, with plain accessors.
 */
package org.seltanex.seabass.net.nio;

/**
 * コネクション単位のKeep-Alive情報(秒, 残り回数).
 */
public class KeepAliveBean {
	private int time;
	private int count;

	public KeepAliveBean(int time, int count) {
		this.time = time;
		this.count = count;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}

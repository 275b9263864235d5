/*
 * Holds a fixed array of NioPoolThread workers and hands each incoming element to one of them,
 * taking indexes from an AtomicIntSeq built with the array length. destroy stops and releases
 * every worker; afterwards getUseLength reports 0 and getThread returns null.
 */
package org.seltanex.seabass.net.nio;

import org.seltanex.util.atomic.AtomicIntSeq;

/**
 * ポーリング要素を管理.
 */
public class NioPoolManager {
	/** リトライ回数. **/
	protected static final int POOL_SPACE_RETRY = 3;
	
	/** ポーリングスレッド配列.  **/
	private NioPoolThread[] pools = null;
	/** プルバッファ長.  **/
	private int maxPoolLength = 0;
	/** プルスレッドから取得する実行用ID.  **/
	private AtomicIntSeq execId = null;
	
	/**
	 * コンストラクタ.
	 */
	private NioPoolManager() {
	}
	
	/**
	 * コンストラクタ.
	 * @param pools
	 */
	public NioPoolManager(NioPoolThread[] pools) {
		this.pools = pools;
		this.maxPoolLength = pools.length;
		this.execId = new AtomicIntSeq(maxPoolLength);
	}
	
	/**
	 * Finalize
	 */
	protected void finalize() throws Exception {
		destroy();
	}
	
	/**
	 * 破棄.
	 */
	public void destroy() {
		if(pools != null) {
			for(int i = 0; i < maxPoolLength; i ++) {
				if(pools[i] != null) {
					try {
						pools[i].destroy();
					} catch(Exception e) {}
					pools[i] = null;
				}
			}
			pools = null;
		}
		maxPoolLength = 0;
		execId = null;
	}
	
	/**
	 * 実行.
	 * 
	 * @param element
	 *            nioエレメントを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public void execution(NioElement element)
		throws Exception {
		// プール済みの実行IDを取得(処理中のスレッドはPOOL_SPACE_RETRY回まで避ける).
		NioPoolThread pool = pools[execId.get()];
		// Draws up to POOL_SPACE_RETRY (3) further indexes while the chosen thread is executing;
		// after four busy picks the element goes to the last pick anyway.
		for(int i = 0; i < POOL_SPACE_RETRY && pool.isExecution(); i ++) {
			pool = pools[execId.get()];
		}
		pool.startExecution(element);
	}
	
	/**
	 * 使用されているプール数を取得.
	 * @return int 停止していないスレッド数の合計.
	 */
	public int getUseLength() {
		if(pools == null) return 0;
		int ret = 0;
		int len = maxPoolLength;
		for(int i = 0; i < len; i ++) {
			// Counts threads whose isStop is false, regardless of whether they are executing an
			// element.
			if(pools[i] != null &&
				pools[i].isStop() == false) {
				ret ++;
			}
		}
		return ret;
	}
	
	/**
	 * プール数を取得.
	 * @return int プール数が返されます.
	 */
	public int size() {
		return maxPoolLength;
	}
	
	/**
	 * ポーリングプールを取得.
	 * @param no プール番号.
	 * @return NioPoolThread ポーリングスレッドが返されます.
	 */
	public NioPoolThread getThread(int no) {
		if(pools == null) {
			return null;
		} else if(no < 0 || no >= pools.length) {
			return null;
		}
		return pools[no];
	}
	
}

/*
 * Runs a daemon thread that calls the subclass's execution again and again until stopped, sleeping
 * 50 ms whenever a pass reports no work. One AtomicBOOL stop flag links startThread, stopThread,
 * isStop and the loop. Ordinary exceptions go to toException and the loop goes on, while an
 * interrupt ends it; however the loop ends, the flag is set and clear runs once.
 */
package org.seltanex.util.thread;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.util.atomic.AtomicBOOL;

/**
 * ループスレッド.
 * 
 * [stopThread]が呼び出されるまで[execution]を繰り返し実行します.
 * [execution]の戻り値は処理を行ったかを示し、[false]の場合は少し待機します.
 * ループ終了時に[clear]が１度呼び出されます.
 * 
 */
public abstract class LoopThread extends Thread {
	private static final Log LOG = LogFactory.getLog(LoopThread.class);

	/** 処理が無かった場合の待機時間. **/
	private static final long NO_EXECUTION_WAIT = 50L;

	/** 停止フラグ. **/
	private final AtomicBOOL stopFlag = new AtomicBOOL(false);

	/**
	 * コンストラクタ.
	 */
	public LoopThread() {
		super();
		// Daemon, so a running loop does not keep the JVM alive.
		this.setDaemon(true);
	}

	/**
	 * スレッド開始.
	 * 
	 * @exception Exception
	 *                例外.
	 */
	public void startThread() throws Exception {
		stopFlag.set(false);
		this.start();
	}

	/**
	 * スレッド停止.
	 */
	public void stopThread() {
		if (stopFlag.get()) {
			return;
		}
		stopFlag.set(true);
		// A thread stopping itself skips the interrupt; other callers interrupt to wake a sleep or
		// blocking execution.
		if (Thread.currentThread() != this) {
			this.interrupt();
		}
	}

	/**
	 * スレッド停止確認.
	 * 
	 * @return boolean [true]の場合、スレッドは停止しています.
	 */
	public boolean isStop() {
		return stopFlag.get();
	}

	/**
	 * スレッド実行.
	 */
	@Override
	public final void run() {
		try {
			while (!stopFlag.get()) {
				try {
					if (!execution() && !stopFlag.get()) {
						Thread.sleep(NO_EXECUTION_WAIT);
					}
				} catch (InterruptedException ie) {
					break;
				} catch (Exception e) {
					if (stopFlag.get() || Thread.currentThread().isInterrupted()) {
						break;
					}
					toException(e);
				}
			}
		} catch (Throwable t) {
			LOG.error("error", t);
		} finally {
			// Set here as well so isStop reports true after the loop ends on its own, for example
			// by interruption.
			stopFlag.set(true);
			try {
				clear();
			} catch (Throwable t) {
				LOG.warn("error", t);
			}
		}
	}

	/**
	 * 例外発生時の処理.
	 * 
	 * @param e
	 *            例外が設定されます.
	 */
	protected void toException(Exception e) {
		LOG.warn("error", e);
	}

	/**
	 * ループ終了時のクリア処理.
	 */
	protected abstract void clear();

	/**
	 * ループ実行処理.
	 * 
	 * @return boolean [true]の場合、処理を行ったことを示します.
	 * @exception Exception
	 *                例外.
	 */
	protected abstract boolean execution() throws Exception;
}

/*
 * Lets threads park on one lock-backed condition until another thread releases them or an optional
 * time limit runs out. Every stop variant takes the lock, counts itself in count while waiting,
 * and removes itself from the count in finally before unlocking. The waitTo variants call stop and
 * turn an interrupt into an IOException. free wakes one parked thread and freeAll wakes all of
 * them, each only when count shows at least one thread waiting.
 */
package org.seltanex.util.atomic;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 待ち合わせ制御.
 */
public class Blocking {
	/**
	 * Number of threads currently inside a stop call; it is only read or changed while lock is
	 * held.
	 */
	private int count = 0;
	
	// 同期ロック.
	private final ReentrantLock lock;

	// 待ち合わせ(終了).
	private final Condition condition;
	
	/**
	 * コンストラクタ.
	 */
	public Blocking(){
		this.lock = new ReentrantLock();
		this.condition = this.lock.newCondition();
		count = 0;
	}
	
	/**
	 * ストップ(無限ループ).
	 * 
	 * @return boolean trueの場合、タイムアウト.
	 */
	public boolean stop() throws InterruptedException {
		// Taking the lock interruptibly lets a thread that is interrupted while queuing for the
		// lock leave with InterruptedException before it is counted.
		this.lock.lockInterruptibly();
		try {
			count ++;
			this.condition.await();
		} catch (InterruptedException ie) {
			// On interrupt the thread hands a signal on to another waiter before rethrowing, so a
			// wakeup meant for this thread still reaches someone.
			this.condition.signal();
			throw ie;
		} finally {
			count --;
			this.lock.unlock();
		}
		// An untimed wait has no time limit, so it reports false (no timeout) whenever it returns
		// normally.
		return false;
	}
	
	/**
	 * ストップ(時間指定).
	 * 
	 * @param time 時間(ミリ秒)が渡されます.
	 * @return boolean trueの場合、タイムアウト.
	 * @throws InterruptedException
	 */
	public boolean stop(long time) throws InterruptedException {
		// A zero or negative time means wait with no limit rather than return at once.
		if(time <= 0L){
			return stop();
		}
		boolean ret = false;
		this.lock.lockInterruptibly();
		try {
			count ++;
			// Condition.await returns false when the time ran out before a signal, so the negation
			// gives true for a timeout; for example stop(100) with no free call returns true after
			// about 100 ms.
			ret = !this.condition.await(time, TimeUnit.MILLISECONDS);
		} catch (InterruptedException ie) {
			this.condition.signal();
			throw ie;
		} finally {
			count --;
			this.lock.unlock();
		}
		return ret;
	}
	
	/**
	 * ストップ(時間指定).
	 * 
	 * @param time 時間が渡されます.
	 * @param unit 指定時間が渡されます.
	 * @return boolean trueの場合、タイムアウト.
	 * @throws InterruptedException
	 */
	public boolean stop(long time, TimeUnit unit) throws InterruptedException {
		if(time <= 0L){
			return stop();
		}
		// A null unit is read as milliseconds, matching stop(long).
		if(unit == null){
			unit = TimeUnit.MILLISECONDS;
		}
		boolean ret = false;
		this.lock.lockInterruptibly();
		try {
			count ++;
			ret = !this.condition.await(time, unit);
		} catch (InterruptedException ie) {
			this.condition.signal();
			throw ie;
		} finally {
			count --;
			this.lock.unlock();
		}
		return ret;
	}
	
	/**
	 * ストップ(時間指定).
	 * 
	 * @param time 時間が渡されます.
	 * @return boolean trueの場合、タイムアウト.
	 * @throws IOException
	 */
	public boolean waitTo(long time) throws IOException {
		try {
			return stop(time);
		} catch (InterruptedException ie) {
			// Callers that only handle IOException get an interrupt as an IOException, carrying
			// the message but not the original exception.
			throw new IOException("割り込みが発生しました");
		}
	}
	
	/**
	 * ストップ(時間指定).
	 * 
	 * @param time 時間が渡されます.
	 * @param unit 指定時間が渡されます.
	 * @return boolean trueの場合、タイムアウト.
	 * @throws IOException
	 */
	public boolean waitTo(long time, TimeUnit unit) throws IOException {
		try {
			return stop(time, unit);
		} catch (InterruptedException ie) {
			throw new IOException("割り込みが発生しました");
		}
	}

	/**
	 * 開放.
	 */
	public void free() {
		this.lock.lock();
		try {
			// Signals only when count shows a thread counted as waiting.
			if(count > 0){
				this.condition.signal();
			}
		} finally {
			this.lock.unlock();
		}
	}
	
	/**
	 * 全ての開放.
	 */
	public void freeAll() {
		this.lock.lock();
		try {
			if(count > 0){
				// Wakes every counted waiter; each still has to take the lock again before its
				// stop call returns.
				this.condition.signalAll();
			}
		} finally {
			this.lock.unlock();
		}
	}

}

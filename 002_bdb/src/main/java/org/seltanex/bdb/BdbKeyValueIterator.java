/*
 * Walks every record of a Berkeley DB JE database through one cursor, exposing each record as the
 * same reused BdbKeyValue. hasNext and next both advance the cursor under the read lock. A flag
 * marks a record that hasNext has already fetched, so next hands it out without moving again.
 * close and remove take the write lock. Reaching the end or any read failure closes the iterator,
 * after which hasNext returns false and next throws NoSuchElementException.
 */
package org.seltanex.bdb;

import com.sleepycat.je.Cursor;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Database;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.locks.Lock;

/**
 * BdbKeyValueIterator.
 */
class BdbKeyValueIterator implements Iterator<BdbKeyValue> {
	private static final CursorConfig CONF = BdbImpl.CURSOR_CONF;

	private Cursor cursor = null;
	private BdbKeyValue kv = null;

	private Lock rsync = null;
	private Lock wsync = null;

	/**
	 * True while kv holds a record that hasNext fetched and next has not yet returned.
	 */
	private boolean flg = false;

	/**
	 * コンストラクタ.
	 *
	 * @param rsync
	 *            読み込み別同期Lockが設定されます.
	 * @param wsync
	 *            書き込み別同期Lockが設定されます.
	 * @param db
	 *            対象のデータベースを設定します.
	 * @throws Exception
	 *             例外.
	 */
	protected BdbKeyValueIterator(
		final Lock rsync, final Lock wsync,
		final Database db) throws Exception {
		this(rsync, wsync, db, null);
	}

	/**
	 * コンストラクタ.
	 *
	 * @param rsync
	 *            読み込み別同期Lockが設定されます.
	 * @param wsync
	 *            書き込み別同期Lockが設定されます.
	 * @param db
	 *            対象のデータベースを設定します.
	 * @param o
	 *            BdbKeyValueが渡されます.
	 * @throws Exception
	 *             例外.
	 */
	protected BdbKeyValueIterator(
		final Lock rsync, final Lock wsync,
		final Database db, final BdbKeyValue o) throws Exception {
		cursor = db.openCursor(null, CONF);
		if (o != null) {
			// A caller-supplied holder is reused as the read buffer, so close later clears it too.
			kv = o;
		} else {
			kv = new BdbKeyValue();
		}
		this.rsync = rsync;
		this.wsync = wsync;
	}

	/**
	 * ファイナライズ.
	 */
	protected void finalize() throws Exception {
		this.close();
	}

	/**
	 * Cursorを閉じる.
	 */
	public void close() {
		if (cursor != null) {
			// Closing the cursor runs under the write lock, like remove. A failure is ignored so
			// the fields below are still reset.
			wsync.lock();
			try {
				cursor.close();
			} catch (Exception e) {
				;
			} finally {
				wsync.unlock();
			}
		}
		if (kv != null) {
			kv.clear();
		}
		cursor = null;
		kv = null;
		flg = false;
	}

	/**
	 * 次のデータが存在するかチェック.
	 *
	 * @return boolean [true]の場合、次データが存在します.
	 */
	public boolean hasNext() {
		// hasNext moves the cursor forward itself. Calling it again before next returns the
		// record already read.
		if (cursor != null) {
			if (flg) {
				return true;
			}
			kv.clear();
			rsync.lock();
			OperationStatus state;
			try {
				// READ_UNCOMMITTED reads without taking record locks, so changes that are not yet
				// committed can be seen.
				state = cursor.getNext(kv.keyEntry(), kv.valueEntry(),
					LockMode.READ_UNCOMMITTED);
			} catch (Exception e) {
				this.close();
				return false;
			} finally {
				rsync.unlock();
			}
			if (OperationStatus.SUCCESS != state) {
				this.close();
				return false;
			}
			flg = true;
			return true;
		}
		return false;
	}

	/**
	 * 次のデータを取得.
	 *
	 * @return BdbKeyValue 次のデータが返されます.
	 */
	public BdbKeyValue next() {
		if (cursor != null) {
			if (!flg) {
				kv.clear();
				rsync.lock();
				OperationStatus state;
				try {
					state = cursor.getNext(kv.keyEntry(), kv.valueEntry(),
						LockMode.READ_UNCOMMITTED);
				} catch (Exception e) {
					this.close();
					throw new NoSuchElementException();
				} finally {
					rsync.unlock();
				}
				if (OperationStatus.SUCCESS != state) {
					this.close();
					throw new NoSuchElementException();
				}
			}
			flg = false;
			// The same kv object is returned on every call and is refilled by the next advance, so
			// a caller that keeps a record must copy it first.
			return kv;
		} else {
			throw new NoSuchElementException();
		}
	}

	/**
	 * カーソル位置のデータを削除.
	 */
	public void remove() {
		if (cursor != null) {
			wsync.lock();
			try {
				// カーソルが指している対象を削除.
				cursor.delete();
			} catch (Exception e) {
				;
			} finally {
				wsync.unlock();
			}
		}
	}
}

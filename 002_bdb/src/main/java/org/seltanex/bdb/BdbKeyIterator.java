/*
 * Walks the keys of a JE database in cursor order through a read-uncommitted cursor, reading each
 * record with a zero-length partial value so only keys are fetched. hasNext fetches ahead and sets
 * flg, and next returns that fetched key or fetches one itself, so hasNext may be called any
 * number of times between next calls. Each cursor step holds the read lock and remove holds the
 * write lock. Reaching the end or any read error closes the cursor and clears kv.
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
 * Bdbキーイテレータ.
 */
class BdbKeyIterator implements Iterator<byte[]> {
	private static final CursorConfig CONF = BdbImpl.CURSOR_CONF;

	private Cursor cursor = null;
	private BdbKeyValue kv = null;
	private Lock rsync = null;
	private Lock wsync = null;
	/**
	 * True while a record fetched by hasNext has not yet been returned by next.
	 */
	private boolean flg = false;

	protected BdbKeyIterator(final Lock rsync, final Lock wsync,
			final Database db) throws Exception {
		this(rsync, wsync, db, null);
	}

	protected BdbKeyIterator(final Lock rsync, final Lock wsync,
			final Database db, final BdbKeyValue o) throws Exception {
		cursor = db.openCursor(null, CONF);
		if (o != null) {
			kv = o;
		} else {
			kv = new BdbKeyValue();
		}
		this.rsync = rsync;
		this.wsync = wsync;
	}

	@Override
	protected void finalize() throws Exception {
		// Closes the cursor when the caller neither iterated to the end nor called close.
		close();
	}

	/**
	 * 破棄.
	 */
	public void close() {
		if (cursor != null) {
			rsync.lock();
			try {
				cursor.close();
			} catch (Exception e) {
			} finally {
				rsync.unlock();
			}
		}
		if (kv != null) {
			kv.clear();
		}
		this.cursor = null;
		this.kv = null;
		this.flg = false;
	}

	@Override
	public boolean hasNext() {
		if (cursor != null) {
			if (flg) {
				return true;
			}
			OperationStatus state;
			kv.clear();
			kv.valueEntry().setPartial(0, 0, true);
			rsync.lock();
			try {
				state = cursor.getNext(kv.keyEntry(), kv.valueEntry(),
						LockMode.READ_UNCOMMITTED);
			} catch (Exception e) {
				close();
				return false;
			} finally {
				rsync.unlock();
			}
			if (OperationStatus.SUCCESS != state) {
				close();
				return false;
			}
			flg = true;
			return true;
		}
		return false;
	}

	@Override
	public byte[] next() {
		if (cursor != null) {
			OperationStatus state;
			if (!flg) {
				kv.clear();
				kv.valueEntry().setPartial(0, 0, true);
				rsync.lock();
				try {
					state = cursor.getNext(kv.keyEntry(), kv.valueEntry(),
							LockMode.READ_UNCOMMITTED);
				} catch (Exception e) {
					close();
					throw new NoSuchElementException();
				} finally {
					rsync.unlock();
				}
				if (OperationStatus.SUCCESS != state) {
					close();
					throw new NoSuchElementException();
				}
			}
			flg = false;
			return kv.getKey();
		}
		throw new NoSuchElementException();
	}

	@Override
	public void remove() {
		if (cursor != null) {
			wsync.lock();
			try {
				// Deletes the record at the cursor, the one last returned by next; any error, such
				// as a delete before the first next, is swallowed.
				cursor.delete();
			} catch (Exception e) {
			} finally {
				wsync.unlock();
			}
		}
	}
}

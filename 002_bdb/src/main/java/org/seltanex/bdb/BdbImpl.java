/*
 * Wraps one non-transactional Berkeley DB JE database, opened in the constructor from the
 * environment held by a BdbManager, behind put, get, remove, containsKey, size and iteration calls
 * that pass keys and values through a reusable BdbKeyValue. A read-write lock orders the calls:
 * reads and counts take the read lock, while writes, deletes and close take the write lock. Each
 * NoLock method repeats its locked twin without locking. Data operations check closeFlag, which
 * starts true and is cleared only after a successful open, so calls on a closed object fail with
 * IOException. Iterators are given both locks and the current database handle.
 */
package org.seltanex.bdb;

import com.sleepycat.je.Cursor;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.Environment;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;

import org.seltanex.util.atomic.AtomicOBJECT;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Bdb処理.
 */
class BdbImpl implements Bdb {

	// cursor config.
	protected static final CursorConfig CURSOR_CONF = new CursorConfig().setReadUncommitted(true);

	private static final boolean _NOT_SORT_KEY = true;

	// BDBjavaマネージャ.
	private final AtomicOBJECT<BdbManager> man = new AtomicOBJECT<BdbManager>();

	// bdb.
	private final AtomicOBJECT<Database> db = new AtomicOBJECT<Database>();

	// bdb db名.
	private final AtomicOBJECT<String> name = new AtomicOBJECT<String>();

	// close Flag.
	private final AtomicBL closeFlag = new AtomicBL(true);

	// sync.
	private final ReentrantReadWriteLock sync = new ReentrantReadWriteLock();
	/**
	 * Read lock taken by get, containsKey and size; also handed out through getRSync and to the
	 * iterators.
	 */
	private final Lock rsync = sync.readLock();
	/**
	 * Write lock taken by put, remove, getToRemove and close; also handed out through getWSync and
	 * to the iterators for cursor deletes.
	 */
	private final Lock wsync = sync.writeLock();

	/**
	 * Private, so instances can only be made through the validating constructor below.
	 */
	private BdbImpl() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param mode
	 *            trueの場合、オブジェクトプーリングをしません。
	 * @param bdbName
	 *            bdbのデータベース名を設定します.
	 * @param manager
	 *            Bdbマネージャを設定します.
	 */
	protected BdbImpl(final boolean mode, String bdbName,
			final BdbManager manager) throws Exception {
		// The name is trimmed inside the same test, so "  users " opens and registers as "users",
		// and a name of only spaces fails as empty.
		if (bdbName == null || (bdbName = bdbName.trim()).length() <= 0
				|| manager == null) {
			throw new IllegalArgumentException("引数は不正です");
		} else if (manager.isDestroy()) {
			throw new IOException("BdbManagerは既にクローズしています");
		}
		// Declared outside the try so the catch can close a database that opened but whose setup
		// then failed.
		Database db = null;
		try {
			// bdbオープン.
			Environment env = manager.env.get();
			DatabaseConfig dbConfig = new DatabaseConfig();
			// Non-transactional, created on first open, one value per key, so a put on an existing
			// key replaces its value.
			dbConfig.setTransactional(false);
			dbConfig.setAllowCreate(true);
			dbConfig.setSortedDuplicates(false);
			dbConfig.setDeferredWrite(BdbManager._DEFERRED_WRITE);
			db = env.openDatabase(null, bdbName, dbConfig);
			// 親情報を設定.
			this.db.set(db);
			this.man.set(manager);
			this.name.set(bdbName);
			// Cleared only after the database is open and the three references are set; until then
			// every data operation rejects the object as closed.
			this.closeFlag.set(false);
			// プーリングモードが有効な場合は登録.
			if (!mode) {
				// Only with mode false is this instance stored in the manager's map under the
				// trimmed name.
				manager.manager.put(bdbName, this);
			}
		} catch (Exception e) {
			// エラー時は開いたものを閉じる.
			if (db != null) {
				try {
					// Close errors are swallowed so the exception that is rethrown is the original
					// one.
					db.close();
				} catch (Exception ee) {
				}
			}
			throw e;
		}
	}

	@Override
	public void close() throws Exception {
		// The flag is set and the references dropped before the write lock is taken, so new calls
		// are rejected at once while close waits for calls that already hold either lock; a second
		// close does nothing.
		if (!closeFlag.get()) {
			closeFlag.set(true);
			Database db = this.db.get();
			this.db.set(null);
			String name = this.name.get();
			this.name.set(null);
			BdbManager man = this.man.get();
			this.man.set(null);
			wsync.lock();
			try {
				try {
					db.close();
				} catch (Exception ee) {
				}
				// プーリングに登録済み情報を削除
				if (name != null && man != null && !man.isDestroy()) {
					man.manager.remove(name);
				}
			} finally {
				wsync.unlock();
			}
		}
	}

	/**
	 * ルートデータを取得.
	 *
	 * @return Database ルートデータが返されます.
	 */
	public Database database() throws Exception {
		if (closeFlag.get()) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		// Returns the raw JE handle; work done on it directly bypasses rsync and wsync.
		return db.get();
	}

	@Override
	public void put(final BdbKeyValue o) throws Exception {
		// Both key and value must be non-null; because BdbKeyValue stores an empty array as null,
		// an empty value is rejected here with IllegalArgumentException.
		if (o == null || !o.isKeyValue()) {
			throw new IllegalArgumentException("引数は不正です");
		} else if (closeFlag.get()) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		final Database db = this.db.get();
		OperationStatus state;
		wsync.lock();
		try {
			state = db.put(null, o.keyEntry(), o.valueEntry());
		} finally {
			wsync.unlock();
		}
		// Any status other than SUCCESS becomes an IOException, thrown after the lock is released.
		if (OperationStatus.SUCCESS != state) {
			throw new IOException("データ追加に失敗しました:" + state);
		}
	}

	/**
	 * Same checks and write as put, but without wsync, for callers that already hold the write
	 * lock from getWSync or need no locking.
	 */
	protected void putNoLock(final BdbKeyValue o) throws Exception {
		if (o == null || !o.isKeyValue()) {
			throw new IllegalArgumentException("引数は不正です");
		} else if (closeFlag.get()) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		final Database db = this.db.get();
		OperationStatus state;
		state = db.put(null, o.keyEntry(), o.valueEntry());
		if (OperationStatus.SUCCESS != state) {
			throw new IOException("データ追加に失敗しました:" + state);
		}
	}

	@Override
	public void put(final BdbKeyValue o, final int offset, final int length)
			throws Exception {
		if (o == null || !o.isKeyValue()) {
			throw new IllegalArgumentException("引数は不正です");
		} else if (closeFlag.get()) {
			throw new IOException("オブジェクトは既にクローズしています");
		} else if (offset < 0 || length <= 0) {
			throw new IOException("オフセット値、長さが不正です");
		}
		final Database db = this.db.get();
		OperationStatus state;
		// In partial mode JE replaces length bytes at offset in the stored value with the entry's
		// data; for example, offset 4, length 2 and a 2-byte value overwrite bytes 4 and 5 of the
		// record.
		o.valueEntry().setPartial(offset, length, true);
		wsync.lock();
		try {
			state = db.put(null, o.keyEntry(), o.valueEntry());
		} finally {
			wsync.unlock();
			// Partial mode is reset in finally so the caller's BdbKeyValue is not left partial for
			// its next use, even if put threw.
			o.valueEntry().setPartial(0, 0, false);
		}
		if (OperationStatus.SUCCESS != state) {
			throw new IOException("データ追加に失敗しました:" + state);
		}
	}

	/**
	 * Unlocked twin of the partial put, with the same reset in finally.
	 */
	protected void putNoLock(final BdbKeyValue o, final int offset,
			final int length) throws Exception {
		if (o == null || !o.isKeyValue()) {
			throw new IllegalArgumentException("引数は不正です");
		} else if (closeFlag.get()) {
			throw new IOException("オブジェクトは既にクローズしています");
		} else if (offset < 0 || length <= 0) {
			throw new IOException("オフセット値、長さが不正です");
		}
		final Database db = this.db.get();
		OperationStatus state;
		o.valueEntry().setPartial(offset, length, true);
		try {
			state = db.put(null, o.keyEntry(), o.valueEntry());
		} finally {
			o.valueEntry().setPartial(0, 0, false);
		}
		if (OperationStatus.SUCCESS != state) {
			throw new IOException("データ追加に失敗しました:" + state);
		}
	}

	@Override
	public boolean remove(final BdbKeyValue o) throws Exception {
		if (o == null || !o.isKey()) {
			throw new IllegalArgumentException("引数は不正です");
		} else if (closeFlag.get()) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		final Database db = this.db.get();
		OperationStatus state;
		wsync.lock();
		try {
			state = db.delete(null, o.keyEntry());
		} finally {
			wsync.unlock();
		}
		// A missing key gives NOTFOUND from delete, which becomes false rather than an exception.
		return OperationStatus.SUCCESS != state ? false : true;
	}

	/**
	 * Unlocked twin of remove.
	 */
	protected boolean removeNoLock(final BdbKeyValue o) throws Exception {
		if (o == null || !o.isKey()) {
			throw new IllegalArgumentException("引数は不正です");
		} else if (closeFlag.get()) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		final Database db = this.db.get();
		OperationStatus state;
		state = db.delete(null, o.keyEntry());
		return OperationStatus.SUCCESS != state ? false : true;
	}

	@Override
	public boolean get(final BdbKeyValue o) throws Exception {
		if (o == null || !o.isKey()) {
			throw new IllegalArgumentException("引数は不正です");
		} else if (closeFlag.get()) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		final Database db = this.db.get();
		// The value is cleared first so it does not keep data from an earlier call.
		o.setValue(null);
		OperationStatus state;
		rsync.lock();
		try {
			state = db.get(null, o.keyEntry(), o.valueEntry(),
					LockMode.READ_UNCOMMITTED);
		} finally {
			rsync.unlock();
		}
		return OperationStatus.SUCCESS != state ? false : true;
	}

	/**
	 * Unlocked twin of get.
	 */
	protected boolean getNoLock(final BdbKeyValue o) throws Exception {
		if (o == null || !o.isKey()) {
			throw new IllegalArgumentException("引数は不正です");
		} else if (closeFlag.get()) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		final Database db = this.db.get();
		o.setValue(null);
		OperationStatus state;
		state = db.get(null, o.keyEntry(), o.valueEntry(),
				LockMode.READ_UNCOMMITTED);
		return OperationStatus.SUCCESS != state ? false : true;
	}

	@Override
	public boolean get(final BdbKeyValue o, final int offset, final int length)
			throws Exception {
		if (o == null || !o.isKey()) {
			throw new IllegalArgumentException("引数は不正です");
		} else if (offset < 0 || length <= 0) {
			return false;
		} else if (closeFlag.get()) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		final Database db = this.db.get();
		o.setValue(null);
		OperationStatus state;
		// Reads only length bytes starting at offset; for example, offset 10 and length 4 return
		// value bytes 10 to 13.
		o.valueEntry().setPartial(offset, length, true);
		rsync.lock();
		try {
			state = db.get(null, o.keyEntry(), o.valueEntry(),
					LockMode.READ_UNCOMMITTED);
		} finally {
			rsync.unlock();
			o.valueEntry().setPartial(0, 0, false);
		}
		return OperationStatus.SUCCESS != state ? false : true;
	}

	/**
	 * Unlocked twin of the partial get, with the same reset in finally.
	 */
	protected boolean getNoLock(final BdbKeyValue o, final int offset,
			final int length) throws Exception {
		if (o == null || !o.isKey()) {
			throw new IllegalArgumentException("引数は不正です");
		} else if (offset < 0 || length <= 0) {
			return false;
		} else if (closeFlag.get()) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		final Database db = this.db.get();
		o.setValue(null);
		OperationStatus state;
		o.valueEntry().setPartial(offset, length, true);
		try {
			state = db.get(null, o.keyEntry(), o.valueEntry(),
					LockMode.READ_UNCOMMITTED);
		} finally {
			o.valueEntry().setPartial(0, 0, false);
		}
		return OperationStatus.SUCCESS != state ? false : true;
	}

	@Override
	public boolean getToRemove(final BdbKeyValue o)
			throws Exception {
		if (o == null || !o.isKey()) {
			throw new IllegalArgumentException("引数は不正です");
		} else if (closeFlag.get()) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		final Database db = this.db.get();
		Cursor cursor = null;
		// Lookup and delete run on one cursor under the write lock, so no locked writer can change
		// the record between the read and the delete; the found value stays in o's value entry.
		wsync.lock();
		try {
			// データを参照
			cursor = db.openCursor(null, CURSOR_CONF);
			OperationStatus state;
			state = cursor.getSearchKey(o.keyEntry(), o.valueEntry(),
					LockMode.READ_UNCOMMITTED);
			if (OperationStatus.SUCCESS != state) {
				// A missing key returns false, and the finally block still closes the cursor and
				// releases the lock.
				return false;
			}
			// データを削除.
			cursor.delete();
		} finally {
			if (cursor != null) {
				try {
					// Cursor close errors are ignored so the unlock below always runs.
					cursor.close();
				} catch (Exception e) {
				}
			}
			wsync.unlock();
		}
		return true;
	}

	/**
	 * Unlocked twin of getToRemove.
	 */
	protected boolean getToRemoveNoLock(final BdbKeyValue o)
			throws Exception {
		if (o == null || !o.isKey()) {
			throw new IllegalArgumentException("引数は不正です");
		} else if (closeFlag.get()) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		final Database db = this.db.get();
		Cursor cursor = null;
		try {
			// データを参照
			cursor = db.openCursor(null, CURSOR_CONF);
			OperationStatus state;
			state = cursor.getSearchKey(o.keyEntry(), o.valueEntry(),
					LockMode.READ_UNCOMMITTED);
			if (OperationStatus.SUCCESS != state) {
				return false;
			}
			// データを削除.
			cursor.delete();
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}
		return true;
	}

	@Override
	public boolean containsKey(final BdbKeyValue o) throws Exception {
		if (o == null || !o.isKey()) {
			throw new IllegalArgumentException("引数は不正です");
		} else if (closeFlag.get()) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		final Database db = this.db.get();
		OperationStatus state;
		// A zero-length partial read asks JE for no value bytes, so only the key's presence is
		// tested.
		o.valueEntry().setPartial(0, 0, true);
		rsync.lock();
		try {
			state = db.get(null, o.keyEntry(), o.valueEntry(),
					LockMode.READ_UNCOMMITTED);
		} finally {
			rsync.unlock();
		}
		// setValue(null) also turns partial mode off, leaving o with no value after the check.
		o.setValue(null);
		return OperationStatus.SUCCESS != state ? false : true;
	}

	/**
	 * Unlocked twin of containsKey.
	 */
	protected boolean containsKeyNoLock(final BdbKeyValue o) throws Exception {
		if (o == null || !o.isKey()) {
			throw new IllegalArgumentException("引数は不正です");
		} else if (closeFlag.get()) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		final Database db = this.db.get();
		OperationStatus state;
		o.valueEntry().setPartial(0, 0, true);
		state = db.get(null, o.keyEntry(), o.valueEntry(),
				LockMode.READ_UNCOMMITTED);
		o.setValue(null);
		return OperationStatus.SUCCESS != state ? false : true;
	}

	@Override
	public Iterator<byte[]> keys() throws Exception {
		// Passing null makes the iterator use its own BdbKeyValue.
		return keys(null);
	}

	@Override
	public Iterator<byte[]> keys(final BdbKeyValue o) throws Exception {
		if (closeFlag.get()) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		// When o is given, the iterator reads into o's entries and clears them at each step and on
		// close.
		return new BdbKeyIterator(rsync, wsync, db.get(), o);
	}

	@Override
	public Iterator<BdbKeyValue> keyValues() throws Exception {
		return keyValues(null);
	}

	@Override
	public Iterator<BdbKeyValue> keyValues(final BdbKeyValue o) throws Exception {
		if (closeFlag.get()) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		// Hands the locks and the current database to BdbKeyValueIterator, with o passed through
		// unchanged.
		return new BdbKeyValueIterator(rsync, wsync, db.get(), o);
	}

	@Override
	public long size() throws Exception {
		if (closeFlag.get()) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		final Database db = this.db.get();
		long ret;
		rsync.lock();
		try {
			// count() runs under the read lock; sizeNoLock runs it without one.
			ret = db.count();
		} finally {
			rsync.unlock();
		}
		return ret;
	}

	protected long sizeNoLock() throws Exception {
		if (closeFlag.get()) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		final Database db = this.db.get();
		long ret;
		ret = db.count();
		return ret;
	}

	@Override
	public String getName() throws Exception {
		if (closeFlag.get()) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		return name.get();
	}

	@Override
	public Lock getRSync() {
		// Returns the same lock objects used internally, so callers can hold them around several
		// NoLock calls.
		return rsync;
	}

	@Override
	public Lock getWSync() {
		return wsync;
	}

	public BdbKeyValue getBdbKeyValue() {
		// Delegates to BdbManager and does not check closeFlag.
		return BdbManager.getBdbKeyValue();
	}

	public boolean isClose() {
		// True both before the constructor finishes opening and after close.
		return closeFlag.get();
	}

}

/*
 * Implements a bounded FIFO queue over TransactionBdb, storing each element under an 8-byte key
 * made from a growing sequence number, plus two reserved keys for the head position and the last
 * issued sequence. offer, poll, peek and iterator each first take the store's write lock through
 * startTransaction and keep it until commit or rollback, so callers must end each run of calls
 * with one of those to release the lock and write or drop the staged changes. poll, peek and the
 * iterator scan forward from the head position to the last sequence, skipping positions that hold
 * nothing.
 */
package org.seltanex.bdb;

import org.seltanex.util.ConvertParam;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;

/**
 * キュー機能パック.
 */
public class TransactionQueue {
	// 対象のBDB.
	private TransactionBdb bdb = null;

	// 最大の格納数.
	private long max = -1L;

	// 警告要素.
	private double warning = 0.0;
	/**
	 * Element count at which isWarning turns true.
	 */
	private long warnLen;

	// トランザクションフラグ.
	private boolean transactionFlag = false;

	// 名前.
	private String name = null;

	// Queue用な排他ロックオブジェクト.
	private Lock wsync = null;

	// byte[8]データ.
	protected final byte[] tmpBin = new byte[8];

	// 最初の位置を管理するキー名.
	private static final byte[] FIRST_NAME = new byte[] { '_', '$', 'f', 'i',
			'r', 's', 't', 'P', 'o', 's', '$', '_' };

	// 最後の位置を管理するキー名.
	private static final byte[] LAST_NAME = new byte[] { '_', '$', 'l', 'a',
			's', 't', 'P', 'o', 's', '$', '_' };

	/**
	 * コンストラクタ.
	 * 
	 * @param kv
	 *            [BdbKeyValue]キーバリューオブジェクトを設定します.
	 * @param bdb
	 *            [Bdb]トランザクションBDBを設定します.
	 */
	public TransactionQueue(final BdbKeyValue kv, final Bdb bdb)
			throws Exception {
		this(kv, bdb, Integer.MAX_VALUE, 0.75d);
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param kv
	 *            [BdbKeyValue]キーバリューオブジェクトを設定します.
	 * @param bdb
	 *            [Bdb]トランザクションBDBを設定します.
	 * @param max
	 *            [long]格納できる数を設定します. 範囲：128以上.
	 * @param warning
	 *            [double]警告レベルを設定します. 範囲 0.25以上.
	 */
	public TransactionQueue(final BdbKeyValue kv, final Bdb bdb,
			final long max, final double warning) throws Exception {
		if (bdb == null || bdb.isClose() || max < 128 || warning < 0.25d) {
			if (bdb == null || bdb.isClose()) {
				throw new IllegalArgumentException("不正にbdbマネージャが設定されています");
			} else if (max < 128) {
				throw new IllegalArgumentException("最大格納数は、128以上を設定してください");
			} else if (warning < 0.25) {
				throw new IllegalArgumentException("警告値は、25%以上を設定してください");
			}
		}
		// 値を設定.
		this.max = max;
		this.warning = warning;
		// Example: max 1000 and warning 0.8 give 800; the default Integer.MAX_VALUE and 0.75 give
		// 1610612735 after truncation.
		this.warnLen = (long) ((double) max * warning); // 警告サイズ換算.

		this.name = bdb.getName();
		this.wsync = bdb.getWSync();

		this.bdb = new TransactionBdb(kv, bdb);

		// 初期作業.
		wsync.lock();
		// Under the write lock the two position keys are seeded from the zeroed tmpBin only when
		// missing, so reopening an existing queue keeps its positions; commit runs only if
		// something was seeded.
		Arrays.fill(tmpBin, (byte) 0);
		try {
			int n = 0;
			if (!this.bdb.containsKey(FIRST_NAME)) {
				this.bdb.put(FIRST_NAME, tmpBin);
				n++;
			}
			if (!this.bdb.containsKey(LAST_NAME)) {
				this.bdb.put(LAST_NAME, tmpBin);
				n++;
			}
			if (n > 0) {
				this.bdb.commit();
			}
		} finally {
			wsync.unlock();
		}
	}

	/**
	 * オブジェクト解放.
	 */
	@Override
	protected void finalize() throws Exception {
		close();
	}

	/**
	 * 閉じる.
	 */
	public void close() {
		if (bdb != null) {
			bdb.close();
		}
		this.bdb = null;
		this.max = -1L;
		this.warning = 0.0d;
		this.warnLen = 0L;
		this.name = null;
		// The lock is released only while a transaction is open, since startTransaction is the
		// only place that keeps it held; closing the inner TransactionBdb first drops staged
		// changes.
		if (wsync != null && transactionFlag) {
			wsync.unlock();
			transactionFlag = false;
		}
		this.wsync = null;
	}

	/**
	 * クローズしているか判別.
	 * 
	 * @return true の場合、クローズしています.
	 */
	public boolean isClose() {
		if (bdb != null && !bdb.isClose()) {
			return false;
		}
		return true;
	}

	/**
	 * トランザクションを開始させます.
	 */
	public void startTransaction() throws Exception {
		if (isClose()) {
			throw new IOException("オブジェクトは既に破棄されています");
		}
		// A second call inside an open transaction does not lock again, so one commit or rollback
		// releases it.
		if (transactionFlag == false) {
			wsync.lock();
			transactionFlag = true;
		}
	}

	/**
	 * コミットを行います.
	 */
	public void commit() throws Exception {
		if (isClose()) {
			throw new IOException("オブジェクトは既に破棄されています");
		}
		if (transactionFlag == true) {
			// If bdb.commit throws, the flag stays set and the lock stays held until rollback or
			// close.
			bdb.commit();
			transactionFlag = false;
			wsync.unlock();
		}
	}

	/**
	 * ロールバックを行います.
	 */
	public void rollback() throws Exception {
		if (isClose()) {
			throw new IOException("オブジェクトは既に破棄されています");
		}
		if (transactionFlag == true) {
			bdb.rollback();
			transactionFlag = false;
			wsync.unlock();
		}
	}

	/**
	 * キューにデータを追加.
	 * 
	 * @param value
	 *            [binary]キューデータを設定します.
	 */
	public void offer(final byte[] value) throws Exception {
		if (value == null || value.length <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// The transaction opens before the capacity check, so a full queue throws with the lock
		// still held; length also counts elements staged earlier in this transaction.
		startTransaction();
		if (length() >= max) {
			throw new IOException(bdb.getName() + ":キューは満杯です");
		}
		// キーを取得.
		bdb.put(_getSequence(), value);
	}

	/**
	 * キューのデータを削除しながら取得.
	 * 
	 * @return [binary]値が返されます.
	 */
	public byte[] poll() throws Exception {
		startTransaction();

		long first = _getFirstPos();
		long last = _getLastPos();
		byte[] ret;

		// The first position that still holds a value is removed and stored as the new head, so
		// the next poll starts there, finds it already removed and moves on.
		for (; last >= first; first++) {
			ConvertParam.convertLong(tmpBin, 0, first);
			// tmpBin can be rebuilt every round because remove stores its own copy of the key.
			if ((ret = bdb.remove(tmpBin)) != null) {
				_putFirstPos(first);
				return ret;
			}
		}
		return null;
	}

	/**
	 * キューのデータを取得.
	 * 
	 * @return [binary]値が返されます.
	 */
	public byte[] peek() throws Exception {
		startTransaction();

		long first = _getFirstPos();
		long last = _getLastPos();
		byte[] ret;

		for (; last >= first; first++) {
			ConvertParam.convertLong(tmpBin, 0, first);
			// Same scan as poll but read-only, so the head position is left unchanged.
			if ((ret = bdb.get(tmpBin)) != null) {
				return ret;
			}
		}
		return null;
	}

	/**
	 * イテレータを取得.
	 * 
	 */
	public Iterator<byte[]> iterator() throws Exception {
		// The transaction opened here stays open while the iterator is in use and ends only with
		// commit or rollback on this queue.
		startTransaction();

		// イテレータを作成.
		return new TransactionQueueIterator(this, bdb, _getFirstPos());
	}

	/**
	 * キューの長さを取得.
	 * 
	 * @return long キュー数が返されます.
	 */
	public long length() throws Exception {
		if (isClose()) {
			throw new IOException("オブジェクトは既に破棄されています");
		}
		// The store size includes the two reserved position keys, hence the subtraction.
		return bdb.size() - 2L;
	}

	/**
	 * キューの設定最大長を取得.
	 * 
	 * @return long キュー数が返されます.
	 */
	public long getMaxLength() throws Exception {
		if (isClose()) {
			throw new IOException("オブジェクトは既に破棄されています");
		}
		return max;
	}

	/**
	 * 警告パーセンテージを取得.
	 * 
	 * @return double パーセンテージが返されます.
	 */
	public double getWarning() throws Exception {
		if (isClose()) {
			throw new IOException("オブジェクトは既に破棄されています");
		}
		return warning;
	}

	/**
	 * 名前を取得する.
	 * 
	 * @return String 名前が返されます.
	 */
	public String getName() throws Exception {
		if (isClose()) {
			throw new IOException("オブジェクトは既に破棄されています");
		}
		return name;
	}

	/**
	 * 警告判別.
	 * 
	 * @return boolean true の場合、警告で制限されている量を超えています.
	 */
	public boolean isWarning() throws Exception {
		if (isClose()) {
			throw new IOException("オブジェクトは既に破棄されています");
		}
		if (warnLen <= length()) {
			return true;
		}
		return false;
	}

	// 現在のシーケンスID(最後) + 1を最後の位置として設定し、返却.
	private byte[] _getSequence() throws Exception {
		final byte[] b = bdb.get(LAST_NAME);
		long ret = ConvertParam.convertLong(0, b);
		if (ret >= Long.MAX_VALUE) {
			throw new IOException("Long(64bit)のシーケンスIDが枯渇しました");
		}
		// Example: a stored last position of 5 yields 6, which is written back as the new last
		// position and returned as the element's key.
		ret = ret + 1;
		byte[] bb = ConvertParam.convertLong(ret);
		bdb.put(LAST_NAME, bb);
		return bb;
	}

	// 最初の位置を取得.
	protected long _getFirstPos() throws Exception {
		return ConvertParam.convertLong(0, bdb.get(FIRST_NAME));
	}

	// 最後の位置を取得.
	protected long _getLastPos() throws Exception {
		return ConvertParam.convertLong(0, bdb.get(LAST_NAME));
	}

	// 最初の位置を設定.
	protected void _putFirstPos(final long pos) throws Exception {
		// Overwrites the shared tmpBin, so poll calls this only after its remove is finished with
		// the key built there.
		ConvertParam.convertLong(tmpBin, 0, pos);
		bdb.put(FIRST_NAME, tmpBin);
	}
}

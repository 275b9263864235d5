/*
 * Keeps a fixed-size ring of byte records in a memory-mapped file, so the queued records stay in
 * the file between instances that open the same name. The mapped region starts with a 16-byte
 * header: the next write slot at offset 0, the record count at 4 and an ID counter at 8. After the
 * header come rollLength slots of dataLength plus 12 bytes each. put claims a slot through wpos
 * and fills it with putBinary, while get consumes the oldest slot through rpos. get(no), search
 * and write read slots in place with getBinary, and the public methods that touch the header or
 * the slots do so under one ReentrantLock.
 */
package org.seltanex.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import org.seltanex.util.atomic.AtomicBOOL;

/**
 * シリアライズロール処理.
 * 
 * metaファイル.
 * [0:int]次の書き込み位置.
 * [4:int]現在要素数.
 * [8:long]連番番号.
 * 
 * [16:SerializeRollData]
 *     ：
 * 
 * SerializeRollData:
 * 　[0:long]連番ID.
 *   [8:int]データ長
 *   [12:byte]バイナリデータ.
 *     ：
 * 
 */
public class SerializeRoll {
	// デフォルトのデータ長.
	// データ長の初期値設定値を512に設定.
	private final static int DEFAULT_DATA_LENGTH = 512;

	// デフォルトのロール長.
	// ロール内で保持出来る初期値の数.
	private final static int DEFAULT_ROLL_LENGTH = 256;

	// デフォルトTimeout値.
	private final static long DEFAULT_TIMEOUT = 1500;

	// ヘッダー長.
	private static final int HEADER_LENGTH = 16;

	// データヘッダー長.
	private static final int DATA_HEADER_LENGTH = 12;

	// 出力対象のファイル情報.
	private RandomAccessFile rand = null;
	/**
	 * Mapped view of the whole file. Every header and slot access in this class is an absolute get
	 * or put at a computed offset, so the buffer's own position is never used.
	 */
	private MappedByteBuffer map = null;

	// データの１件分の長さ.
	private int dataLength = -1;

	// ロール長.
	private int rollLength = -1;

	// データタイムアウト値.
	private long timeout = -1L;

	// 排他制御(同期).
	private final ReentrantLock sync = new ReentrantLock();

	// オープンフラグ.
	private final AtomicBOOL openFlag = new AtomicBOOL();

	/**
	 * コンストラクタ.
	 * 
	 * @param name
	 *            ファイル名を設定します.
	 * @param timeout
	 *            出力ファイル用のタイムアウト値を設定します(ミリSec).
	 *            timeout値を-1に設定した場合、あるいは 次の出力
	 *            データを格納するための領域が無い場合、Exceptionが出ます.
	 * @param data
	 *            情報を格納するバッファサイズを設定します. これはSerilizビットデータを出力する ための、１単位分のバッファサイズです.
	 * @param length
	 *            情報を格納するためのバッファテーブルサイズを設定します.
	 *            このテーブル数分がこのクラスのキューバッファ内が構築します. -1を設定した場合は、デフォ設定値が使用されます.
	 */
	public SerializeRoll(final String name) throws Exception {
		// Uses the defaults of 256 slots, 512 data bytes per slot and a 1500 ms wait for a free
		// slot; -1 tells the full constructor to pick the defaults.
		this(name, -1, -1, DEFAULT_TIMEOUT);
	}

	public SerializeRoll(final String name, final int length) throws Exception {
		this(name, length, -1, DEFAULT_TIMEOUT);
	}

	public SerializeRoll(final String name, final int length, final int data)
			throws Exception {
		this(name, length, data, DEFAULT_TIMEOUT);
	}

	public SerializeRoll(String name, int length, int data, long timeout)
			throws Exception {
		// The name is trimmed before it is used as the file path, and a null or blank name is
		// rejected.
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("ファイル名が設定されていません");
		}

		if (length <= 0) {
			length = DEFAULT_ROLL_LENGTH;
		}
		if (data <= 0) {
			data = DEFAULT_DATA_LENGTH;
		}
		// Any timeout of 0 or less becomes 0, which makes put throw TimeoutException at once when
		// the ring is full instead of waiting.
		if (timeout <= 0L) {
			timeout = 0L;
		}
		// Bytes for all slots: each slot is a 12-byte record header (8-byte ID, 4-byte length)
		// plus data bytes. With the defaults this is 256 * (512 + 12) = 134144, and the mapping
		// adds the 16-byte file header for 134160 bytes.
		final int maxLen = length * (data + DATA_HEADER_LENGTH);

		// 「rw」... ファイル読み込み、書き込みのオプション.
		// 「rws」...コンテンツとメタデータの同期.
		// 「rwd」...コンテンツのみの同期.
		// 別途、ForceでSync同期を取る.
		RandomAccessFile r = null;
		MappedByteBuffer m = null;
		try {
			r = new RandomAccessFile(name, "rw");
			// force(false) asks the channel to write pending content changes to storage without
			// requiring file metadata to be written; the file is opened in plain rw mode, so the
			// open mode itself adds no syncing.
			r.getChannel().force(false);
			// A READ_WRITE mapping larger than the file grows the file to that size. An existing
			// file keeps its header, so its write index, count and ID counter carry on from where
			// they were.
			m = r.getChannel().map(FileChannel.MapMode.READ_WRITE, 0L,
					maxLen + HEADER_LENGTH);
		} catch (Exception e) {
			// If opening or mapping fails, the file is closed here before the exception is
			// rethrown, so no handle stays open for an instance that was never built.
			if (r != null) {
				try {
					r.close();
				} catch (Exception es) {
				}
			}
			throw e;
		}

		// 設定.
		this.rand = r;
		this.map = m;
		this.dataLength = data;
		this.rollLength = length;
		this.timeout = timeout;

		// オープン状態に設定.
		openFlag.set(true);
	}

	// [メモリ破棄]
	// 破棄時呼び出し処理.
	protected void finalize() throws Exception {
		// 解放.
		destroy();
	}

	// [書き込み位置取得]
	private int wpos() {
		// 現在長.
		final int len = map.getInt(4) + 1;
		// 範囲外の場合.
		if (len > rollLength) {
			// 現在要素一杯の為、書き込み位置無し.
			return -1;
		}
		// 現在位置を取得.
		final int ret = map.getInt(0);
		// 次の現在位置を取得.
		int pos = ret + 1;
		// 範囲チェック.
		if (pos >= rollLength) {
			// Wraps the write index: with rollLength 4 and current slot 3, the next index is 4,
			// which becomes 0.
			pos = 0;
		}
		// 次の位置、要素数を設定.
		map.putInt(0, pos);
		// The header changes only after the full check has passed, so when the count already
		// equals rollLength, wpos returns -1 and leaves the header as it was. The slot returned is
		// the one held before the advance.
		map.putInt(4, len);
		// 現在位置を返す.
		return ret;
	}

	// [読み取り位置取得]
	private int rpos() {
		// 現在長.
		final int len = map.getInt(4);
		// 範囲チェック.
		if (len <= 0) {
			// An empty ring (count 0) yields -1, so get reports that no record could be read.
			return -1;
		}
		// 現在ポジションを取得.
		final int pos = map.getInt(0);
		// 対象値を取得.
		int ret = pos - len;
		// 範囲チェック.
		if (ret < 0) {
			// The oldest slot is the write index minus the count, wrapped around. For example,
			// rollLength 4, write index 1 and count 2 give 1 - 2 = -1, which is slot 3. Lowering
			// the count below consumes that slot and leaves the write index alone.
			ret = rollLength + ret;
		}
		// 長さを設定.
		map.putInt(4, len - 1);
		// 位置を返す.
		return ret;
	}

	// [読み取り位置取得]
	private int rpos(int no) {
		// 現在長.
		final int len = map.getInt(4) - no;
		// 範囲チェック.
		if (len <= 0) {
			// Counts no records past the oldest. With count 3, no 0 is the oldest slot and no 2
			// the newest; no 3 or more returns -1.
			return -1;
		}
		// 現在ポジションを取得.
		final int pos = map.getInt(0);
		// 対象値を取得.
		int ret = pos - len;
		// 範囲チェック.
		if (ret < 0) {
			// Same wrap as rpos, but the count is not changed, so reading by offset consumes
			// nothing.
			ret = rollLength + ret;
		}
		// 位置を返す.
		return ret;
	}

	// [現在長取得]
	private int len() {
		// 現在長を取得.
		return map.getInt(4);
	}

	// [連番取得]
	private long newId() {
		// Returns the stored counter and saves the next value. After Long.MAX_VALUE it goes back
		// to 0, so issued IDs stay non-negative, as put and write require.
		long ret = map.getLong(8);
		long n = ret;
		if (n >= Long.MAX_VALUE) {
			n = 0L;
		} else {
			n++;
		}
		map.putLong(8, n);
		return ret;
	}

	// [バイナリ内容追加]
	private void putBinary(int pos, long id, byte[] bin) {
		int len = bin.length;
		// Byte offset of a slot: slot index times (dataLength + 12), plus the 16-byte file header.
		// With dataLength 512, slot 2 starts at 2 * 524 + 16 = 1064.
		int off = (pos * (dataLength + DATA_HEADER_LENGTH)) + HEADER_LENGTH;
		// id情報を設定.
		map.putLong(off, id);
		off += 8;
		// バイナリ内容長.
		map.putInt(off, len);
		off += 4;
		// データ設定.
		for (int i = 0; i < len; i++) {
			// Bytes are copied one at a time with absolute puts. put and write have already
			// checked that the length is below dataLength, so the copy stays inside the slot.
			map.put(off + i, bin[i]);
		}
	}

	// [バイナリ内容取得]
	private boolean getBinary(SerializeRollElement em, int pos) {
		int off = (pos * (dataLength + DATA_HEADER_LENGTH)) + HEADER_LENGTH;
		long id = map.getLong(off);
		off += 8;
		// 情報を取得.
		int len = map.getInt(off);
		// A stored length of 0 or less, or of dataLength or more, marks a slot with no readable
		// record: false is returned and out is left untouched. put only accepts lengths from 1 to
		// dataLength - 1, so every record it writes passes this check.
		if (len <= 0 || dataLength <= len) {
			return false;
		}
		byte[] ret = new byte[len];
		off += 4;
		// バイナリ内容取得.
		for (int i = 0; i < len; i++) {
			ret[i] = map.get(off + i);
		}
		// out is filled only on success. Its position is the slot index, which can later be passed
		// to write to overwrite that record.
		em.setBinary(ret);
		em.setId(id);
		em.setPosition(pos);
		return true;
	}

	/**
	 * バッファの情報を破棄します(Finalizeでも実行されます)
	 */
	public void destroy() {
		// 使用されている場合.
		if (rand != null) {
			// Closing under the lock means no put, get or search is in the middle of a slot access
			// when the file is closed. The check on rand comes first, so a second destroy,
			// including the one from finalize, does nothing.
			final ReentrantLock lock = this.sync;
			lock.lock();
			try {
				// 閉じる.
				try {
					// 閉じる.
					rand.close();
				} catch (Exception e) {
				}
				// クリア.
				this.map = null;
				// put, get and get(no) and search test rand under the lock and throw IOException
				// once it is null.
				this.rand = null;

				// オープンフラグをオフ.
				openFlag.set(false);
			} finally {
				lock.unlock();
			}
		}
	}

	/**
	 * 使用状態を取得.
	 * 
	 * @return boolean [true]の場合、使用されています.
	 */
	public boolean isUse() {
		return openFlag.get();
	}

	/**
	 * ID情報を取得します. これはオブジェクト全体で共通のID情報です. 512byte以上あるデータを出力する場合を想定して、
	 * 事前にIDを発行して、何点かに分離して、データを送る場合
	 * 
	 * @return long IDを取得します.
	 */
	public long getId() throws Exception {
		long ret = -1L;
		// 排他ロック.
		final ReentrantLock lock = this.sync;
		lock.lock();
		try {
			// Issues an ID without storing a record, so a caller can send data larger than one
			// slot as several put calls that share it. The counter lives in the file header, so it
			// continues after the file is reopened.
			ret = newId();
		} finally {
			lock.unlock();
		}
		return ret;
	}

	/**
	 * 出力処理.
	 * 
	 * @param out
	 *            出力の戻り値を設定します.
	 *            設定されたクラスのインスタンスに情報を格納します.
	 * @param id
	 *            出力オブジェクトのIDを設定します.
	 * @param data
	 *            出力内容を設定します.
	 * @return [true]の場合、最終の内容が取得出来ました.
	 *         [false]の場合、最終の内容は取得出来ませんでした.
	 */
	public boolean put(SerializeRollElement out, final long id, byte[] data)
			throws TimeoutException, Exception {
		// 引数のチェック.
		if (id < 0L) {
			throw new IllegalArgumentException("IDは規定外の値です:" + id);
		} else if (data == null || data.length <= 0) {
			throw new IllegalArgumentException("入力データが存在しません");
		} else if (data.length >= dataLength) {
			// A length equal to dataLength is also rejected, since getBinary refuses to read such
			// a record back.
			throw new IllegalArgumentException("入力データは長すぎます(max:" + dataLength
					+ ")");
		}
		boolean ret = false;
		// タイムアウト値用の変数を初期化.
		long time = -1L;
		// Retry loop: each pass takes the lock and tries to claim a slot. While the ring is full,
		// the pass releases the lock and the next one first sleeps 100 ms, giving get a chance to
		// free a slot.
		do {
			// 初回のケース以外は、100ミリSecスリーブする.
			if (time != -1L) {
				Thread.sleep(100L);
			}
			// 排他ロック.
			final ReentrantLock lock = this.sync;
			lock.lock();
			try {
				if (rand == null) {
					throw new IOException("オブジェクトは既に閉じられています");
				}
				// 書き込みポジションを取得.
				int pos = wpos();
				if (pos == -1) {
					// 初回、失敗の場合.
					if (time == -1L) {
						// タイムアウト値が 0 以下の場合は、即座にExceptionを発生.
						if (timeout <= 0L) {
							throw new TimeoutException("データの設定に失敗しました");
						}
						// The deadline is set on the first failure, so the wait counts from then.
						// With the default 1500 ms, roughly 15 retries happen before
						// TimeoutException.
						time = System.currentTimeMillis() + timeout;
					} else if (time <= System.currentTimeMillis()) {
						// タイムアウト発生.
						throw new TimeoutException("データの設定に失敗しました");
					}
					// continue goes to the loop condition, which is always true, after the finally
					// block has unlocked, so the next pass sleeps before retrying.
					continue;
				}
				// 事前に取得出来るデータがある場合.
				if (getBinary(out, pos) == false) {
					out.clear();
				} else {
					ret = true;
				}

				// 書き込み処理.
				putBinary(pos, id, data);
				// ループを抜ける.
				break;
			} finally {
				lock.unlock();
			}
		} while (true);
		return ret;
	}

	/**
	 * 最終データを取得して、直前データを削除します.
	 * 
	 * @param out
	 *            出力の戻り値を設定します.
	 *            設定されたクラスのインスタンスに情報を格納します.
	 * @return [true]の場合、最終の内容が取得出来ました.
	 *         [false]の場合、最終の内容は取得出来ませんでした.
	 */
	public boolean get(SerializeRollElement out) throws Exception {
		boolean ret = false;
		// 排他ロック.
		final ReentrantLock lock = this.sync;
		lock.lock();
		try {
			if (rand == null) {
				throw new IOException("オブジェクトは既に閉じられています");
			}
			// 読み取りポジションを取得.
			int pos = rpos();
			if (pos != -1) {
				// データの取得に成功した場合.
				ret = getBinary(out, pos);
			}
		} finally {
			lock.unlock();
		}
		return ret;
	}

	/**
	 * 後方のデータ情報を先頭の要素を基点として、取得します.
	 * 
	 * @param out
	 *            出力の戻り値を設定します.
	 *            設定されたクラスのインスタンスに情報を格納します.
	 * @param no
	 *            先頭を基点とした、取得位置を設定します.
	 *            基点は 0 で、それ以上はその番号からのデータを取得してきます.
	 * @return [true]の場合、最終の内容が取得出来ました.
	 *         [false]の場合、最終の内容は取得出来ませんでした.
	 */
	public boolean get(SerializeRollElement out, int no)
			throws Exception {
		// 範囲外の場合は、失敗.
		if (no < 0 || no >= rollLength) {
			// An offset outside 0 to rollLength - 1 fails without locking. An offset inside that
			// range but at or past the current count fails in rpos(no).
			return false;
		}
		boolean ret = false;
		// 排他ロック.
		final ReentrantLock lock = this.sync;
		lock.lock();
		try {
			if (rand == null) {
				throw new IOException("オブジェクトは既に閉じられています");
			}
			// 読み取りポジションを取得.
			int pos = rpos(no);
			if (pos != -1) {
				// データの取得に成功した場合.
				ret = getBinary(out, pos);
			}
		} finally {
			lock.unlock();
		}
		return ret;
	}

	/**
	 * ID情報をもとに、前方のデータ情報を検索して取得します.
	 * 
	 * @param out
	 *            出力の戻り値を設定します.
	 *            設定されたクラスのインスタンスに情報を格納します.
	 * @param id
	 *            取得するIDを設定します.
	 * @return [true]の場合、最終の内容が取得出来ました.
	 *         [false]の場合、最終の内容は取得出来ませんでした.
	 */
	public boolean search(SerializeRollElement out, long id)
			throws Exception {
		// パラメータがIDとして成立しない場合.
		if (id < 0L) {
			return false;
		}
		boolean flg = false;
		// 排他ロック.
		final ReentrantLock lock = this.sync;
		lock.lock();
		try {
			if (rand == null) {
				throw new IOException("オブジェクトは既に閉じられています");
			}
			// ロール長を取得.
			final int len = rollLength;
			// 先頭から順に取得して、合致するIDを取得する.
			for (int i = 0; i < len; i++) {
				// データ取得に成功した場合.
				flg = getBinary(out, i);
				// On a miss, out can still hold the last readable record scanned, because
				// getBinary fills it on every success.
				if (flg == true && out.getId() == id) {
					// 一致する場合は終了.
					return true;
				}
			}
		} finally {
			lock.unlock();
		}
		return false;
	}

	/**
	 * 後方のデータ情報を上書きします.
	 * 
	 * @param pos
	 *            ロール情報のポジション位置を設定します.
	 * @param id
	 *            出力オブジェクトのIDを設定します.
	 *            または、入力したIDと違う場合失敗.
	 * @param data
	 *            出力内容を設定します.
	 * @return [true]の場合、内容設定が成功しました.
	 *         [false]の場合、内容設定が失敗しました.
	 */
	public boolean write(final int pos, final long id,
			byte[] data) throws Exception {
		// 引数のチェック.
		if (id < 0L) {
			throw new IllegalArgumentException("IDは規定外の値です:" + id);
		} else if (data == null || data.length <= 0) {
			throw new IllegalArgumentException("入力データが存在しません");
		} else if (data.length >= dataLength) {
			throw new IllegalArgumentException("入力データは長すぎます(max:" + dataLength
					+ ")");
		}
		boolean ret = false;
		final SerializeRollElement out = new SerializeRollElement();
		// 排他ロック.
		final ReentrantLock lock = this.sync;
		lock.lock();
		try {
			// データを取得出来た場合.
			if (getBinary(out, pos) == true) {
				// データに設定されているIDが合致する場合.
				if (id == out.getId()) {
					// ポジションに対してデータを設定.
					putBinary(pos, id, data);
					ret = true;
				}
			}
		} finally {
			lock.unlock();
		}
		return ret;
	}

	/**
	 * データの長さを取得します.
	 * 
	 * @return int データの長さを取得します.
	 */
	public int length() throws Exception {
		int ret = -1;
		// 排他ロック.
		final ReentrantLock lock = this.sync;
		lock.lock();
		try {
			// Number of records currently counted in the ring, read from the file header.
			ret = len();
		} finally {
			lock.unlock();
		}
		return ret;
	}

	/**
	 * 最大数長さを取得します.
	 * 
	 * @return int データの長さを取得します.
	 */
	public int maxLength() {
		return rollLength;
	}

	/**
	 * 最大データ長さを取得します.
	 * 
	 * @return int データの長さを取得します.
	 */
	public int maxDataLength() {
		return dataLength;
	}

	/**
	 * 排他用ロックオブジェクトを取得します.
	 * 
	 * @return ReentrantLock 排他用ロックオブジェクトが返されます.
	 */
	public ReentrantLock getSync() {
		// Returns the lock that put, get, search, write, getId and length take, so a caller can
		// hold it across several calls and have them act as one step.
		return sync;
	}
}

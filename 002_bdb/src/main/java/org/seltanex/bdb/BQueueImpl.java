/*
 * Implements a persistent first-in first-out queue on top of a BdbImpl store. Keys are long
 * sequence numbers converted by ConvertParam, and a 16-byte memory-mapped header file holds the
 * last issued sequence at offset 0 and the first live position at offset 8. offer takes the next
 * sequence from the header and stores the value under it. poll and peek scan from first up to last
 * for the first key that exists, and poll also removes it and advances first. Writers hold the
 * store's write lock; length, isWarning and iterator hold its read lock. closeFlag, which
 * iterators share, turns true once close has released the header and the store.
 */
package org.seltanex.bdb;

import org.seltanex.util.ConvertParam;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.locks.Lock;

/**
 * キュー処理.
 * 
 * 
 */
class BQueueImpl implements BQueue {

	/** デフォルトの最大格納数. **/
	protected static final long DEFAULT_MAX = Integer.MAX_VALUE;

	/** デフォルトの警告警戒値. **/
	protected static final double DEFAULT_WARNING = 0.75d;

	/** Iterator用のオブジェクト. **/
	private static class BQueueIterator implements Iterator<byte[]> {
		private BdbImpl bdb = null;
		private BMqHeader header = null;
		private BdbKeyValue keyValue = null;
		private Lock rsync = null;
		private AtomicBL closeFlag = null;

		/**
		 * Next sequence number to try; -1 means not started yet, and the first hasNext replaces it
		 * with the header's first position.
		 */
		private long target = -1L;
		/**
		 * True while keyValue holds a fetched value that next has not returned yet, so repeated
		 * hasNext calls do not skip elements.
		 */
		private boolean flg = false;

		BQueueIterator() {
		}

		BQueueIterator(BdbKeyValue kv, BdbImpl bdb, BMqHeader header,
				Lock rsync, AtomicBL closeFlag) throws Exception {
			this.keyValue = kv;
			this.bdb = bdb;
			this.header = header;
			this.rsync = rsync;
			this.closeFlag = closeFlag;
		}

		@Override
		protected void finalize() throws Exception {
			close();
		}

		public void close() {
			bdb = null;
			header = null;
			keyValue = null;
			rsync = null;
			target = -1L;
			flg = false;
		}

		@Override
		public boolean hasNext() {
			if (flg) {
				return true;
			}
			try {
				long last;
				rsync.lock();
				try {
					last = header.getLast();
				} finally {
					rsync.unlock();
				}
				// Ends the iteration once target has passed the last issued sequence or the owning
				// queue has been closed.
				if (target > last || closeFlag.get()) {
					return false;
				} else if (target <= -1L) {
					rsync.lock();
					try {
						target = header.getFirst();
					} finally {
						rsync.unlock();
					}
				}

				// 取得.
				boolean getFlag = false;
				// Missing keys, such as already-polled ones, are skipped. If another thread's poll
				// moved first past target, the scan jumps ahead, e.g. target 5 with first 8
				// continues at 8; otherwise it steps by one.
				do {
					rsync.lock();
					try {
						getFlag = bdb.get(keyValue.create(
								ConvertParam.convertLong(target), null));
					} finally {
						rsync.unlock();
					}
					if (getFlag) {
						flg = true;
						// target moves past the buffered element, so the following hasNext starts
						// at the next key.
						++target;
						return true;
					}
					// ターゲットに変化があった場合.
					rsync.lock();
					try {
						long s = header.getFirst();
						if (s > target) {
							target = s;
						} else {
							++target;
						}
					} finally {
						rsync.unlock();
					}

					// ターゲットまでの最後を取得.
					rsync.lock();
					try {
						last = header.getLast();
					} finally {
						rsync.unlock();
					}
				} while (target <= last && closeFlag.get() == false);
			} catch (Exception e) {
			}
			// Reached when the scan runs past last, the queue closes, or any exception is thrown
			// inside; each reports no further element.
			return false;
		}

		@Override
		public byte[] next() {
			// The close check comes first, so a closed queue throws even when a value is already
			// buffered.
			if (closeFlag.get()) {
				throw new NoSuchElementException();
			} else if (flg) {
				flg = false;
				return keyValue.getValue();
			} else if (hasNext()) {
				flg = false;
				return keyValue.getValue();
			}
			throw new NoSuchElementException();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

	}

	/** キュー制御用ロック. **/
	public static final Object QUEUE_LOCK = new Object();

	// Bdb.
	private BdbImpl bdb = null;

	// ヘッダ情報.
	private BMqHeader header = null;

	// 最大格納数.
	private long max = -1L;

	// 警告警戒値.
	private double warning = 0d;

	// 警告値.
	private long warnLen;

	// 名前.
	private String name = null;

	// 読み込み用同期処理.
	private Lock rsync = null;

	// 書き込み用同期処理.
	private Lock wsync = null;

	// クローズフラグ.
	private final AtomicBL closeFlag = new AtomicBL(true);

	/**
	 * コンストラクタ.
	 * 
	 */
	private BQueueImpl() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param manager
	 * @param name
	 * @throws Exception
	 */
	protected BQueueImpl(final BdbManager manager, final String name)
			throws Exception {
		this(manager, name, DEFAULT_MAX, DEFAULT_WARNING);
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param manager
	 * @param name
	 * @param max
	 * @param warning
	 * @throws Exception
	 */
	protected BQueueImpl(final BdbManager manager, String name, long max,
			double warning) throws Exception {
		// 不正チェック.
		if (manager == null
				|| manager.isDestroy()
				|| name == null
				|| (name = name.trim()).length() <= 0
				|| max < 128L
				|| warning < 0.25d) {
			// The combined test above only detects bad input; these re-checks pick the message.
			// The name was trimmed inside the test, so the trimmed name is used below.
			if (manager == null || manager.isDestroy()) {
				throw new IllegalArgumentException("不正なbdbマネージャが設定されています");
			} else if (name == null || (name = name.trim()).length() <= 0) {
				throw new IllegalArgumentException("BQueue用にオープンするBdb名が設定されていません");
			} else if (max < 128L) {
				throw new IllegalArgumentException("最大格納数は、128以上を設定してください");
			} else if (warning < 0.25d) {
				throw new IllegalArgumentException("警告値は、25%以上を設定してください");
			}
		}

		BMqHeader header;
		// Header files are created under one static lock, so directory creation and file opening
		// for different queues never overlap.
		synchronized (QUEUE_LOCK) {
			// header構築.
			header = new BMqHeader(manager.getDirectory(), name);
		}
		// bdb構築.
		BdbImpl bdb = new BdbImpl(true, name, manager);

		// 定義設定.
		this.bdb = bdb;
		this.header = header;
		this.max = max;
		this.warning = warning;
		// Example: max 1000 and warning 0.75 give 750, and isWarning turns true once the store
		// holds 750 records.
		this.warnLen = (long) (max * warning);
		this.name = name;
		// The queue uses the store's own lock objects, so queue calls and store calls that take
		// these locks exclude each other.
		this.rsync = bdb.getRSync();
		this.wsync = bdb.getWSync();

		// クローズフラグをクリア.
		closeFlag.set(false);

		// 構築したオブジェクトを設定.
		manager.managerq.put(name, this);
	}

	@Override
	protected void finalize() throws Exception {
		close();
	}

	@Override
	public void close() {
		// Closing under the write lock keeps offer, poll and peek from running mid-close. A
		// failing store close is ignored, and closeFlag is raised last, so iterators stop only
		// after the resources are released.
		wsync.lock();
		try {
			if (header != null) {
				header.close();
			}
			if (bdb != null) {
				try {
					bdb.close();
				} catch (Exception e) {
				}
			}
			this.header = null;
			this.bdb = null;
			closeFlag.set(true);
		} finally {
			wsync.unlock();
		}
	}

	@Override
	public void offer(final BdbKeyValue keyValue, final byte[] value)
			throws Exception {
		if (keyValue == null) {
			throw new IllegalArgumentException("KeyValueオブジェクトは設定されていません");
		} else if (value == null || value.length <= 0) {
			throw new IllegalArgumentException("追加要素が設定されていません");
		}

		// The sequence is taken and the value stored under one write lock, so keys follow
		// insertion order. A sequence whose put fails stays unused, and poll and peek step over
		// such gaps.
		wsync.lock();
		try {
			// クローズ済の場合は処理できない.
			final BdbImpl b = bdb;
			if (b == null) {
				throw new IOException("オブジェクトは既にクローズしています");
			}

			// 格納位置を取得.
			final long s = header.getSequence();

			// ロックなしで格納.
			b.putNoLock(keyValue.create(ConvertParam.convertLong(s), value));
		} finally {
			wsync.unlock();
			// The caller's BdbKeyValue is cleared after every call, whether or not it succeeded.
			keyValue.clear();
		}
	}

	@Override
	public byte[] poll(final BdbKeyValue keyValue) throws Exception {
		if (keyValue == null) {
			throw new IllegalArgumentException("KeyValueオブジェクトは設定されていません");
		}
		byte[] ret = null;
		wsync.lock();
		try {
			// クローズ済の場合は処理できない.
			final BdbImpl b = bdb;
			if (b == null) {
				throw new IOException("オブジェクトは既にクローズしています");
			}

			// The do-while tries at least one key even on an empty queue. Example: first 3, last
			// 5, key 3 missing and key 4 present removes 4 and sets first to 5. If no key is
			// found, null is returned and first is unchanged.
			long first = header.getFirst();
			final long last = header.getLast();
			do {
				// first情報を取得して削除.
				if (b.getToRemoveNoLock(keyValue.create(
						ConvertParam.convertLong(first), null))) {
					// 削除.
					header.setFirst(first + 1L);
					ret = keyValue.getValue();
					keyValue.setValue(null);
					break;
				}
				++first;
			} while (last >= first);

		} finally {
			wsync.unlock();
			keyValue.clear();
		}
		return ret;
	}

	@Override
	public byte[] peek(final BdbKeyValue keyValue) throws Exception {
		if (keyValue == null) {
			throw new IllegalArgumentException("KeyValueオブジェクトは設定されていません");
		}
		byte[] ret = null;
		wsync.lock();
		try {
			// クローズ済の場合は処理できない.
			final BdbImpl b = bdb;
			if (b == null) {
				throw new IOException("オブジェクトは既にクローズしています");
			}

			// Same scan as poll but without removal; first is not updated, so repeated peeks
			// rescan any leading gaps.
			final long last = header.getLast();
			long first = header.getFirst();
			do {
				// first情報を取得.
				if (b.getNoLock(keyValue.create(
						ConvertParam.convertLong(first), null))) {
					ret = keyValue.getValue();
					break;
				}
				++first;
			} while (last >= first);
		} finally {
			wsync.unlock();
			keyValue.clear();
		}
		return ret;
	}

	@Override
	public Iterator<byte[]> iterator() throws Exception {
		// Each iterator gets its own BdbKeyValue but shares this queue's header, read lock and
		// closeFlag.
		rsync.lock();
		try {
			// クローズ済の場合は処理できない.
			if (bdb == null) {
				throw new IOException("オブジェクトは既にクローズしています");
			}

			// BQueueIteratorを作成して戻す.
			return new BQueueIterator(new BdbKeyValue(), bdb, header, rsync,
					closeFlag);
		} finally {
			rsync.unlock();
		}
	}

	@Override
	public long length() throws Exception {
		long ret;
		rsync.lock();
		try {
			// クローズ済の場合は処理できない.
			final BdbImpl b = bdb;
			if (b == null) {
				throw new IOException("オブジェクトは既にクローズしています");
			}
			// The length is the store's record count, not last minus first, so gaps left by failed
			// puts are not counted.
			ret = b.sizeNoLock();
		} finally {
			rsync.unlock();
		}
		return ret;
	}

	@Override
	public long getMaxLength() {
		return max;
	}

	@Override
	public double getWarning() {
		return warning;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public BdbKeyValue getBdbKeyValue() {
		return BdbManager.getBdbKeyValue();
	}

	@Override
	public boolean isWarning() throws Exception {
		boolean ret;
		rsync.lock();
		try {
			// クローズ済の場合は処理できない.
			final BdbImpl b = bdb;
			if (b == null) {
				throw new IOException("オブジェクトは既にクローズしています");
			}
			ret = warnLen <= b.sizeNoLock();
		} finally {
			rsync.unlock();
		}
		return ret;
	}

	@Override
	public boolean isClose() {
		// Reads the flag without locking.
		return closeFlag.get();
	}

	/**
	 * Header情報.
	 * 
	 * 
	 */
	private static class BMqHeader {
		private static final String HEADER_PLUS = ".header";
		private static final String ADD_DIR = "/queue/";
		/**
		 * Two longs: the last issued sequence and the first live position.
		 */
		private static final long LENGTH = 8L + 8L;
		private RandomAccessFile fp = null;
		private MappedByteBuffer buf = null;

		/**
		 * バイナリ形式のヘッダを構築.
		 * 
		 * @param dir
		 * @param name
		 * @throws Exception
		 */
		BMqHeader(String dir, String name) throws Exception {
			// The header lives at dir + "/queue/" + name + ".header".
			File fl = new File(dir + ADD_DIR);
			if (!fl.isDirectory() && !fl.mkdirs()) {
				throw new IOException("ディレクトリの作成に失敗しました:" + dir);
			}
			name = dir + ADD_DIR + name + HEADER_PLUS;
			close();
			RandomAccessFile f = null;
			MappedByteBuffer m = null;
			try {
				f = new RandomAccessFile(name, "rw");
				// An existing header file keeps its two counters, so sequence numbering continues
				// from where the queue left off.
				f.setLength(LENGTH);
				// pos : long(8byte) = sequenceId.
				// pos : long(8byte) = first.
				m = f.getChannel().map(FileChannel.MapMode.READ_WRITE, 0L,
						LENGTH);
			} catch (Exception e) {
				// On failure the file is closed and the original exception is rethrown, leaving fp
				// and buf null.
				if (f != null) {
					try {
						f.close();
					} catch (Exception f2) {
					}
					f = null;
					m = null;
				}
				throw e;
			}
			this.fp = f;
			this.buf = m;
		}

		/**
		 * クローズ処理.
		 * 
		 */
		void close() {
			if (fp != null) {
				try {
					fp.close();
				} catch (Exception e) {
				}
			}
			fp = null;
			buf = null;
		}

		/**
		 * シーケンス情報を取得.
		 * 
		 * @return long シーケンス情報が戻されます.
		 * @throws Exception
		 */
		long getSequence() throws Exception {
			// Reads, increments and writes back the counter, e.g. a stored 41 becomes and returns
			// 42, so offset 0 always holds the highest issued sequence.
			long ret = buf.getLong(0);
			if (ret >= Long.MAX_VALUE) {
				throw new IOException("Long(64bit)のシーケンスIDが枯渇しました");
			}
			++ret;
			buf.putLong(0, ret);
			return ret;
		}

		/**
		 * 最後のシーケンスID取得.
		 * 
		 * @return long 最後のシーケンスIDが戻されます.
		 * @throws Exception
		 */
		long getLast() throws Exception {
			return buf.getLong(0);
		}

		/**
		 * 先頭シーケンスID設定.
		 * 
		 * @param first
		 */
		void setFirst(long first) {
			// Offset 8 holds the first live position that poll and peek start scanning from.
			buf.putLong(8, first);
		}

		/**
		 * 先頭シーケンスID取得.
		 * 
		 * @return long 先頭シーケンスIDが戻されます.
		 */
		long getFirst() {
			return buf.getLong(8);
		}
	}

}

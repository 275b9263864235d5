/*
 * Walks a TransactionQueue's elements from a given head position, holding one value ahead: hasNext
 * fills target through _get and next hands it out, so repeated hasNext calls never skip an
 * element. _get re-reads the queue's last position on each call, skips empty positions and sets
 * endFlag once past the last one. Store errors surface as RuntimeException.
 */
package org.seltanex.bdb;

import org.seltanex.util.ConvertParam;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * トランザクションキューイテレータ.
 */
class TransactionQueueIterator implements Iterator<byte[]> {
	// 対象のキュー.
	private TransactionQueue queue;

	// 対象のBDB.
	private TransactionBdb bdb;

	// 参照位置.
	private long pos;

	// 読み込み中のデータ.
	private byte[] target = null;

	// エンド.
	private boolean endFlag = false;

	/**
	 * コンストラクタ.
	 */
	TransactionQueueIterator(final TransactionQueue queue, final TransactionBdb bdb,
			final long firstPos) {
		this.queue = queue;
		this.bdb = bdb;
		this.pos = firstPos;
	}

	/**
	 * オブジェクト解放.
	 */
	@Override
	protected void finalize() throws Exception {
		close();
	}

	/**
	 * クローズ.
	 */
	public void close() {
		// 参照解放.
		bdb = null;
		pos = -1L;
		endFlag = true;
		target = null;
	}

	/**
	 * 削除はサポートしていません.
	 */
	public void remove() {
		throw new UnsupportedOperationException();
	}

	/**
	 * 次のデータがあるかチェック.
	 *
	 * @return boolean Trueの場合、次のデータが存在する.
	 */
	public boolean hasNext() {
		if (bdb.isClose()) {
			throw new RuntimeException("オブジェクトは既に破棄されています");
		}
		if (endFlag) {
			return false;
		} else if (target != null) {
			return true;
		}
		_get();
		if (endFlag) {
			return false;
		}
		return true;
	}

	/**
	 * 次の要素を取得します.
	 *
	 * @return byte[] 次の要素が返されます.
	 */
	public byte[] next() {
		if (bdb.isClose()) {
			throw new RuntimeException("オブジェクトは既に破棄されています");
		}
		if (target != null) {
			byte[] ret = target;
			target = null;
			return ret;
		}
		// next without a prior hasNext performs the same lookahead itself.
		_get();
		if (endFlag) {
			throw new NoSuchElementException();
		} else if (target != null) {
			byte[] ret = target;
			target = null;
			return ret;
		}
		throw new NoSuchElementException();
	}

	// 値を取得.
	private void _get() {
		if (endFlag) {
			return;
		}
		long p = this.pos;
		try {
			byte[] tmpBin = queue.tmpBin;
			byte[] ret = null;
			long last = queue._getLastPos();

			for (;;) {
				if (last < p) {
					// 最終処理の場合.
					endFlag = true;
					return;
				}
				ConvertParam.convertLong(tmpBin, 0, p);
				if ((ret = bdb.get(tmpBin)) != null) {
					target = ret;
					// 次回は取得した位置の次から参照.
					pos = p + 1;
					return;
				}
				p++;
			}
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

}

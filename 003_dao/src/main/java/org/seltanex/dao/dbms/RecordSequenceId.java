/*
 * Keeps named long counters in a persisted list, with names mapped to slots through a
 * RecordSequenceMeta file. Slot 0 of the list stores the highest slot handed out so far. getNo
 * gives each unseen name the next slot and grows the list in blocks of 32 when needed. Every
 * public operation runs under one ReentrantLock, which also covers getNo because only locked
 * methods call it.
 */
package org.seltanex.dao.dbms;

import java.util.concurrent.locks.ReentrantLock;

import org.seltanex.util.SerializableSequenceList;

/**
 * レコードシーケンスID.
 */
public class RecordSequenceId {

	// シーケンス領域の確保単位.
	private static final int DEFAULT_LENGTH = 32;

	// スレッド用同期.
	private final ReentrantLock sync = new ReentrantLock();

	// シーケンスオブジェクト.
	private SerializableSequenceList sequence = null;

	// メタオブジェクト.
	private RecordSequenceMeta meta = null;

	/**
	 * コンストラクタ.
	 */
	private RecordSequenceId() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param fileName
	 * @param metaFileName
	 * @throws Exception
	 */
	public RecordSequenceId(String fileName, String metaFileName) throws Exception {
		if (fileName == null || fileName.trim().length() <= 0 || metaFileName == null
				|| (metaFileName = metaFileName.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// DEFAULT_LENGTH is both the initial size and the growth step of the list.
		sequence = new SerializableSequenceList(DEFAULT_LENGTH, fileName);
		meta = new RecordSequenceMeta(metaFileName);
	}

	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * 破棄.
	 */
	public void destroy() {
		sync.lock();
		try {
			if (sequence != null) {
				sequence.destroy();
			}
			if (meta != null) {
				meta.destroy();
			}
			sequence = null;
			meta = null;
		} finally {
			sync.unlock();
		}
	}

	/**
	 * 通常のシーケンスリストをクリア.
	 *
	 * @throws Exception
	 */
	public void clearSequence() throws Exception {
		sync.lock();
		try {
			// 0要素は最大要素番号を保持するため、クリアしない.
			int len = sequence.length();
			// Clearing starts at slot 1, so counters reset while every name keeps its slot.
			for (int i = 1; i < len; i++) {
				sequence.set(i, 0L);
			}
		} finally {
			sync.unlock();
		}
	}

	/**
	 * 全データクリア.
	 *
	 * @throws Exception
	 */
	public void allClear() throws Exception {
		sync.lock();
		try {
			int len = sequence.length();
			// Slot 0 is zeroed as well, so the next unseen name is given slot 1.
			for (int i = 0; i < len; i++) {
				sequence.set(i, 0L);
			}
		} finally {
			sync.unlock();
		}
	}

	/**
	 * 利用可能かチェック.
	 *
	 * @return boolean [true]の場合、利用可能です.
	 */
	public boolean isUse() {
		boolean ret = false;
		sync.lock();
		try {
			// Both parts must exist and report usable; after destroy this is false.
			ret = (sequence != null && sequence.isUse() == true && meta != null && meta.isUse() == true);
		} finally {
			sync.unlock();
		}
		return ret;
	}

	/**
	 * 指定インデックス.
	 *
	 * @param name
	 * @return
	 * @throws Exception
	 */
	private int getNo(String name) throws Exception {
		int ret = 0;

		// 対象のメタ情報名称が存在しない場合.
		if (!meta.containsKey(name)) {

			// 次の位置を取得.
			int newNo = (int) sequence.get(0);
			// On a fresh list slot 0 holds 0, so the first name gets slot 1. Later, a name given
			// slot 32 on a list of length 32 makes 32 <= 32 true, and space is added before that
			// slot is used.
			if (newNo <= 0) {
				newNo = 1;
			} else {
				newNo++;
			}
			sequence.set(0, newNo); // 最大要素更新.

			// 領域が狭い場合.
			if (sequence.length() <= newNo) {
				sequence.addSpace(DEFAULT_LENGTH);
			}

			meta.put(name, newNo);
			ret = newNo;
		}
		// 対象のメタ情報名称が存在する場合.
		else {
			ret = meta.get(name);
		}
		return ret;
	}

	/**
	 * 指定名称のシーケンスIDを設定.
	 *
	 * @param name
	 * @param seq
	 * @throws Exception
	 */
	public void setId(String name, long seq) throws Exception {
		sync.lock();
		try {
			// Negative values are rejected, while zero is accepted.
			if (seq <= -1L) {
				throw new IllegalArgumentException("指定シーケンスIDは不正です:" + seq);
			}
			int no = getNo(name);
			long now = sequence.get(no);
			// A counter only rises: setting 5 and then 3 leaves 5.
			if (now < seq) {
				sequence.set(no, seq);
			}
		} finally {
			sync.unlock();
		}
	}

	/**
	 * 指定名称のシーケンスIDを取得.
	 *
	 * @param name
	 * @return
	 * @throws Exception
	 */
	public long getId(String name) throws Exception {
		long ret = -1L;
		sync.lock();
		try {
			// An unseen name is registered to a new slot before its value is read.
			int no = getNo(name);
			ret = sequence.getId(no);
		} finally {
			sync.unlock();
		}
		return ret;
	}

	/**
	 * 指定名称のシーケンスをクリア実行.
	 *
	 * @param name
	 * @throws Exception
	 */
	public void clearSequence(String name) throws Exception {
		sync.lock();
		try {
			// Only this name's counter is zeroed; its slot stays assigned.
			int no = getNo(name);
			sequence.set(no, 0L);
		} finally {
			sync.unlock();
		}
	}

}

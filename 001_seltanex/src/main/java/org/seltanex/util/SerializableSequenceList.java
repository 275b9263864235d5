package org.seltanex.util;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * ファイルに永続化されるlong型シーケンスの配列.
 * ファイルは要素毎に8バイト(big endian)で保存されます.
 *
 */
public class SerializableSequenceList {
	// 書き込み条件.
	private RandomAccessFile fp = null;

	// シーケンス情報.
	private long[] list = null;

	/**
	 * コンストラクタ.
	 * @param len 初期要素数(ファイルの要素数の方が多い場合はファイルの要素数).
	 * @param name 対象のファイル名.
	 * @exception Exception 例外.
	 */
	public SerializableSequenceList(int len, String name) throws Exception {
		if (name == null || (name = name.trim()).length() <= 0 || len <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// "rwd" writes every content change through to the device before returning.
		RandomAccessFile f = new RandomAccessFile(name, "rwd");
		try {
			// Trailing bytes short of a full 8 are ignored, e.g. a 20-byte file holds 2 elements.
			int fileLen = (int) (f.length() / 8L);
			long[] lst = new long[Math.max(len, fileLen)];
			for (int i = 0; i < fileLen; i++) {
				lst[i] = f.readLong();
			}
			if (lst.length > fileLen) {
				// The file grows to match, so every element has an 8-byte slot. Extra elements
				// start at 0 in memory.
				f.setLength((long) lst.length * 8L);
			}
			list = lst;
			fp = f;
			// The object now owns the file, and nulling f stops the finally block from closing it.
			f = null;
		} finally {
			if (f != null) {
				f.close();
			}
		}
	}

	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * 破棄.
	 */
	public void destroy() {
		if (fp != null) {
			try {
				fp.close();
			} catch (Exception e) {
			}
		}
		fp = null;
		list = null;
	}

	/**
	 * 利用可能かチェック.
	 * @return boolean [true]の場合、利用可能です.
	 */
	public boolean isUse() {
		return fp != null;
	}

	private void check() throws IOException {
		if (fp == null) {
			throw new IOException("オブジェクトは既に破棄されています");
		}
	}

	/**
	 * 要素数を取得.
	 * @return int 要素数.
	 * @exception Exception 例外.
	 */
	public int length() throws Exception {
		check();
		return list.length;
	}

	/**
	 * 指定要素の値を取得.
	 * @param no 要素番号.
	 * @return long 値.
	 * @exception Exception 例外.
	 */
	public long get(int no) throws Exception {
		check();
		// An out-of-range index throws from the array access.
		return list[no];
	}

	/**
	 * 指定要素の値を設定.
	 * @param no 要素番号.
	 * @param value 値.
	 * @exception Exception 例外.
	 */
	public void set(int no, long value) throws Exception {
		check();
		if (no < 0 || no >= list.length) {
			throw new ArrayIndexOutOfBoundsException(no);
		}
		// Disk is written first, so the cached value changes only after the write succeeds.
		fp.seek((long) no * 8L);
		fp.writeLong(value);
		list[no] = value;
	}

	/**
	 * 指定要素の次のシーケンスIDを取得して保存.
	 * @param no 要素番号.
	 * @return long シーケンスID.
	 * @exception Exception 例外.
	 */
	public long getId(int no) throws Exception {
		// Stores and returns the value plus one, so a new element yields 1 first.
		long ret = get(no) + 1L;
		set(no, ret);
		return ret;
	}

	/**
	 * 要素数を拡張.
	 * @param len 追加する要素数.
	 * @exception Exception 例外.
	 */
	public void addSpace(int len) throws Exception {
		check();
		if (len <= 0) {
			return;
		}
		long[] lst = new long[list.length + len];
		System.arraycopy(list, 0, lst, 0, list.length);
		// New slots start at 0 in memory, and the file grows to cover them.
		fp.setLength((long) lst.length * 8L);
		list = lst;
	}
}

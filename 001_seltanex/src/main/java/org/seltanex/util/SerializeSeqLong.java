/*
 * Hands out an increasing sequence of long IDs and can be written to a file and read back from it
 * through Java serialization, together with the time of the last save.
 */
package org.seltanex.util;

import java.io.IOException;
import java.io.Serializable;

import org.seltanex.util.atomic.AtomicLONG;

/**
 * シリアライズに対するシーケンス処理.
 * 
 */
public class SerializeSeqLong implements Serializable {
	private static final long serialVersionUID = -8207393046789510364L;

	// シーケンス値.
	private final AtomicLONG sequence = new AtomicLONG(-1L);
	/**
	 * Set just before each save, so the stored copy carries the time it was written; -1 until the
	 * first save.
	 */
	private final AtomicLONG lastSaveTime = new AtomicLONG(-1L);
	
	/**
	 * コンストラクタ.
	 */
	public SerializeSeqLong() {
		this.sequence.set(1L);
	}
	
	/**
	 * コンストラクタ.
	 */
	public SerializeSeqLong(long id) {
		// A start value of 0 or less becomes 1, the same start the no-argument constructor uses.
		if(id <= 0L) {
			id = 1L;
		}
		this.sequence.set(id);
	}
	
	/**
	 * オブジェクトデータをロードします.
	 * 
	 * @param name
	 * @return
	 * @throws Exception
	 */
	public static final SerializeSeqLong load(String name) throws Exception {
		if (name == null || (name = name.trim())
				.length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		} else if (FileUtil.isFileExists(name) == false) {
			throw new IllegalArgumentException("指定ファイル名(" + name+ ")の内容は存在しません");
		}
		// データ取得.
		final Object o = FileUtil.decodeSerializable(name);
		// Anything in the file other than a SerializeSeqLong is reported as IOException instead of
		// being returned.
		if(o != null && o instanceof SerializeSeqLong) {
			return (SerializeSeqLong) o;
		}
		throw new IOException(
				"指定ファイル名[" + name + "]のオブジェクト内容は不正です");
	}
	
	/**
	 * オブジェクトデータをセーブします.
	 * 
	 * @param name
	 * @throws Exception
	 */
	public void save(String name) throws Exception {
		if (name == null || (name = name.trim())
				.length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		this.lastSaveTime.set(System.currentTimeMillis());
		// オブジェクトデータを保存.
		FileUtil.encodeSerializable(name, this);
	}
	
	/**
	 * 最終のセーブ時間を取得します.
	 * 
	 * @return
	 */
	public long getLastSaveTime() {
		return this.lastSaveTime.get();
	}
	
	/**
	 * シーケンス情報を取得.
	 * 
	 * @return
	 */
	public long getId() {
		// Takes the value from inc(). If that value is negative, the counter is reset to 0 and 0
		// is returned, so callers never receive a negative ID.
		long ret = this.sequence.inc();
		// Long値を越えた場合.
		if (ret < 0L) {
			this.sequence.set(0L);
			ret = 0L;
		}
		return ret;
	}
}

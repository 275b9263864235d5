/*
 * Holds a name-to-slot map in memory and mirrors it in a text file of "name=slot" lines. The
 * constructor loads any existing file, then keeps it open in "rwd" mode at its end, so each put
 * appends one line that the map also records. put, get and containsKey pass names through
 * DbUtil.convertJavaNameByDBName, so all three compare the same converted form. After destroy the
 * file handle is null and these three methods throw IOException.
 */
package org.seltanex.dao.dbms;

import gnu.trove.THashMap;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.Map;

import org.seltanex.util.FileUtil;

/**
 * シーケンスのメタ情報を管理.
 */
class RecordSequenceMeta {

	// メタ情報.
	private Map<String, Integer> meta = new THashMap<String, Integer>();
	// 書き込み条件.
	private RandomAccessFile writeRandomFp = null;

	/**
	 * コンストラクタ.
	 */
	private RecordSequenceMeta() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param name
	 * @throws Exception
	 */
	public RecordSequenceMeta(String name) throws Exception {
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		} else {
			// ファイルが存在する場合.
			RandomAccessFile f;
			// An existing file is loaded first and the pointer moved to its end so that new lines
			// append; otherwise "rwd" creates the file and writing starts at 0.
			if (FileUtil.isFileExists(name)) {
				load(name);
				// In "rwd" mode each write of file content is made synchronously to the storage
				// device.
				f = new RandomAccessFile(name, "rwd");
				f.seek(f.length());
			} else {
				f = new RandomAccessFile(name, "rwd");
			}
			writeRandomFp = f;
		}
	}

	@Override
	protected void finalize() throws Exception {
		this.destroy();
	}

	/**
	 * 指定メタ情報をロード.
	 *
	 * @param name
	 * @throws Exception
	 */
	private void load(String name) throws Exception {
		BufferedReader br = null;
		// The map is emptied first, so it holds only what this file provides.
		meta.clear();
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(name)));
			String s;
			while ((s = br.readLine()) != null) {
				// Blank lines, lines without '=', and lines whose text after the first '=' is not
				// an integer are skipped. For example, "seqA=3" maps seqA to 3, while "seqA= 3" is
				// skipped because of the space.
				if ((s = s.trim()).length() <= 0) {
					continue;
				}
				int p = s.indexOf("=");
				if (p <= -1) {
					continue;
				}
				boolean flg = false;
				String key = null;
				Integer value = null;
				try {
					key = s.substring(0, p);
					value = new Integer(s.substring(p + 1));
				} catch (Exception e) {
					flg = true;
				}
				if (flg == true) {
					continue;
				}
				meta.put(key, value);
			}
			// After a normal read the reader is closed here; after a failure, finally closes it
			// and ignores any close error.
			br.close();
			br = null;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
				}
			}
			br = null;
		}
	}

	/**
	 * 破棄.
	 */
	public void destroy() {
		// Close errors are ignored, and the map is emptied, so a destroyed object answers nothing.
		if (writeRandomFp != null) {
			try {
				writeRandomFp.close();
			} catch (Exception e) {
			}
		}
		meta.clear();
		writeRandomFp = null;
	}

	/**
	 * 利用可能かチェック.
	 *
	 * @return boolean [true]の場合、利用可能です.
	 */
	public boolean isUse() {
		// The open file handle alone decides whether the object is usable.
		if (writeRandomFp != null) {
			return true;
		}
		return false;
	}

	/**
	 * 指定名称のインデックス番号を設置.
	 *
	 * @param metaName
	 * @param pos
	 * @throws Exception
	 */
	public void put(String metaName, int pos) throws Exception {
		if (isUse() == false) {
			throw new IOException("オブジェクトは既に破棄されています");
		} else if (metaName == null || metaName.length() <= 0 || pos <= -1) {
			// Slot 0 is accepted, while negative slots are rejected.
			throw new IllegalArgumentException("引数は不正です");
		} else {
			metaName = DbUtil.convertJavaNameByDBName(metaName);
			if (!meta.containsKey(metaName)) {
				// The line is written before the map is updated, so a failed write leaves the name
				// out of the map. A name already present is neither rewritten nor changed, so it
				// keeps its first slot.
				writeRandomFp.write((metaName + "=" + pos + "\n").getBytes());
				meta.put(metaName, new Integer(pos));
			}
		}
	}

	/**
	 * 指定名称のインデックス番号を取得.
	 *
	 * @param metaName
	 * @return
	 * @throws Exception
	 */
	public int get(String metaName) throws Exception {
		if (isUse() == false) {
			throw new IOException("オブジェクトは既に破棄されています");
		} else if (metaName == null || metaName.length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		} else {
			metaName = DbUtil.convertJavaNameByDBName(metaName);
			Integer ret = meta.get(metaName);
			if (ret == null) {
				// -1 means the name has no slot.
				return -1;
			}
			return (int) ret;
		}
	}

	/**
	 * 指定名称のインデックスが存在するかチェック.
	 *
	 * @param metaName
	 * @return
	 * @throws Exception
	 */
	public boolean containsKey(String metaName) throws Exception {
		if (isUse() == false) {
			throw new IOException("オブジェクトは既に破棄されています");
		} else if (metaName == null || metaName.length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		} else {
			metaName = DbUtil.convertJavaNameByDBName(metaName);
			return meta.containsKey(metaName);
		}
	}
}

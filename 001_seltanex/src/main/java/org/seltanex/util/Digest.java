package org.seltanex.util;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * ダイジェスト関連.
 *
 * MD5,SHA-1等のダイジェストを取得する場合.
 */
public class Digest {

	// 読み込みバッファサイズ.
	private static final int BUFFER = 1024;

	/**
	 * 指定のアルゴリズムのDigest変換を実施します.
	 *
	 * @param digest
	 *            MD5やSHA-1などが設定されます.
	 * @param input
	 *            入力ストリームを設定します.
	 * @return byte[] ダイジェストバイナリ情報が取得出来ます.
	 */
	public static final byte[] convert(final String digest, final InputStream input) throws Exception {
		BufferedInputStream bi = null;
		MessageDigest md = null;
		byte[] buf = null;
		byte[] ret = null;
		int len;
		// The stream is checked before the try so that finally never closes a null stream.
		if (input == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		try {
			// MD5などのダイジェストオブジェクトを取得.
			md = MessageDigest.getInstance(digest);
			bi = new BufferedInputStream(input);
			buf = new byte[BUFFER];
			// Reads until read returns 0 or less; -1 marks end of stream.
			while ((len = bi.read(buf)) > 0) {
				md.update(buf, 0, len);
			}
			ret = md.digest();
		} catch (Exception e) {
			ret = null;
			throw e;
		} finally {
			try {
				// Closing the wrapper also closes the caller's input stream.
				bi.close();
			} catch (Exception e) {
			}
			bi = null;
			buf = null;
			md = null;
		}
		return ret;
	}

	/**
	 * 指定のアルゴリズムのDigest変換を実施します.
	 *
	 * @param digest
	 *            MD5やSHA-1などが設定されます.
	 * @param bin
	 *            バイナリを設定します.
	 * @return byte[] ダイジェストバイナリ情報が取得出来ます.
	 */
	public static final byte[] convertBinary(final String digest, final byte[] bin) throws Exception {
		int length;
		// An empty array is rejected here, although the offset overload accepts length 0.
		if (bin == null || (length = bin.length) <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		return convertBinary(digest, bin, 0, length);
	}

	/**
	 * 指定のアルゴリズムのDigest変換を実施します.
	 *
	 * @param digest
	 *            MD5やSHA-1などが設定されます.
	 * @param bin
	 *            バイナリを設定します.
	 * @param length
	 *            変換対象のlengthを設定します.
	 * @return byte[] ダイジェストバイナリ情報が取得出来ます.
	 */
	public static final byte[] convertBinary(final String digest, final byte[] bin, final int length)
			throws Exception {
		return convertBinary(digest, bin, 0, length);
	}

	/**
	 * 指定のアルゴリズムのDigest変換を実施します.
	 *
	 * @param digest
	 *            MD5やSHA-1などが設定されます.
	 * @param bin
	 *            バイナリを設定します.
	 * @param offset
	 *            binaryの開始位置を設定します.
	 * @param length
	 *            変換対象のlengthを設定します.
	 * @return byte[] ダイジェストバイナリ情報が取得出来ます.
	 */
	public static final byte[] convertBinary(final String digest, final byte[] bin, final int offset, final int length)
			throws Exception {
		MessageDigest md = null;
		byte[] ret = null;
		// Bounds beyond the array are not checked here; MessageDigest.update throws on them.
		if (bin == null || bin.length <= 0 || offset < 0 || length < 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		try {
			// MD5などのダイジェストオブジェクトを取得.
			md = MessageDigest.getInstance(digest);
			md.update(bin, offset, length);
			ret = md.digest();
			return ret;
		} catch (Exception e) {
			ret = null;
			throw e;
		} finally {
			md = null;
		}
	}

	/**
	 * 指定のアルゴリズムのDigest変換を実施します.
	 *
	 * @param digest
	 *            MD5やSHA-1などが設定されます.
	 * @param bin
	 *            バイナリを設定します.
	 * @return String ダイジェストバイナリ情報が取得出来ます.
	 */
	public static final String convert(final String digest, final byte[] bin) throws Exception {
		int length;
		if (bin == null || (length = bin.length) <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		return convert(digest, bin, 0, length);
	}

	/**
	 * 指定のアルゴリズムのDigest変換を実施します.
	 *
	 * @param digest
	 *            MD5やSHA-1などが設定されます.
	 * @param bin
	 *            バイナリを設定します.
	 * @param length
	 *            変換対象のlengthを設定します.
	 * @return String ダイジェストバイナリ情報が取得出来ます.
	 */
	public static final String convert(final String digest, final byte[] bin, final int length)
			throws Exception {
		return convert(digest, bin, 0, length);
	}

	/**
	 * 指定のアルゴリズムのDigest変換を実施します.
	 *
	 * @param digest
	 *            MD5やSHA-1などが設定されます.
	 * @param bin
	 *            バイナリを設定します.
	 * @param offset
	 *            binaryの開始位置を設定します.
	 * @param length
	 *            変換対象のlengthを設定します.
	 * @return String ダイジェストバイナリ情報が取得出来ます.
	 */
	public static final String convert(final String digest, final byte[] bin, final int offset, final int length)
			throws Exception {
		byte[] tmp = null;
		StringBuilder buf = null;
		MessageDigest md = null;
		String ret = null;
		if (bin == null || bin.length <= 0 || offset < 0 || length < 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		try {
			// MD5などのダイジェストオブジェクトを取得.
			md = MessageDigest.getInstance(digest);
			md.update(bin, offset, length);
			// ダイジェストを取得.
			tmp = md.digest();
			// 取得したダイジェストを文字列に変換.
			int len = tmp.length;
			buf = new StringBuilder(len);
			for (int i = 0; i < len; i++) {
				// Each byte becomes two lowercase hex digits, high nibble first, so 0x0a gives
				// "0a" and the leading zero is kept.
				buf.append(Integer.toString((tmp[i] & 0xf0) >> 4, 16));
				buf.append(Integer.toString(tmp[i] & 0x0f, 16));
			}
			ret = buf.toString();
			return ret;
		} catch (Exception e) {
			ret = null;
			throw e;
		} finally {
			md = null;
			tmp = null;
			buf = null;
		}
	}

	/**
	 * バイナリが同じか確認する.
	 * 
	 * @param src
	 *            チェック元を設定します.
	 * @param dest
	 *            チェック先を設定します.
	 * @return boolean [true]の場合、一致しています.
	 */
	public static boolean equals(final byte[] src, final byte[] dest) {
		if(src == null || dest == null) {
			return false;
		}
		// A byte-by-byte comparison that returns at the first mismatch; two nulls count as not
		// equal.
		if(src.length != dest.length) {
			return false;
		}
		final int len = src.length;
		for(int i = 0; i < len; i ++) {
			if(src[i] != dest[i]) {
				return false;
			}
		}
		return true;
	}
	
	private Digest() {
	}
}

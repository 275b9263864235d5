package org.seltanex.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * シリアライズユーティリティ.
 *
 */
public final class SerializableUtil {
	private SerializableUtil() {
	}

	/**
	 * オブジェクトをバイナリに変換.
	 * @param value 対象のオブジェクト.
	 * @return byte[] シリアライズされたバイナリ.
	 * @exception Exception 例外.
	 */
	public static final byte[] toBinary(Serializable value) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(buf);
		out.writeObject(value);
		// Closed before the buffer is read so that all object data has been flushed into it.
		out.close();
		return buf.toByteArray();
	}

	/**
	 * バイナリをオブジェクトに変換.
	 * @param binary 対象のバイナリ.
	 * @return Object 復元されたオブジェクト.
	 * @exception Exception 例外.
	 */
	public static final Object toObject(byte[] binary) throws Exception {
		// The stored object's classes must be on the classpath, or readObject throws
		// ClassNotFoundException.
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(binary));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}
}

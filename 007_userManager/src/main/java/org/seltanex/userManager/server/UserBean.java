package org.seltanex.userManager.server;

import java.io.IOException;

import org.seltanex.util.ConvertParam;

/**
 * ユーザー情報.
 */
public class UserBean {

	// バイナリ長.
	// [long:lastAccess][long:count][byte:len][string:len byte]
	private static final int BINARY_LENGTH = 64;

	// 最終アクセス日時.
	private long lastAccess;

	// アクセス回数.
	private long count;

	// ユーザー名.
	private String userName;

	/**
	 * コンストラクタ.
	 */
	public UserBean() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param name
	 *            ユーザー名を設定します.
	 */
	public UserBean(final String name) {
		// Stamps the current time and starts the access count at 1.
		create(name);
	}

	/**
	 * コンストラクタ.
	 *
	 * @param binary
	 *            バイナリ情報を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public UserBean(final byte[] binary) throws Exception {
		create(binary);
	}

	/**
	 * Beanを設定します.
	 *
	 * @param name
	 *            ユーザー名を設定します.
	 */
	public void create(final String name) {
		if (name == null || name.length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		lastAccess = System.currentTimeMillis();
		count = 1L;
		userName = name;
	}

	/**
	 * 指定バイナリからBeanを設定します.
	 *
	 * @param binary
	 *            ユーザー名をlength形式で
	 *            設定します.
	 * @exception Exception
	 *                例外.
	 */
	public void create(final byte[] binary) throws Exception {
		// The record is at least 64 bytes: lastAccess at offset 0, count at 8, name byte length at
		// 16, UTF-8 name from 17. A name of more than 47 bytes fills a longer record to its end.
		if (binary == null || binary.length < BINARY_LENGTH) {
			throw new IOException("不正なバイナリ");
		}
		long lastAccess;
		long count;
		String userName;
		int point = 0;
		lastAccess = ConvertParam.convertLong(point, binary);
		point += 8;
		count = ConvertParam.convertLong(point, binary);
		point += 8;
		int len = (binary.length > BINARY_LENGTH) ? binary.length - point - 1 : (int) binary[point];
		point += 1;
		userName = new String(binary, point, len, "UTF8");
		// Fields are assigned only after every read has succeeded, so a decode that throws leaves
		// the previous contents untouched.
		this.lastAccess = lastAccess;
		this.count = count;
		this.userName = userName;
	}

	/**
	 * Beanを破棄.
	 */
	public void clear() {
		// After clear() toBinary() throws, because userName is null.
		lastAccess = -1L;
		count = -1L;
		userName = null;
	}

	/**
	 * Beanを更新.
	 */
	public void update() {
		lastAccess = System.currentTimeMillis();
		count += 1L;
	}

	/**
	 * 最終アクセス日時を取得.
	 *
	 * @return long 最終アクセス日時が返されます.
	 */
	public long getLastAccess() {
		return lastAccess;
	}

	/**
	 * カウント値を取得.
	 *
	 * @return long カウント値が返されます.
	 */
	public long getCount() {
		return count;
	}

	/**
	 * ユーザー名を取得.
	 *
	 * @return String ユーザー名が返されます.
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * UserBeanをバイナリ変換.
	 *
	 * @return byte[] バイナリが返されます.
	 */
	public byte[] toBinary() throws Exception {
		if (userName == null) {
			throw new IOException("このオブジェクト内容は無効です");
		}
		byte[] userName = this.userName.getBytes("UTF8");
		final int len = userName.length;

		// Unused trailing bytes stay zero; the length byte at offset 16 marks where a name of up to
		// 47 bytes ends, and a longer name ends with the record.
		final byte[] ret = new byte[Math.max(BINARY_LENGTH, 17 + len)];
		int point = 0;

		ConvertParam.convertLong(ret, point, lastAccess);
		point += 8;
		ConvertParam.convertLong(ret, point, count);
		point += 8;
		ret[point] = (byte) len;
		point += 1;
		System.arraycopy(userName, 0, ret, point, len);
		return ret;
	}

}

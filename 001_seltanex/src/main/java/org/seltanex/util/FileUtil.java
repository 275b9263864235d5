package org.seltanex.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * ファイルユーティリティ.
 *
 */
public final class FileUtil {
	private FileUtil() {
	}

	/** ファイルセパレータ. **/
	public static final String FILE_SPACE = File.separator;

	/** OSのデフォルト文字コード. **/
	public static final String OS_CHARSET = Charset.defaultCharset().name();

	/**
	 * ファイルが存在するかチェック.
	 * @param name 対象のファイル名.
	 * @return boolean 通常ファイルが存在する場合は true.
	 */
	public static final boolean isFileExists(String name) {
		if (name == null || name.length() <= 0) {
			return false;
		}
		return new File(name).isFile();
	}

	/**
	 * ディレクトリが存在するかチェック.
	 * @param name 対象のディレクトリ名.
	 * @return boolean ディレクトリが存在する場合は true.
	 */
	public static final boolean isDirExists(String name) {
		if (name == null || name.length() <= 0) {
			return false;
		}
		return new File(name).isDirectory();
	}

	/**
	 * ファイルが読み込み可能かチェック.
	 * @param name 対象のファイル名.
	 * @return boolean 存在して読み込み可能な場合は true.
	 */
	public static final boolean isRead(String name) {
		// Also true for a readable directory.
		if (name == null || name.length() <= 0) {
			return false;
		}
		File f = new File(name);
		return f.exists() && f.canRead();
	}

	/**
	 * フルパスを取得.
	 * 存在しないパスでも「..」を解決し、末尾のセパレータは付きません.
	 * @param name 対象のパス名.
	 * @return String フルパスが返されます.
	 * @exception Exception 例外.
	 */
	public static final String getFullPath(String name) throws Exception {
		if (name == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// normalize resolves "." and ".." by text alone, without touching the disk, e.g. /a/b/../c
		// gives /a/c.
		String ret = new File(name).getAbsoluteFile().toPath().normalize().toString();
		// Drops a trailing separator but keeps a root such as "/" or "C:\".
		if (ret.length() > 1 && ret.endsWith(FILE_SPACE) && !ret.endsWith(":" + FILE_SPACE)) {
			ret = ret.substring(0, ret.length() - 1);
		}
		return ret;
	}

	/**
	 * ファイルの最終更新時間を取得.
	 * @param name 対象のファイル名.
	 * @return long 最終更新時間. 存在しない場合は -1L.
	 */
	public static final long getLastTime(String name) {
		if (name == null || name.length() <= 0) {
			return -1L;
		}
		File f = new File(name);
		// Checked first because lastModified gives 0 for a missing path.
		if (!f.exists()) {
			return -1L;
		}
		return f.lastModified();
	}

	/**
	 * ファイルサイズを取得.
	 * @param name 対象のファイル名.
	 * @return long ファイルサイズ. 存在しない場合は -1L.
	 */
	public static final long getLength(String name) {
		// Directories give -1 as well, since only regular files count.
		if (!isFileExists(name)) {
			return -1L;
		}
		return new File(name).length();
	}

	/**
	 * パスの最後のファイル名を取得.
	 * @param name 対象のパス名("/" 及び "\" 区切り).
	 * @return String ファイル名.
	 */
	public static final String getFileName(String name) {
		if (name == null) {
			return null;
		}
		// Both separators are checked on every OS. A trailing separator gives an empty name, e.g.
		// "a/b/" gives "".
		int p = Math.max(name.lastIndexOf("/"), name.lastIndexOf("\\"));
		if (p == -1) {
			return name;
		}
		return name.substring(p + 1);
	}

	/**
	 * パスのディレクトリ名を取得.
	 * @param name 対象のパス名.
	 * @return String ディレクトリ名(末尾のセパレータは付きません).
	 */
	public static final String getDirName(String name) {
		if (name == null) {
			return null;
		}
		int p = Math.max(name.lastIndexOf("/"), name.lastIndexOf("\\"));
		// A name with no separator gives "", and so does "/x".
		if (p == -1) {
			return "";
		}
		return name.substring(0, p);
	}

	/**
	 * ファイル内容をバイナリで取得.
	 * @param name 対象のファイル名.
	 * @return byte[] ファイル内容. 存在しない場合は null.
	 * @exception Exception 例外.
	 */
	public static final byte[] getFile(String name) throws Exception {
		// A missing path or a directory returns null instead of throwing.
		if (!isFileExists(name)) {
			return null;
		}
		InputStream in = new BufferedInputStream(new FileInputStream(name));
		try {
			return readAll(in);
		} finally {
			in.close();
		}
	}

	/**
	 * ファイル内容をOSの文字コードで取得.
	 * @param name 対象のファイル名.
	 * @return String ファイル内容. 存在しない場合は null.
	 * @exception Exception 例外.
	 */
	public static final String getFileByString(String name) throws Exception {
		return getFileByString(name, null);
	}

	/**
	 * ファイル内容を文字列で取得.
	 * @param name 対象のファイル名.
	 * @param charset 文字コード(null の場合はOSの文字コード).
	 * @return String ファイル内容. 存在しない場合は null.
	 * @exception Exception 例外.
	 */
	public static final String getFileByString(String name, String charset) throws Exception {
		byte[] b = getFile(name);
		if (b == null) {
			return null;
		}
		// The default charset is the platform one, read once at class load.
		return new String(b, (charset == null) ? OS_CHARSET : charset);
	}

	/**
	 * ファイルを出力(上書き).
	 * @param name 対象のファイル名.
	 * @param binary 出力内容.
	 * @exception Exception 例外.
	 */
	public static final void setFile(String name, byte[] binary) throws Exception {
		// Creates or truncates the file. The parent directory must already exist.
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(name));
		try {
			out.write(binary);
			out.flush();
		} finally {
			out.close();
		}
	}

	/**
	 * ディレクトリを親ディレクトリを含めて作成.
	 * @param name 対象のディレクトリ名.
	 * @return boolean 作成された場合は true.
	 */
	public static final boolean mkdirs(String name) {
		// Also returns false when the directory already exists.
		return new File(name).mkdirs();
	}

	/**
	 * ファイルを削除.
	 * @param name 対象のファイル名.
	 * @exception Exception 例外.
	 */
	public static final void removeFile(String name) throws Exception {
		File f = new File(name);
		// A missing file is not an error. Only a failed delete throws.
		if (f.exists() && !f.delete()) {
			throw new IOException("指定ファイル[" + name + "]の削除に失敗しました");
		}
	}

	/**
	 * ディレクトリ内のファイル名一覧を取得.
	 * @param name 対象のディレクトリ名.
	 * @return String[] ファイル名一覧(nullは返しません).
	 */
	public static final String[] getList(String name) {
		// list gives null for a non-directory or on I/O error, and that becomes an empty array.
		String[] ret = (name == null) ? null : new File(name).list();
		return (ret == null) ? new String[0] : ret;
	}

	/**
	 * ディレクトリ以下の全てのファイルを取得.
	 * 各要素は指定ディレクトリからの相対パスで、先頭にセパレータが付きます.
	 * @param name 対象のディレクトリ名.
	 * @return List<String> ファイル一覧(nullは返しません).
	 */
	public static final List<String> getListAll(String name) {
		List<String> ret = new ArrayList<String>();
		if (name != null) {
			listAll(ret, new File(name), "");
		}
		return ret;
	}

	private static final void listAll(List<String> out, File dir, String head) {
		String[] list = dir.list();
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.length; i++) {
			File f = new File(dir, list[i]);
			// Paths start with the separator, e.g. dir/a/b.txt is listed as /a/b.txt on Unix.
			String n = head + FILE_SPACE + list[i];
			// Directories are descended into but not listed, so empty ones leave no entry.
			if (f.isDirectory()) {
				listAll(out, f, n);
			} else {
				out.add(n);
			}
		}
	}

	/**
	 * フィルター条件を除いたディレクトリ内の要素数を取得.
	 * @param name 対象のディレクトリ名.
	 * @param head 除外する先頭一致条件(null可).
	 * @param foot 除外する後方一致条件(null可).
	 * @param full 除外する完全一致条件(null可).
	 * @return int 要素数.
	 */
	public static final int getListLength(String name, List<String> head, List<String> foot, List<String> full) {
		String[] list = getList(name);
		int ret = 0;
		for (int i = 0; i < list.length; i++) {
			String s = list[i];
			// An entry that matches any one filter is excluded. A null filter list excludes
			// nothing.
			if ((head != null && isListWith(true, s, head)) || (foot != null && isListWith(false, s, foot))
					|| (full != null && isListEquals(s, full))) {
				continue;
			}
			ret++;
		}
		return ret;
	}

	/**
	 * 名前がリスト内の何れかで始まる(終わる)かチェック.
	 * @param head true の場合は先頭一致, false の場合は後方一致.
	 * @param name 対象の名前.
	 * @param list 条件一覧.
	 * @return boolean 一致する場合は true.
	 */
	public static final boolean isListWith(boolean head, String name, List<String> list) {
		if (name == null || list == null) {
			return false;
		}
		int len = list.size();
		for (int i = 0; i < len; i++) {
			String s = list.get(i);
			// Null conditions in the list are skipped.
			if (s != null && (head ? name.startsWith(s) : name.endsWith(s))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 名前がリスト内の何れかと一致するかチェック.
	 * @param name 対象の名前.
	 * @param list 条件一覧.
	 * @return boolean 一致する場合は true.
	 */
	public static final boolean isListEquals(String name, List<String> list) {
		return name != null && list != null && list.contains(name);
	}

	/**
	 * クラスパス上のリソースを文字列で取得.
	 * @param name 対象のリソース名.
	 * @param charset 文字コード(null の場合は UTF8).
	 * @return String リソース内容.
	 * @exception Exception 例外.
	 */
	public static final String getScriptByResource(String name, String charset) throws Exception {
		// Uses the current thread's context class loader, so what resolves depends on the calling
		// thread.
		InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
		if (in == null) {
			throw new IOException("指定リソース[" + name + "]は存在しません");
		}
		try {
			return new String(readAll(in), (charset == null) ? "UTF8" : charset);
		} finally {
			in.close();
		}
	}

	/**
	 * オブジェクトをシリアライズしてファイル出力.
	 * @param name 対象のファイル名.
	 * @param value 対象のオブジェクト.
	 * @exception Exception 例外.
	 */
	public static final void encodeSerializable(String name, Serializable value) throws Exception {
		// Overwrites the file. Closing the object stream also closes the file.
		ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(name)));
		try {
			out.writeObject(value);
			out.flush();
		} finally {
			out.close();
		}
	}

	/**
	 * ファイルからオブジェクトを復元.
	 * @param name 対象のファイル名.
	 * @return Object 復元されたオブジェクト.
	 * @exception Exception 例外.
	 */
	public static final Object decodeSerializable(String name) throws Exception {
		ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(name)));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	/** 入力ストリームの内容を全て取得. **/
	private static final byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int len; (len = in.read(b)) != -1;) {
			buf.write(b, 0, len);
		}
		return buf.toByteArray();
	}
}

/*
 * Keeps a name-keyed table of network adapter details for subclasses whose load runs an OS command
 * and parses its output. The table is created only by init, so a subclass constructor has to call
 * it before clear, put, get, iterator or size are used. Parsers feed values through the three
 * setters, which create an adapter entry the first time its name appears, so IP, mask and MAC can
 * arrive in any order. runExec picks a shell by OS code and returns the command's standard output
 * as lines, and convertString16ToBinary turns hex text into bytes.
 */
package org.seltanex.util.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.seltanex.util.Os;
import org.seltanex.util.RunProcess;

/**
 * ネットワークアダプタ系の抽象クラス.
 * 
 */
abstract class AbstractNetAdapter implements NetAdapter {
	
	/** デフォルトイーサネット名. **/
	protected static final String DEFAULT_ETHER_NAME = "lo";
	
	/** ローカルIP にマッチするサブ設定. **/
	protected static final String LO_HOST_SUB = "255.0.0.0";
	
	/** ローカルループバックアドレス. **/
	protected static final String LOCAL_IP = "127.0.0.1";
	
	/** アダプタテーブル. **/
	protected Map<String, NetAdapterElement> table = null;
	
	/**
	 * 初期化処理.
	 * 
	 */
	protected void init() {
		// ConcurrentHashMap refuses null keys and values, so put and the setters check for null
		// first and report IllegalArgumentException instead of a NullPointerException.
		table = new ConcurrentHashMap<String, NetAdapterElement>();
	}
	
	/**
	 * テーブルのクリア.
	 * 
	 */
	public void clear() {
		table.clear();
	}
	
	/**
	 * 各環境からOSが認識しているNIC情報を取得.
	 * 
	 * @throws Exception
	 *             例外.
	 */
	public abstract void load() throws Exception;
	
	
	/**
	 * テーブルに情報を追加.
	 * 
	 * @param name
	 *            追加間のイーサネット名を設定します.
	 * @param data
	 *            追加するイーサネット情報を設定します.
	 */
	protected final void put(String name, NetAdapterElement data) {
		// 入力チェック.
		if (name == null || data == null || (name = name.trim()).length() <= 0) {
			// Names are stored trimmed, and a second put under the same name replaces the earlier
			// element.
			throw new IllegalArgumentException("引数は不正です");
		}
		table.put(name, data);
	}
	
	/**
	 * イーサネットアダプタ情報を取得.
	 * 
	 * @param name
	 *            対象のイーサネット名を設定します.
	 * @return NetAdapterElement イーサネットアダプタ情報が返されます.
	 */
	public NetAdapterElement get(String name) {
		// Trimming here matches how put and the setters store keys, so " eth0 " finds "eth0"; a
		// blank or unknown name gives null.
		if (name == null || (name = name.trim()).length() <= 0) {
			return null;
		}
		return table.get(name);
	}
	
	/**
	 * 共通イテレータ情報を取得.
	 * 
	 * @return Iterator イテレータが返されます.
	 */
	public Iterator iterator() {
		// Iterates over adapter names only; pass each to get for its details.
		return table.keySet().iterator();
	}
	
	/**
	 * イーサネットアダプタ数を取得.
	 * 
	 * @return int イーサネットアダプタ数が返されます.
	 */
	public int size() {
		return table.size();
	}
	
	/**
	 * イーサネットアダプタ情報群を文字列で返す.
	 * 
	 * @return String イーサネットアダプタ情報群が文字列として返されます.
	 */
	public String toString() {
		// The table stays null until init runs, so this guard keeps printing from failing on an
		// uninitialised adapter.
		if (table == null) {
			return "null";
		}
		int cnt = 0;
		StringBuilder buf = new StringBuilder();
		Iterator it = table.keySet().iterator();
		while (it.hasNext()) {
			// A comma goes before every entry but the first.
			if (cnt != 0) {
				buf.append(",");
			}
			String key = (String) it.next();
			NetAdapterElement em = table.get(key);
			buf.append("ethName:").append(key).append(" {").append(em.toString())
				.append(" } ");
			cnt++;
		}
		return buf.toString();
	}
	
	/**
	 * IPアドレスを設定.
	 * 
	 * @param name
	 *            イーサネット名を設定します.
	 * @param value
	 *            イーサネットアダプタに関連付けられたIPアドレスを設定します.
	 */
	protected void setIpAddress(String name, String value) {
		// 入力チェック.
		if (name == null
			|| (name = name.trim()).length() <= 0 || value == null
			|| (value = value.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// Creates an empty entry on first mention, so whichever of the three setters sees a name
		// first registers it.
		NetAdapterElement em = table.get(name);
		if (em == null) {
			em = new NetAdapterElement();
			table.put(name, em);
		}
		em.setAddr(value);
		return;
	}
	
	/**
	 * サブネットマスクを設定.
	 * 
	 * @param name
	 *            イーサネット名を設定します.
	 * @param value
	 *            イーサネットアダプタに関連付けられたサブネットマスクを設定します.
	 */
	protected void setSubnetMask(String name, String value) {
		// 入力チェック.
		if (name == null
			|| (name = name.trim()).length() <= 0 || value == null
			|| (value = value.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		NetAdapterElement em = table.get(name);
		if (em == null) {
			em = new NetAdapterElement();
			table.put(name, em);
		}
		em.setNetMask(value);
		return;
	}
	
	/**
	 * Mac（物理）アドレスを設定.
	 * 
	 * @param name
	 *            イーサネット名を設定します.
	 * @param value
	 *            イーサネットアダプタに関連付けられたMacアドレスを設定します.
	 */
	protected void setMacAddress(String name, String value) {
		// 入力チェック.
		if (name == null
			|| (name = name.trim()).length() <= 0 || value == null
			|| (value = value.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		NetAdapterElement em = table.get(name);
		if (em == null) {
			em = new NetAdapterElement();
			table.put(name, em);
		}
		em.setMacAddr(value);
		return;
	}
	
	/**
	 * 内部コマンドを実行して結果を取得.
	 * 
	 * @param exec
	 *            実行するコマンドを設定します.
	 * @return List<String> 実行結果が返されます.
	 */
	protected static List<String> runExec(String exec) throws Exception {
		// 引数のチェック.
		if (exec == null || (exec = exec.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		String[] cmd;
		// Chooses the shell by the integer OS code: codes 1 and 66 run the command through /bin/sh
		// -c, 33 through cmd /c, and any other code fails with IOException before anything is
		// started.
		switch (Os.getInstance().getOS()) {
		// UNIX系OS.
		case 1:
		case 66:
			cmd = new String[] { "/bin/sh", "-c", exec };
			break;
		// Windows.
		case 33:
			cmd = new String[] { "cmd", "/c", exec };
			break;
		default:
			throw new IOException("実行中のOSでは利用できません");
		}
		ArrayList<String> ret = new ArrayList<String>();
		RunProcess runProc = new RunProcess(cmd);
		try {
			// コマンドを実行し、結果を取得.
			runProc.execution();
			
			// 値を取得.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
				runProc.success()));
			// Reads the process's standard output line by line until the stream ends, then waits
			// for the process to exit, so the returned list holds the complete output.
			String s;
			// コマンドが終了するまで実行を行う.
			while ((s = reader.readLine()) != null) {
				ret.add(s);
			}
			runProc.waitFor();
			
		} finally {
			// destroy runs whether or not reading succeeded, so a failed read does not leave the
			// process running.
			runProc.destroy();
		}
		return ret;
	}
	
	/**
	 * 特定の16進数表記の文字列を「バイナリ」に変更.
	 * 
	 * hex(16進数)で表記された文字列の値を、バイナリ値に変更する. 例: "C07A1C" ↓ [192,122,28]
	 * 
	 * @param code
	 *            ２進数に変換する、16進数による文字コードを設定します.
	 *            ここの文字列は「[0-9A-Fa-f]/2」で正規表現マッチしている必要があります.
	 * @return byte[] 変換後の「byteバイナリ」が返されます.
	 * @exception Exception
	 *                文字列長が /2 で余りが出る場合や、 変換に問題がある場合は例外が発生します.
	 */
	protected static final byte[] convertString16ToBinary(String code) 
		throws Exception {
		byte[] ret = null;
		char[] cnv = null;
		int[] tmp = null;
		try {
			int len = code.length();
			// Each byte needs two hex digits, so odd lengths are rejected; a null code fails
			// earlier with NullPointerException at length().
			if (len % 2 == 1) {
				throw new IllegalArgumentException("指定文字長は、奇数では対応されていません");
			}
			code.toUpperCase();
			len = len / 2;
			ret = new byte[len];
			cnv = new char[2];
			tmp = new int[2];
			for (int i = 0, j = 0; i < len; i++, j += 2) {
				cnv[0] = code.charAt(j);
				cnv[1] = code.charAt(j + 1);
				// Each digit maps to 0-15 from 0-9, A-F or a-f, so mixed case is accepted; any
				// other character yields -1.
				tmp[0] = (cnv[0] >= '0' && cnv[0] <= '9') ? (int) (cnv[0] - '0')
					: (cnv[0] >= 'A' && cnv[0] <= 'F') ? (int) (cnv[0] - 'A' + 10)
						: (cnv[0] >= 'a' && cnv[0] <= 'f') ? (int) (cnv[0] - 'a' + 10)
							: -1;
				tmp[1] = (cnv[1] >= '0' && cnv[1] <= '9') ? (int) (cnv[1] - '0')
					: (cnv[1] >= 'A' && cnv[1] <= 'F') ? (int) (cnv[1] - 'A' + 10)
						: (cnv[1] >= 'a' && cnv[1] <= 'f') ? (int) (cnv[1] - 'a' + 10)
							: -1;
				if (tmp[0] == -1 || tmp[1] == -1) {
					throw new IOException("指定引数は、数値(16進数)以外の情報が含まれています");
				}
				// The first digit fills the high nibble and the second the low one: "7A" gives
				// 7<<4 | 10 = 122, and "FF" gives 255, stored as byte -1.
				ret[i] = (byte) ((tmp[1] & 0xF) | ((tmp[0] & 0xF) << 4));
			}
			return ret;
		} finally {
			cnv = null;
			tmp = null;
		}
	}
}

package org.seltanex.util.net;

import java.util.List;

import org.seltanex.util.StringUtil;

/**
 * NetWorkインターフェイス群取得クラス(BSD用).
 * 
 */
class NetAdapterByBsd extends AbstractNetAdapter {
	
	/** ipコマンド. **/
	private static final String IPCONFIG_COMMAND = "ifconfig -a";
	
	/** アダプタ属性情報からアダプタ名を抽出するキーワード. **/
	private static final String ADAPTER_NAME_1 = "flags";
	
	/** アダプタ属性情報からアダプタ名を抽出するキーワード. **/
	private static final String ADAPTER_NAME_2 = "=";
	
	/** IPアドレスの数値的属性キーワード. **/
	private static final char DIV_IP_CODE = '.';
	
	/** MACアドレスの数値的属性キーワード. **/
	private static final char DIV_MAC_CODE = ':';
	
	/** IPアドレスにマッチする属性キーワード. **/
	private static final String IP_ADDR = "inet";
	
	/** サブネットマスクにマッチする属性キーワード. **/
	private static final String SUB_NET = "netmask";
	
	/** Macアドレス(物理アドレス)にマッチする属性キーワード. **/
	private static final String MAC_ADDR = "ether";
	
	/** サブネットに関連づいている16進数属性キーワード. **/
	private static final String SUB_NET_HEADER = "0x";
	
	/**
	 * コンストラクタ.
	 */
	public NetAdapterByBsd() {
		// 初期化処理.
		super.init();
	}
	
	/**
	 * BSD等からOSが認識しているNIC情報を取得.
	 * 
	 * @throws Exception
	 *             例外.
	 */
	public void load() throws Exception {
		List<String> cmdOut = null;
		String name = null;
		String value = null;
		try {
			// Starts from an empty table so adapters from an earlier load do not survive.
			clear();
			cmdOut = AbstractNetAdapter.runExec(IPCONFIG_COMMAND);
			
			int len = cmdOut.size();
			String bcmd;
			String cmd;
			int off;
			int pnt;
			int st;
			int et;
			char c;
			int localCheck = 0;
			for (int i = 0; i < len; i++) {
				bcmd = cmdOut.get(i);
				// Keywords are searched in a lower-case copy so case does not matter, while values
				// are cut from the original line at the same indices.
				cmd = bcmd.toLowerCase();
				// アダプタ名の情報を取得.
				if ((off = cmd.indexOf(ADAPTER_NAME_1)) != -1
					&& cmd.indexOf(ADAPTER_NAME_2, off) != -1) {
					
					pnt = off;
					
					// アダプタ名を設定.
					name = StringUtil.trim(bcmd.substring(0, cmd.indexOf(':')));
				}
				
				// IPアドレスの情報を取得.
				if ((pnt = cmd.indexOf(IP_ADDR)) != -1 && !cmd.startsWith(IP_ADDR + "6", pnt)) {
					pnt += IP_ADDR.length();
					int lenJ = cmd.length();
					st = -1;
					et = -1;
					for (int j = pnt; j < lenJ; j++) {
						c = cmd.charAt(j);
						if (st == -1) {
							if (c >= '0' && c <= '9') {
								st = j;
							}
						} else {
							if (c != DIV_IP_CODE) {
								if (!(c >= '0' && c <= '9')) {
									break;
								}
							}
							et = j;
						}
					}
					// IPアドレスを設定.
					value = StringUtil.trim(bcmd.substring(st, et + 1));
					if (value.equals(LOCAL_IP)) {
						localCheck++;
					}
					// Address lines seen before any header line leave name null, and the setter
					// then throws IllegalArgumentException.
					super.setIpAddress(name, value);
				}
				
				// サブネットマスクの情報を取得.
				if ((off = cmd.indexOf(SUB_NET)) != -1) {
					
					// サブネットマスクの表現が16進数の場合.
					if ((pnt = cmd.indexOf(SUB_NET_HEADER, off)) != -1) {
						// When "0x" appears after "netmask", scanning starts past it; otherwise it
						// starts right after the keyword.
						pnt += SUB_NET_HEADER.length();
					} else {
						pnt = off + SUB_NET.length();
					}
					int lenJ = cmd.length();
					st = -1;
					et = -1;
					// Collects a run of hex digits, e.g. "ffffff00" from "netmask 0xffffff00".
					for (int j = pnt; j < lenJ; j++) {
						c = cmd.charAt(j);
						if (st == -1) {
							if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f')) {
								st = j;
							}
						} else {
							if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) {
								break;
							}
							et = j;
						}
					}
					// サブネットマスクを設定.
					value = StringUtil.trim(StringUtil.changeString(bcmd.substring(
						st, et + 1), SUB_NET, " "));
					
					// サブネットマスクを設定.
					super.setSubnetMask(name, convertStringByIpAddress(value));
				}
				
				// MacAddressの情報を取得.
				if ((pnt = cmd.indexOf(MAC_ADDR)) != -1 && !cmd.startsWith(MAC_ADDR + "net", pnt)) {
					// Skipping "ethernet" keeps media description lines from being read as a MAC;
					// the scan then takes hex digits and colons, so "ether 00:1a:2b:3c:4d:5e"
					// becomes 00:1A:2B:3C:4D:5E.
					pnt += MAC_ADDR.length();
					int lenJ = cmd.length();
					st = -1;
					et = -1;
					for (int j = pnt; j < lenJ; j++) {
						c = cmd.charAt(j);
						if (st == -1) {
							if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) {
							} else {
								st = j;
							}
						} else {
							if (c != DIV_MAC_CODE) {
								if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) {
									break;
								}
							}
							et = j;
						}
					}
					// MacAddressを設定.
					value = StringUtil.trim(bcmd.substring(st, et + 1))
						.toUpperCase();
					super.setMacAddress(name, value);
				}
			}
			// ローカルIPアドレスが存在しない場合.
			if (localCheck == 0) {
				// Falls back to a loopback entry under "lo" when the output showed no 127.0.0.1.
				super.setIpAddress(DEFAULT_ETHER_NAME, LOCAL_IP);
				super.setSubnetMask(DEFAULT_ETHER_NAME, LO_HOST_SUB);
			}
		} catch(Exception e) {
			// Clearing before rethrowing keeps a half-parsed table from being used.
			clear();
			throw e;
		} finally {
			cmdOut = null;
			name = null;
			value = null;
		}
	}

	/**
	 * サブネットマスクの16進数をIPアドレスに変換.
	 * 
	 * @param code
	 *            サブネットマスクの設定された16進数を設定します.
	 * @return String IPアドレスに変換されたイーサネット情報が返されます.
	 */
	private static final String convertStringByIpAddress(String code) {
		byte[] bin = null;
		StringBuilder buf = null;
		String ret = null;
		buf = new StringBuilder();
		try {
			// Upper-casing then decoding takes two hex digits per byte: "FFFFFF00" gives FF FF FF
			// 00.
			bin = convertString16ToBinary(code.toUpperCase());
			int len = bin.length;
			for(int i = 0; i < len; i ++) {
				if(i != 0) {
					buf.append(DIV_IP_CODE);
				}
				// Masking with 0xFF turns the signed byte back to 0-255, so FF prints as 255 and
				// the result is 255.255.255.0.
				buf.append((int)(bin[i] & 0xFF));
			}
			ret = buf.toString();
			return ret;
		} catch (Exception t) {
			// Odd-length or non-hex input makes the decoding throw, and the mask is then reported
			// as 0.0.0.0.
			ret = "0.0.0.0";
		} finally {
			bin = null;
			buf = null;
		}
		return ret;
	}
}

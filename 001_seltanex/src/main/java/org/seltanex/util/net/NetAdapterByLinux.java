package org.seltanex.util.net;

import java.util.List;

import org.seltanex.util.StringUtil;

/**
 * NetWorkインターフェイス群取得クラス(Linux用).
 * 
 */
class NetAdapterByLinux extends AbstractNetAdapter {
	
	/** ipコマンド. **/
	private static final String IPCONFIG_COMMAND = "ifconfig";
	
	/** アダプタ属性情報からアダプタ名を抽出するキーワード. **/
	private static final String ADAPTER_NAME_1 = "link";
	
	/** アダプタ属性情報からアダプタ名を抽出するキーワード. **/
	private static final String ADAPTER_NAME_2 = "encap:";
	
	/** IPアドレスの数値的属性キーワード. **/
	private static final char DIV_IP_CODE = '.';
	
	/** MACアドレスの数値的属性キーワード. **/
	private static final char DIV_MAC_CODE = ':';
	
	/** IPアドレスにマッチする属性キーワード. **/
	private static final String IP_ADDR = "inet addr:";
	
	/** サブネットマスクにマッチする属性キーワード. **/
	private static final String SUB_NET = "mask";
	
	/** Macアドレス(物理アドレス)にマッチする属性キーワード. **/
	private static final String MAC_ADDR = "hwaddr";
	
	
	/**
	 * コンストラクタ.
	 * 
	 */
	public NetAdapterByLinux() {
		// 初期化処理.
		super.init();
	}
	
	/**
	 * Linux等からOSが認識しているNIC情報を取得.
	 * 
	 * @throws Exception
	 *             例外.
	 */
	public void load() throws Exception {
		List<String> cmdOut = null;
		String name = null;
		String value = null;
		try {
			// Empties the table first so only this run's adapters remain.
			clear();
			cmdOut = AbstractNetAdapter.runExec(IPCONFIG_COMMAND);
			
			int len = cmdOut.size();
			int pnt = -1;
			String bcmd;
			String cmd;
			int off;
			int st;
			int et;
			char c;
			int localCheck = 0;
			for (int i = 0; i < len; i++) {
				bcmd = cmdOut.get(i);
				cmd = bcmd.toLowerCase();
				// アダプタ名の情報を取得.
				if ((off = cmd.indexOf(ADAPTER_NAME_1)) != -1
					&& cmd.indexOf(ADAPTER_NAME_2, off) != -1) {
					
					// For "eth0      Link encap:Ethernet  HWaddr 00:0c:29:aa:bb:cc" the name is
					// the trimmed "eth0"; cutting from the original line keeps its case.
					pnt = off;
					// アダプタ名を設定.
					name = StringUtil.trim(bcmd.substring(0, pnt));
				}
				
				// IPアドレスの情報を取得.
				if ((pnt = cmd.indexOf(IP_ADDR)) != -1) {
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
					super.setIpAddress(name, value);
				}
				
				// サブネットマスクの情報を取得.
				if ((pnt = cmd.indexOf(SUB_NET)) != -1) {
					pnt += SUB_NET.length();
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
					// サブネットマスクを設定.
					value = StringUtil.trim(bcmd.substring(st, et + 1));
					super.setSubnetMask(name, value);
				}
				
				// MacAddressの情報を取得.
				if ((pnt = cmd.indexOf(MAC_ADDR)) != -1) {
					// Hex digits and colons after "hwaddr" form the MAC, upper-cased before
					// storing, e.g. 00:0C:29:AA:BB:CC.
					pnt += MAC_ADDR.length();
					int lenJ = cmd.length();
					st = -1;
					et = -1;
					for (int j = pnt; j < lenJ; j++) {
						c = cmd.charAt(j);
						if (st == -1) {
							if (c >= '0' && c <= '9' || c >= 'a' && c <= 'f') {
								st = j;
							}
						} else {
							if (c != DIV_MAC_CODE) {
								if (!(c >= '0' && c <= '9' || c >= 'a' && c <= 'f')) {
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
				// Adds a loopback entry under "lo" only when no line reported 127.0.0.1.
				super.setIpAddress(DEFAULT_ETHER_NAME, LOCAL_IP);
				super.setSubnetMask(DEFAULT_ETHER_NAME, LO_HOST_SUB);
			}
		} catch(Exception e) {
			// Any parsing or command failure leaves an empty table, then the exception goes on to
			// the caller.
			clear();
			throw e;
		} finally {
			cmdOut = null;
			name = null;
			value = null;
		}
	}
}

/*
 * Plain holder for one network adapter's IP address, subnet mask and MAC address as strings, each
 * null until set; toString joins them into one labelled line.
 */
package org.seltanex.util.net;

/**
 * イーサネットアダプタ情報.
 * 
 */
public class NetAdapterElement {

	/** IPアドレス. **/
	private String addr = null;

	/** サブネットマスク. **/
	private String netMask = null;

	/** Macアドレス. **/
	private String macAddr = null;

	/**
	 * コンストラクタ.
	 */
	public NetAdapterElement() {
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public String getNetMask() {
		return netMask;
	}

	public void setNetMask(String netMask) {
		this.netMask = netMask;
	}

	public String getMacAddr() {
		return macAddr;
	}

	public void setMacAddr(String macAddr) {
		this.macAddr = macAddr;
	}

	/**
	 * 文字列変換.
	 */
	@Override
	public String toString() {
		// Unset fields print as the text null.
		return "addr:" + addr + " netMask:" + netMask + " macAddr:" + macAddr;
	}
}

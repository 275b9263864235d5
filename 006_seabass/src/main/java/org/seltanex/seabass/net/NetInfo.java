/*
 * Collects, once at class initialization, the textual address of every interface address on this
 * host into an unmodifiable set. If enumeration throws, the loopback address is added to whatever
 * was gathered so far.
 */
package org.seltanex.seabass.net;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * このホストのネットワーク情報.
 * 
 */
public final class NetInfo {

	/** このホストのIPアドレス群. **/
	public static final Set<String> THIS_IP_LIST = Collections.unmodifiableSet(loadIpList());

	/** コンストラクタ. **/
	private NetInfo() {
	}

	/**
	 * このホストのIPアドレス群を取得.
	 * 
	 * @return Set<String> IPアドレス群が返されます.
	 */
	private static final Set<String> loadIpList() {
		final Set<String> ret = new HashSet<String>();
		try {
			final Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces may return null when no interfaces exist, which yields an empty
			// set and no loopback fallback.
			while (nics != null && nics.hasMoreElements()) {
				final Enumeration<InetAddress> addrs = nics.nextElement().getInetAddresses();
				while (addrs.hasMoreElements()) {
					ret.add(addrs.nextElement().getHostAddress());
				}
			}
		} catch (Exception e) {
			// 取得できない場合はループバックのみ.
			ret.add("127.0.0.1");
		}
		return ret;
	}
}

package org.seltanex.util;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.List;

/**
 * ネットマスク情報の管理.
 * 
 *
 */
public class NetMask implements Serializable {
	/** シリアルバージョン. **/
	private static final long serialVersionUID = -7686107137171859532L;
	
	/** ネットワークアドレス. **/
	private int network = 0;
	
	/** ネットマスク. **/
	private int netmask = 0;

	/**
	 * コンストラクタ.
	 */
	private NetMask() {
	}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param addr
	 *            アドレスを設定します.
	 * @param mask
	 *            マスクを設定します.
	 * @exception Exception
	 *                変換エラーが発生.
	 */
	public NetMask(InetAddress addr, String mask)
		throws Exception {
		if(addr == null || mask == null || mask.length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		try {
			network = convertAddrByInt(addr.getHostAddress());
			netmask = convertAddrByInt(mask);
			if(network == 0 || netmask == 0) {
				throw new IOException("指定したアドレス[" + addr + "]は不正です");
			}
		} catch(IOException ae) {
			throw ae;
		} catch(Exception e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param addr
	 *            アドレスを設定します.
	 * @param mask
	 *            マスクを設定します.
	 * @exception Exception
	 *                変換エラーが発生.
	 */
	public NetMask(String addr, String mask)
		throws Exception {
		if(addr == null || addr.length() <= 0 ||
			mask == null || mask.length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		try {
			network = convertAddrByInt(addr);
			netmask = convertAddrByInt(mask);
			if(network == 0 || netmask == 0) {
				throw new IOException("指定したアドレス[" + addr + "]は不正です");
			}
		} catch(IOException ae) {
			throw ae;
		} catch(Exception e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param addr
	 *            CIDRアドレスを設定します. [192.168.0.1/32 とか]
	 * @exception Exception
	 *                変換エラーが発生.
	 */
	public NetMask(String addr) throws Exception {
		String saddr = null;
		int msk = 0;
		if(addr == null || addr.length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		try {
			// A string without "/" gives mask length 0 and is refused, so this constructor
			// requires CIDR form; a prefix of /0 is refused the same way.
			msk = getAddrToMaskLength(addr);
			saddr = getAddr(addr);
			if(msk == 0 || addr == null || addr.length() <= 0) {
				throw new IOException("指定したアドレス[" + addr + "]は不正です");
			}
			network = convertAddrByInt(saddr);
			// Lengths outside 0..32 make getSubnet throw, which the generic catch turns into
			// IOException.
			netmask = getSubnet(msk);
			if(network == 0 || netmask == 0) {
				throw new IOException("指定したアドレス[" + addr + "]は不正です");
			}
		} catch(IOException ae) {
			throw ae;
		} catch(Exception e) {
			throw new IOException(e);
		} finally {
			saddr = null;
		}
	}
	
	/**
	 * ネットワークアドレスを取得.
	 * 
	 * @return String ネットワークアドレスが返されます.
	 */
	public String getNetworkAddress() {
		return getIntToAddr(network);
	}
	
	/**
	 * ネットマスクアドレスを数値で取得.
	 * 
	 * @return String ネットマスクアドレスを数値で取得したものが返されます.
	 */
	public String getNetMaskNumber() {
		// The mask is returned as a signed int, so /24 gives "-256".
		return String.valueOf(netmask);
	}
	
	/**
	 * ネットマスクアドレスを取得.
	 * 
	 * @return String ネットマスクアドレスが返されます.
	 */
	public String getNetMask() {
		return getIntToAddr(netmask);
	}
	
	/**
	 * 設定された番号のアドレス情報を取得.
	 * 
	 * @param no
	 *            ネットアドレスを0とした場合で、どのくらい離れたアドレスを取得するかを設定します.
	 * @return String 対象のアドレス情報を取得します.
	 */
	public String getRangeAddress(int no) {
		// This is the number of usable hosts: for /24, ~0xffffff00 is 255, and minus one gives
		// 254, so valid values of no run 0..253.
		int len = (~netmask) - 1;
		if(no >= 0 && no < len) {
			return getIntToAddr((network & netmask) + no + 1);
		}
		return null;
	}
	
	/**
	 * ネットワーク範囲数を取得.
	 * 
	 * @return int ネットワーク範囲以内の数が取得されます.
	 */
	public int getRangeSize() {
		// For a /32 mask ~netmask is 0, so the result is -1; for /31 it is 0.
		return (~netmask) - 1;
	}
	
	/**
	 * 文字列変換.
	 * 
	 * @return String 文字列化されたものが返されます.
	 */
	public String toString() {
		StringBuilder buf = null;
		buf = new StringBuilder();
		buf.append("netaddress:");
		buf.append(getIntToAddr(network));
		buf.append(" NetMask:");
		buf.append(getIntToAddr(netmask));
		return buf.toString();
	}
	
	/**
	 * 指定アドレス情報がネットワーク範囲内かチェック.
	 * 
	 * @param addr
	 *            チェック対象のアドレス情報を設定します.
	 * @return boolean [true]の場合、範囲内です.
	 */
	public boolean isRange(InetAddress addr) {
		if(addr == null) {
			return false;
		}
		return isRange(addr.getHostAddress());
	}
	
	/**
	 * 指定アドレス情報がネットワーク範囲内かチェック.
	 * 
	 * @param addr
	 *            チェック対象のアドレス情報を設定します.
	 * @return boolean [true]の場合、範囲内です.
	 */
	public boolean isRange(String addr) {
		boolean ret = false;
		if(addr == null || addr.length() <= 0) {
			return false;
		}
		try {
			int iaddr = convertAddrByInt(addr);
			if( (network & netmask) == (iaddr & netmask) &&
				(netmask == -1 || ((
					(iaddr = (iaddr & (~netmask)))
					 != 0 && iaddr != (~netmask)))
				)){
				ret = true;
			}
		} catch(Exception e) {
			ret = false;
		}
		return ret;
	}
	
	/**
	 * 数値をアドレス変換.
	 * 
	 * @return String アドレスに変換されたものが返されます.
	 */
	private static final String getIntToAddr(int addr) {
		StringBuilder buf = null;
		buf = new StringBuilder();
		// Masking after the arithmetic right shift drops the sign bits, so the top octet prints as
		// 0..255 even when the int is negative.
		buf.append(((addr & 0xff000000) >> 24) & 0xff);
		buf.append(".");
		buf.append(((addr & 0x00ff0000) >> 16) & 0xff);
		buf.append(".");
		buf.append(((addr & 0x0000ff00) >> 8) & 0xff);
		buf.append(".");
		buf.append((addr & 0x000000ff));
		return buf.toString();
	}
	
	/**
	 * 設定アドレスからアドレス変換.
	 * 
	 * @param addr
	 *            対象のアドレスを設定します.
	 * @return String アドレスが返されます.
	 */
	private static final String getAddr(String addr)
		throws Exception {
		int pnt;
		String ret = null;
		if((pnt = addr.indexOf("/")) == -1) {
			return addr;
		}
		try {
			ret = addr.substring(0, pnt).trim();
		} catch(Exception e) {
			throw new IOException(e);
		}
		return ret;
	}
	
	/**
	 * ネットマスク値を取得.
	 * 
	 * @return int ネットマスク値が返されます.
	 */
	private static final int getAddrToMaskLength(String addr)
		throws Exception {
		int pnt;
		if((pnt = addr.indexOf("/")) == -1) {
			return 0;
		}
		try {
			int ret = Integer.parseInt(addr.substring(pnt + 1).trim());
			return ret;
		} catch(Exception e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * アドレス形式を数値変換.
	 * 
	 * @param addr
	 *            対象のアドレスを設定します.
	 * @return int 数値化されたアドレスが返されます.
	 */
	private static final int convertAddrByInt(String addr)
		throws Exception {
		List lst = null;
		int ret;
		try {
			lst = StringUtil.cutString(addr, ".");
			// Anything other than exactly four dot-separated parts yields 0, which callers treat
			// as invalid.
			if(lst == null || lst.size() != 4) {
				ret = 0;
			} else {
				ret = ((Integer.parseInt((String)lst.get(3)) & 0xff)) |
					  ((Integer.parseInt((String)lst.get(2)) & 0xff) << 8) |
					  ((Integer.parseInt((String)lst.get(1)) & 0xff) << 16) |
					  ((Integer.parseInt((String)lst.get(0)) & 0xff) << 24);
			}
		} finally {
			if(lst != null) {
				lst.clear();
			}
			lst = null;
		}
		return ret;
	}
	
	/**
	 * ネットマスク数値をネットマスク設定値に変換.
	 * 
	 * @param length
	 *            ネットマスクを数値で設定します.
	 * @return int ネットマスク範囲が返されます.
	 */
	private static final int getSubnet(int length)
		throws Exception {
		int ret;
		// Returns a mask with the top length bits set, so 24 gives 0xffffff00. A length of 0 gives
		// a zero mask, which the caller then rejects.
		switch(length) {
		case 0:
			ret = 0x00000000;
			break;
		case 1:
			ret = 0x80000000;
			break;
		case 2:
			ret = 0xc0000000;
			break;
		case 3:
			ret = 0xe0000000;
			break;
		case 4:
			ret = 0xf0000000;
			break;
		case 5:
			ret = 0xf8000000;
			break;
		case 6:
			ret = 0xfc000000;
			break;
		case 7:
			ret = 0xfe000000;
			break;
		case 8:
			ret = 0xff000000;
			break;
		case 9:
			ret = 0xff800000;
			break;
		case 10:
			ret = 0xffC00000;
			break;
		case 11:
			ret = 0xffe00000;
			break;
		case 12:
			ret = 0xfff00000;
			break;
		case 13:
			ret = 0xfff80000;
			break;
		case 14:
			ret = 0xfffc0000;
			break;
		case 15:
			ret = 0xfffe0000;
			break;
		case 16:
			ret = 0xffff0000;
			break;
		case 17:
			ret = 0xffff8000;
			break;
		case 18:
			ret = 0xffffc000;
			break;
		case 19:
			ret = 0xffffe000;
			break;
		case 20:
			ret = 0xfffff000;
			break;
		case 21:
			ret = 0xfffff800;
			break;
		case 22:
			ret = 0xfffffc00;
			break;
		case 23:
			ret = 0xfffffe00;
			break;
		case 24:
			ret = 0xffffff00;
			break;
		case 25:
			ret = 0xffffff80;
			break;
		case 26:
			ret = 0xffffffc0;
			break;
		case 27:
			ret = 0xffffffe0;
			break;
		case 28:
			ret = 0xfffffff0;
			break;
		case 29:
			ret = 0xfffffff8;
			break;
		case 30:
			ret = 0xfffffffc;
			break;
		case 31:
			ret = 0xfffffffe;
			break;
		case 32:
			ret = 0xffffffff;
			break;
		default:
			throw new IOException("対象マスク長が範囲外です(length:" +
				length + ")");
		}
		return ret;
	}
}

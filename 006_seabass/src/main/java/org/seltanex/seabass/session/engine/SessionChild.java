package org.seltanex.seabass.session.engine;

import java.util.ArrayList;

import org.seltanex.util.ConvertParam;

/**
 * Bdbセッションからラップされたベース.
 */
class SessionChild   {
	/**
	 * 最終更新時間.
	 */
	private long lastMod = -1L;
	
	/**
	 * キーのリスト.
	 */
	private ArrayList<byte[]> child = null;
	
	/**
	 * コンストラクタ.
	 */
	public SessionChild() {
		// 現在時間の設定.
		this.lastMod = System.currentTimeMillis();
		// キー空間を生成.
		this.child = new ArrayList<byte[]>();
	}
	
	/**
	 * コンストラクタ.
	 * @param bin toBinaryで生成されたバイナリを設定します.
	 * @throws Exception 例外.
	 */
	public SessionChild(byte[] bin)
		throws Exception {
		// 参照位置.
		int p = 0;
		// 変更時間を変換.
		long time = ConvertParam.convertLong(p, bin);
		// The 8-byte time stamp comes first and the 4-byte count follows. This must match toBinary
		// exactly.
		p += 8;
		// リスト数を変換.
		int len = ConvertParam.convertInt(p, bin);
		p += 4;
		// キーのリストを変換.
		ArrayList<byte[]> lst = new ArrayList<byte[]>();
		// 文字列の長さ.
		int strLen;
		byte[] b;
		for(int i = 0; i < len; i ++) {
			// 文字列の長さを取得.
			strLen = ConvertParam.convertInt(p, bin);
			p += 4;
			// 取得.
			if(strLen > 0) {
				b = new byte[strLen];
				System.arraycopy(bin, p, b, 0, strLen);
				p += strLen;
				lst.add(b);
			}
		}
		// 元へ戻す.
		this.lastMod = time;
		this.child = lst;
	}
	
	/** 破棄. **/
	protected void finalize() {
		destroy();
	}
	
	/** 破棄. **/
	public void destroy() {
		this.lastMod = -1L;
		this.child = null;
	}

	/**
	 * 最終更新時間を取得.
	 * @return long 最終更新時間が返されます.
	 */
	public long lastMod() {
		return this.lastMod;
	}
	/**
	 * 最終更新時間を更新.
	 */
	public void update() {
		this.lastMod = System.currentTimeMillis();
	}
	
	/**
	 * 存在チェック.
	 * @param key 対象のキーを設定します.
	 * @return boolean [true]の場合、キーが存在します.
	 */
	public boolean containsKey(String key) {
		try {
			return containsKey(key.getBytes("UTF8"));
		} catch(Exception e) {}
		return false;
	}
	
	/**
	 * 存在チェック.
	 * @param key 対象のキーを設定します.
	 * @return boolean [true]の場合、キーが存在します.
	 */
	public boolean containsKey(byte[] key) {
		if(search(key) >= 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * キーサーチ.
	 * @param key 対象のキーを設定します.
	 * @return int 存在する場合は[0以上]、存在しない場合は[-1]が返されます.
	 */
	public int search(String key) {
		try {
			return search(key.getBytes("UTF8"));
		} catch(Exception e) {}
		return -1;
	}
	
	/**
	 * キーサーチ.
	 * @param key 対象のキーを設定します.
	 * @return int 存在する場合は[0以上]、存在しない場合は[-1]が返されます.
	 */
	public int search(byte[] key) {
		// Keys are compared byte by byte, since byte[] has no content equality. Lengths are
		// checked first so that the index never overruns.
		int klen = key.length;
		int len = child.size();
		byte[] x;
		boolean flg;
		for(int i = 0; i < len; i ++) {
			x = child.get(i);
			if(x.length == klen) {
				flg = true;
				for(int j = 0; j < klen; j ++) {
					if(x[j] != key[j]) {
						flg = false;
						break;
					}
				}
				if(flg) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * 子供のリストを取得.
	 * @return ArrayList<byte[]> 子供のリストが返されます.
	 */
	public ArrayList<byte[]> getChild() {
		return child;
	}
	
	/**
	 * バイナリに展開.
	 * @return byte[] バイナリが返されます.
	 */
	public byte[] toBinary()
		throws Exception {
		// 要素数.
		int len = child.size();
		// 必要なサイズを取得.
		int max = 4 + 8;
		byte[] b;
		for(int i = 0; i < len; i ++) {
			b = child.get(i);
			max += 4 + b.length;
		}
		// バイナリ生成.
		byte[] ret = new byte[max];
		// 先頭に変更時間を登録.
		int p = 0;
		ConvertParam.convertLong(ret, p, lastMod);
		p += 8;
		// リスト数.
		ConvertParam.convertInt(ret, p, len);
		p += 4;
		// 文字数.
		int strLen;
		// 各子要素を登録.
		for(int i = 0; i < len; i ++) {
			b = child.get(i);
			strLen = b.length;
			// 文字列の長さ.
			ConvertParam.convertInt(ret, p, strLen);
			p += 4;
			// 文字列.
			System.arraycopy(b, 0, ret, p, strLen);
			p += strLen;
		}
		return ret;
	}
}

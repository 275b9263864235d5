/*
 * Holds request parameters in a ParamsMap from a URL-decoded name to either one value or, once a
 * name is repeated, an ArrayList of its values. addParam appends and turns a single value into a
 * list on the second add; setParam replaces the value. The indexed getters treat a single value as
 * index 0. Values other than HttpdBinary pass through ModUtil.parseValue before storage, and null
 * becomes "". The map is created on the first write, so until then most reads return null, 0 or
 * false. clear drops the map so the object can be reused.
 */
package org.seltanex.seabass.net;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.seltanex.ModUtil;
import org.seltanex.seabass.httpd.HttpdBinary;
import org.seltanex.seabass.httpd.HttpdParams;

/**
 * HTTP関連のすべてのパラメータの格納.
 *
 */
public class HttpdParamsImpl
	implements HttpdParams {
	
	// パラメータ.
	private ParamsMap params = null;
	
	/**
	 * コンストラクタ.
	 */
	public HttpdParamsImpl() {
	}

	/**
	 * ファイナライズ.
	 */
	@Override
	protected void finalize() throws Exception {
		params = null;
	}
	
	/**
	 * このクラスの情報がクローズされた状態で再利用可能になります.
	 * 
	 */
	public void clear() {
		params = null;
	}

	/**
	 * このクラスのパラメータをコピー.
	 * 
	 * @param obj
	 */
	public void copy(HttpdParamsImpl obj) {
		if(obj == null) {
			return;
		}
		// The copy goes into the argument, not into this object; a null source map gives an empty
		// copy.
		obj.params = new ParamsMap();
		if(params != null) {
			obj.params.putAll(params);
		}
	}
	
	/**
	 * パラメータを追加.
	 * 
	 * @param param
	 */
	public void add(HttpdParams param) {
		// The null check on the iterator is needed because this class's iterator returns null when
		// it holds no parameters.
		if(param == null || param.size() <= 0) {
			return;
		}
		Iterator it = param.iterator();
		if(it != null) {
			while(it.hasNext()) {
				String key = (String)it.next();
				// size(key) gives 1 for a single value or the list length, so every value of the
				// key is re-added in its original order.
				int len = param.size(key);
				for(int i = 0; i < len; i ++) {
					addParam(key, param.getParam(key, i));
				}
			}
		}
	}
	
	/**
	 * パラメータ追加.
	 * 
	 * @param key
	 * @param value
	 */
	public void addParam(String key, Object value) {
		pushParam(false, key, value);
	}
	
	/**
	 * パラメータ設定.
	 * 
	 * @param key
	 * @param value
	 */
	public void setParam(String key, Object value) {
		pushParam(true, key, value);
	}

	/**
	 * 指定のインデックスのパラメータを更新.
	 * 
	 * @param key
	 * @param num
	 * @param value
	 */
	public void update(String key, int num, Object value) {
		if(key == null) {
			return;
		}
		key = cnv(key);
		Object v = (params == null) ? null : params.getOriginal(key);
		// Only a list-valued key is updated by index. A single value or a missing key is replaced
		// by setParam whatever num is: after update(k, 5, "b") on a key holding "a", the key holds
		// "b".
		if(v instanceof List) {
			List lst = (List)v;
			if(num < 0 || num >= lst.size()) {
				return;
			}
			// Unlike pushParam, this stores the value as given, with no null-to-empty conversion
			// and no parseValue.
			lst.set(num, value);
		} else {
			// パラメータが存在しない場合は作成.
			setParam(key, value);
		}
	}
	
	/**
	 * パラメータ情報を追加(put).
	 * 
	 * @param key
	 * @param value
	 */
	private void pushParam(boolean mode, String key, Object value) {
		if(key == null) {
			return;
		}
		// キーをURLデコード.
		key = cnv(key);
		if(value == null) {
			value = "";
		}
		if(value instanceof HttpdBinary == false) {
			value = ModUtil.parseValue(value);
		}
		if(params == null) {
			params = new ParamsMap();
		}
		if(mode) {
			// 書き換え.
			params.put(key, value);
		} else {
			// 追加.
			if(params.containsKey(key) == false) {
				params.put(key, value);
			} else {
				List<Object> lst = null;
				Object v = params.getOriginal(key);
				if(v instanceof List) {
					lst = (List)v;
				} else {
					lst = new ArrayList<Object>();
					lst.add(v);
					params.put(key, lst);
				}
				lst.add(value);
			}
		}
	}
	
	/**
	 * パラメータ情報を削除.
	 * 
	 * @param key
	 */
	public void removeParam(String key) {
		if(key == null || params == null) {
			return;
		}
		key = cnv(key);
		params.remove(key);
	}
	
	/**
	 * パラメータ情報を削除.複数のパラメータが一括で設定されている場合は、指定のインデックスのみ削除されます.
	 * 
	 * @param key
	 * @param no
	 */
	public void removeParam(String key, int no) {
		if(key == null || params == null || no < 0) {
			return;
		}
		key = cnv(key);
		if(params.containsKey(key) == false) {
			return;
		}
		
		// 該当キーの登録数を取得.
		int len = getKeyByLength(key);
		// Out-of-range indexes are ignored. A key with one value is removed entirely, while
		// removing from a list leaves the key holding the remaining values.
		if(len <= 0 || no >= len) {
			// 登録数・登録インデックスが存在しない場合.
			return;
		}
		// １つの登録の場合.
		if(len == 1) {
			params.remove(key);
		} else {
			// 複数のパラメータ情報がある場合.
			ArrayList v = (ArrayList)params.getOriginal(key);
			// A two-element list shrinks to a one-element list here, which getKeyByLength still
			// counts as 1.
			v.remove(no);
		}
	}
	
	/**
	 * パラメータ情報を取得.
	 * 
	 * @param key
	 * @return
	 */
	public String getParam(String key) {
		return getParam(key, 0);
	}
	
	/**
	 * パラメータ情報を取得.
	 * 
	 * @param key
	 * @param no
	 * @return
	 */
	public String getParam(String key, int no) {
		if(key == null || params == null || no < 0) {
			return null;
		}
		key = cnv(key);
		if(params.containsKey(key) == false) {
			return null;
		}
		// 該当キーの登録数を取得.
		int len = getKeyByLength(key);
		if(len <= 0 || no >= len) {
			// 登録数・登録インデックスが存在しない場合.
			return null;
		}
		// オブジェクトを取得.
		Object v = params.get(key);
		
		// 値が存在しない場合.
		if(v == null) {
			return null;
		}
		
		// Listの場合.
		if(v instanceof ArrayList) {
			// For a single stored value, only index 0 gets this far, and the value itself is used.
			v = ((ArrayList)v).get(no);
		}
		if(v instanceof String) {
			return (String)v;
		}
		// A non-String value, such as an HttpdBinary, is returned through toString.
		return v.toString();
	}
	
	/**
	 * パラメータ情報を取得.
	 * 
	 * @param key
	 * @return
	 */
	public HttpdBinary getParamByBinary(String key) {
		return getParamByBinary(key, 0);
	}
	
	/**
	 * パラメータ情報を取得.
	 * 
	 * @param key
	 * @param no
	 * @return
	 */
	public HttpdBinary getParamByBinary(String key, int no) {
		if(key == null || params == null || no < 0) {
			return null;
		}
		key = cnv(key);
		if(params.containsKey(key) == false) {
			return null;
		}
		// 該当キーの登録数を取得.
		int len = getKeyByLength(key);
		if(len <= 0 || no >= len) {
			// 登録数・登録インデックスが存在しない場合.
			return null;
		}
		// オブジェクトを取得.
		Object v = params.getOriginal(key);
		
		// 値が存在しない場合.
		if(v == null) {
			return null;
		}
		
		// Listの場合.
		if(v instanceof ArrayList) {
			v = ((ArrayList)v).get(no);
		}
		if(v instanceof String) {
			HttpdBinary b = null;
			try {
				// A String value is wrapped as a binary named after the key, typed
				// application/octet-stream and holding the UTF-8 bytes; if that fails, null is
				// returned.
				b = new HttpdBinary(key, "application/octet-stream", ((String)v).getBytes("UTF8"));
			} catch(Exception e) {
				b = null;
			}
			return b;
		}
		// Any value that is not a String is cast to HttpdBinary.
		return (HttpdBinary)v;
	}

	/**
	 * パラメータ情報のタイプを取得.
	 * 
	 * @param key
	 * @return
	 */
	public boolean getParamType(String key) {
		return getParamType(key, 0);
	}
	
	/**
	 * パラメータ情報のタイプを取得.
	 * 
	 * @param key
	 * @param no
	 * @return true の場合、バイナリです.
	 */
	public boolean getParamType(String key, int no) {
		if(key == null || params == null || no < 0) {
			return false;
		}
		key = cnv(key);
		if(params.containsKey(key) == false) {
			return false;
		}
		// 該当キーの登録数を取得.
		int len = getKeyByLength(key);
		if(len <= 0 || no >= len) {
			// 登録数・登録インデックスが存在しない場合.
			return false;
		}
		// オブジェクトを取得.
		Object v = params.getOriginal(key);
		
		// 値が存在しない場合.
		if(v == null) {
			return false;
		}
		
		// Listの場合.
		if(v instanceof ArrayList) {
			v = ((ArrayList)v).get(no);
		}
		// Returns true only when the value at that index is not a String; a missing key or index
		// gives false.
		if(v instanceof String) {
			return false;
		}
		return true;
	}
	
	
	/**
	 * パラメータ情報のサイズを取得.
	 * 
	 * @return int パラメータ数.
	 */
	public int size() {
		// Counts distinct keys, not values: a key holding ["1","2"] counts once.
		return params==null ? 0 : params.size();
	}
	
	/**
	 * 指定のパラメータ名の数を取得.
	 * 
	 * @param key
	 * @return
	 */
	public int size(String key) {
		if(key == null || params == null) {
			return 0;
		}
		return getKeyByLength(key);
	}

	/**
	 * すべてのキーを取得.
	 * 
	 * @return
	 */
	public String[] getKeys() {
		// Returns null rather than an empty array; getUrlParams and toString rely on this for
		// their empty results.
		if(params == null || params.size() <= 0) {
			return null;
		}
		Object[] keys = params.keySet().toArray();
		if(keys != null){
			int len = keys.length;
			String[] ret = new String[len];
			for(int i = 0; i < len; i ++) {
				ret[i] = (String)keys[i];
			}
			return ret;
		}
		return null;
	}
	

	/**
	 * パラメータのキー情報をIteratorで取得.
	 * 
	 * @return
	 */
	public Iterator iterator() {
		// null rather than an empty iterator when nothing is stored; add checks for this.
		if(params == null || params.size() <= 0) {
			return null;
		}
		return params.keySet().iterator();
	}
	
	/**
	 * キーが存在するかチェック.
	 * 
	 * @param key
	 * @return
	 */
	public boolean isKey(String key) {
		if(key != null && params != null) {
			key = cnv(key);
			return params.containsKey(key);
		}
		return false;
	}
	
	/**
	 * パラメータ情報のMapを取得.
	 * 
	 * @return
	 */
	public Map getPrivateMap() {
		// Returns the live map, creating it if needed. Writes made through it skip key decoding,
		// parseValue and the list handling of pushParam.
		if(params == null) {
			params = new ParamsMap();
		}
		return params;
	}
	
	/**
	 * パラメータ情報を、URLで扱う形式で取得.
	 * 
	 * @return
	 */
	public String getUrlParams() {
		String[] keys = getKeys();
		if(keys != null){
			StringBuilder buf = new StringBuilder();
			int len = keys.length;
			for(int i = 0; i < len; i ++) {
				if(i != 0) {
					buf.append("&");
				}
				// 値を取得.
				Object v = params.getOriginal(keys[i]);
				// Keys and values are appended as stored, with no URL encoding. A binary value
				// gives "name=" with an empty value. Example: a=["1","2"] and b=binary gives
				// "a=1&a=2&b=", in map iteration order.
				if(v == null) {
					// 登録情報が存在しない場合.
					buf.append(keys[i]).append("=");
				} else if(v instanceof List) {
					// 登録情報が単数ではない場合.
					List<Object> lst = (List<Object>)v;
					if(lst != null) {
						int lenJ = lst.size();
						for(int j = 0; j < lenJ; j ++) {
							if(j != 0) {
								buf.append("&");
							}
							Object objs = lst.get(j);
							buf.append(keys[i]).append("=");
							if(objs instanceof HttpdBinary) {
								// バイナリの場合は値を出力しない.
							} else {
								// 文字の場合.
								buf.append(objs);
							}
						}
					}
				} else {
					buf.append(keys[i]).append("=");
					if(v instanceof HttpdBinary) {
						// バイナリの場合は値を出力しない.
					} else {
						// 文字の場合.
						buf.append(v);
					}
				}
			}
			return buf.toString();
		}
		return "";
	}
	
	/**
	 * 情報出力.
	 */
	@Override
	public String toString() {
		String[] keys = getKeys();
		if(keys != null){
			StringBuilder buf = new StringBuilder();
			int len = keys.length;
			for(int i = 0; i < len; i ++) {
				if(i != 0) {
					buf.append(",");
				}
				// 値を取得.
				Object v = params.getOriginal(keys[i]);
				// Each value is written as " [key:value]", and entries are separated by ","; a
				// binary value shows only its original name and length.
				if(v == null) {
					// 登録情報が存在しない場合.
					buf.append(" [").append(keys[i]).append(":").append("null").append("]");
				} else if(v instanceof List) {
					// 登録情報が単数ではない場合.
					List<Object> lst = (List<Object>)v;
					if(lst != null) {
						int lenJ = lst.size();
						for(int j = 0; j < lenJ; j ++) {
							if(j != 0) {
								buf.append(",");
							}
							Object objs = lst.get(j);
							buf.append(" [").append(keys[i]).append(":");
							if(objs instanceof String) {
								// 文字の場合.
								buf.append(objs).append("]");
							} else if(objs instanceof HttpdBinary) {
								// バイナリの場合情報のみ表示.
								buf.append(" orginal/").append(
									((HttpdBinary)objs).getOriginalName()).append(" length/").append(
									((HttpdBinary)objs).getLength()).append("]");
							}
						}
					}
				} else {
					buf.append(" [").append(keys[i]).append(":");
					if(v instanceof String) {
						// 文字の場合.
						buf.append(v).append("]");
					} else if(v instanceof HttpdBinary) {
						// バイナリの場合情報のみ表示.
						buf.append(" orginal/").append(
								((HttpdBinary)v).getOriginalName()).append(" length/").append(
								((HttpdBinary)v).getLength()).append("]");
					}
				}
			}
			return buf.toString();
		}
		return "null";
	}
	
	/**
	 * キーの登録サイズを取得.
	 * 
	 * @param key
	 * @return
	 */
	private int getKeyByLength(String key) {
		// The map is read without a null check, so each caller checks params for null before
		// calling.
		if(key == null || key.length() <= 0) {
			return 0;
		}
		key = cnv(key);
		if(params.containsKey(key) == false) {
			return 0;
		}
		Object v = params.getOriginal(key);
		if(v instanceof ArrayList) {
			return ((ArrayList)v).size();
		}
		return 1;
	}
	
	/**
	 * キーのURLデコード処理.
	 * 
	 * @param key
	 * @return
	 */
	private final static String cnv(String key) {
		try {
			// Decodes "+" as a space and %XX escapes as UTF-8, so "a%20b" and "a b" name the same
			// parameter. A malformed escape throws IllegalArgumentException, and the key is then
			// kept unchanged.
			return URLDecoder.decode(key, "UTF8");
		} catch(Exception e) {
			return key;
		}
	}
}

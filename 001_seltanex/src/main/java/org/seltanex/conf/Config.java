/*
 * Holds sections of key/value settings, where each key keeps an ordered list of string values read
 * by index. The static read methods check the path, create an empty instance and pass it with the
 * path to ReadConfigUtil.readConfig, and readByCache also reuses an instance until the file's
 * modification time changes. Three maps work together: params holds the values, keyByNum holds
 * each section's key order, and pnutsCache holds results of evaluating values as scripts. set and
 * getPnuts keep pnutsCache in step with params, while put keeps keyByNum in step with params.
 */
package org.seltanex.conf;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.seltanex.seabass.SeaBassContext;
import org.seltanex.seabass.SeaBassScriptEngine;
import org.seltanex.seabass.SeaBassStackContext;
import org.seltanex.util.FileUtil;
import org.seltanex.util.atomic.AtomicARRAY;
import org.seltanex.util.atomic.ReadAtomicList;

/**
 * 設定情報を管理するクラス.
 */
public class Config {
	/**
	 * Section name, then key, then the key's values in insertion order; all names are stored
	 * trimmed by put and set.
	 */
	private Map<String, Map<String, ReadAtomicList>> params = new ConcurrentHashMap<String, Map<String, ReadAtomicList>>();
	/**
	 * Per section, the keys in the order put first added them; getKeys and removeKey read this
	 * list instead of the unordered map.
	 */
	private Map<String, ReadAtomicList> keyByNum = new ConcurrentHashMap<String, ReadAtomicList>();
	/**
	 * Per section and key, script results indexed like the key's values; a slot stays null until
	 * getPnuts evaluates that value.
	 */
	private Map<String, Map<String, AtomicARRAY<Object>>> pnutsCache = new ConcurrentHashMap<String, Map<String, AtomicARRAY<Object>>>();

	/**
	 * One engine shared by every instance; each evaluation gets its own context from getPnuts.
	 */
	private static final SeaBassScriptEngine ENGINE = new SeaBassScriptEngine();

	/**
	 * Name given to the context before each evaluation in getPnuts.
	 */
	private static final String EXEC_NAME = "config";

	/**
	 * iniファイルを読み込みます.
	 *
	 * @param path
	 *            ファイルのパスを設定します.
	 * @return Config 設定情報が返されます.
	 */
	public static final Config read(String path) throws Exception {
		// The path is trimmed here before the existence check, so "  a.ini " is checked and read
		// as "a.ini".
		if (path == null || (path = path.trim()).length() <= 0) {
			throw new IllegalArgumentException("コンフィグファイル名が設定されていません");
		} else if (FileUtil.isFileExists(path) == false) {
			throw new IOException("ファイル名[" + path + "]のコンフィグ情報は存在しません");
		}
		Config ret = new Config();
		ReadConfigUtil.readConfig(ret, path);
		return ret;
	}

	// キャッシュ情報.
	private static class CacheConfigChild {
		/**
		 * Modification time of the file when conf was read; -1 only before it is assigned.
		 */
		protected long time = -1L;
		protected Config conf = null;
	}

	// キャッシュ.
	private static final Map<String, CacheConfigChild> cache = new ConcurrentHashMap<String, CacheConfigChild>();

	/**
	 * iniファイルを読み込みます. キャッシュ機能付きです.
	 *
	 * @param path
	 *            ファイルのパスを設定します.
	 * @return Config 設定情報が返されます.
	 */
	public static final Config readByCache(String path) throws Exception {
		if (path == null || (path = path.trim()).length() <= 0) {
			throw new IllegalArgumentException("コンフィグファイル名が設定されていません");
		} else if (FileUtil.isFileExists(path) == false) {
			throw new IOException("ファイル名[" + path + "]のコンフィグ情報は存在しません");
		}
		// Resolving to a full path lets different spellings of the same file share one cache
		// entry.
		path = FileUtil.getFullPath(path);
		CacheConfigChild ch = cache.get(path);
		long time = FileUtil.getLastTime(path);
		// A matching time returns the same Config object to every caller, so changes made with put
		// or set on it are seen by the others; any other time rereads the file and replaces the
		// entry.
		if (ch != null) {
			if (time == ch.time)
				return ch.conf;
			ch = null;
		}
		Config ret = new Config();
		ReadConfigUtil.readConfig(ret, path);
		ch = new CacheConfigChild();
		ch.time = time;
		ch.conf = ret;
		cache.put(path, ch);
		return ret;
	}

	/**
	 * クリア.
	 */
	public void clear() {
		// Cached script results are cleared together with the values.
		params.clear();
		keyByNum.clear();
		pnutsCache.clear();
	}

	/**
	 * パラメータ設定.
	 *
	 * @param key
	 *            ニーモニック名を設定します.
	 * @param val
	 *            値を設定します.
	 */
	public void put(final String sect, final String key, String val) {
		// A null section or key is ignored silently, and a null value is stored as an empty
		// string.
		if (sect == null || key == null) {
			return;
		} else if (val == null) {
			val = "";
		}
		String section = sect.trim();
		String sectionKey = key.trim();
		ReadAtomicList keys;
		// セクションのValueを取得.
		Map<String, ReadAtomicList> sectionValue;

		// KEY用リストを取得.
		keys = keyByNum.get(section);
		// セクションハッシュマップ.
		sectionValue = params.get(section);
		// A section first created here also gets its key-order list; a section created by set has
		// none, which the next branch supplies.
		if (sectionValue == null) {
			sectionValue = new ConcurrentHashMap<String, ReadAtomicList>();
			params.put(section, sectionValue);
			keys = new ReadAtomicList();
			keyByNum.put(section, keys);
		} else if (keys == null) {
			// set()で作成されたセクションにはKEY用リストが無い.
			keys = new ReadAtomicList();
			keyByNum.put(section, keys);
		}

		// キーの値一覧をセット.
		ReadAtomicList keyValue = sectionValue.get(sectionKey);
		// Only the first value for a key records it in the order list, so repeated puts append
		// values without duplicating the key. Example: put("a","k","1") then put("a","k","2")
		// gives get("a","k",1) = "2".
		if (keyValue == null) {
			keyValue = new ReadAtomicList();
			sectionValue.put(sectionKey, keyValue);
			keys.add(sectionKey);
		}
		keyValue.add(val);
	}

	/**
	 * パラメータ設定.
	 *
	 * @param key
	 *            ニーモニック名を設定します.
	 * @param val
	 *            値を設定します.
	 */
	public void set(final String sect, final String key, String val) {
		if (sect == null || key == null) {
			return;
		} else if (val == null) {
			val = "";
		}
		String section = sect.trim();
		String sectionKey = key.trim();
		// セクションのValueを取得.
		Map<String, ReadAtomicList> sectionValue;
		// セクションハッシュマップ.
		sectionValue = params.get(section);
		if (sectionValue == null) {
			sectionValue = new ConcurrentHashMap<String, ReadAtomicList>();
			params.put(section, sectionValue);
		}
		// キーの値一覧をセット.
		ReadAtomicList keyValue = sectionValue.get(sectionKey);
		// Unlike put, set leaves exactly one value and does not record the key in keyByNum, so a
		// key created only through set is not listed by getKeys.
		if (keyValue == null) {
			keyValue = new ReadAtomicList();
			sectionValue.put(sectionKey, keyValue);
		} else {
			keyValue.clear();
		}
		keyValue.add(val);
		Map<String, AtomicARRAY<Object>> pc = pnutsCache.get(section);
		// Dropping the cached script results for this key makes the next getPnuts evaluate the new
		// value.
		if (pc != null) {
			pc.remove(sectionKey);
		}
	}

	/**
	 * パラメータ取得.
	 *
	 * @param key
	 *            ニーモニック名を設定します.
	 * @return String 設定された項目の内容が取得されます.
	 */
	public String get(final String sect, final String key, final int idx) {
		// A negative index, a missing section or key, or an index past the last value all give
		// null.
		if (sect == null || key == null || idx < 0) {
			return null;
		}
		String section = sect.trim();
		String sectionKey = key.trim();
		// セクションマップを取得.
		Map<String, ReadAtomicList> sectionValue = params.get(section);
		if (sectionValue != null) {
			ReadAtomicList value = sectionValue.get(sectionKey);
			if (value != null && value.size() > idx) {
				return (String) value.get(idx);
			}
		}
		return null;
	}

	/**
	 * パラメータ(boolean)取得.
	 *
	 * @param key
	 *            ニーモニック名を設定します.
	 * @return boolean 設定された項目の内容が取得されます.
	 */
	public boolean getBoolean(String section, String key, int idx) {
		return ConvIniParam.getBoolean(get(section, key, idx));
	}

	/**
	 * パラメータ(Boolean)取得.
	 *
	 * @param key
	 *            ニーモニック名を設定します.
	 * @return Boolean 設定された項目の内容が取得されます.
	 */
	public Boolean getBooleanObject(String section, String key, int idx) {
		Boolean ret = null;
		// The switch with only a default case acts as a block that break can leave early when no
		// value exists.
		switch (java.lang.Integer.MIN_VALUE) {
		default:
			String s = get(section, key, idx);
			if (s == null) {
				break;
			}
			try {
				// Boolean(String) never throws; it gives true only for "true" in any letter case,
				// so "yes" or "1" give false.
				ret = new Boolean(s);
			} catch (Exception e) {
				ret = null;
			}
		}
		return ret;
	}

	/**
	 * パラメータ(int)取得.
	 *
	 * @param key
	 *            ニーモニック名を設定します.
	 * @return int 設定された項目の内容が取得されます.
	 */
	public int getInt(String section, String key, int idx) {
		return ConvIniParam.getInt(get(section, key, idx));
	}

	/**
	 * パラメータ(Integer)取得.
	 *
	 * @param key
	 *            ニーモニック名を設定します.
	 * @return Integer 設定された項目の内容が取得されます.
	 */
	public Integer getIntObject(String section, String key, int idx) {
		Integer ret = null;
		switch (java.lang.Integer.MIN_VALUE) {
		default:
			String s = get(section, key, idx);
			if (s == null) {
				break;
			}
			try {
				// A value that does not parse, such as "12a", gives null instead of an exception.
				ret = new Integer(s);
			} catch (Exception e) {
				ret = null;
			}
		}
		return ret;
	}

	/**
	 * パラメータ(long)取得.
	 *
	 * @param key
	 *            ニーモニック名を設定します.
	 * @return long 設定された項目の内容が取得されます.
	 */
	public long getLong(String section, String key, int idx) {
		return ConvIniParam.getLong(get(section, key, idx));
	}

	/**
	 * パラメータ(Long)取得.
	 *
	 * @param key
	 *            ニーモニック名を設定します.
	 * @return Long 設定された項目の内容が取得されます.
	 */
	public Long getLongObject(String section, String key, int idx) {
		Long ret = null;
		switch (java.lang.Integer.MIN_VALUE) {
		default:
			String s = get(section, key, idx);
			if (s == null) {
				break;
			}
			try {
				ret = new Long(s);
			} catch (Exception e) {
				ret = null;
			}
		}
		return ret;
	}

	/**
	 * パラメータ(double)取得.
	 *
	 * @param key
	 *            ニーモニック名を設定します.
	 * @return double 設定された項目の内容が取得されます.
	 */
	public double getDouble(String section, String key, int idx) {
		return ConvIniParam.getDouble(get(section, key, idx));
	}

	/**
	 * パラメータ(Double)取得.
	 *
	 * @param key
	 *            ニーモニック名を設定します.
	 * @return Double 設定された項目の内容が取得されます.
	 */
	public Double getDoubleObject(String section, String key, int idx) {
		Double ret = null;
		switch (java.lang.Integer.MIN_VALUE) {
		default:
			String s = get(section, key, idx);
			if (s == null) {
				break;
			}
			try {
				ret = new Double(s);
			} catch (Exception e) {
				ret = null;
			}
		}
		return ret;
	}

	/**
	 * パラメータ(InetAddress)取得.
	 *
	 * @param key
	 *            ニーモニック名を設定します.
	 * @return InetAddress 設定された項目の内容が取得されます.
	 */
	public InetAddress getInetAddress(String section, String key, int idx) {
		return ConvIniParam.getInetAddress(get(section, key, idx));
	}

	/**
	 * パラメータ(pnuts)取得.
	 *
	 * @param sect
	 *            セクション名を設定します.
	 * @param key
	 *            ニーモニック名を設定します.
	 * @param idx
	 *            イデックス数を設定します.
	 */
	public Object getPnuts(String sect, String key, int idx) throws Exception {
		return getPnuts(null, sect, key, idx);
	}

	/**
	 * パラメータ(pnuts)取得.
	 *
	 * @param context
	 *            SEABASSコンテキストを設定します.
	 * @param sect
	 *            セクション名を設定します.
	 * @param key
	 *            ニーモニック名を設定します.
	 * @param idx
	 *            イデックス数を設定します.
	 */
	public Object getPnuts(SeaBassContext context, String sect, String key, int idx) throws Exception {
		if (sect == null || key == null || idx < 0) {
			return null;
		}
		int valLen;
		// size returns -1 for a missing section or key, so any index of zero or more returns null
		// here.
		if ((valLen = size(sect, key)) <= idx) {
			return null;
		}
		String section = sect.trim();
		String sectionKey = key.trim();
		Map<String, AtomicARRAY<Object>> sval = pnutsCache.get(section);
		// A newly created map is stored in pnutsCache, and so is the new array below, so each
		// result is evaluated once.
		if (sval == null) {
			sval = new ConcurrentHashMap<String, AtomicARRAY<Object>>();
			pnutsCache.put(section, sval);
		}
		AtomicARRAY<Object> value = sval.get(sectionKey);
		// The cache array is rebuilt whenever put has added values beyond its length, which also
		// drops earlier cached results. Example: three values cached, a fourth put, then
		// getPnuts(..., 0) re-evaluates index 0 as well.
		if (value == null || value.size() < valLen) {
			value = new AtomicARRAY<Object>(valLen);
			sval.put(sectionKey, value);
		}
		Object o = value.get(idx);
		// A script that evaluates to null leaves its slot empty, so it is evaluated again on each
		// call.
		if (o == null) {
			String s = get(section, key, idx);
			if (s == null) {
				return s;
			}
			if (context == null) {
				// Without a caller's context, one is taken from the thread's stack context.
				context = SeaBassStackContext.getInstance().getContext(null);
			}
			context.setName(EXEC_NAME);
			o = ENGINE.eval(s, context);
			value.set(o, idx);
		}
		return o;
	}

	/**
	 * 指定キーのＩｎｄｅｘ分の値を全て取得.
	 *
	 * @param section
	 *            セクション名を設定します.
	 * @param key
	 *            ニーモニック名を設定します.
	 * @return String[] 値一覧が返されます.
	 */
	public String[] getAll(String section, String key) {
		if (section == null || key == null) {
			return null;
		}
		String sectName = section.trim();
		String hashIndex = key.trim();
		// セクションマップを取得.
		Map<String, ReadAtomicList> sectionValue = this.params.get(sectName);
		if (sectionValue != null) {
			ReadAtomicList value = sectionValue.get(hashIndex);
			// A key that exists with no values returns null, the same as a missing key.
			if (value != null && value.size() > 0) {
				String[] ret;
				int len = value.size();
				ret = new String[len];
				for (int i = 0; i < len; i++) {
					ret[i] = (String) value.get(i);
				}
				return ret;
			}
		}
		return null;
	}

	/**
	 * セクション情報を削除.
	 *
	 * @param sect
	 *            セクション名を設定します.
	 */
	public void removeSection(final String sect) {
		if (sect == null) {
			return;
		}
		// Unlike the other lookups, the name is used as given without trimming.
		this.params.remove(sect);
		this.keyByNum.remove(sect);
	}

	/**
	 * セクション内のキー情報を削除.
	 *
	 * @param sect
	 *            セクション名を設定します.
	 * @param key
	 *            ニーモニック名を設定します.
	 */
	public void removeKey(final String sect, final String key) {
		if (sect == null || key == null) {
			return;
		}
		String section = sect.trim();
		String sectionKey = key.trim();
		// セクションマップを取得.
		Map<String, ReadAtomicList> sectionValue = params.get(section);
		if (sectionValue != null) {
			sectionValue.remove(sectionKey);
			// キー一覧から削除.
			ReadAtomicList keys = keyByNum.get(section);
			if (keys != null && keys.size() > 0) {
				int len = keys.size();
				// Only the first matching entry is removed from the order list, and the loop stops
				// there.
				for (int i = 0; i < len; i++) {
					if (sectionKey.equals(keys.get(i))) {
						keys.remove(i);
						break;
					}
				}
			}
		}
	}

	/**
	 * 指定セクション内のkeyに該当する値の数.
	 *
	 * @param sect
	 *            セクション名を設定します.
	 * @param key
	 *            設定名を設定します.
	 * @return int 文字列Size.
	 */
	public int size(final String sect, final String key) {
		if (sect == null || key == null) {
			// -1 marks a missing section or key, so callers can tell it apart from a key that
			// holds no values.
			return -1;
		}
		String section = sect.trim();
		String sectionKey = key.trim();
		Map<String, ReadAtomicList> sectionValue = params.get(section);
		if (sectionValue != null) {
			ReadAtomicList value = sectionValue.get(sectionKey);
			if (value != null) {
				return value.size();
			}
		}
		return -1;
	}

	/**
	 * セクション情報サイズを取得.
	 *
	 * @param sect
	 *            セクション名を設定します.
	 * @return int Sizeが返されます.
	 */
	public int size(final String sect) {
		if (sect == null) {
			return -1;
		}
		String section = sect.trim();
		Map<String, ReadAtomicList> sectionValue = params.get(section);
		if (sectionValue != null) {
			// Counts keys in the section's value map, which includes keys created by set.
			return sectionValue.size();
		}
		return -1;
	}

	/**
	 * セクションサイズを取得.
	 *
	 * @return int Sizeが返されます.
	 */
	public int size() {
		return params.size();
	}

	/**
	 * キー一覧を取得.
	 *
	 * @param sect
	 *            セクション名を設定します.
	 * @return String[] キー一覧が取得されます.
	 */
	public String[] getKeys(final String sect) {
		if (sect == null) {
			return null;
		}
		String section = sect.trim();
		ReadAtomicList keys = this.keyByNum.get(section);
		String[] ret = null;
		if (keys != null && keys.size() > 0) {
			int len = keys.size();
			ret = new String[len];
			for (int i = 0; i < len; i++) {
				ret[i] = (String) keys.get(i);
			}
		}
		return ret;
	}

	/**
	 * セクション一覧を取得.
	 *
	 * @return Object[] セクション一覧が取得されます.
	 */
	public Object[] getSections() {
		// An empty config gives null rather than an empty array; section order follows the map,
		// not the file.
		if (this.params != null && this.params.size() > 0) {
			return this.params.keySet().toArray();
		}
		return null;
	}

	/**
	 * セクション内のキー情報を取得.
	 *
	 * @param sect
	 *            セクション名を設定します.
	 * @param key
	 *            ニーモニック名を設定します.
	 * @return boolean 指定されたキーが存在する場合は[true]が返されます.
	 */
	public boolean isKeys(final String sect, final String key) {
		if (sect == null) {
			return false;
		}
		String section = sect.trim();
		Map<String, ReadAtomicList> sectionValue = params.get(section);
		if (sectionValue != null) {
			// The section name is trimmed but the key is looked up as given.
			return sectionValue.get(key) != null;
		}
		return false;
	}

	/**
	 * セクション情報を取得.
	 *
	 * @param sect
	 *            セクション名を設定します.
	 * @return boolean 指定されたセクション名が存在する場合は[true]が設定されます.
	 */
	public boolean isSection(String sect) {
		sect = sect.trim();
		return this.params.get(sect) != null;
	}

	/**
	 * テキストとして切り出し.
	 *
	 * @return String テキスト情報が取得されます.
	 */
	@Override
	public String toString() {
		if (this.params != null && this.params.size() > 0) {
			final StringBuilder buf = new StringBuilder();
			Object[] objs = this.params.keySet().toArray();
			int len = objs.length;
			for (int i = 0; i < len; i++) {
				// Writes each section as "[name]", each key indented by two spaces, and its values
				// indented by four and joined by commas. Example: section a with key k holding 1
				// and 2 prints "[a]", "  k", "    1,2".
				buf.append("[").append(objs[i]).append("]\n");
				Map<String, ReadAtomicList> key = this.params.get(objs[i]);
				if (key != null && key.size() > 0) {
					Object[] sObjs = key.keySet().toArray();
					int lenJ = sObjs.length;
					for (int j = 0; j < lenJ; j++) {
						buf.append("  ").append(sObjs[j]).append("\n");
						ReadAtomicList emt = key.get(sObjs[j]);
						if (emt != null && emt.size() > 0) {
							final int lenK = emt.size();
							buf.append("    ");
							for (int k = 0; k < lenK; k++) {
								if (k != 0) {
									buf.append(",");
								}
								buf.append(emt.get(k));
							}
							buf.append("\n");
						}
					}
				}
			}
			return buf.toString();
		}
		// An empty config is shown as the text "null".
		return "null";
	}
}

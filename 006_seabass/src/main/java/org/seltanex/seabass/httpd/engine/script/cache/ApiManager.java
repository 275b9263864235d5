/*
 * Combines three script API maps, core, library and model, into one read-only view, shared through
 * the single instance and by the script engine it holds. Each map sits in its own holder, and a
 * setter replaces the whole map rather than editing it. Before a map is stored, each StringMap
 * value in it is switched with setNoSetting. Lookups test core, then library, then model, and the
 * first map holding the name wins. The key and value views merge all three maps into a new set on
 * each call.
 */
package org.seltanex.seabass.httpd.engine.script.cache;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.seltanex.BaseMap;
import org.seltanex.StringMap;
import org.seltanex.util.atomic.AtomicOBJECT;
import org.seltanex.seabass.SeaBassMap;
import org.seltanex.seabass.SeaBassScriptEngine;

/**
 * js関係ApiManager.
 *
 *
 */
public class ApiManager extends BaseMap {
	/** coreApiMap. **/
	private final AtomicOBJECT<Map<String, Object>> coreApiMap = new AtomicOBJECT<Map<String, Object>>();

	/** modelMap **/
	private final AtomicOBJECT<Map<String, Object>> modelMap = new AtomicOBJECT<Map<String, Object>>();

	/** libMap **/
	private final AtomicOBJECT<Map<String, Object>> libMap = new AtomicOBJECT<Map<String, Object>>();

	/** scripts. **/
	private final SeaBassScriptEngine engine = new SeaBassScriptEngine();

	/** インスタンスを取得する. **/
	private static final ApiManager SNGL = new ApiManager();

	/**
	 * インスタンスを取得.
	 *
	 * @return ApiManager インスタンスが返されます.
	 */
	public static final ApiManager getInstance() {
		return SNGL;
	}

	/**
	 * コンストラクタ.
	 *
	 */
	private ApiManager() {
	}

	/**
	 * コアAPIマップを取得.
	 *
	 * @return Map<String, Object> コアAPIマップが返されます.
	 */
	public Map<String, Object> getCoreApiMap() {
		return coreApiMap.get();
	}

	/**
	 * コアAPIマップの設定.
	 *
	 * @param map
	 *            対象のマップを設定します.
	 */
	public void setCoreApiMap(Map<String, Object> map) {
		// changeNoWrite runs before set, so the StringMap values are already switched when
		// getCoreApiMap or get can first reach the new map; the two setters below keep the same
		// order.
		changeNoWrite(map);
		coreApiMap.set(map);
	}

	/**
	 * ライブラリーAPIマップを取得.
	 *
	 * @return Map<String, Object> ライブラリーAPIマップが返されます.
	 */
	public Map<String, Object> getLibMap() {
		return libMap.get();
	}

	/**
	 * ライブラリーAPIマップの設定.
	 *
	 * @param map
	 *            対象のマップを設定します.
	 */
	public void setLibMap(Map<String, Object> map) {
		changeNoWrite(map);
		libMap.set(map);
	}

	/**
	 * モデルAPIマップを取得.
	 *
	 * @return Map<String, Object> モデルAPIマップが返されます.
	 */
	public Map<String, Object> getModelMap() {
		return modelMap.get();
	}

	/**
	 * モデルAPIマップの設定.
	 *
	 * @param map
	 *            対象のマップを設定します.
	 */
	public void setModelMap(Map<String, Object> map) {
		changeNoWrite(map);
		modelMap.set(map);
	}

	/**
	 * スクリプトエンジンを取得.
	 *
	 * @return SeaBassScriptEngine スクリプトエンジンが返されます.
	 */
	public SeaBassScriptEngine getScriptEngine() {
		return engine;
	}

	/** Object. **/
	@Override
	public boolean containsKey(Object name) {
		// A name that is null, not a String, or empty throws IllegalArgumentException instead of
		// returning false. A map that has not been set yet is skipped, not treated as an error.
		if (name == null || !(name instanceof String) || ((String) name).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// コアAPIマップ.
		Map<String, Object> c = coreApiMap.get();
		if (c != null && c.containsKey(name)) {
			return true;
		}
		// ライブラリーAPIマップ.
		Map<String, Object> l = libMap.get();
		if (l != null && l.containsKey(name)) {
			return true;
		}
		// モデルAPIマップ.
		Map<String, Object> m = modelMap.get();
		if (m != null && m.containsKey(name)) {
			return true;
		}
		return false;
	}

	/** Object. **/
	@Override
	public Object get(Object name) {
		if (name == null || !(name instanceof String) || ((String) name).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// コアAPIマップ.
		Map<String, Object> c = coreApiMap.get();
		if (c != null && c.containsKey(name)) {
			return c.get(name);
		}
		// ライブラリーAPIマップ.
		Map<String, Object> l = libMap.get();
		if (l != null && l.containsKey(name)) {
			return l.get(name);
		}
		// モデルAPIマップ.
		Map<String, Object> m = modelMap.get();
		if (m != null && m.containsKey(name)) {
			return m.get(name);
		}
		// A null result can mean the name is missing or is stored with a null value; only
		// containsKey tells the two apart.
		return null;
	}

	/** Object. **/
	@Override
	public Set keySet() {
		// A new THashSet is built on each call, so a key held by two maps appears once. Changes to
		// the returned set never reach the underlying maps.
		Set<Object> ret = new THashSet();
		getAllKey(ret);
		return ret;
	}

	/** Object. **/
	@Override
	public Collection values() {
		// Values are also gathered into a set, so one object stored under two names appears once
		// in the result.
		Set<Object> ret = new THashSet();
		getAllValues(ret);
		return ret;
	}

	/** Object. **/
	@Override
	public void getAllKey(Set<Object> set) {
		// ライブラリーAPIマップ.
		Map l = libMap.get();
		// モデルAPIマップ.
		Map m = modelMap.get();
		// コアAPIマップ.
		Map c = coreApiMap.get();
		// コアAPIマップ.
		if (c != null && c.size() > 0) {
			// Each key is cast to String, so a map holding any other key type throws
			// ClassCastException here.
			for (Iterator ita = c.keySet().iterator(); ita.hasNext();) {
				set.add((String) ita.next());
			}
		}
		// モデルAPIマップ.
		if (m != null && m.size() > 0) {
			for (Iterator ita = m.keySet().iterator(); ita.hasNext();) {
				set.add((String) ita.next());
			}
		}
		// ライブラリーAPIマップ.
		if (l != null && l.size() > 0) {
			for (Iterator ita = l.keySet().iterator(); ita.hasNext();) {
				set.add((String) ita.next());
			}
		}
	}

	/** Object. **/
	@Override
	public void getAllValues(Set<Object> set) {
		// コアAPIマップ.
		Map c = coreApiMap.get();
		if (c != null && c.size() > 0) {
			for (Iterator ita = c.values().iterator(); ita.hasNext();) {
				set.add(ita.next());
			}
		}
		// モデルAPIマップ.
		Map m = modelMap.get();
		if (m != null && m.size() > 0) {
			for (Iterator ita = m.values().iterator(); ita.hasNext();) {
				set.add(ita.next());
			}
		}
		// ライブラリーAPIマップ.
		Map l = libMap.get();
		if (l != null && l.size() > 0) {
			for (Iterator ita = l.values().iterator(); ita.hasNext();) {
				set.add(ita.next());
			}
		}
	}

	/** Object. **/
	@Override
	public int size() {
		// Adds the three map sizes without removing names held by more than one map. With core
		// {a,b} and model {b}, size is 3 while keySet() holds 2 entries. A map that has not been
		// set counts as 0.
		int ret = 0;
		// コアAPIマップ.
		Map c = coreApiMap.get();
		if (c != null) {
			ret += c.size();
		}
		// モデルAPIマップ.
		Map m = modelMap.get();
		if (m != null) {
			ret += m.size();
		}
		// ライブラリーAPIマップ.
		Map l = libMap.get();
		if (l != null) {
			ret += l.size();
		}
		return ret;
	}

	/**
	 * 文字上書き禁止設定に変更.
	 *
	 * @param map
	 *            対象のマップを設定します.
	 */
	protected void changeNoWrite(Map<String, Object> map) {
		// Maps that are not SeaBassMap, null among them, are stored as given with no values
		// switched.
		if (!(map instanceof SeaBassMap)) {
			return;
		}
		Iterator it = ((SeaBassMap) map).keys();
		for (Object key; it.hasNext();) {
			key = it.next();
			Object o = map.get(key);
			// Only direct values that are StringMap instances get setNoSetting; other values are
			// left unchanged.
			if (o instanceof StringMap) {
				((StringMap) o).setNoSetting();
			}
		}
	}
}

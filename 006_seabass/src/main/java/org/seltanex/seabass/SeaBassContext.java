/*
 * Gives each script run a variable store that is a plain map, which Rhino sees through a scope
 * chain: the context's own MapScope, then an optional MapScope over a parent map, then the
 * engine's shared top-level scope. Memory reads and writes go straight to the map held by the
 * first scope, so values put from Java and variables set by a script are the same entries.
 * recreate swaps in a new map seeded with the context and its scope. getMap copies the entries out
 * and moves script objects onto the shared scope, so the copy can serve as another context's
 * parent map.
 */
package org.seltanex.seabass;

import java.util.AbstractMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * スクリプトコンテキスト.
 * <p>
 * スクリプトの変数・関数はメモリ(Map)に格納され、見つからない名前は親Map、
 * 共有スコープの順に参照されます. コンテキストは自身を[context]に、
 * メモリとなるスコープを[_$global]に保持します.
 * </p>
 */
public class SeaBassContext {

	/** コンテキスト自身の名前. **/
	private static final String CONTEXT = "context";

	/** グローバルスコープの名前. **/
	private static final String GLOBAL = "_$global";

	/** メモリ. **/
	private final Memory memory = new Memory();

	/** スコープ. **/
	private final MapScope scope = new MapScope(null);

	/** スクリプト名. **/
	private String name = null;

	/**
	 * コンストラクタ.
	 */
	SeaBassContext() {
		// The map must exist before any scope use, since every MapScope method reads it directly.
		memory.recreate();
		setParent(null);
	}

	/**
	 * 親マップを設定.
	 *
	 * @param parent
	 *            親マップを設定します(nullの場合は共有スコープのみ).
	 */
	void setParent(Map<String, Object> parent) {
		// The parent MapScope is built fresh on each call, so a second call replaces the earlier
		// parent rather than stacking on it.
		Scriptable top = SeaBassScriptEngine.sharedScope();
		if (parent == null) {
			scope.setPrototype(top);
		} else {
			MapScope p = new MapScope(parent);
			p.setPrototype(top);
			scope.setPrototype(p);
		}
	}

	/**
	 * スコープを取得.
	 *
	 * @return Scriptable スコープが返されます.
	 */
	Scriptable getScope() {
		return scope;
	}

	/**
	 * 値を設定.
	 *
	 * @param key
	 *            名前を設定します.
	 * @param value
	 *            値を設定します.
	 */
	public void put(String key, Object value) {
		memory.put(key, value);
	}

	/**
	 * 値を取得.
	 *
	 * @param key
	 *            名前を設定します.
	 * @return Object 値が返されます.
	 */
	public Object get(String key) {
		Object ret = memory.get(key);
		// Names declared as const without a value are stored as Undefined through defineConst, and
		// this turns them into null for Java callers.
		return ret == Undefined.instance ? null : ret;
	}

	/**
	 * 値を削除.
	 *
	 * @param key
	 *            名前を設定します.
	 * @return Object 削除された値が返されます.
	 */
	public Object remove(String key) {
		return memory.remove(key);
	}

	/**
	 * スクリプト名を設定.
	 *
	 * @param name
	 *            スクリプト名を設定します.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * スクリプト名を取得.
	 *
	 * @return String スクリプト名が返されます.
	 */
	public String getName() {
		return name;
	}

	/**
	 * メモリを取得.
	 *
	 * @return Memory メモリが返されます.
	 */
	public Memory getMemory() {
		return memory;
	}

	/**
	 * コンテキストのメモリ.
	 */
	public final class Memory extends AbstractMap<String, Object> {

		/**
		 * メモリ内容を切り離したマップとして取得.
		 * <p>
		 * 定義された関数・オブジェクトは共有スコープに付け替えられ、 他のコンテキストの親マップ(API)として利用できます.
		 * </p>
		 *
		 * @return Map<String, Object> マップが返されます.
		 */
		public Map<String, Object> getMap() {
			SeaBassMap ret = new SeaBassMap();
			// The copy then drops the two seed entries, so a parent map does not expose the old
			// context or its scope.
			ret.putAll(scope.map);
			ret.remove(CONTEXT);
			ret.remove(GLOBAL);
			Scriptable top = SeaBassScriptEngine.sharedScope();
			// Identity tracking ends the walk on cyclic object graphs, such as a prototype that
			// points back to its constructor.
			Map<Object, Object> done = new IdentityHashMap<Object, Object>();
			// A Rhino context is entered for the walk and exited in finally, keeping enter and
			// exit paired on this thread.
			SeaBassScriptEngine.enter();
			try {
				for (Object o : ret.values()) {
					reparent(o, top, done);
				}
			} finally {
				Context.exit();
			}
			return ret;
		}

		/**
		 * メモリを新しく作り直します.
		 */
		public void recreate() {
			SeaBassMap m = new SeaBassMap();
			m.put(CONTEXT, SeaBassContext.this);
			m.put(GLOBAL, scope);
			// Replacing the map rather than clearing it leaves any map already handed out by
			// getMap untouched.
			scope.map = m;
		}

		@Override
		public Set<Entry<String, Object>> entrySet() {
			return scope.map.entrySet();
		}

		@Override
		public Object get(Object key) {
			return scope.map.get(key);
		}

		@Override
		public boolean containsKey(Object key) {
			return scope.map.containsKey(key);
		}

		@Override
		public Object put(String key, Object value) {
			return scope.map.put(key, value);
		}

		@Override
		public Object remove(Object key) {
			return scope.map.remove(key);
		}
	}

	// このコンテキストで作られたオブジェクトを共有スコープに付け替え.
	private void reparent(Object o, Scriptable top, Map<Object, Object> done) {
		// done.put returns the earlier entry, so an object seen before returns here at once.
		if (!(o instanceof Scriptable) || done.put(o, o) != null) {
			return;
		}
		Scriptable s = (Scriptable) o;
		Scriptable p = s.getParentScope();
		// Only objects whose top-level scope is this context's scope are moved; objects from the
		// shared scope or another context are left alone.
		if (p == null || ScriptableObject.getTopLevelScope(s) != scope) {
			return;
		}
		// A function defined at script top level has this scope as parent and is moved to the
		// shared scope; a nested one recurses up through its parent scopes until one of them has
		// this scope as parent.
		if (p == scope) {
			s.setParentScope(top);
		} else {
			reparent(p, top, done);
		}
		// Java wrappers get their parent fixed, but their Java members are not walked.
		if (s instanceof Wrapper) {
			return;
		}
		reparent(s.getPrototype(), top, done);
		if (s instanceof BaseFunction) {
			reparent(s.get("prototype", s), top, done);
		}
		// For MapScope both id methods return the map keys; integer ids are array indexes and are
		// read with the index form of get.
		Object[] ids = (s instanceof ScriptableObject) ? ((ScriptableObject) s).getAllIds() : s.getIds();
		for (Object id : ids) {
			reparent(id instanceof Integer ? s.get((Integer) id, s) : s.get(String.valueOf(id), s), top, done);
		}
	}

	/**
	 * Mapを変数として参照させるスコープ.
	 */
	static final class MapScope extends ScriptableObject {
		private static final long serialVersionUID = 1L;

		/** 対象のマップ. **/
		Map<String, Object> map;

		MapScope(Map<String, Object> map) {
			this.map = map;
		}

		@Override
		public String getClassName() {
			return "global";
		}

		@Override
		public boolean has(String name, Scriptable start) {
			// An empty name always reports absent.
			return name.length() > 0 && map.containsKey(name);
		}

		@Override
		public Object get(String name, Scriptable start) {
			if (!has(name, start)) {
				return NOT_FOUND;
			}
			Object v = map.get(name);
			// Values Rhino handles natively are returned as they are. Any other Java object is
			// wrapped on each read, through the current context's wrap factory, or through
			// javaToJS when no context is entered on this thread.
			if (v == null || v instanceof Scriptable || v instanceof String || v instanceof Number
					|| v instanceof Boolean) {
				return v;
			}
			Context cx = Context.getCurrentContext();
			return cx == null ? Context.javaToJS(v, this) : cx.getWrapFactory().wrap(cx, this, v, null);
		}

		@Override
		public void put(String name, Scriptable start, Object value) {
			// 親・共有スコープの名前への代入は、代入元のスコープに設定.
			if (start != this) {
				// Rhino calls put on the object that holds the name, with start set to the scope
				// where the lookup began, so this sends the value on to that scope's own put.
				start.put(name, start, value);
				return;
			}
			// Script wrappers are unwrapped so Java sees the underlying object, while
			// NativeJavaClass is stored as it is. CharSequence values such as joined script
			// strings are stored as String.
			if (value instanceof Wrapper && !(value instanceof NativeJavaClass)) {
				value = ((Wrapper) value).unwrap();
			} else if (value instanceof CharSequence) {
				value = value.toString();
			}
			map.put(name, value);
		}

		@Override
		public void delete(String name) {
			map.remove(name);
		}

		@Override
		public void defineConst(String name, Scriptable start) {
			put(name, start, Undefined.instance);
		}

		@Override
		public void putConst(String name, Scriptable start, Object value) {
			put(name, start, value);
		}

		@Override
		public boolean isConst(String name) {
			return false;
		}

		@Override
		public void setAttributes(String name, int attributes) {
			// Names held in the map have no slot in the base object, so attributes are passed on
			// only for other names.
			if (!map.containsKey(name)) {
				super.setAttributes(name, attributes);
			}
		}

		@Override
		public Object[] getIds() {
			return map.keySet().toArray();
		}

		@Override
		public Object[] getAllIds() {
			return getIds();
		}
	}
}

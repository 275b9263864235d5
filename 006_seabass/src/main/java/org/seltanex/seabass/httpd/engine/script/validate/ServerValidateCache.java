/*
 * Keeps validation scripts in a ConcurrentHashMap keyed by name, so threads can add, replace,
 * remove, look up and run them without outside locking. add builds a ValidateScript from the
 * source text and stores it, replacing any entry with the same name. validate looks the name up
 * and evaluates that script against the given context. Debug messages are built only when debug
 * logging is enabled.
 */
package org.seltanex.seabass.httpd.engine.script.validate;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.seabass.SeaBassContext;
import org.seltanex.seabass.httpd.engine.script.scripts.ValidateScript;

/**
 * サーバー Validate.スレッドセーフ.
 *
 */
public class ServerValidateCache {
	// ログ.
	private static final Log LOG = LogFactory.getLog(ServerValidateCache.class);

	// 実際のスクリプトデータ.
	private ConcurrentHashMap<String, ValidateScript> cache = new ConcurrentHashMap<String, ValidateScript>();

	/**
	 * validateスクリプトを追加.
	 * 
	 * @param name
	 * @param script
	 * @throws Exception
	 */
	public void add(String name, String script) throws Exception {
		// The script is built before the put, so if the constructor throws, any earlier entry
		// under this name stays in place.
		ValidateScript s = new ValidateScript(name, script);
		cache.put(name, s);
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("## addValidate:").append(name)
					.append(" script:\n").append(script).toString());
		}
	}

	/**
	 * 指定のvalidateスクリプトを削除.
	 * 
	 * @param name
	 */
	public void remove(String name) {
		cache.remove(name);
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("## removeValidate:").append(name)
					.toString());
		}
	}

	/**
	 * バリデートスクリプトを取得.
	 * 
	 * @param name
	 * @return
	 */
	public ValidateScript get(final String name) {
		if (LOG.isDebugEnabled()) {
			// containsKey and the later get are two separate lookups, so a concurrent add or
			// remove can make the logged message disagree with what get returns.
			if (cache.containsKey(name) == false) {
				LOG.debug(new StringBuilder("## no validate:").append(name)
						.toString());
			} else {
				LOG.debug(new StringBuilder("## use validate:").append(name)
						.toString());
			}
		}
		return cache.get(name);
	}

	/**
	 * バリデート存在チェック.
	 * 
	 * @param name
	 * @return
	 */
	public boolean contains(final String name) {
		return cache.containsKey(name);
	}

	/**
	 * Validateリストを取得.
	 *
	 * @return Iterator
	 */
	public Iterator iterator() {
		// A ConcurrentHashMap key iterator is weakly consistent: it never throws
		// ConcurrentModificationException, and it may or may not show adds and removes made during
		// iteration.
		return ((AbstractMap) cache).keySet().iterator();
	}

	/**
	 * validate登録数を取得.
	 * 
	 * @return
	 */
	public int size() {
		return cache.size();
	}

	/**
	 * バリデートチェック.
	 * 
	 * @param name
	 * @param context
	 *            コンテキストが設定されます.
	 * @return
	 * @throws Exception
	 */
	public boolean validate(String name, SeaBassContext context)
			throws Exception {
		ValidateScript s = cache.get(name);
		if (s != null) {
			// The value of eval is ignored, so true only means that a script with this name
			// existed and ran without throwing; false means nothing is registered under the name.
			s.getScript().eval(context);
			return true;
		}
		return false;
	}
}

/*
 * Creates the shared IO filter manager and fills it from the filter section of ./conf/filter.conf.
 * Each class entry is loaded by name, created with its no-argument constructor and added only if
 * it is an HttpdIOFilter, with the url at the same index as its mask. A failing entry is logged
 * and skipped, so one bad line doesn't stop the others.
 */
package org.seltanex.seabass.httpd.engine.filter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.conf.Config;
import org.seltanex.manager.GlobalManager;
import org.seltanex.seabass.httpd.HttpdIOFilter;
import org.seltanex.util.FileUtil;

/**
 * IOFilter初期処理.
 */
public abstract class InitIOFilter {
	private InitIOFilter() {
	}

	private static final Log LOG = LogFactory.getLog(InitIOFilter.class);
	// 設定ファイルパス.
	private static final String CONF = "./conf/filter.conf";
	// セッション名.
	private static final String SESSION = "filter";
	// 対象のURLキー名.
	private static final String KEY_URL = "url";
	// 対象のクラス名.
	private static final String KEY_CLASS = "class";

	/**
	 * 初期処理.
	 * 
	 * @throws Exception
	 *             例外.
	 */
	public static final void init() throws Exception {
		final HttpdIOFilterManager m = new HttpdIOFilterManager();
		// Registered before the file check, so the manager exists even when no config file is
		// present.
		GlobalManager.getInstance().put("IO_FILTER_MANAGER", m);

		if (!FileUtil.isFileExists(CONF)) {
			LOG.info("not filter");
			return;
		}
		int cnt = 0;
		final Config conf = Config.read(CONF);
		final int len = conf.size(SESSION, KEY_CLASS);
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				String url = null;
				String clazz = null;
				try {
					url = conf.get(SESSION, KEY_URL, i);
					clazz = conf.get(SESSION, KEY_CLASS, i);
					if (clazz != null && (clazz = clazz.trim()).length() > 0) {
						final Object o = Class.forName(clazz).newInstance();
						if (o == null || !(o instanceof HttpdIOFilter)) {
							LOG.warn("no defile filter(" + i + ")-" +
									"(url:" + url + " class:" + clazz + ")");
						} else {
							// add runs the filter's init; if that throws, the catch below logs it
							// and the entry is not counted.
							m.add(url, (HttpdIOFilter) o);
							LOG.info("success filter(" + i + ")-" +
									"(url:" + url + " class:" + clazz + ")");
							cnt++;
						}
					}
				} catch (Exception e) {
					LOG.error("filterException(" + i + ")-" +
							"(url:" + url + " class:" + clazz + ")", e);
				} catch (Error er) {
					LOG.error("filterError(" + i + ")-" +
							"(url:" + url + " class:" + clazz + ")", er);
				}
			}
		}

		if (cnt == 0) {
			LOG.info("not filter");
		}
	}

}

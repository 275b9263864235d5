/*
 * Loads the class names listed under key "object" in section "startup-java" of
 * conf/startup-java.conf, instantiates each as a StartupJava and holds them in one shared list.
 * Call init first to fill the list, then startup to start each program in file order, then destroy
 * to stop them in reverse order.
 */
package org.seltanex.seabass.startjava;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.conf.Config;
import org.seltanex.util.FileUtil;

/**
 * 起動Java管理.
 *
 * 外部Javaで定義されたプログラムを、明示的に有効化する.
 * これをAPIのJavaプログラム側でlibに配置しそれらをconf/startup-java.conf
 * に記述する.
 *
 */
public class StartupJavaManager {
	private static final StartupJavaManager SNGL = new StartupJavaManager();

	// ログ.
	private static final Log LOG = LogFactory.getLog(StartupJavaManager.class);

	// startup_java定義ファイル.
	private static final String CONF_NAME = "conf/startup-java.conf";

	// セクション.
	private static final String SECTION = "startup-java";

	// キー.
	private static final String KEY = "object";

	// リスト.
	private List<StartupJava> list = new ArrayList<StartupJava>();

	/**
	 * コンストラクタ.
	 */
	private StartupJavaManager() {
	}

	/**
	 * インスタンスの取得.
	 *
	 * @return
	 */
	public static final StartupJavaManager getInstance() {
		return SNGL;
	}

	/**
	 * 初期化.
	 *
	 * @throws Exception
	 */
	public void init()
		throws Exception {
		// 設定が存在しない場合はなにもしない.
		if(!FileUtil.isFileExists(CONF_NAME)) {
			return;
		}

		// 設定情報.
		Config conf = Config.read(CONF_NAME);

		// 定義数取得.
		int len = conf.size(SECTION, KEY);
		// cnt counts only programs actually added, so the closing log shows loaded/defined, e.g.
		// 2/3 when one class fails.
		if(len > 0) {
			int cnt = 0;
			LOG.info("## StartupJavaManager開始");
			for(int i = 0; i < len; i ++) {
				String s = conf.get(SECTION, KEY, i);
				// Null or blank entries are skipped silently but still count toward len.
				if(s != null && (s = s.trim()).length() > 0 ) {
					LOG.info("## 起動プログラム:" + s + "を読み込み中");
					try {
						// Needs an accessible no-argument constructor; any failure here, such as
						// an unknown class, is logged and skipped.
						Object o = Class.forName(s).newInstance();
						if(o != null && o instanceof StartupJava) {
							list.add((StartupJava)o);
							cnt ++;
						} else {
							LOG.error("## 起動プログラム:" + s + "を読み込み失敗");
						}
					} catch(Exception e) {
						LOG.error("## 起動プログラム:" + s + "を読み込み失敗", e);
					}
				}
			}
			LOG.info("## StartupJavaManager終了(" + cnt + "/" + len + ")");
		}
	}

	/**
	 * 処理開始.
	 *
	 * @throws Exception
	 */
	public void startup()
		throws Exception {
		// スタートアッププログラムの開始処理を行う.
		int len = list.size();
		StartupJava j = null;
		for(int i = 0; i < len; i ++) {
			j = list.get(i);
			LOG.info("## [init]外部Javaプログラム:" + j.getName() + " ...開始");
			try {
				j.startup();
				LOG.info("## [init]外部Javaプログラム:" + j.getName() + " ...起動成功");
			} catch(Exception e) {
				LOG.error("## [init]外部Javaプログラム:" + j.getName() + " ...起動失敗", e);
				// Rethrowing stops the loop, so later programs are never started while earlier
				// ones stay running.
				throw e;
			}
		}
	}

	/**
	 * 処理終了.
	 */
	public void destroy() {
		// スタートアッププログラムの終了処理を行う.
		int len = list.size();
		StartupJava j = null;
		// Reverse order: programs loaded as A, B, C are destroyed as C, B, A.
		for(int i = len - 1; i >= 0; i --) {
			j = list.get(i);
			LOG.info("## [destroy]外部Javaプログラム:" + j.getName() + " ...開始");
			try {
				j.destroy();
				LOG.info("## [destroy]外部Javaプログラム:" + j.getName() + " ...正常終了");
			} catch(Exception e) {
				// The failure is only logged, so the remaining programs still get destroy.
				LOG.error("## [destroy]外部Javaプログラム:" + j.getName() + " ...異常終了", e);
			}
		}
	}
}

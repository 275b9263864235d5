/*
 * Loads cron rules from an INI-style file and keeps them as CronBeans in two shared structures: a
 * queue of beans waiting for their next run, and a map, keyed by cron id, of beans whose job is
 * running. open resolves the path and loads the file at once. The timer loop then calls
 * updateToReload over and over, and it reloads only when 5 seconds have passed and the file's
 * modification time has changed. Each reload rebuilds the queue and stamps its beans with a config
 * id from id.inc(). scheduleOffer, isExecution and addExecution compare that id with id.get() and
 * refuse beans that do not match.
 */
package org.seltanex.seabass.httpd.engine.script.cron;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.conf.Config;
import org.seltanex.conf.ReadIni;
import org.seltanex.util.FileUtil;
import org.seltanex.util.StringUtil;
import org.seltanex.util.atomic.AtomicLONG;

/**
 * cronConfig.
 *
 */
public class CronConfig {
	// ログ.
	private static final Log LOG = LogFactory.getLog(CronConfig.class);

	// cronConfigファイル.
	private static final String READ_FILE = "conf/cron.conf";

	// cronConfig対象反映タイミング.
	private static final long CHECK_TIMING = 5L * 1000L;

	// Cron周りのCharset名.
	private static final String CHARSET = "UTF8";

	// Cronラインのパラメータ条件数.
	private static final int CRON_LINE = 6;

	// config読み込みパラメータ.
	private Config iniParams = null;

	// filename.
	private String fileName = null;

	// config最終更新日時.
	private long lastUpdate = -1L;

	// 最終チェック時間.
	private long lastCheckTime = -1L;

	// config id.
	private final AtomicLONG id = new AtomicLONG(0L);

	// cron id.
	private final AtomicLONG cronId = new AtomicLONG(0L);

	// 実行用Queue.
	private final ConcurrentLinkedQueue<CronBean> scheduleQueue = new ConcurrentLinkedQueue<CronBean>();

	// 実行中情報.
	private final ConcurrentHashMap<Long, CronBean> execMap = new ConcurrentHashMap<Long, CronBean>();

	/**
	 * コンストラクタ.
	 */
	public CronConfig() {
	}

	/**
	 * オープン.
	 */
	public void open() throws Exception {
		this.open(READ_FILE);
	}

	/**
	 * オープン.
	 *
	 * @param name
	 */
	public void open(String name) throws Exception {
		fileName = FileUtil.getFullPath(name);
		try {
			// updateToReload catches and logs its own errors, so a broken file still lets open
			// return normally, with the queue left empty.
			this.updateToReload();
		} catch (Exception e) {
			this.close();
			throw e;
		}
	}

	/**
	 * クローズ.
	 *
	 */
	public void close() {
		this.scheduleQueue.clear();
		this.execMap.clear();
		this.iniParams = null;
		this.fileName = null;
		// Resetting both times to -1 makes the next open reload the file at once, whatever its
		// timestamp.
		this.lastUpdate = -1L;
		this.lastCheckTime = -1L;
	}

	/**
	 * 文字列化.
	 */
	@Override
	public String toString() {
		if (iniParams != null) {
			return iniParams.toString();
		}
		return "null";
	}

	/**
	 * config Id番号の取得.
	 *
	 * @return
	 */
	public long getConfigId() {
		// Returns the config id that beans are compared with.
		return id.get();
	}

	/**
	 * new CronBean.
	 *
	 * @return
	 */
	public CronBean schedulePoll() {
		// Returns null when the queue is empty; a polled bean stops being scheduled unless the
		// caller offers it back.
		return scheduleQueue.poll();
	}

	/**
	 * 次回実行時の設定を行う.
	 *
	 * @param bean
	 * @return
	 */
	public boolean scheduleOffer(CronBean bean) {
		// config情報が反映されていない場合は設定無し.
		if (bean == null || bean.getConfigId() != id.get()) {
			// Beans built by an earlier reload no longer match the config id, so they are dropped
			// here instead of going back into the queue, and the old rules fade out as their jobs
			// finish.
			return false;
		}
		scheduleQueue.offer(bean);
		return true;
	}

	/**
	 * 指定Beanの実行が可能なものか判別.
	 *
	 * @param bean
	 * @return
	 */
	public boolean isExecution(CronBean bean) {
		// config情報が反映されていない場合は、処理しない.
		if (bean == null || bean.getConfigId() != id.get()) {
			return false;
		}
		// True only while the bean's config id is current and its cron id is in the running map.
		return execMap.containsKey(bean.getCronId());
	}

	/**
	 * 実行情報の取得.
	 *
	 * @param id
	 * @return
	 */
	public CronBean getExecution(Long id) {
		return execMap.get(id);
	}

	/**
	 * 実行情報の設定.
	 *
	 * @param bean
	 */
	public void addExecution(CronBean bean) {
		// config情報が反映されていない場合は、処理しない.
		if (bean == null || bean.getConfigId() != id.get()) {
			return;
		}
		execMap.put(bean.getCronId(), bean);
	}

	/**
	 * 実行情報の削除.
	 *
	 * @param bean
	 */
	public void removeExecution(CronBean bean) {
		if (bean != null) {
			// Removal goes by cron id alone, without the config id check that the other methods
			// make.
			execMap.remove(Long.valueOf(bean.getCronId()));
		}
	}

	/**
	 * 実行時のIterator.
	 *
	 * @return
	 */
	public Iterator executions() {
		// A ConcurrentHashMap key iterator does not throw when jobs finish and remove entries
		// during the walk, but it may or may not see those changes.
		return execMap.keySet().iterator();
	}

	/**
	 * 最終更新日の再読み込み処理しする.
	 *
	 * @return
	 */
	protected boolean updateToReload() {
		boolean ret = false;
		// lastCheckTime starts at -1, so the first call always checks the file. After that the
		// file is checked at most every 5 seconds: checked at t=10000 ms, it is next checked at
		// t>=15000.
		if ((lastCheckTime + CHECK_TIMING) <= System.currentTimeMillis()) {
			try {
				long tm = FileUtil.getLastTime(fileName);
				// Any change of modification time triggers a reload, to an earlier time as well as
				// a later one.
				if (lastUpdate == -1L || lastUpdate != tm) {
					LOG.info("* * * Cronコンフィグ読み込み開始");
					this.reload();
					// 続けて、CronBeanを生成.
					createConfigByCronBeans();
					LOG.info("* * * Cronコンフィグ読み込み正常終了 " + scheduleQueue.size() + "件");
					ret = true;
				}
			} catch (Exception e) {
				// lastUpdate stays unchanged on failure, so a failing file is tried again at the
				// next 5-second check.
				LOG.error("* * * Cronコンフィグ読み込み失敗", e);
			}
			lastCheckTime = System.currentTimeMillis();
		}
		return ret;
	}

	/**
	 * configの読み込み.
	 *
	 */
	private final void reload() throws Exception {
		BufferedReader buf = null;
		// When the file is missing, the previous parameters and lastUpdate stay in place.
		if (FileUtil.isFileExists(fileName) == true) {
			try {
				// ファイル読み込み.
				buf = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), CHARSET));

				// コンフィグパラメータの読み込み処理.
				Config iniParams = new Config();
				// Parsing into a fresh Config and assigning it to the field only after success
				// keeps the old rules if reading fails partway.
				ReadIni.analisys(iniParams, buf);
				buf.close();
				buf = null;

				// 読み込み更新時間を取得.
				long last = FileUtil.getLastTime(fileName);

				// 設定を変更.
				this.iniParams = iniParams;
				this.lastUpdate = last;

			} catch (Exception e) {
				throw e;
			} finally {
				if (buf != null) {
					try {
						buf.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * CronConfig情報を元に、CronBeanを生成する.
	 *
	 * @throws Exception
	 */
	private final void createConfigByCronBeans() throws Exception {
		// The queue is emptied before the section check, so a file without a cron-tab section
		// leaves no beans scheduled.
		scheduleQueue.clear();
		if (iniParams != null && iniParams.isSection("cron-tab")) {
			// Every bean of this rebuild shares the id from id.inc(). Cron ids keep growing across
			// reloads, and a line that is later rejected still uses one.
			long thisId = id.inc();
			int len = iniParams.size("cron-tab", "cron");
			for (int i = 0; i < len; i++) {
				String s = iniParams.get("cron-tab", "cron", i);
				// データを分割.
				List<String> one = StringUtil.getCsv(false, s, " ");
				if (one == null) {
					LOG.warn("Cron内容[no" + (i + 1) + "]の解析に失敗しました");
					continue;
				}
				int lenJ = one.size();
				if (lenJ != CRON_LINE) {
					LOG.warn("Cron内容[no" + (i + 1) + " data:" + s + "]のパラメータ条件は不正です(" + lenJ + "/"
							+ CRON_LINE + ")");
					continue;
				}
				CronBean bean = new CronBean(thisId, cronId.inc());
				try {
					for (int j = 0; j < lenJ; j++) {
						String ss = one.get(j);
						// nullの場合はスキップ.
						if (ss == null) {
							continue;
						} else if ((ss = ss.trim()).length() <= 0) {
							continue;
						}
						// *の場合はスキップ.
						if ("*".equals(ss)) {
							continue;
						}
						if (ss.startsWith("(") && ss.endsWith(")")) { // ()加算条件の場合.
							String tm = ss.substring(1, ss.length() - 1);
							tm = tm.trim();
							// A value in parentheses is a relative amount. Zero or less becomes
							// -1, which disables the field just like *. A non-number throws, and
							// the catch below drops the whole line.
							int cd = Integer.parseInt(tm);
							if (cd <= 0) {
								cd = -1;
							}
							switch (j) {
							case 0: // (分).
								bean.setMinuteTm(cd);
								break;
							case 1: // (時).
								bean.setHourTm(cd);
								break;
							case 2: // (日).
								bean.setDateTm(cd);
								break;
							case 3: // (月).
							case 4: // (曜日).
							case 5: // (スクリプト内容).
								// Parentheses are accepted only for minute, hour and date;
								// anywhere else the bean is discarded and the field loop stops.
								bean = null;
								LOG.warn("Cron内容[no" + (i + 1) + " data:" + s
										+ "]の月,曜日,スクリプト内容は条件指定ができません");
								break;
							}
						} else { // 通常条件の場合.
							switch (j) {
							case 0: // (分).
								bean.setMinute(Integer.parseInt(ss));
								break;
							case 1: // (時).
								bean.setHour(Integer.parseInt(ss));
								break;
							case 2: // (日).
								bean.setDate(Integer.parseInt(ss));
								break;
							case 3: // (月).
								bean.setMonth(Integer.parseInt(ss));
								break;
							case 4: // (曜日).
								bean.setWeek(Integer.parseInt(ss));
								break;
							case 5: // (スクリプト内容).
								bean.setScript(ss);
								break;
							}
						}
						if (bean == null) {
							break;
						}
					}
				} catch (Exception e) {
					LOG.warn("Cron内容[no" + (i + 1) + " data:" + s + "]の解析中にエラーが発生しました", e);
					bean = null;
				}
				if (bean == null) {
					continue;
				} else if (bean.getScript() == null) {
					LOG.warn("Cron内容[no" + (i + 1) + " data:" + s + "]に対して、実行スクリプトが設定されていません");
					continue;
				} else if (bean.getMinute() <= -1 && bean.getMinuteTm() <= -1 && bean.getHour() <= -1
						&& bean.getHourTm() <= -1 && bean.getDate() <= -1 && bean.getDateTm() <= -1
						&& bean.getMonth() <= -1 && bean.getWeek() <= -1) {
					LOG.warn("Cron内容[no" + (i + 1) + " data:" + s + "]に対して、実行可能条件が設定されていません");
					continue;
				}
				// 正常設定完了.
				scheduleQueue.offer(bean);
			}
		}
	}

}

/*
 * Runs one cron job's script on its own daemon thread and hands the bean back to the schedule when
 * it ends. The timer thread builds it, adds the bean to the config's running map and starts it.
 * run executes the script, then re-queues the bean and removes it from the map. Finally it sets
 * the stop flag and clears the bean's thread link, which the timer's destroy waits on.
 */
package org.seltanex.seabass.httpd.engine.script.cron;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.seabass.httpd.engine.script.scripts.CronScript;
import org.seltanex.util.atomic.AtomicBOOL;

/**
 * Cron実行スレッド.
 *
 */
class ExecutionCronThread extends Thread {
	// ログ.
	private static final Log LOG = LogFactory.getLog(ExecutionCronThread.class);

	// CronBean.
	private CronBean bean = null;

	// CronConfig.
	private CronConfig config = null;

	// 停止フラグ.
	private final AtomicBOOL stopFlag = new AtomicBOOL(false);

	/**
	 * コンストラクタ.
	 */
	@SuppressWarnings("unused")
	private ExecutionCronThread() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param config
	 * @param bean
	 * @throws Exception
	 */
	public ExecutionCronThread(CronConfig config, CronBean bean) throws Exception {
		this.config = config;
		this.bean = bean;
		// Being a daemon thread, a running job does not keep the JVM alive at shutdown.
		this.setDaemon(true);
	}

	/**
	 * 停止フラグ判別.
	 *
	 * @return
	 */
	public boolean isStop() {
		return stopFlag.get();
	}

	/**
	 * cron処理実行.
	 */
	@Override
	public void run() {
		System.out.println("### run");
		String scriptName = bean.getScript();
		try {
			// スクリプト実行.
			long time = System.currentTimeMillis();
			LOG.info("##[start] Cron実行:[" + scriptName + "] - {" + bean.toString() + "}");
			// Script errors are logged and still reach the finally block, so a failing job is
			// rescheduled just like a successful one.
			CronScript.execution(scriptName);
			time = System.currentTimeMillis() - time;
			LOG.info("##[end  ] Cron実行:[" + scriptName + "] - {" + bean.toString() + "} - " + time + "msec");
		} catch (Exception e) {
			LOG.error("##[error] Cron実行[" + scriptName + "] - {" + bean.toString() + "}", e);
		} finally {
			// 次回実行のスケジュール設定.
			try {
				// 実行要素が存在する場合は、再設定後に削除.
				if (config.isExecution(bean) == true) {
					// Offering before removing means the bean is never missing from both queue and
					// map. Its next time is computed afresh because CronBean.isExecution reset it
					// to -1 when the job fired.
					config.scheduleOffer(bean);
					config.removeExecution(bean);
				}
			} catch (Exception e) {
			}
			// スレッドを停止フラグ.
			stopFlag.set(true);
			try {
				// The timer's destroy counts a bean with no thread as finished.
				bean.setThread(null);
			} catch (Exception e) {
			}
			bean = null;
			config = null;
		}
	}
}

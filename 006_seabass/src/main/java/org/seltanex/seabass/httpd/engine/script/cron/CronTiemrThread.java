package org.seltanex.seabass.httpd.engine.script.cron;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.util.thread.LoopThread;

/**
 * Cronタイマースレッド.
 *
 * 一定間隔毎にタイマーチェック処理をして、実行可能な場合において、 Cron処理スレッドを動かします.
 */
public class CronTiemrThread extends LoopThread {
	// ログ.
	private static final Log LOG = LogFactory.getLog(CronTiemrThread.class);

	// cron周りのconfig処理.
	private CronConfig config = null;

	// wait間隔(msec).
	private static final int SWAIT = 50;

	/**
	 * コンストラクタ.
	 */
	public CronTiemrThread() throws Exception {
		this.config = new CronConfig();
		this.config.open();
		this.startThread();
	}

	/**
	 * ファイナライズ.
	 *
	 * @throws Exception
	 */
	@Override
	protected void finalize() throws Exception {
		// Waits here for running cron threads, as destroy does.
		destroy();
	}

	/**
	 * スレッドの破棄.
	 */
	public synchronized void destroy() {
		// スレッド停止リクエスト.
		super.stopThread();
		// 全ての処理完了を待つ.
		while (true) {
			boolean ret = true;
			Iterator it = config.executions();
			if (it != null) {
				while (it.hasNext()) {
					Long id = (Long) it.next();
					CronBean b = config.getExecution(id);
					// スレッドが動いている場合は待機継続.
					// A job that has just ended is no longer in the map (b is null).
					if (b != null && b.isThread() == true) {
						ret = false;
						break;
					}
				}
			}
			if (ret == true) {
				break;
			}
		}
	}

	/**
	 * クリア.
	 *
	 * Synchronized with destroy, so the loop's own thread cannot clear config while destroy still
	 * walks it.
	 */
	protected synchronized void clear() {
		if (config != null) {
			config.close();
		}
		config = null;
	}

	/**
	 * 実行処理.
	 */
	protected boolean execution() throws Exception {
		// Cron構造の読み込み.
		CronBean bean = null;
		while (true) {
			// 設定を更新.
			this.updateConfig();

			// 待機.
			swait();

			try {
				// スケジュールを１つ抜き取り.
				if ((bean = config.schedulePoll()) == null) {
					// 処理していない場合.
					break;
				}

				// 今実行可能な場合は次回実行設定を行い、Cron処理を実行.
				if (bean.isExecution() == true) {
					// スレッドで実行されるようにする.
					ExecutionCronThread t = new ExecutionCronThread(this.config, bean);
					// まず、実行リストに対象Beanを追加.
					config.addExecution(bean);
					bean.setThread(t);
					// スレッド起動.
					t.start();
					bean = null;
				}
				// 実行できないので、次回の実行リストに追加.
				else {
					this.config.scheduleOffer(bean);
					bean = null;
				}
			} catch (Exception e) {
			} finally {
				// 実行リストの再設定.
				if (bean != null) {
					this.config.scheduleOffer(bean);
				}
			}
		}
		// 正常終了.
		return false;
	}

	/**
	 * Cronの設定を更新. config情報が更新されていない場合は、現在情報を設定使用.
	 */
	private void updateConfig() {
		config.updateToReload();
	}

	/**
	 * 処理間隔待機.
	 *
	 * @throws Exception
	 */
	private void swait() throws Exception {
		Thread.sleep(SWAIT);
	}

}

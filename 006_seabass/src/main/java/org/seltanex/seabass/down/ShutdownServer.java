/*
 * Shutdown hook that marks the server as shutting down, then stops startup Java objects, runs the
 * shutdown scripts, stops the HTTP engine and releases the configuration, in that order. Each step
 * except the HTTP engine has its own try block, so its failure is logged and the later steps still
 * run.
 */
package org.seltanex.seabass.down;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.seabass.conf.StartupConfig;
import org.seltanex.seabass.httpd.engine.StartupHttpdEngine;
import org.seltanex.seabass.httpd.engine.script.ExecutionStartup;
import org.seltanex.seabass.startjava.StartupJavaManager;

/**
 * サーバーの終了処理(シャットダウンフック).
 */
public class ShutdownServer extends Thread {

	private static final Log LOG = LogFactory.getLog(ShutdownServer.class);

	@Override
	public void run() {
		LOG.info("*** shutdownServer....[START]");
		// The state is switched before any step, so it already reads as shutdown while the steps
		// run.
		org.seltanex.seabass.State.getInstance().state(org.seltanex.seabass.State.IS_SHUTDOWN);
		try {
			StartupJavaManager.getInstance().destroy();
		} catch (Exception e) {
			LOG.error("StartupJavaManager", e);
		}
		try {
			// 終了スクリプトはDB,BDB,エンジンが動作中に実行.
			ExecutionStartup.destroy();
		} catch (Exception e) {
			LOG.error("ExecutionStartup", e);
		}
		StartupHttpdEngine.destroy();
		try {
			StartupConfig.destroy();
		} catch (Exception e) {
			LOG.error("StartupConfig", e);
		}
		LOG.info("*** shutdownServer....[END]");
	}
}

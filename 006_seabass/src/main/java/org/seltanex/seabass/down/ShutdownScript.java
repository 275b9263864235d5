/*
 * Releases shared resources when the console ends: startup Java objects, the mail queue, the
 * database pool registered under DBMS_POOL and, last, the BerkeleyDB manager. Only the pool clear
 * is guarded, so its failure is logged and BerkeleyDB is still destroyed.
 */
package org.seltanex.seabass.down;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.dao.dbms.RecordFactory;
import org.seltanex.manager.GlobalManager;
import org.seltanex.seabass.dbm.BdbService;
import org.seltanex.seabass.service.mail.SendMailQueue;
import org.seltanex.seabass.startjava.StartupJavaManager;

/**
 * コンソール終了処理.
 */
public class ShutdownScript extends Thread {
	/** ロガー. **/
	private static final Log LOG = LogFactory.getLog(ShutdownScript.class);

	/**
	 * 終了処理.
	 */
	@Override
	public void run() {
		StartupJavaManager.getInstance().destroy();
		SendMailQueue.destroySingle();
		RecordFactory recordFactory = (RecordFactory) GlobalManager.getInstance().get("DBMS_POOL");
		if (recordFactory != null) {
			try {
				recordFactory.clear();
			} catch (Exception e) {
				LOG.error("error", e);
			}
		}
		BdbService.getInstance().destroy();
	}
}

/*
 * Runs registered hook threads once, on a direct execution call or on the JVM shutdown hook added
 * at class load, whichever comes first; all start before any is joined.
 */
package org.seltanex.shutdown;

import java.util.ArrayList;
import java.util.List;

import org.seltanex.util.atomic.AtomicBOOL;

/**
 * シャットダウンフック.
 * 
 * 登録された終了処理は、外部シャットダウン(WaitShutdown.exitShutdown)か
 * JVM終了時のどちらか先の方で１度だけ実行されます.
 * 
 */
public final class ShutdownHook {

	/** 終了処理群. **/
	private static final List<Thread> HOOKS = new ArrayList<Thread>();

	/** 実行済みフラグ. **/
	private static final AtomicBOOL END = new AtomicBOOL(false);

	static {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				execution();
			}
		});
	}

	/** コンストラクタ. **/
	private ShutdownHook() {
	}

	/**
	 * 終了処理を登録.
	 * 
	 * @param hook
	 *            終了処理を設定します.
	 */
	public static final void registHook(final Thread hook) {
		if (hook == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		synchronized (HOOKS) {
			HOOKS.add(hook);
		}
	}

	/**
	 * 登録された終了処理を実行して、終了を待つ.
	 */
	static final void execution() {
		Thread[] list;
		synchronized (HOOKS) {
			// Testing and setting END under the HOOKS lock lets only the first caller run the
			// hooks; later callers return at once.
			if (END.get()) {
				return;
			}
			END.set(true);
			list = HOOKS.toArray(new Thread[HOOKS.size()]);
		}
		for (Thread t : list) {
			t.start();
		}
		for (Thread t : list) {
			try {
				t.join();
			} catch (InterruptedException e) {
				// An interrupt stops the waiting; hooks not yet joined keep running.
				return;
			}
		}
	}
}

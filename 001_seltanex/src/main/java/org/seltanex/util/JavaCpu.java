/*
 * Keeps one shared CPU-usage figure for the JVM process, refreshed by a daemon thread that samples
 * process CPU time and JVM uptime every WAIT milliseconds. The thread writes into the AtomicFLOAT
 * that cpu() reads, so callers get the last stored sample rather than a fresh measurement.
 * destroy() only raises the stop flag, and the thread exits at its next loop check.
 */
package org.seltanex.util;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

import org.seltanex.util.atomic.AtomicBOOL;
import org.seltanex.util.atomic.AtomicFLOAT;

/**
 * Java用のCPU利用制御クラス.
 *
 * 0以上で99以下のfloat型の値を返します.
 *
 * ※com.sun.management.OperatingSystemMXBeanを利用しています.
 *
 * [cpu]メソッドを呼び出すとfloat型の値で、CPU利用状況が取得できます.
 * 但し、アトミックに基づくスレッド処理なので最新の値とは限りません.
 * また他の情報は全く取得出来ませんので御注意下さい.
 *
 * また、このクラスはシングルトンです.
 *
 */
public class JavaCpu {
	/** シングルトンインスタンス. **/
	private static final JavaCpu SNGL = new JavaCpu();

	/** JavaCpuのスレッド情報. **/
	private JavaCpuThread thread = null;

	/** CPU利用率を設定. **/
	private final AtomicFLOAT cpu = new AtomicFLOAT(0f);

	/** コンストラクタ. **/
	private JavaCpu() {
		// Built together with the singleton, so sampling starts as soon as the class is first
		// initialized.
		thread = new JavaCpuThread(cpu);
	}

	/**
	 * インスタンスを取得.
	 *
	 * @return JavaCpu JavaCpuインスタンスが返されます.
	 */
	public static final JavaCpu getInstance() {
		return SNGL;
	}

	/** 破棄処理. **/
	protected void destroy() {
		if (thread != null) {
			thread.stopThread();
		}
		thread = null;
	}

	/**
	 * cpu情報を取得.
	 *
	 * @return float cpu情報が返されます.
	 */
	public float cpu() {
		return cpu.get();
	}

	/**
	 * CPU情報を取得するスレッド処理.
	 */
	private static class JavaCpuThread extends Thread {
		private final OperatingSystemMXBean result =
			(OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		private final RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();

		private long upTime = 0;
		private long processTime = 0;

		private AtomicFLOAT _cpu = null;
		private final AtomicBOOL stopFlag = new AtomicBOOL(false);

		protected static final int WAIT = 500;

		/**
		 * コンストラクタ.
		 *
		 */
		protected JavaCpuThread(AtomicFLOAT cpu) {
			this._cpu = cpu;
			// 事前にチェックをかけて、内部情報を初期化.
			checkCpu();
			// スレッド実行.
			this.setDaemon(true);
			this.start();
		}

		/**
		 * スレッド停止.
		 */
		protected void stopThread() {
			stopFlag.set(true);
		}

		@Override
		public void run() {
			ThreadDeath threadDeach = null;
			boolean endFlag = false;

			while (true) {
				if (endFlag) {
					if (threadDeach != null) {
						throw threadDeach;
					}
					return;
				} else if (stopFlag.get()) {
					return;
				}
				// An interrupt ends the loop and a ThreadDeath is rethrown on the next pass. Any
				// other exception or OutOfMemoryError is dropped so sampling goes on.
				try {
					Thread.sleep(WAIT);
					checkCpu();
				} catch (final InterruptedException ite) {
					endFlag = true;
				} catch (final OutOfMemoryError | Exception e) {
					// 例外を処理しない.
				} catch (final ThreadDeath td) {
					endFlag = true;
					threadDeach = td;
				}
			}
		}

		/**
		 * CPU値を設定.
		 */
		private void checkCpu() {
			// Sampling only when uptime has advanced keeps elapsedTime above zero.
			if (bean.getUptime() > upTime) {
				long elapsedCpu = result.getProcessCpuTime() - processTime;
				long elapsedTime = bean.getUptime() - upTime;
				// CPU nanoseconds divided by milliseconds times 10000 gives a percent. For
				// example, 250,000,000 ns over 250 ms on 2 processors is 250e6/(250*10000*2) = 50,
				// and any result is capped at 99.
				_cpu.set(Math.min(99f, elapsedCpu / (elapsedTime * 10000f * result.getAvailableProcessors())));
				processTime = result.getProcessCpuTime();
			}
			upTime = bean.getUptime();
		}
	}
}

/*
 * Server half of the loopback shutdown exchange. A daemon thread accepts connections, keeps those
 * that send the shutdown line and sets the flag isShutdown reports. exitShutdown then runs
 * ShutdownHook.execution, closes the server so the accept loop ends, and answers each kept
 * connection with the end line.
 */
package org.seltanex.shutdown;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.seltanex.util.atomic.AtomicBOOL;

/**
 * 外部シャットダウン待機.
 * 
 * ループバックの指定ポートで[SendShutdown]からの要求を待ち、
 * [exitShutdown]で終了処理を行った後に終了通知を返します.
 * 
 */
public class WaitShutdown {

	/** デフォルトポート. **/
	public static final int DEFAULT_PORT = 3334;

	/** シャットダウン要求. **/
	static final String SHUTDOWN = "shutdown";

	/** シャットダウン終了通知. **/
	static final String END = "end";

	/** 文字コード. **/
	static final String CHARSET = "UTF-8";

	/** サーバーソケット. **/
	private final ServerSocket server;

	/** 終了通知待ちの接続群. **/
	private final List<Socket> waits = new ArrayList<Socket>();

	/** シャットダウンフラグ. **/
	private final AtomicBOOL shutdown = new AtomicBOOL(false);

	/**
	 * コンストラクタ.
	 * 
	 * @param port
	 *            待機ポートを設定します. 1～65535以外の場合はデフォルトポートです.
	 * @exception Exception
	 *                例外.
	 */
	public WaitShutdown(final int port) throws Exception {
		// Backlog of 8, bound to loopback only.
		server = new ServerSocket(port(port), 8, InetAddress.getLoopbackAddress());
		Thread t = new Thread() {
			public void run() {
				accept();
			}
		};
		// Daemon so the accept thread alone never keeps the JVM running.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * ポート番号を取得.
	 * 
	 * @param port
	 *            ポート番号を設定します.
	 * @return int 1～65535以外の場合はデフォルトポートが返されます.
	 */
	static final int port(final int port) {
		// For example 0 or 70000 give 3334, while 8080 stays 8080.
		return (port > 0 && port <= 65535) ? port : DEFAULT_PORT;
	}

	// 要求受付.
	private void accept() {
		while (!server.isClosed()) {
			Socket s = null;
			try {
				s = server.accept();
				// A client that sends nothing is dropped after five seconds rather than blocking
				// the single accept thread.
				s.setSoTimeout(5000);
				String line = new BufferedReader(new InputStreamReader(
					s.getInputStream(), CHARSET)).readLine();
				if (SHUTDOWN.equals(line)) {
					synchronized (waits) {
						waits.add(s);
					}
					shutdown.set(true);
					// Skipping close keeps the socket open for the end reply.
					continue;
				}
			} catch (Exception e) {
			}
			// Other lines, timeouts and errors close the connection; once the server is closed,
			// accept throws and the loop test ends it.
			close(s);
		}
	}

	/**
	 * シャットダウン要求確認.
	 * 
	 * @return boolean [true]の場合、シャットダウン要求を受けています.
	 */
	public boolean isShutdown() {
		return shutdown.get();
	}

	/**
	 * 終了処理を実行して、要求元に終了通知を返します.
	 */
	public void exitShutdown() {
		ShutdownHook.execution();
		close(server);
		synchronized (waits) {
			for (Socket s : waits) {
				try {
					OutputStream o = s.getOutputStream();
					o.write((END + "\n").getBytes(CHARSET));
					o.flush();
				} catch (Exception e) {
				}
				close(s);
			}
			waits.clear();
		}
	}

	// クローズ.
	private static final void close(final java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
			}
		}
	}
}

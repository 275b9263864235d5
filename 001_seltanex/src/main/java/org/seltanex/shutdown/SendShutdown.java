/*
 * Client half of the loopback shutdown exchange: sends the shutdown line to WaitShutdown and waits
 * for its end reply, which is sent after the exit work finishes.
 */
package org.seltanex.shutdown;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * 外部シャットダウン送信.
 * 
 */
public class SendShutdown {

	/**
	 * コンストラクタ.
	 */
	public SendShutdown() {
	}

	/**
	 * シャットダウン要求を送信して、終了通知を待ちます.
	 * 
	 * @param port
	 *            送信先ポートを設定します. 1～65535以外の場合はデフォルトポートです.
	 * @param timeout
	 *            タイムアウト(ミリ秒)を設定します.
	 * @return boolean [true]の場合、終了通知を受け取りました.
	 * @exception Exception
	 *                例外.
	 */
	public boolean send(final int port, final int timeout) throws Exception {
		Socket s = new Socket();
		try {
			// timeout bounds both the connect and, through setSoTimeout, the wait for the reply.
			s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				WaitShutdown.port(port)), timeout);
			s.setSoTimeout(timeout);
			OutputStream o = s.getOutputStream();
			o.write((WaitShutdown.SHUTDOWN + "\n").getBytes(WaitShutdown.CHARSET));
			o.flush();
			// Null from readLine, when the server closes without replying, gives false.
			return WaitShutdown.END.equals(new BufferedReader(new InputStreamReader(
				s.getInputStream(), WaitShutdown.CHARSET)).readLine());
		} catch (SocketTimeoutException e) {
			// A connect or read timeout also yields false; other I/O errors propagate.
			return false;
		} finally {
			s.close();
		}
	}
}

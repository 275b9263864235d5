/*
 * Command-line probe that opens a TCP socket to a given address, sends one HTTP/1.1 GET request
 * for a path and prints the bytes that come back until end of stream or a failed read. Options are
 * -ip, -port and -url, each written directly before its value, such as "-port8080". Only -ip is
 * required, and the port defaults to 3333 and the path to /.
 */
package org.seltanex.seabass.net.nio;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.seltanex.util.BinaryUtil;

/**
 * 指定のURLに接続して、接続確認を行う.
 * 
 */
public class ConnectView {
	// ユーザエージェント.
	private static final String userAgent = "ConnectView";

	// 引数からパラメータを取得.
	private static final String getParam(String word, String[] args) {
		if(args == null || args.length <= 0) {
			return null;
		}
		final int len = args.length;
		String s;
		for(int i = 0; i < len; i ++) {
			// Each argument is lowercased before matching, so the returned value is lowercased
			// too: "-url/Index" yields "/index". The first argument that starts with the flag
			// wins.
			s = args[i].toLowerCase(); 
			if(s.startsWith(word)) {
				return s.substring(word.length());
			}
		}
		return null;
	}
	
	/**
	 * 実行.
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static final void main(String[] args) throws Exception {
		System.setProperty("java.net.preferIPv4Stack", "true");
		
		// 通信先のアドレス情報取得.
		String ip = getParam("-ip", args);
		String port = getParam("-port", args);
		String url = getParam("-url", args);
		
		if(ip == null) {
			System.out.println("-ip -port -url");
			return;
		}
		
		int portNum = -1;
		try {
			// A missing or non-numeric -port makes parseInt throw, which falls through to the
			// default 3333 below; an explicit -1 ends up the same way.
			portNum = Integer.parseInt(port);
		} catch(Exception e) {
			portNum = -1;
		}

		if(portNum == -1) {
			portNum = 3333;
		}
		
		if(url == null) {
			url = "/";
		}
		
		// ソケットに接続して、取得.
		Socket socket = new Socket(ip, portNum);
		socket.setSendBufferSize(43800);
		socket.setReceiveBufferSize(25188);
		socket.setKeepAlive(false);
		socket.setTcpNoDelay(false);
		socket.setReuseAddress(true);
		socket.setSoLinger(false, 0);
		socket.setOOBInline(false);
		socket.setPerformancePreferences(1,2,0);
		socket.setTrafficClass(28);
		socket.setSoTimeout(1000);	// 1秒.
		
		// 取得.
		System.out.println("## コネクション成功:ip[" + ip + "] port:[" + portNum + "] url:[" + url + "]");
		
		byte[] bin = new byte[65535];
		InputStream in = new BufferedInputStream(socket.getInputStream());
		OutputStream out = new BufferedOutputStream(socket.getOutputStream());
		
		StringBuilder sendHeader = new StringBuilder();
		sendHeader.append("GET ").append(url)
			.append(" HTTP/1.1").append("\r\n");
		// The port is left out of the Host header only for 80; host h with port 3333 gives "Host:
		// h:3333".
		if(portNum == 80) {
			sendHeader.append("Host: ").append(ip).append("\r\n");
		} else {
			sendHeader.append("Host: ").append(ip).append(":").append(portNum).append("\r\n");
		}
		sendHeader.append("Accept-Encoding: gzip").append("\r\n")
			.append("Accept-Encoding: deflate").append("\r\n")
			.append("Connection: keep-alive").append("\r\n")
			.append("User-Agent: ").append(userAgent).append("\r\n")
			.append("\r\n");
			
		try {
			out.write(sendHeader.toString().getBytes("ISO-8859-1"));
			out.flush();
			
			int len = 0;
			while (true) {
				// With the one-second SO_TIMEOUT set above, an idle keep-alive connection makes
				// read throw, which ends the loop just as end of stream does.
				try {
					len = in.read(bin);
				} catch(Exception e) { break; }
				if (len <= -1) {
					break;
				} else if (len <= 0) {
					continue;
				}
				
				System.out.print(BinaryUtil.toString(bin, 0, len));
			}
			
			socket.close();
			socket = null;
			
		} finally {
			if(socket != null) {
				try {socket.close();} catch(Exception e) {}
			}
		}
	}
}

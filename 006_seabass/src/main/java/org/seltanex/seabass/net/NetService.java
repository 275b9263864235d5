/*
 * Opens a non-blocking listening socket for plain HTTP and, when SSL options are given, a second
 * socket on the SSL port, then hands both to a NioService with the callback and pool size. Each
 * ServerChannel carries its SslOption, null for plain HTTP, as its option. destroy stops the
 * service before closing the sockets.
 */
package org.seltanex.seabass.net;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.seabass.net.nio.NioService;
import org.seltanex.seabass.net.ssl.SslOption;

/**
 * 待ち受けソケット(HTTP, SSL)を生成し、NIOサービスを起動します.
 */
public class NetService {

	private static final Log LOG = LogFactory.getLog(NetService.class);

	private final NioService nioService = new NioService();
	private ServerChannel http = null;
	private ServerChannel ssl = null;

	/**
	 * @param call 受信コールバック.
	 * @param sslOpt SSLオプション(nullの場合はSSLなし).
	 * @param max 接続待ちキュー長(backlog).
	 * @param pool プールスレッド数.
	 * @param port HTTPポート.
	 * @param addr 待ち受けアドレス(nullの場合はすべて).
	 */
	public NetService(HttpReceiveCallback call, SslOption sslOpt, int max, int pool, int port, InetAddress addr)
			throws Exception {
		try {
			http = new ServerChannel(addr, port, max, null);
			if (sslOpt != null) {
				ssl = new ServerChannel(addr, sslOpt.getPort(), max, sslOpt);
			}
			nioService.open(call, http, ssl, pool);
		} catch (Exception e) {
			// Any failure, including a bind error on the SSL port, closes whatever was already
			// opened before rethrowing, so the HTTP port is not left bound.
			destroy();
			throw e;
		}
		LOG.info("## listen http:" + port + ((ssl != null) ? " ssl:" + sslOpt.getPort() : ""));
	}

	public NioService getNioService() {
		return nioService;
	}

	/**
	 * 停止.
	 */
	public void destroy() {
		nioService.close();
		if (http != null) {
			http.destroy();
		}
		if (ssl != null) {
			ssl.destroy();
		}
		http = null;
		ssl = null;
	}

	/**
	 * 待ち受けチャネル.
	 */
	private static final class ServerChannel implements HttpServer {
		private final ServerSocketChannel channel;
		private final SslOption option;

		ServerChannel(InetAddress addr, int port, int backlog, SslOption option) throws Exception {
			this.option = option;
			channel = ServerSocketChannel.open();
			try {
				channel.configureBlocking(false);
				// Address reuse lets a restarted server bind the port while old connections are
				// still in TIME_WAIT.
				channel.socket().setReuseAddress(true);
				channel.bind(new InetSocketAddress(addr, port), backlog);
			} catch (Exception e) {
				// The channel is closed here because the constructor throws and the caller never
				// receives it.
				channel.close();
				throw e;
			}
		}

		@Override
		public void destroy() {
			try {
				channel.close();
			} catch (Exception e) {
			}
		}

		@Override
		public ServerSocketChannel channel() {
			return channel;
		}

		@Override
		public Object option() {
			return option;
		}

		@Override
		public boolean isClosed() {
			return !channel.isOpen();
		}
	}
}

/*
 * Builds and tears down the NIO serving stack. open reads IO thread counts from the CONFIG_MANAGER
 * configuration, creates a pool of NioPoolThread workers wrapped in a NioPoolManager, and starts a
 * selector service for the HTTP channel and, when an SSL server is given, one for the SSL channel.
 * A count of 1 picks the single-thread server class and larger counts the multi-thread one. close
 * destroys whatever was created, and the getters report pool figures through poolMan and the
 * shared activeLength counter.
 */
package org.seltanex.seabass.net.nio;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.conf.Config;
import org.seltanex.manager.GlobalManager;
import org.seltanex.seabass.conf.IniFile;
import org.seltanex.seabass.net.HttpReceiveCallback;
import org.seltanex.seabass.net.HttpServer;
import org.seltanex.seabass.net.ssl.SslOption;
import org.seltanex.util.atomic.AtomicINT;
import org.seltanex.util.atomic.AtomicIntSeq;

/**
 * NioService.
 */
public class NioService {
	/** ログ. **/
	private static final Log LOG = LogFactory.getLog(NioService.class);
	
	/** 最小ポーリングプール数. **/
	private static final int MIN_POOL = 1;
	/** 最大ポーリングプール数. **/
	private static final int MAX_POOL = 0x000001f4;
	
	/** TCP・IO処理スレッド数. **/
	private static final int DEF_TCP_IO_LEN = 1;
	
	/** SSL・IO処理スレッド数. **/
	private static final int DEF_SSL_IO_LEN = 1;
	
	/** HTTPのセレクタサービス. **/
	private NioTcpServer httpBase = null;
	
	/** HTTPのセレクタサービス(単一). **/
	private NioSingleTcpServer singleHttpBase = null;
	
	/** SSLのセレクタサービス. **/
	private NioSslServer sslBase= null;
	
	/** SSLのセレクタサービス(単一). **/
	private NioSingleSslServer singleSslBase = null;
	
	/** NIO共通のポーリングプール. **/
	private NioPoolManager poolMan = null;
	
	/** アクティブ数管理. **/
	private AtomicINT activeLength = null;
	
	/**
	 * コンストラクタ.
	 */
	public NioService() {
		// Sets a JVM-wide property on each construction, so it affects every socket created
		// afterwards in the process.
		System.setProperty("java.net.preferIPv4Stack","true");
	}
	
	/**
	 * Finalize.
	 */
	protected void finalize() throws Exception {
		close();
	}
	
	/**
	 * サービス開始.
	 * 
	 * @param call
	 *            コールバックを設定します.
	 * @param http
	 *            Httpサーバを設定します.
	 * @param ssl
	 * 			  Sslサーバを設定します.
	 * @param pool
	 *            プールスレッド数を設定します.
	 * @exception Exception
	 *            例外.
	 */
	public void open(HttpReceiveCallback call, HttpServer http, HttpServer ssl, int pool)
		throws Exception {
		if (call == null || http == null || http.isClosed()) {
			throw new IllegalArgumentException("引数は不正です");
		} else if (pool <= MIN_POOL) {
			pool = MIN_POOL;
		} else if (pool >= MAX_POOL) {
			pool = MAX_POOL;
		}
		// Earlier services are closed first, so open can be called again on the same instance.
		close();
		Config conf = ((IniFile)GlobalManager.getInstance().get("CONFIG_MANAGER")).getConfig();
		
		// A value of 0 or less from the configuration falls back to DEF_TCP_IO_LEN.
		int tcpRecvLen = conf.getInt("net", "io-thread", 0);
		if(tcpRecvLen <= 0) {
			tcpRecvLen = DEF_TCP_IO_LEN;
		}
		int sslRecvLen = 0;
		// The SSL thread count is read only when an SSL server is given; otherwise it stays 0.
		if (ssl != null) {
			sslRecvLen = conf.getInt("ssl", "io-thread", 0);
			if(sslRecvLen <= 0) {
				sslRecvLen = DEF_SSL_IO_LEN;
			}
		}
		if(LOG.isDebugEnabled()) {
			LOG.debug("## tcpRecvLen:" + tcpRecvLen + " sslRecvLen:" + sslRecvLen);
		}
		// NioElementPoolingFactory.MAX_STACK_INFO is static and thus shared process-wide; it is
		// set to twice the pool size, e.g. 200 for 100 workers.
		try {
			// ElementPoolingオブジェクトの最大スタック数を設定.
			NioElementPoolingFactory.MAX_STACK_INFO = pool * 2;
			
			this.activeLength = new AtomicINT(0);
			
			// NioPoolManagerを作成.
			AtomicIntSeq seq = new AtomicIntSeq();
			NioPoolThread[] pools = new NioPoolThread[pool];
			for(int i = 0; i < pool; i ++) {
				// Every worker shares the callback, the activeLength counter and one AtomicIntSeq,
				// and gets its own index i.
				pools[i] = new NioPoolThread(
						call, activeLength, seq, i);
			}
			this.poolMan = new NioPoolManager(pools);
			
			// HTTPポートのセレクタを起動.
			if(tcpRecvLen <= 1) {
				// tcpRecvLen is at least 1 at this point, so this branch means exactly one IO
				// thread.
				this.singleHttpBase = new NioSingleTcpServer(http.channel(), this.poolMan);
				if(LOG.isDebugEnabled()) {
					LOG.debug("## [single]Http起動");
				}
			} else {
				this.httpBase= new NioTcpServer(tcpRecvLen, http.channel(), this.poolMan);
				if(LOG.isDebugEnabled()) {
					LOG.debug("## Http起動");
				}
			}
			if (ssl != null) {
				if(sslRecvLen <= 1) {
					this.singleSslBase = new NioSingleSslServer(ssl.channel(), (SslOption)ssl.option(), this.poolMan);
					if(LOG.isDebugEnabled()) {
						LOG.debug("## [single]Ssl起動");
					}
				} else {
					this.sslBase = new NioSslServer(sslRecvLen, ssl.channel(), (SslOption)ssl.option(), this.poolMan);
					if(LOG.isDebugEnabled()) {
						LOG.debug("## Ssl起動");
					}
				}
			}
		} catch (Exception e) {
			LOG.error("## error", e);
			// On any failure everything built so far is destroyed before rethrowing, leaving the
			// instance closed.
			close();
			throw e;
		}
	}
	
	/**
	 * サービス終了.
	 */
	public void close() {
		// The pool manager goes first, then the selector services; every field is null-checked, so
		// close also runs on a never-opened or already closed instance.
		if(poolMan != null) {
			poolMan.destroy();
		}
		if(httpBase != null) {
			httpBase.destroy();
		}
		if(singleHttpBase != null) {
			singleHttpBase.destroy();
		}
		if(sslBase != null) {
			sslBase.destroy();
		}
		if(singleSslBase != null) {
			singleSslBase.destroy();
		}
		poolMan = null;
		httpBase = null;
		singleHttpBase = null;
		sslBase = null;
		singleSslBase = null;
		activeLength = null;
	}
	
	/**
	 * プール数を取得.
	 * 
	 * @return int プール数が返されます.
	 */
	public int getAllPooling() {
		if(poolMan == null) {
			return 0;
		}
		return poolMan.size();
	}
	
	/**
	 * 現在利用されているプール数を取得.
	 * 
	 * @return int 利用されているプール数が返されます.
	 */
	public int getUsePooling() {
		if(poolMan == null) {
			return 0;
		}
		return poolMan.getUseLength();
	}
	
	/**
	 * アクティブ状態のプール数を取得.
	 * 
	 * @return int アクティブ状態のプール数が返されます.
	 */
	public int getActivePooling() {
		if(poolMan == null) {
			return 0;
		}
		// The poolMan check also covers activeLength, since close clears both together.
		return activeLength.get();
	}
	
	/**
	 * 管理オブジェクトを取得.
	 * 
	 * @return NioPoolManager 管理オブジェクトが返されます.
	 */
	public NioPoolManager getNioPoolManager() {
		return this.poolMan;
	}

}

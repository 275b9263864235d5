/*
 * Holds the per-connection state for a selector-driven socket server: channel, selection key, send
 * and receive buffers, SSL option and engine wrapper, timestamps and flags, each in an atomic
 * wrapper so different threads can read and set them. Elements come from NioElementPoolingFactory
 * and are initialised by create. destroy closes the channel, cancels the key, resets the fields
 * and offers the element back to the pool. opMode adds or removes OP_WRITE interest and records it
 * in optWrite; restartWrite appends the element to its IsWriteQueue and wakes the key's selector.
 */
package org.seltanex.seabass.net.nio;

import java.io.IOException;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.seabass.net.NioException;
import org.seltanex.seabass.net.ssl.SslElement;
import org.seltanex.seabass.net.ssl.SslOption;
import org.seltanex.util.atomic.AtomicBOOL;
import org.seltanex.util.atomic.AtomicINT;
import org.seltanex.util.atomic.AtomicLONG;
import org.seltanex.util.atomic.AtomicOBJECT;

/**
 * NIO要素.
 */
public class NioElement implements Comparable<NioElement> {
	
	/** ログ出力. **/
	private static final Log LOG = LogFactory.getLog(NioElement.class);
	
	/** 機能キー. **/
	private final AtomicOBJECT<SelectionKey> key = new AtomicOBJECT<SelectionKey>();
	
	/** このチャネルのソケット. **/
	private final AtomicOBJECT<SocketChannel> channel = new AtomicOBJECT<SocketChannel>();
	
	/** 書き込み登録. **/
	private final AtomicOBJECT<IsWriteQueue> isWriteQueue = new AtomicOBJECT<IsWriteQueue>();
	
	/** 最終更新時間. **/
	private final AtomicLONG time = new AtomicLONG(-1L);
	
	// keep-alive時間(1秒必須).
	private final AtomicLONG keepAliveTime = new AtomicLONG(-1L);
	
	/** 処理中かどうか. **/
	private final AtomicBOOL executionFlag = new AtomicBOOL(false);
	
	/** クローズフラグ. **/
	private final AtomicBOOL closeFlag = new AtomicBOOL(false);
	
	/** 汎用オブジェクト. **/
	private final AtomicOBJECT<Object> object = new AtomicOBJECT<Object>(null);
	
	/** SSL実行要素. **/
	private final AtomicOBJECT<SslElement> sslElement = new AtomicOBJECT<SslElement>(null);
	
	/** SSL実行オプション. **/
	private final AtomicOBJECT<SslOption> sslOption = new AtomicOBJECT<SslOption>(null);
	
	/** データ受信バッファ. **/
	private final ReceiveBuffer recvBuffer = new ReceiveBuffer();
	
	/** 書き込みバッファ. **/
	private final SendBuffer sndBuffer = new SendBuffer();
	
	/** keepAliveの監視をするかどうか. **/
	private final AtomicBOOL keepAliveFlag = new AtomicBOOL(false);
	
	// プール登録.
	protected final AtomicBOOL stackFlag = new AtomicBOOL(false);
	
	/** シーケンスID. **/
	private final AtomicINT seq = new AtomicINT(-1);
	
	/** Write処理が設定されているかどうか. **/
	private final AtomicBOOL optWrite = new AtomicBOOL(false);
	
	/**
	 * コンストラクタ.
	 */
	protected NioElement() {
	}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param ch
	 * @throws Exception
	 */
	protected NioElement(SocketChannel ch) throws Exception {
		// Delegates to create, so new and pooled elements start in the same state.
		create(ch);
	}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param ch
	 * @param queue
	 * @throws Exception
	 */
	protected NioElement(SocketChannel ch, IsWriteQueue queue) throws Exception {
		// Same as the one-argument form but also binds the write queue.
		create(ch, queue);
	}
	
	/**
	 * 再配置.
	 */
	protected void restart() {
		// Only clears the pool flag; the other fields keep the values destroy left.
		stackFlag.set(false);
	}
	
	/**
	 * 作成.
	 * 
	 * @param ch
	 * @throws Exception
	 */
	protected void create(SocketChannel ch) throws Exception {
		// The single-argument form leaves the write queue null and also resets the sequence id,
		// which the two-argument form keeps.
		create(ch, null);
		seq.set(-1);
	}
	
	/**
	 * 作成.
	 * 
	 * @param ch
	 * @param queue
	 * @throws Exception
	 */
	protected void create(SocketChannel ch, IsWriteQueue queue) throws Exception {
		// Cleared first, so the element counts as taken from the pool even when the null check
		// below throws.
		stackFlag.set(false);
		if(ch == null) {
			throw new NioException("ソケットチャネルは不正です");
		}
		channel.set(ch);
		isWriteQueue.set(queue);
		// Creation time starts the idle clock that update() later refreshes.
		time.set(System.currentTimeMillis());
		executionFlag.set(false);
		closeFlag.set(false);
		object.set(null);
		sndBuffer.create();
		recvBuffer.create();
		optWrite.set(false);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void finalize() throws Exception {
		// Runs destroy when the element is finalized; destroy does nothing if the channel is
		// already null.
		destroy();
	}
	
	/**
	 * 破棄.
	 */
	public void destroy() {
		// The channel is nulled before teardown, so a repeated destroy finds null and returns at
		// once.
		SocketChannel ch = channel.get();
		if(ch != null) {
			channel.set(null);
			if(sslElement.get() != null) {
				sslElement.get().destroy();
			}
			// Detaches and cancels the selection key before the channel itself is closed.
			this.clearOpMode();
			NioTcpUtil.closeChannel(ch);
			isWriteQueue.set(null);
			time.set(-1L);
			keepAliveTime.set(-1L);
			executionFlag.set(false);
			closeFlag.set(false);
			object.set(null);
			sslElement.set(null);
			sslOption.set(null);
			keepAliveFlag.set(false);
			optWrite.set(false);
			sndBuffer.clear();
			recvBuffer.reset(true);
			
			// The old sequence id is kept only for the debug log line.
			int s = seq.get();
			seq.set(-1);
			// スタックが登録されてなければ、登録する.
			if(!stackFlag.get()) {
				if(LOG.isDebugEnabled()) {
					LOG.debug(new StringBuilder("## NioElement.destroy()->")
						.append(s).toString());
				}
				stackFlag.set(true);
				if(NioElementPoolingFactory.isPush()) {
					NioElementPoolingFactory.push(this);
				}
			}
		}
	}
	
	/**
	 * 書き込み状態を設定.
	 * 
	 * @param queue
	 */
	protected void setIsWriteQueue(IsWriteQueue queue) {
		isWriteQueue.set(queue);
	}
	
	/**
	 * SSL設定.
	 * 
	 * @param op
	 */
	protected void setSsl(SslOption op) {
		// A null option is ignored. Any existing SslElement is destroyed so that the next
		// createSsl builds one from the new option.
		if(op != null) {
			this.clearSsl();
			sslOption.set(op);
		}
	}
	
	/**
	 * 現在のSslOptionを取得.
	 * 
	 * @return
	 */
	public SslOption getSslOption() {
		return sslOption.get();
	}
	
	/**
	 * 現在のsslElementの生成.
	 * 
	 * @throws Exception
	 */
	public void createSsl() throws Exception {
		SslOption op;
		// Builds the SslElement only when an option is set and none exists yet, so repeated calls
		// create at most one.
		if((op = sslOption.get()) != null && sslElement.get() == null) {
			sslElement.set(new SslElement(this, op.getSSLEngine()));
		}
	}
	
	/**
	 * 現在のsslElementをクリア.
	 */
	public void clearSsl() {
		SslElement em;
		// The field is cleared before destroy is called on the old element.
		if((em = sslElement.get()) != null) {
			sslElement.set(null);
			em.destroy();
		}
	}
	
	/**
	 * 現在のsslElementを取得.
	 * 
	 * @return
	 */
	public SslElement getSslElement() {
		return sslElement.get();
	}
	
	/**
	 * SSLかチェック.
	 * 
	 * @return
	 */
	public boolean isSSL() {
		if(sslElement.get() != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * キー設定.
	 * 
	 * @param k
	 */
	public void setKey(SelectionKey k) {
		// A new key starts with no recorded write interest.
		optWrite.set(false);
		key.set(k);
	}
	
	/**
	 * キー取得.
	 * 
	 * @return
	 */
	public SelectionKey getKey() {
		return key.get();
	}
	
	/**
	 * チャネル取得.
	 * 
	 * @return
	 */
	public SocketChannel getChannel() {
		return channel.get();
	}
	
	/**
	 * レシーブバッファの取得.
	 * 
	 * @return
	 */
	public ReceiveBuffer getReceiveBuffer() {
		return recvBuffer;
	}
	
	/**
	 * レシーブバッファに残りのデータがあるかチェック.
	 * 
	 * @return
	 */
	public boolean isReceiveBuffer() {
		return recvBuffer.isData();
	}
	
	/**
	 * 再書き込み処理.
	 */
	public void restartWrite() {
		SelectionKey skey;
		// Queues the element only when write interest is not yet recorded and a key exists. The
		// write queue must have been set, because it is used without a null check.
		if(!optWrite.get() && (skey = key.get()) != null) {
			isWriteQueue.get().append(this);
			skey.selector().wakeup();
		}
	}
	
	/**
	 * wakeup実行.
	 */
	public void wakeup() {
		SelectionKey skey;
		if((skey = key.get()) != null) {
			skey.selector().wakeup();
		}
	}
	
	/**
	 * このキーに対しての操作モードの設定.
	 * 
	 * @param interestOption
	 * @return boolean [true]の場合、設定は成功です.
	 * @see SelectionKey#OP_READ
	 * @see SelectionKey#OP_WRITE
	 * @throws IOException
	 */
	public boolean opMode(int interestOption)
		throws IOException {
		boolean ret = false;
		final SelectionKey sKey = key.get();
		if(sKey != null) {
			// OP_WRITE toggles: the first call adds write interest, and a later call removes it
			// only once the send buffer has nothing left to read; otherwise it returns false and
			// changes nothing.
			if((interestOption & SelectionKey.OP_WRITE) != 0) {
				
				// 読み込みデータが残っている場合.
				if(!optWrite.get()) {
					sKey.interestOps(sKey.interestOps() | SelectionKey.OP_WRITE);
					optWrite.set(true);
					ret = true;
				} else if(!sndBuffer.isRead()) {
					sKey.interestOps(sKey.interestOps() & ~SelectionKey.OP_WRITE);
					optWrite.set(false);
					ret = true;
				}
			} else if((interestOption & SelectionKey.OP_READ) != 0) {
				// OP_READ also drops write interest, so the key ends up read-only plus any other
				// bits it already had.
				sKey.interestOps((sKey.interestOps() & ~SelectionKey.OP_WRITE) | SelectionKey.OP_READ);
				optWrite.set(false);
				ret = true;
			} else {
				// Any other value, including 0, removes only the write bit.
				sKey.interestOps(sKey.interestOps() & ~SelectionKey.OP_WRITE);
				optWrite.set(false);
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * 操作モードのリセット.
	 */
	protected void clearOpMode() {
		// Each step runs even if an earlier one fails on an already cancelled key; their
		// exceptions are swallowed.
		optWrite.set(false);
		final SelectionKey sKey = key.get();
		key.set(null);
		if(sKey != null) {
			sKey.attach(null);
			try {
				sKey.interestOps(0);
			} catch(Exception e) {}
			try {
				sKey.cancel();
			} catch(Exception e) {}
		}
	}
	
	/**
	 * 書き込み処理モードかチェック.
	 * 
	 * @return boolean [true]の場合、書き込み処理モードとなってます.
	 */
	public boolean isOpWrite() {
		return optWrite.get();
	}
	
	/**
	 * 書き込みモード変更.
	 * 
	 * @param mode
	 */
	public void setOpWriteFlag(boolean mode) {
		optWrite.set(mode);
	}
	
	/**
	 * 書き込みバッファの参照.
	 * 
	 * @return
	 */
	public SendBuffer getWriteBuffer() {
		return sndBuffer;
	}
	
	/**
	 * 書き込みバッファにデータがあるかチェック.
	 * 
	 * @return
	 */
	public boolean isWriteBuffer() {
		return sndBuffer.isRead();
	}
	
	/**
	 * 書き込みバッファの再作成.
	 */
	public void recreateWriteBuffer() {
		// Clears the send buffer, then initialises it again for the next response.
		sndBuffer.clear();
		sndBuffer.create();
	}
	
	/**
	 * クローズフラグ設定.
	 * 
	 * @param mode
	 *            [true]設定で、このチャネルはクローズされます.
	 */
	public void setCloseFlag(boolean mode) {
		closeFlag.set(mode);
	}
	
	/**
	 * クローズフラグ参照.
	 * 
	 * @return boolean [true]が設定されている場合、クローズフラグはtrueです.
	 */
	public boolean isCloseFlag() {
		return closeFlag.get();
	}
	
	/**
	 * 更新.
	 */
	public void update() {
		time.set(System.currentTimeMillis());
	}
	
	/**
	 * 更新日付.
	 * 
	 * @return long 更新日付が返されます.
	 */
	public long getTime() {
		return time.get();
	}
	
	/**
	 * クライアント呼び出し処理中フラグ設定.
	 * 
	 * @param flg
	 */
	protected void setExecutionFlag(boolean flg) {
		// Clearing the flag also refreshes the timestamp, so idle time is measured from the end of
		// processing.
		executionFlag.set(flg);
		if(!flg) {
			update();
		}
	}
	
	/**
	 * クライアント呼び出し処理中フラグ参照.
	 * 
	 * @return boolean [true]の場合、サーバークライアントからの呼び出し処理中です.
	 */
	protected boolean isExecutionFlag() {
		return executionFlag.get();
	}
	
	/**
	 * keepAlive時間設定.
	 * 
	 * @param time
	 */
	public void setKeepAliveTime(int time) {
		// 秒をミリ秒に変換.
		keepAliveTime.set(time * 1000L);
	}
	
	/**
	 * タイムアウト設定.
	 * 
	 * @param time
	 *            ミリ秒のタイムアウト時間を設定します.
	 *            keepAliveMonitor用になります.
	 */
	public void setTimeout(long time) {
		// Unlike setKeepAliveTime, the value is taken in milliseconds as is; -1 means no value has
		// been set.
		keepAliveTime.set(time);
	}
	
	/**
	 * keepAliveを取得.
	 * 
	 * @return long ミリ秒でのkeepAlive時間が返されます.
	 */
	public long getKeepAliveTime() {
		return keepAliveTime.get();
	}
	
	/**
	 * keepAliveを監視するかどうか.
	 * 
	 * @param mode
	 */
	public void setKeepAliveMonitor(boolean mode) {
		keepAliveFlag.set(mode);
	}
	
	/**
	 * keepAliveを監視するかどうかを取得.
	 * 
	 * @return
	 */
	public boolean isKeepAliveMonitor() {
		return keepAliveFlag.get();
	}
	
	/**
	 * 汎用オブジェクトを設定します.
	 * 
	 * @param o
	 *            汎用オブジェクトを設定します.
	 */
	public void setObject(Object o) {
		object.set(o);
	}
	
	/**
	 * 汎用オブジェクトを取得します.
	 * 
	 * @return Object 設定された汎用オブジェクトが返されます.
	 */
	public Object getObject() {
		return object.get();
	}
	
	/**
	 * シーケンスIDを取得.
	 * 
	 * @return
	 */
	public int getSequenceId() {
		return seq.get();
	}
	
	/**
	 * シーケンスIDを設定.
	 * 
	 * @param seq
	 */
	public void setSequenceId(int seq) {
		this.seq.set(seq);
	}
	
	/**
	 * 等しいかチェック.
	 * 
	 * @param o
	 * @return
	 */
	public boolean equals(NioElement o) {
		// Identity comparison only. This overloads Object.equals rather than overriding it.
		if(o == this) {
			return true;
		}
		return false;
	}
	
	/**
	 * コンペア処理.
	 */
	public int compareTo(NioElement o) {
		// ２項目の結果の差で返す.
		return (o.hashCode() - this.hashCode());
	}
	
	/**
	 * Socket上のIP＋ポート名を取得.
	 * 
	 * @return String IP＋ポート名が返されます.
	 */
	public String getIpPort() {
		// Placeholder text when the element holds no channel.
		if(channel.get() == null) {
			return "UNKNOWN:????";
		}
		Socket s = channel.get().socket();
		return new StringBuilder(s.getInetAddress().getHostAddress())
 			.append(':').append(s.getPort()).toString();
	}
	
	/**
	 * 使用中かどうか.
	 * 
	 * @return
	 */
	public boolean isUse() {
		// True only between create and destroy, while a channel is held.
		if(channel.get() != null) {
			return true;
		}
		return false;
	}
}

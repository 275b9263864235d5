/*
 * Runs as one worker of a thread pool. startExecution queues a connection element, and the loop
 * takes elements off that queue, parses each request into this thread's reused request, response
 * and buffers, calls the receive callback, and decides whether to keep serving the same element.
 * activeCount is shared by all workers and counts busy ones, while executionCount counts elements
 * this thread has accepted but not finished.
 */
package org.seltanex.seabass.net.nio;

import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.seabass.httpd.engine.HttpdUtil;
import org.seltanex.seabass.net.HttpReceiveCallback;
import org.seltanex.seabass.net.HttpdRequestImpl;
import org.seltanex.seabass.net.HttpdResponseImpl;
import org.seltanex.seabass.net.NioException;
import org.seltanex.util.atomic.AtomicINT;
import org.seltanex.util.atomic.AtomicIntSeq;
import org.seltanex.util.thread.LoopThread;

/**
 * 受信要素を解析し、コールバックを実行するプールスレッド.
 */
public class NioPoolThread extends LoopThread {

	private static final Log LOG = LogFactory.getLog(NioPoolThread.class);

	/** ワークバッファ長. */
	private static final int WORK_LENGTH = 8192;

	private final ReceiveLinkQueue queue = new ReceiveLinkQueue();
	private final byte[] workBuf = new byte[WORK_LENGTH];
	private final RequestBuffer requestBuffer = new RequestBuffer();
	private final ConnectionInfoImpl conn = new ConnectionInfoImpl();
	private final HttpdRequestImpl request = new HttpdRequestImpl();
	private final HttpdResponseImpl response = new HttpdResponseImpl();
	private final HttpReceiveCallback call;
	private final AtomicINT activeCount;
	private final AtomicIntSeq seq;
	// 依頼済みで処理が終わっていない要素数.
	private final AtomicINT executionCount = new AtomicINT(0);

	public NioPoolThread(HttpReceiveCallback call, AtomicINT activeCount, AtomicIntSeq seq, int no)
			throws Exception {
		this.call = call;
		this.activeCount = activeCount;
		this.seq = seq;
		this.setName("NioPoolThread-" + no);
		this.setPriority(PriorityDef.POOL_THREAD);
		this.startThread();
	}

	/**
	 * スレッドを停止.
	 */
	public void destroy() {
		stopThread();
	}

	/**
	 * 受信要素の処理を依頼.
	 */
	public void startExecution(NioElement em) throws Exception {
		// The count rises before queuing, so isExecution never reports idle while an element waits
		// in the queue.
		executionCount.inc();
		queue.append(em);
	}

	/**
	 * 処理中または処理待ちの要素があるか.
	 */
	public boolean isExecution() {
		return executionCount.get() > 0;
	}

	@Override
	protected boolean execution() throws Exception {
		NioElement em = queue.getQueue();
		activeCount.inc();
		try {
			// 同じ要素が重ねて渡された場合は、順番に処理する.
			synchronized (em) {
				while (true) {
					if (!em.isReceiveBuffer()) {
						// 受信データが無い場合は受信待ちに戻し、その間に届いたデータを確認する.
						em.setExecutionFlag(false);
						// Re-checking after clearing the flag catches data that arrived between
						// the first check and the reset. If the flag has been set again, the
						// element is being resumed elsewhere and this thread leaves.
						if (!em.isReceiveBuffer() || em.isExecutionFlag()) {
							break;
						}
					}
					em.setExecutionFlag(true);
					if (!executionElement(em)) {
						break;
					}
				}
			}
		} finally {
			activeCount.dec();
			executionCount.dec();
		}
		return true;
	}

	@Override
	protected void clear() {
		queue.destroy();
	}

	// 1リクエストを処理. keep-aliveで継続する場合はtrue.
	private boolean executionElement(NioElement em) {
		try {
			// 前のレスポンスの送信完了(LAST_BYTE送信で書き込みバッファが再作成される)を待つ.
			long end = System.currentTimeMillis() + NioTcpUtil.DESTROY_TIMEOUT;
			while (em.isUse() && em.getWriteBuffer().lastFlag()) {
				if (System.currentTimeMillis() > end) {
					throw new NioException("前のレスポンスが送信されません");
				}
				Thread.sleep(1L);
			}
			// A null result means the element cannot serve as a connection, so the loop stops
			// without a response.
			if (conn.create(em) == null) {
				return false;
			}
			// Each request gets a fresh sequence id, stored on the element and passed to parsing
			// and to the callback.
			int id = seq.get();
			em.setSequenceId(id);
			response.clear();
			InputStream in = conn.getInputStream();
			CreateHttpdRequest.receiveHttpRequest(request, conn, id, in, requestBuffer);
			// 受信済みの残りはここで破棄する(レスポンス後に届く次のリクエストは破棄しない).
			in.close();
			// 標準のレスポンス(スクリプトはこのレスポンスに出力する).
			response.create(request, HttpdUtil.getReadName(request.getClientAccessURL()), conn.getTimeout(),
					conn.getCount());
			// workBuf is a scratch buffer reused by every request this thread handles.
			call.execution(workBuf, conn, id, request, response);

			// cometの場合は、要素はcomet側で処理される.
			if (conn.isComet()) {
				conn.clear();
				return false;
			}
			// レスポンスが返されなかった場合は切断.
			if (!response.isFinished()) {
				conn.destroy();
				return false;
			}
			// 切断しない場合は、keep-alive回数を更新.
			boolean ret = !em.isCloseFlag() && conn.recyclingConnection();
			conn.clear();
			return ret;
		} catch (Exception e) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("## pool(" + getName() + ") error", e);
			}
			// Any failure closes both the connection and the element, so a broken request never
			// stays on keep-alive.
			conn.destroy();
			em.destroy();
			return false;
		} finally {
			// Resetting the request in finally on every path leaves the reused object empty for
			// the next element.
			request.create();
		}
	}
}

package org.seltanex.seabass.net.nio;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.seabass.httpd.engine.HttpdUtil;
import org.seltanex.seabass.net.HttpReceiveCallback;
import org.seltanex.seabass.net.HttpdRequestImpl;
import org.seltanex.seabass.net.HttpdResponseImpl;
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
		queue.append(em);
	}

	@Override
	protected boolean execution() throws Exception {
		NioElement em = queue.getQueue();
		activeCount.inc();
		try {
			while (executionElement(em)) {
				// 処理中に次のリクエストを受信済みの場合は続けて処理.
				if (!em.isReceiveBuffer() || em.isExecutionFlag()) {
					break;
				}
				em.setExecutionFlag(true);
			}
		} finally {
			activeCount.dec();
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
			if (conn.create(em) == null) {
				return false;
			}
			int id = seq.get();
			em.setSequenceId(id);
			response.clear();
			CreateHttpdRequest.receiveHttpRequest(request, conn, id, conn.getInputStream(), requestBuffer);
			// 標準のレスポンス(スクリプトはこのレスポンスに出力する).
			response.create(request, HttpdUtil.getReadName(request.getClientAccessURL()), conn.getTimeout(),
					conn.getCount());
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
			boolean close = em.isCloseFlag();
			// 受信途中のデータを破棄し、keep-alive回数を更新.
			conn.clear();
			if (close || conn.create(em) == null) {
				return false;
			}
			boolean ret = conn.recyclingConnection();
			conn.clear();
			return ret;
		} catch (Exception e) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("## pool(" + getName() + ") error", e);
			}
			conn.destroy();
			em.destroy();
			return false;
		} finally {
			request.create();
		}
	}
}

/*
 * Queues SendMail objects and delivers them on a background LoopThread through
 * SendMailService.sendMail. The constructor creates the queue and starts the thread. sendMail puts
 * a mail on the queue and blocks while a bounded queue is full. destroy stops the thread and nulls
 * the queue, after which sendMail and size throw IOException and isUse returns false. A static
 * instance can be managed with initSingle, getInstance and destroySingle.
 */
package org.seltanex.seabass.service.mail;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.util.atomic.AtomicOBJECT;
import org.seltanex.util.thread.LoopThread;

/**
 * メール送信のキューイング処理を行う.
 */
public class SendMailQueue {
	
	/**
	 * 実行の最後にスレッドを待ちさせ、CPU負荷軽減のループスレッドを実行する.
	 */
	private static class LoopSendMailThread extends LoopThread {
		private static final Log LOG = LogFactory.getLog(LoopSendMailThread.class);
		
		/**
		 * Each poll waits 500 ms first, so at most about two mails are sent per second.
		 */
		private static final int WAIT = 500; // ウェイト(ミリ秒).
		
		// メールキュー情報.
		BlockingQueue<SendMail> mailQueue = null;
		
		/**
		 * コンストラクタ.
		 */
		LoopSendMailThread() {
		}
		
		/**
		 * コンストラクタ.
		 * @param q
		 * @throws Exception
		 */
		protected LoopSendMailThread(BlockingQueue<SendMail> q)
			throws Exception {
			mailQueue = q;
			// mailQueue must be set before startThread, because the thread reads it.
			startThread();
		}
		
		@Override
		protected void finalize() throws Exception {
			destroy();
		}
		
		public void destroy() {
			super.stopThread();
		}
		
		@Override
		protected boolean execution() throws Exception {
			SendMail mail;
			// Once the size is positive, the inner loop never leaves normally. It keeps sleeping
			// and polling until sleep or a later step throws.
			int size = mailQueue.size();
			if(size > 0) {
				do {
					// CPU負荷を抑えるため.
					Thread.sleep(WAIT);
					
					// メール情報内にデータが存在する場合のみ実行する.
					if((mail = mailQueue.poll()) != null) {
						try {
							SendMailService.sendMail(mail);
						} catch(Exception e) {
							// A failed send is logged and that mail is dropped, and the loop
							// carries on with the next one.
							LOG.error("## sendMailError", e);
						}
					}
				} while(true);
			}
			// CPU負荷を抑えるため.
			Thread.sleep(WAIT);
			// Reached only when the queue was empty at the size check, after one more wait.
			return false;
		}
		
		@Override
		protected void clear() {
			mailQueue = null;
		}
		
	}
	
	/**
	 * A null queue is the destroyed state that sendMail, size and isUse check.
	 */
	private final AtomicOBJECT<BlockingQueue<SendMail>> queue = new AtomicOBJECT<BlockingQueue<SendMail>>();
	private final AtomicOBJECT<LoopSendMailThread> thread = new AtomicOBJECT<LoopSendMailThread>();
	
	/**
	 * コンストラクタ.
	 * @throws Exception
	 */
	public SendMailQueue()
		throws Exception {
		this(-1);
	}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param size
	 * @throws Exception
	 */
	public SendMailQueue(int size)
		throws Exception {
		// A size of zero or less gives an unbounded queue, and a positive size caps its capacity.
		if(size <= 0) {
			queue.set(new LinkedBlockingQueue<SendMail>());
		} else {
			queue.set(new LinkedBlockingQueue<SendMail>(size));
		}
		thread.set(new LoopSendMailThread(queue.get()));
	}
	
	@Override
	protected void finalize() throws Exception {
		destroy();
	}
	
	/**
	 * 破棄処理.
	 */
	public void destroy() {
		LoopSendMailThread th = thread.get();
		// The thread reference is cleared before it is stopped, so a second destroy finds null and
		// does nothing.
		thread.set(null);
		if(th != null) {
			th.destroy();
		}
		queue.set(null);
	}
	
	/**
	 * メール情報を追加.
	 * 
	 * @param mailBean
	 * @throws Exception
	 */
	public void sendMail(SendMail mailBean)
		throws Exception {
		// キュー情報を取得.
		BlockingQueue<SendMail> q = queue.get();
		// Fails with IOException after destroy.
		if(q == null) {
			throw new IOException("オブジェクトは既に破棄されています");
		}
		
		// 引数チェック.
		if(mailBean == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		
		// キューに追加.
		q.put(mailBean);
	}
	
	/**
	 * 現在のキューサイズを取得.
	 * 
	 * @return int キューサイズが返されます.
	 * @throws Exception
	 */
	public int size()
		throws Exception {
		BlockingQueue<SendMail> q = queue.get();
		if(q == null) {
			throw new IOException("オブジェクトは既に破棄されています");
		}
		return q.size();
	}
	
	/**
	 * 稼働中かチェック.
	 * 
	 * @return boolean [true]の場合稼働中です.
	 */
	public boolean isUse() {
		if(queue.get() != null) {
			return true;
		}
		return false;
	}
	
	private static SendMailQueue SNGL = null;
	
	public final static SendMailQueue getInstance()
		throws Exception {
		// Throws until initSingle has run, and again after destroySingle.
		if(SNGL == null) {
			throw new IOException("送信メールキューは利用できません");
		}
		return SNGL;
	}
	
	/** シングルモードで初期化. **/
	public final static void initSingle()
		throws Exception {
		// Calling initSingle again replaces the reference without destroying the earlier instance.
		SNGL = new SendMailQueue();
	}
	
	/** シングルモードで初期化. **/
	public final static void initSingle(int size)
		throws Exception {
		SNGL = new SendMailQueue(size);
	}
	
	/** シングルモードで破棄. **/
	public final static void destroySingle() {
		if(SNGL != null) {
			// Stops that instance's thread and clears the reference, so getInstance throws
			// afterwards.
			SNGL.destroy();
			SNGL = null;
		}
	}
}

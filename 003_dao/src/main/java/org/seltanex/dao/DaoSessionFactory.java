/*
 * Single shared factory that hands out DaoSession objects bound to a Record taken from a
 * RecordFactory, and holds an optional file-backed RecordSequenceId kept under ./conf/jseq/.
 * setRecordFactory must be called before getDaoSession() or getRecord(), which throw
 * SeltanexDaoException while no record factory is set. A session is taken from a lock-free queue
 * when one is idle or newly built, then bound to its record through create; DaoSession.clear drops
 * the record and pushes the session back. The sequence holder lives in an atomic reference, and a
 * lock serializes its creation and its deletion.
 */
package org.seltanex.dao;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

import org.seltanex.dao.dbms.Record;
import org.seltanex.dao.dbms.RecordFactory;
import org.seltanex.dao.dbms.RecordSequenceId;
import org.seltanex.util.FileUtil;
import org.seltanex.util.atomic.AtomicOBJECT;

/**
 * Daoセッションファクトリ.
 */
public class DaoSessionFactory {
	/** Jseqファイル. **/
	private static final String SEQ_FILE = "jseq.seq";
	
	/** Jseqメタファイル. **/
	private static final String SEQ_META_FILE = "jseq.meta";

	/** 出力Seqディレクトリ. **/
	private static final String OUTPUT_SEQ_DIR = "./conf/jseq/";

	/** 自分自身. **/
	private static final DaoSessionFactory SNGL = new DaoSessionFactory();

	/** レコードファクトリ. **/
	private final AtomicOBJECT<RecordFactory> recordFactory = new AtomicOBJECT<RecordFactory>();

	/** Java側のシーケンスID情報. **/
	private final AtomicOBJECT<RecordSequenceId> javaSeq = new AtomicOBJECT<RecordSequenceId>();

	/** DaoSessionプール. **/
	private final ConcurrentLinkedQueue<DaoSession> sessions
		= new ConcurrentLinkedQueue<DaoSession>();

	/** 排他用. **/
	private final ReentrantLock sync = new ReentrantLock();

	/**
	 * コンストラクタ.
	 */
	private DaoSessionFactory() {
	}

	/**
	 * 自分自身を取得.
	 *
	 * @return
	 */
	public final static DaoSessionFactory getInstance() {
		// The one instance is built when the class loads, so every caller shares the same pool and
		// record factory.
		return SNGL;
	}

	/**
	 * レコードファクトリをセット.
	 *
	 * @param recordFactory
	 */
	protected void setRecordFactory(RecordFactory recordFactory) {
		this.recordFactory.set(recordFactory);
	}

	/**
	 * レコードファクトリを取得.
	 *
	 * @return
	 */
	public RecordFactory getRecordFactory() {
		return recordFactory.get();
	}

	/**
	 * DaoSessionをプール..
	 *
	 * @return
	 * @throws SeltanexDaoException
	 */
	public DaoSession getDaoSession()
		throws SeltanexDaoException {
		// ファクトリチェック.
		RecordFactory rf = recordFactory.get();
		// A null factory here means setRecordFactory has not been called yet, or was called with
		// null.
		if (rf == null) {
			throw new SeltanexDaoException("初期化されていないか、条件が不正です");
		}
		Record record = null;
		DaoSession ret = null;
		try {
			record = rf.getRecord();
			ret = poolDaoSession(record);
			return ret;
		} catch (Exception e) {
			// If binding the session fails after a record was obtained, the record is closed so
			// its connection is not left open; errors from close are swallowed so that the wrapped
			// exception carries the original cause.
			if (record != null) {
				try {
					record.close();
				} catch (Exception ee) {
				}
			}
			throw new SeltanexDaoException(e);
		}
	}

	/**
	 * DeoSessionを取得.
	 *
	 * @param record
	 * @return
	 * @throws SeltanexDaoException
	 */
	public DaoSession getDaoSession(Record record)
		throws SeltanexDaoException {
		// The caller's record is wrapped as is. A null record makes create throw
		// SeltanexDaoException.
		DaoSession s = poolDaoSession(record);
		return s;
	}

	/**
	 * 外部からレコードを取得.
	 * このイテレーションから外れたレコードは、
	 * 使用者側で明示的にcloseする必要があります.
	 * 
	 * @return
	 * @throws SeltanexDaoException
	 */
	public Record getRecord()
		throws SeltanexDaoException {
		// ファクトリチェック.
		RecordFactory rf = recordFactory.get();
		if (rf == null) {
			throw new SeltanexDaoException("初期化されていないか、条件が不正です");
		}
		Record ret = null;
		try {
			ret = rf.getRecord();
			return ret;
		} catch (Exception e) {
			if (ret != null) {
				try {
					ret.close();
				} catch (Exception ee) {
				}
			}
			throw new SeltanexDaoException(e);
		}
	}

	/**
	 * Java側で動作するSequence情報を生成.
	 *
	 * @throws Exception
	 */
	public void createJavaSequence()
		throws Exception {
		RecordSequenceId sq = javaSeq.get();
		// Fast path taken without the lock: an existing holder that reports itself in use is kept
		// and nothing is created.
		if(sq != null && sq.isUse()) {
			return;
		}
		sync.lock();
		try {
			// The directory is made on first use so the sequence holder has a place for its two
			// files.
			if (!FileUtil.isDirExists(OUTPUT_SEQ_DIR)) {
				FileUtil.mkdirs(OUTPUT_SEQ_DIR);
			}
			// Both files sit in the same directory, giving ./conf/jseq/jseq.seq and
			// ./conf/jseq/jseq.meta.
			RecordSequenceId rs = new RecordSequenceId(
				OUTPUT_SEQ_DIR + SEQ_FILE, OUTPUT_SEQ_DIR + SEQ_META_FILE);
			javaSeq.set(rs);
		} finally {
			sync.unlock();
		}
	}

	/**
	 * Java側で動作するSequence情報をクリア.
	 * ファイルは残る.
	 */
	public void clearJavaSequence() {
		// Only the in-memory holder is destroyed and dropped; this path does not take the lock and
		// leaves both files on disk.
		RecordSequenceId sq = javaSeq.get();
		if(sq != null) {
			sq.destroy();
		}
		javaSeq.set(null);
	}

	/**
	 * Java側で動作するSequence情報を削除.
	 * メタファイルも削除する.
	 */
	public void deleteJavaSequence() {
		RecordSequenceId sq = javaSeq.get();
		if(sq != null) {
			// A failure in allClear is ignored so that destroy and the file removal below still
			// run.
			try { sq.allClear(); } catch(Exception e) {}
			sq.destroy();
		}
		sync.lock();
		try {
			javaSeq.set(null);
			try {
				// Only the meta file is removed by this call; the jseq.seq file stays, and a
				// failed removal is ignored.
				FileUtil.removeFile(OUTPUT_SEQ_DIR + SEQ_META_FILE);
			} catch (Exception e) {
			}
		} finally {
			sync.unlock();
		}
	}

	/**
	 * Java側で動作するSequence情報を取得.
	 *
	 */
	public RecordSequenceId getJavaSequence() {
		return javaSeq.get();
	}

	/**
	 * Java側でシーケンス用の動作があるかチェック.
	 *
	 * @return
	 */
	public boolean isJavaSequence() {
		// True whenever a holder is set, whether or not it reports itself in use.
		if (javaSeq.get() != null) {
			return true;
		}
		return false;
	}

	/**
	 * プーリング数を取得.
	 *
	 * @return int プーリング数.
	 */
	public int poolingLength() {
		// Counts only idle sessions waiting in the queue, not the ones handed out;
		// ConcurrentLinkedQueue.size walks the whole queue.
		return sessions.size();
	}

	/* プールからDaoSessionを取得. */
	private DaoSession poolDaoSession(Record record) {
		DaoSession ret = sessions.poll();
		// poll returns null on an empty queue, so a new session is built; the pool has no upper
		// limit.
		if (ret == null) {
			ret = new DaoSession(this);
		}
		// A null record makes create throw SeltanexDaoException, which reaches the caller.
		ret.create(record);
		return ret;
	}

	/**
	 * DaoSessionのプーリング.
	 *
	 * @param session
	 */
	protected void push(DaoSession session) {
		// Null is ignored; the queue does not check for duplicates, so a session pushed twice sits
		// in it twice.
		if (session != null) {
			sessions.offer(session);
		}
	}

}

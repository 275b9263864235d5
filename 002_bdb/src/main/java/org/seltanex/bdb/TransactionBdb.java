/*
 * Stages put and remove calls for a Bdb in a map keyed by copied keys and writes them to the store
 * only on commit. get and containsKey check the staged entries first and fall back to the store.
 * _transLength holds the net number of keys the staged changes add or remove, so size can report
 * the result before anything is written. A constructor or open must set the store before any other
 * call, and close or rollback drop staged changes without touching the store.
 */
package org.seltanex.bdb;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Lock;

/**
 * トランザクションBDB.
 */
public class TransactionBdb {
	// タイプ: put.
	private static final int TYPE_PUT = 0;

	// タイプ: remove.
	private static final int TYPE_REMOVE = 1;

	// 対象のBDB.
	private Bdb bdb = null;

	// トランザクションのマップアウト.
	private final Map<KeyBinary, TransElement> trans = new HashMap<KeyBinary, TransElement>();

	// キーバリュー.
	private BdbKeyValue keyValue = null;

	// keyの参照用binary.
	private final KeyBinary keyBinary = new KeyBinary();

	// トランザクションの変化の大きさ.
	private int _transLength = 0;

	/**
	 * コンストラクタ.
	 */
	public TransactionBdb() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param bdb
	 *            トランザクションBDBを設定します.
	 */
	public TransactionBdb(final Bdb bdb) throws Exception {
		open(bdb);
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param keyValue
	 *            キーバリューオブジェクトを設定します.
	 * @param bdb
	 *            トランザクションBDBを設定します.
	 */
	public TransactionBdb(final BdbKeyValue keyValue, final Bdb bdb)
			throws Exception {
		open(keyValue, bdb);
	}

	/**
	 * オブジェクト解放.
	 */
	@Override
	protected void finalize() throws Exception {
		close();
	}

	/**
	 * オープンします.
	 * 
	 * @param bdb
	 *            トランザクションBDBを設定します.
	 */
	public void open(final Bdb bdb) throws Exception {
		if (bdb == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		if (!bdb.isClose()) {
			close();
		}
		// Staged changes from any earlier target are dropped, so switching stores never carries
		// pending operations across.
		close();
		this.bdb = bdb;
		keyValue = BdbManager.getBdbKeyValue();
	}

	/**
	 * オープンします.
	 * 
	 * @param keyValue
	 *            キーバリューオブジェクトを設定します.
	 * @param bdb
	 *            トランザクションBDBを設定します.
	 */
	public void open(BdbKeyValue keyValue, final Bdb bdb) throws Exception {
		if (bdb == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		if (!bdb.isClose()) {
			close();
		}
		// A null keyValue falls back to BdbManager's object, as in the one-argument open.
		if (keyValue == null) {
			keyValue = BdbManager.getBdbKeyValue();
		}
		close();
		this.bdb = bdb;
		this.keyValue = keyValue;
	}

	/**
	 * 閉じます.
	 */
	public void close() {
		trans.clear();
		this.bdb = null;
		_transLength = 0;
	}

	/**
	 * クローズしているか判別.
	 * 
	 * @return true の場合、クローズしています.
	 */
	public boolean isClose() {
		// Closed means never opened, closed here, or the underlying store itself closed; all
		// operations except open and close check this first.
		if (bdb != null && !bdb.isClose()) {
			return false;
		}
		return true;
	}

	/**
	 * コミット処理.
	 */
	public void commit() throws Exception {
		if (isClose()) {
			throw new IOException("オブジェクトは既に破棄されています");
		}
		try {
			KeyBinary kb;
			TransElement em;
			// Entries are written in HashMap order, not staging order; each key keeps only its
			// last operation, so the order across keys does not change the final state.
			Iterator<KeyBinary> it = trans.keySet().iterator();
			while (it.hasNext()) {
				kb = it.next();
				em = trans.get(kb);
				if (em != null) {
					switch (em.getType()) {
					case TYPE_PUT:
						bdb.put(keyValue.create(em.getKey(), em.getValue()));
						keyValue.clear();
						break;
					case TYPE_REMOVE:
						bdb.remove(keyValue.create(em.getKey(), null));
						keyValue.clear();
						break;
					}
				}
			}
		} finally {
			// The map is cleared even when a store write throws, so entries already written stay
			// in the store and the rest are discarded, not retried.
			trans.clear();
			_transLength = 0;
		}
	}

	/**
	 * ロールバック処理.
	 */
	public void rollback() throws Exception {
		if (isClose()) {
			throw new IOException("オブジェクトは既に破棄されています");
		}
		trans.clear();
		_transLength = 0;
	}

	/**
	 * 設定.
	 *
	 * @param key
	 *            [binary/String]キーデータを設定します.
	 * @param value
	 *            [binary]バリューデータを設定します.
	 */
	public void put(byte[] key, final byte[] value) throws Exception {
		if (isClose()) {
			throw new IOException("オブジェクトは既に破棄されています");
		}
		if (key != null && key.length > 0 && value != null && value.length > 0) {
			// The key is copied because it becomes a map key and is kept in the staged entry, so a
			// caller reusing its array cannot alter either.
			key = copyKey(key); // キーコピー.
			KeyBinary kb = new KeyBinary(key);

			TransElement em = trans.get(kb);
			// 更に元BDBにデータが格納されているか判別.
			boolean useSrc = bdb.containsKey(keyValue.create(key, null));

			// The count grows only when the put makes a key visible that was not: absent from both
			// the map and the store, or staged as removed. Example: the store holds A; put(A)
			// keeps 0, remove(A) gives -1, put(A) again gives 0.
			if (em == null && !useSrc || em != null && em.type == TYPE_REMOVE) {
				// ＝該当データが存在しない、かつトランザクション.
				// 「追加」の場合は、データの大きさを増やす.
				// ＝「更新」の場合は、データの大きさを変えない.
				_transLength++;
			}
			if (em == null) {
				trans.put(kb, new TransElement(TYPE_PUT, key, value));
			} else {
				em.create(TYPE_PUT, key, value);
			}
		} else {
			throw new IllegalArgumentException("引数は不正です");
		}
	}

	/**
	 * 削除. 実際の動作は論理削除処理. 破棄処理は行いません.
	 * 
	 * @param key
	 *            [binary/String]キーデータが渡されます.
	 */
	public byte[] remove(byte[] key) throws Exception {
		if (isClose()) {
			throw new IOException("オブジェクトは既に破棄されています");
		}
		if (key != null && key.length > 0) {
			byte[] ret = null;

			// 更に元のBDBにデータが格納されているか判別.
			boolean useSrc = bdb.containsKey(keyValue.create(key, null));
			keyValue.clear();

			key = copyKey(key); // キーコピー.
			KeyBinary kb = new KeyBinary(key);
			TransElement em = trans.get(kb);
			// Returns the value held before the call: a staged put's value, else the store's
			// value; null if already removed or present nowhere.
			if (em != null) {
				switch (em.type) {
				case TYPE_PUT: // トランザクションPUTされている場合.

					ret = em.getValue();

					// A staged put over a stored key did not raise the count, so turning it into a
					// staged remove lowers it; a staged put of a new key did raise it, so dropping
					// the entry undoes that.
					if (useSrc) {
						// 元BDBにデータが格納されている場合は、トランザクション登録.
						em.create(TYPE_REMOVE, key, null);
						_transLength--;
					} else {
						// 元BDBにデータが格納されていない場合は、存在していないことにし、破棄.
						trans.remove(kb);
						_transLength--;
					}
					break;
				case TYPE_REMOVE: // 既にトランザクション上で削除されている場合.
					// 既に削除されているので取得不可.
					return null;
				}
			} else {
				// トランザクション上にデータが存在しない場合.
				if (useSrc) {
					// 元BDBにデータが格納されている場合.
					// トランザクション登録(trans).
					trans.put(kb, new TransElement(TYPE_REMOVE, key, null));
					// A key found only in the store now counts as removed, and its stored value is
					// read so it can be returned.
					_transLength--;

					// 元のBDBから既にあるデータを取得.
					if (bdb.get(keyValue.create(key, null))) {
						ret = keyValue.getValue();
					}
					keyValue.clear();
				}
			}
			return ret;
		} else {
			throw new IllegalArgumentException("引数は不正です");
		}
	}

	/**
	 * キーを元に、値を取得.
	 * 
	 * @param key
	 *            [binary/String]キーデータが渡されます.
	 * @return [binary/String]バリューデータが返されます. 存在しない場合は null.
	 */
	public byte[] get(final byte[] key) throws Exception {
		if (isClose()) {
			throw new IOException("オブジェクトは既に破棄されています");
		}
		if (key != null && key.length > 0) {
			// get and containsKey look up through the single keyBinary field without copying,
			// since the key is only compared, never stored.
			byte[] ret = null;
			// 先ずtransからデータを取得.
			TransElement em = trans.get(keyBinary.create(key));
			if (em != null) {
				if (em.type == TYPE_REMOVE) {
					// remove状態の場合.
					return null;
				}
				// 取得.
				ret = em.getValue();
			} else {
				// データ取得.
				keyValue.create(key, null);
				// データが存在した場合.
				if (bdb.get(keyValue)) {
					// 値を取得.
					ret = keyValue.getValue();
					keyValue.clear();
				}
			}
			return ret;
		} else {
			throw new IllegalArgumentException("引数は不正です");
		}
	}

	/**
	 * キーが存在するか判別.
	 * 
	 * @param key
	 *            [binary/String]キーデータが渡されます.
	 * @return [boolean]true の場合、存在します.
	 */
	public boolean containsKey(final byte[] key) throws Exception {
		if (isClose()) {
			throw new IOException("オブジェクトは既に破棄されています");
		}
		if (key != null && key.length > 0) {
			// 先ずtransからデータを取得.
			TransElement em = trans.get(keyBinary.create(key));
			if (em != null) {
				// 存在する場合.
				if (em.type != TYPE_REMOVE) {
					return true;
				}
				// remove状態の場合は、存在しない.
				return false;
			}
			boolean ret = bdb.containsKey(keyValue.create(key, null));
			keyValue.clear();
			return ret;
		} else {
			throw new IllegalArgumentException("引数は不正です");
		}
	}

	/**
	 * サイズを取得.
	 * 
	 * 元BDBのサイズにトランザクション上の増減を加えた値を返します.
	 * 
	 * @return long サイズが返されます.
	 */
	public long size() throws Exception {
		if (isClose()) {
			throw new IOException("オブジェクトは既に破棄されています");
		}
		// Example: a store of 10 keys with two new keys staged and one stored key staged for
		// removal reports 11.
		return bdb.size() + _transLength;
	}

	/**
	 * DB名を取得.
	 * 
	 * @return String DB名が返されます.
	 */
	public String getName() throws Exception {
		if (isClose()) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		return bdb.getName();
	}

	/**
	 * READ用ロックオブジェクトを取得.
	 * 
	 * @return Lock ロックオブジェクトが返されます.
	 */
	public Lock getRSync() throws Exception {
		if (isClose()) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		return bdb.getRSync();
	}

	/**
	 * Write用ロックオブジェクトを取得.
	 * 
	 * @return Lock ロックオブジェクトが返されます.
	 */
	public Lock getWSync() throws Exception {
		if (isClose()) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		return bdb.getWSync();
	}

	// キーを複製.
	private static final byte[] copyKey(final byte[] k) {
		final int len = k.length;
		byte[] ret = new byte[len];
		System.arraycopy(k, 0, ret, 0, len);
		return ret;
	}
}

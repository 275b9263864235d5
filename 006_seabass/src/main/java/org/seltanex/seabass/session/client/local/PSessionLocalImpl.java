/*
 * Stores one session's attributes through a PersistenceEngine. Each value is checked, encoded as a
 * one-byte type tag followed by its payload bytes, and stored under the session id fixed at
 * construction; get reads the tag and rebuilds a String, byte array or deserialized object. Every
 * engine call passes the same keyValue and sessionId given to the constructor.
 */
package org.seltanex.seabass.session.client.local;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.seltanex.bdb.BdbKeyValue;
import org.seltanex.seabass.session.client.PSession;
import org.seltanex.seabass.session.engine.PersistenceEngine;
import org.seltanex.util.ArrayBinary;
import org.seltanex.util.SerializableUtil;

/**
 * PersistenceServer用セッション機能.
 * 
 * 但し、このクラスはプログラムの内部だけで動作する.
 */
class PSessionLocalImpl implements PSession {

	/** セッション参照するためのキー. **/
	private String sessionId = null;

	/** セッションエンジンのキャッシュ情報. **/
	private BdbKeyValue keyValue = null;

	/** 永続化エンジン. **/
	private PersistenceEngine engine = null;

	/** String登録定数. **/
	private static final int VALUE_TYPE_STRING = 1;

	/** byte[]登録定数. **/
	private static final int VALUE_TYPE_BINARY = 2;

	/** Object登録定数. **/
	private static final int VALUE_TYPE_OBJECT = 3;

	@SuppressWarnings("unused")
	private PSessionLocalImpl() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param sessionId
	 *            対象のセッションIDを設定します.
	 * @param keyValue
	 *            セッションエンジンのキャッシュオブジェクトを設定します.
	 * @param engine
	 *            PersistenceEngineを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public PSessionLocalImpl(String sessionId, final BdbKeyValue keyValue, final PersistenceEngine engine) throws Exception {
		// The id is trimmed before the length check and the trimmed form is stored, so an id with
		// surrounding spaces is accepted when its trimmed length equals SESSION_KEY_LENGTH (63);
		// keyValue is not checked here.
		if (sessionId == null || (sessionId = sessionId.trim()).length() != PersistenceEngine.SESSION_KEY_LENGTH || engine == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		this.sessionId = sessionId;
		this.keyValue = keyValue;
		this.engine = engine;
	}

	@Override
	public void put(String key, Object value) throws Exception {
		// Keys are trimmed first; values must be non-null, non-empty Strings or byte arrays, or
		// other Serializable objects that are neither a Map nor a List.
		if (key == null || (key = key.trim()).length() <= 0) {
			throw new IllegalArgumentException("指定された要素キーは不正です");
		} else if (value == null || (value instanceof String && ((String) value).length() <= 0)
				|| (value instanceof byte[] && ((byte[]) value).length <= 0)) {
			throw new IllegalArgumentException("指定された要素は不正です");
		} else if (!(value instanceof Serializable) || (value instanceof Map) || (value instanceof List)) {
			throw new IllegalArgumentException("指定された要素はシリアライズ可能な形式ではありません");
		}
		// Stored layout is tag byte then payload; for example the String "ab" becomes the three
		// bytes 1, 'a', 'b'.
		final ArrayBinary out = new ArrayBinary();
		byte[] valBin = (byte[]) null;
		if (value instanceof String) {
			// UTF-8 here pairs with the UTF-8 decoding in get, so Strings round-trip unchanged.
			valBin = ((String) value).getBytes("UTF8");
			out.write(new byte[] { VALUE_TYPE_STRING });
			out.write(valBin);
		} else if (value instanceof byte[]) {
			out.write(new byte[] { VALUE_TYPE_BINARY });
			// Byte arrays are written as they are after tag 2, without serialization.
			out.write((byte[]) value);
		} else {
			valBin = SerializableUtil.toBinary((Serializable) value);
			out.write(new byte[] { VALUE_TYPE_OBJECT });
			out.write(valBin);
		}
		this.engine.put(keyValue, sessionId, key, out.getBinary());
	}

	@Override
	public void remove(String key) throws Exception {
		if (key == null || (key = key.trim()).length() <= 0) {
			throw new IllegalArgumentException("指定された要素キーは不正です");
		}
		this.engine.remove(keyValue, sessionId, key);
	}

	@Override
	public Object get(String key) throws Exception {
		if (key == null || (key = key.trim()).length() <= 0) {
			throw new IllegalArgumentException("指定された要素キーは不正です");
		}
		byte[] bin = this.engine.get(keyValue, sessionId, key);
		if (bin == null) {
			return null;
		}
		Object ret = null;
		// Masking with 0xff reads the tag as 0 to 255; the bytes 1, 'a', 'b' give type 1 and the
		// two-byte payload "ab".
		final int type = bin[0] & 0x000000ff;
		final int len = bin.length - 1;
		final byte[] data = new byte[len];
		System.arraycopy(bin, 1, data, 0, len);
		bin = (byte[]) null;
		// A tag matching none of the three constants leaves ret null, so get returns null for it.
		if (type == VALUE_TYPE_STRING) {
			ret = new String(data, "UTF8");
		} else if (type == VALUE_TYPE_BINARY) {
			ret = data;
		} else if (type == VALUE_TYPE_OBJECT) {
			ret = SerializableUtil.toObject(data);
		}
		return ret;
	}

	@Override
	public String getSessionId() throws Exception {
		return sessionId;
	}

	@Override
	public long getUpdateTime() throws Exception {
		return this.engine.getLastUpdateTime(keyValue, sessionId);
	}

}

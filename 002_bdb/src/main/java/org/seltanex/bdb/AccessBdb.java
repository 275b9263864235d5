/*
 * Converts keys and values between Java objects and raw bytes so callers can store, delete and
 * read entries in a Bdb by byte[], String, short, int or (for remove and get) long key. Every
 * public method first rejects a null or closed Bdb, then falls back to BdbManager.getBdbKeyValue()
 * when no BdbKeyValue is given, and turns the key into bytes. String keys use UTF-8 and numeric
 * keys use ConvertParam. put encodes the value with cbin and hands kv.create(key, value) to the
 * Bdb. get decodes the bytes read back through kv with dbin, using the type code the caller
 * passes.
 */
package org.seltanex.bdb;

import org.seltanex.util.ConvertParam;
import org.seltanex.util.SerializableUtil;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * bdbアクセス.
 *
 */
public abstract class AccessBdb {

    /**
	 * バイナリ.
	 */
    public static final int TYPE_BINARY = 0;
    /**
	 * 文字列.
	 */
    public static final int TYPE_STRING = 1;
    /**
	 * ショート値.
	 */
    public static final int TYPE_SHORT = 2;
    /**
	 * 整数値.
	 */
    public static final int TYPE_INT = 3;
    /**
	 * ロング値.
	 */
    public static final int TYPE_LONG = 4;
    /**
	 * 少数値.
	 */
    public static final int TYPE_FLOAT = 5;
    /**
	 * ダブル値.
	 */
    public static final int TYPE_DOUBLE = 6;
    /**
	 * 不定少数値.
	 */
    public static final int TYPE_DECIMAL = 7;
    /**
	 * シリアライズ値.
	 */
    public static final int TYPE_OBJECT = 8;

    // オブジェクト型変換.
    protected static final Map<Class, Integer> cnvMap;
    // 変換できない型.
    protected static final Set<Class> ncnvSet;
    static {
        // The value-encoding type code is looked up by the value's exact runtime class, so only
        // the five boxed numeric wrappers get a number-specific encoding in cbin; BigDecimal is
        // handled later by instanceof.
        final Map<Class, Integer> m = new HashMap<Class, Integer>();
        m.put(Short.class, TYPE_SHORT);
        m.put(Integer.class, TYPE_INT);
        m.put(Long.class, TYPE_LONG);
        m.put(Float.class, TYPE_FLOAT);
        m.put(Double.class, TYPE_DOUBLE);
        // shortと一緒.
        m.put(Short.TYPE, TYPE_SHORT);
        // intと一緒.
        m.put(Integer.TYPE, TYPE_INT);
        // longと一緒.
        m.put(Long.TYPE, TYPE_LONG);
        // floatと一緒.
        m.put(Float.TYPE, TYPE_FLOAT);
        // doubleと一緒.
        m.put(Double.TYPE, TYPE_DOUBLE);
        cnvMap = m;

        // These classes are rejected outright in cbin; without this set a Boolean, Byte or
        // Character, being Serializable, would fall through to Java serialization.
        final Set<Class> s = new HashSet<Class>();
        s.add(Boolean.class);
        s.add(Byte.class);
        s.add(Character.class);
        s.add(Boolean.TYPE);
        s.add(Byte.TYPE);
        s.add(Character.TYPE);
        ncnvSet = s;
    }

    /**
	 * コンストラクタ.
	 */
    private AccessBdb() {
    }

    /**
	 * データを設定する.
	 *
	 * @param bdb
	 *            Bdbオブジェクトを設定します.
	 * @param kv
	 *            BdbKeyValueオブジェクトを設定します. nullの場合は、BdbManager.getBdbKeyValue()の内容を利用します.
	 * @param key
	 *            対象のキーを設定します.
	 * @param value
	 *            データを設定します.
	 * @throws Exception
	 */
    public static void put(final Bdb bdb, BdbKeyValue kv, final byte[] key,
            final Object value) throws Exception {
        // The same guard opens every public method, so a closed store fails fast with
        // IllegalArgumentException before any key conversion or kv lookup happens.
        if (bdb == null || bdb.isClose()) {
            throw new IllegalArgumentException("指定されたBdbオブジェクトは利用できません");
        }
        // Only the local reference is replaced; the caller's argument stays null, and the default
        // instance is the one that is then filled with the key and value.
        if (kv == null) {
            kv = BdbManager.getBdbKeyValue();
        }
        // An empty byte array counts as invalid just like null, and a null value is rejected here
        // as well as in cbin.
        if (key == null || key.length <= 0 || value == null) {
            throw new IllegalArgumentException("引数は不正です");
        }
        // The value is encoded before create is called, so an unconvertible value throws
        // IOException from cbin and nothing is written.
        bdb.put(kv.create(key, cbin(value)));
    }

    /**
     * データを設定する.
     *
     * @param bdb
     *            Bdbオブジェクトを設定します.
     * @param kv
     *            BdbKeyValueオブジェクトを設定します. nullの場合は、BdbManager.getBdbKeyValue()の内容を利用します.
     * @param key
     *            対象のキーを設定します.
     * @param value
     *            データを設定します.
     * @throws Exception
     */
    public static void put(final Bdb bdb, BdbKeyValue kv, final String key,
            final Object value) throws Exception {
        if (bdb == null || bdb.isClose()) {
            throw new IllegalArgumentException("指定されたBdbオブジェクトは利用できません");
        }
        if (kv == null) {
            kv = BdbManager.getBdbKeyValue();
        }
        if (key == null || key.length() <= 0 || value == null) {
            throw new IllegalArgumentException("引数は不正です");
        }
        // The key becomes its UTF-8 bytes, e.g. "ab" gives the two bytes of 'a' and 'b'; remove
        // and get must encode the same way for the entry to be found.
        bdb.put(kv.create(key.getBytes("utf8"), cbin(value)));
    }

    /**
     * データを設定する.
     *
     * @param bdb
     *            Bdbオブジェクトを設定します.
     * @param kv
     *            BdbKeyValueオブジェクトを設定します. nullの場合は、BdbManager.getBdbKeyValue()の内容を利用します.
     * @param key
     *            対象のキーを設定します.
     * @param value
     *            データを設定します.
     * @throws Exception
     */
    public static void put(final Bdb bdb, BdbKeyValue kv, final short key,
            final Object value) throws Exception {
        if (bdb == null || bdb.isClose()) {
            throw new IllegalArgumentException("指定されたBdbオブジェクトは利用できません");
        }
        if (kv == null) {
            kv = BdbManager.getBdbKeyValue();
        }
        // A primitive short key cannot be null or empty, so only the value needs checking here.
        if (value == null) {
            throw new IllegalArgumentException("引数は不正です");
        }
        // The key is converted by ConvertParam.convertShort while the int overload uses
        // convertInt, so reads and deletes must use the same key width that was used when writing.
        bdb.put(kv.create(ConvertParam.convertShort(key), cbin(value)));
    }

    /**
     * データを設定する.
     *
     * @param bdb
     *            Bdbオブジェクトを設定します.
     * @param kv
     *            BdbKeyValueオブジェクトを設定します. nullの場合は、BdbManager.getBdbKeyValue()の内容を利用します.
     * @param key
     *            対象のキーを設定します.
     * @param value
     *            データを設定します.
     * @throws Exception
     */
    public static void put(final Bdb bdb, BdbKeyValue kv, final int key,
            final Object value) throws Exception {
        if (bdb == null || bdb.isClose()) {
            throw new IllegalArgumentException("指定されたBdbオブジェクトは利用できません");
        }
        if (kv == null) {
            kv = BdbManager.getBdbKeyValue();
        }
        if (value == null) {
            throw new IllegalArgumentException("引数は不正です");
        }
        bdb.put(kv.create(ConvertParam.convertInt(key), cbin(value)));
    }

    /**
	 * データを削除する.
	 *
	 * @param bdb
	 *            Bdbオブジェクトを設定します.
	 * @param kv
	 *            BdbKeyValueオブジェクトを設定します. nullの場合は、BdbManager.getBdbKeyValue()の内容を利用します.
	 * @param key
	 *            対象のキーを設定します.
	 * @return boolean [true]の場合、成功します.
	 * @throws Exception
	 */
    public static boolean remove(final Bdb bdb, BdbKeyValue kv,
            final byte[] key) throws Exception {
        if (bdb == null || bdb.isClose()) {
            throw new IllegalArgumentException("指定されたBdbオブジェクトは利用できません");
        }
        if (kv == null) {
            kv = BdbManager.getBdbKeyValue();
        }
        if (key == null || key.length <= 0) {
            throw new IllegalArgumentException("引数は不正です");
        }
        // The boolean result comes straight from Bdb.remove; only the key is set on kv, with no
        // value.
        return bdb.remove(kv.setKey(key));
    }

    /**
     * データを削除する.
     *
     * @param bdb
     *            Bdbオブジェクトを設定します.
     * @param kv
     *            BdbKeyValueオブジェクトを設定します. nullの場合は、BdbManager.getBdbKeyValue()の内容を利用します.
     * @param key
     *            対象のキーを設定します.
     * @return boolean [true]の場合、成功します.
     * @throws Exception
     */
    public static boolean remove(final Bdb bdb, BdbKeyValue kv,
            final String key) throws Exception {
        if (bdb == null || bdb.isClose()) {
            throw new IllegalArgumentException("指定されたBdbオブジェクトは利用できません");
        }
        if (kv == null) {
            kv = BdbManager.getBdbKeyValue();
        }
        if (key == null || key.length() <= 0) {
            throw new IllegalArgumentException("引数は不正です");
        }
        // UTF-8 here matches the encoding used by the String put overload, so the same text
        // addresses the same entry.
        return bdb.remove(kv.setKey(key.getBytes("utf8")));
    }

    /**
     * データを削除する.
     *
     * @param bdb
     *            Bdbオブジェクトを設定します.
     * @param kv
     *            BdbKeyValueオブジェクトを設定します. nullの場合は、BdbManager.getBdbKeyValue()の内容を利用します.
     * @param key
     *            対象のキーを設定します.
     * @return boolean [true]の場合、成功します.
     * @throws Exception
     */
    public static boolean remove(final Bdb bdb, BdbKeyValue kv, final short key)
            throws Exception {
        if (bdb == null || bdb.isClose()) {
            throw new IllegalArgumentException("指定されたBdbオブジェクトは利用できません");
        }
        if (kv == null) {
            kv = BdbManager.getBdbKeyValue();
        }
        // Numeric keys need no emptiness check; only the Bdb and kv defaults are handled before
        // the key is converted.
        return bdb.remove(kv.setKey(ConvertParam.convertShort(key)));
    }

    /**
     * データを削除する.
     *
     * @param bdb
     *            Bdbオブジェクトを設定します.
     * @param kv
     *            BdbKeyValueオブジェクトを設定します. nullの場合は、BdbManager.getBdbKeyValue()の内容を利用します.
     * @param key
     *            対象のキーを設定します.
     * @return boolean [true]の場合、成功します.
     * @throws Exception
     */
    public static boolean remove(final Bdb bdb, BdbKeyValue kv, final int key)
            throws Exception {
        if (bdb == null || bdb.isClose()) {
            throw new IllegalArgumentException("指定されたBdbオブジェクトは利用できません");
        }
        if (kv == null) {
            kv = BdbManager.getBdbKeyValue();
        }
        return bdb.remove(kv.setKey(ConvertParam.convertInt(key)));
    }

    /**
     * データを削除する.
     *
     * @param bdb
     *            Bdbオブジェクトを設定します.
     * @param kv
     *            BdbKeyValueオブジェクトを設定します. nullの場合は、BdbManager.getBdbKeyValue()の内容を利用します.
     * @param key
     *            対象のキーを設定します.
     * @return boolean [true]の場合、成功します.
     * @throws Exception
     */
    public static boolean remove(final Bdb bdb, BdbKeyValue kv, final long key)
            throws Exception {
        if (bdb == null || bdb.isClose()) {
            throw new IllegalArgumentException("指定されたBdbオブジェクトは利用できません");
        }
        if (kv == null) {
            kv = BdbManager.getBdbKeyValue();
        }
        // A long key is converted with ConvertParam.convertLong, so it only addresses entries
        // whose key bytes were produced the same way.
        return bdb.remove(kv.setKey(ConvertParam.convertLong(key)));
    }

    /**
	 * データを取得する.
	 *
	 * @param bdb
	 *            Bdbオブジェクトを設定します.
	 * @param kv
	 *            BdbKeyValueオブジェクトを設定します. nullの場合は、BdbManager.getBdbKeyValue()の内容を利用します.
	 * @param type
	 *            対象のタイプを設定します.
	 * @param key
	 *            対象のキーを設定します.
	 * @return Object オブジェクトが設定されます.
	 * @throws Exception
	 */
    public static Object get(final Bdb bdb, BdbKeyValue kv, final int type,
            final byte[] key) throws Exception {
        if (bdb == null || bdb.isClose()) {
            throw new IllegalArgumentException("指定されたBdbオブジェクトは利用できません");
        }
        if (kv == null) {
            kv = BdbManager.getBdbKeyValue();
        }
        if (key == null || key.length <= 0) {
            throw new IllegalArgumentException("引数は不正です");
        }
        // The lookup and the read share one kv object: setKey stores the key on kv, bdb.get
        // reports a hit, and only then is kv.getValue() read and decoded.
        if (bdb.get(kv.setKey(key))) {
            return dbin(type, kv.getValue());
        }
        // A miss returns null; the put methods here never store a null value, so null does not
        // stand for a stored null.
        return null;
    }

    /**
     * データを取得する.
     *
     * @param bdb
     *            Bdbオブジェクトを設定します.
     * @param kv
     *            BdbKeyValueオブジェクトを設定します. nullの場合は、BdbManager.getBdbKeyValue()の内容を利用します.
     * @param type
     *            対象のタイプを設定します.
     * @param key
     *            対象のキーを設定します.
     * @return Object オブジェクトが設定されます.
     * @throws Exception
     */
    public static Object get(final Bdb bdb, BdbKeyValue kv, final int type,
            final String key) throws Exception {
        if (bdb == null || bdb.isClose()) {
            throw new IllegalArgumentException("指定されたBdbオブジェクトは利用できません");
        }
        if (kv == null) {
            kv = BdbManager.getBdbKeyValue();
        }
        if (key == null || key.length() <= 0) {
            throw new IllegalArgumentException("引数は不正です");
        }
        if (bdb.get(kv.setKey(key.getBytes("utf8")))) {
            return dbin(type, kv.getValue());
        }
        return null;
    }

    /**
     * データを取得する.
     *
     * @param bdb
     *            Bdbオブジェクトを設定します.
     * @param kv
     *            BdbKeyValueオブジェクトを設定します. nullの場合は、BdbManager.getBdbKeyValue()の内容を利用します.
     * @param type
     *            対象のタイプを設定します.
     * @param key
     *            対象のキーを設定します.
     * @return Object オブジェクトが設定されます.
     * @throws Exception
     */
    public static Object get(final Bdb bdb, BdbKeyValue kv, final int type,
            final short key) throws Exception {
        if (bdb == null || bdb.isClose()) {
            throw new IllegalArgumentException("指定されたBdbオブジェクトは利用できません");
        }
        if (kv == null) {
            kv = BdbManager.getBdbKeyValue();
        }
        // The short key is converted exactly as in the short put and remove overloads, so all
        // three address the same entry.
        if (bdb.get(kv.setKey(ConvertParam.convertShort(key)))) {
            return dbin(type, kv.getValue());
        }
        return null;
    }

    /**
     * データを取得する.
     *
     * @param bdb
     *            Bdbオブジェクトを設定します.
     * @param kv
     *            BdbKeyValueオブジェクトを設定します. nullの場合は、BdbManager.getBdbKeyValue()の内容を利用します.
     * @param type
     *            対象のタイプを設定します.
     * @param key
     *            対象のキーを設定します.
     * @return Object オブジェクトが設定されます.
     * @throws Exception
     */
    public static Object get(final Bdb bdb, BdbKeyValue kv, final int type,
            final int key) throws Exception {
        if (bdb == null || bdb.isClose()) {
            throw new IllegalArgumentException("指定されたBdbオブジェクトは利用できません");
        }
        if (kv == null) {
            kv = BdbManager.getBdbKeyValue();
        }
        if (bdb.get(kv.setKey(ConvertParam.convertInt(key)))) {
            return dbin(type, kv.getValue());
        }
        return null;
    }

    /**
     * データを取得する.
     *
     * @param bdb
     *            Bdbオブジェクトを設定します.
     * @param kv
     *            BdbKeyValueオブジェクトを設定します. nullの場合は、BdbManager.getBdbKeyValue()の内容を利用します.
     * @param type
     *            対象のタイプを設定します.
     * @param key
     *            対象のキーを設定します.
     * @return Object オブジェクトが設定されます.
     * @throws Exception
     */
    public static Object get(final Bdb bdb, BdbKeyValue kv, final int type,
            final long key) throws Exception {
        if (bdb == null || bdb.isClose()) {
            throw new IllegalArgumentException("指定されたBdbオブジェクトは利用できません");
        }
        if (kv == null) {
            kv = BdbManager.getBdbKeyValue();
        }
        // The same lookup-then-read sequence applies here: a hit is decoded with dbin using the
        // caller's type code.
        if (bdb.get(kv.setKey(ConvertParam.convertLong(key)))) {
            return dbin(type, kv.getValue());
        }
        return null;
    }

    // オブジェクトをbinaryに変換.
    private static final byte[] cbin(Object v) throws Exception {
        // put already checks the value for null, so this guards direct callers of cbin.
        if (v == null) {
            throw new IllegalArgumentException("指定引数はnullです");
        } else if (ncnvSet.contains(v.getClass())) {
            throw new IOException("指定要素は変換できない型式です:" + v.getClass().getName());
        }
        // 数値型以外は-1として扱う.
        final Integer mapped = cnvMap.get(v.getClass());
        // Any class not in cnvMap becomes -1, which matches no case and drops to the instanceof
        // chain below.
        int type = (mapped == null) ? -1 : mapped;
        // For example, Integer 5 maps to TYPE_INT and returns ConvertParam.convertInt(5); no type
        // tag is stored with the bytes, so the reader must supply the type code.
        switch (type) {
        case TYPE_SHORT:
            return ConvertParam.convertShort(((Short) v).shortValue());
        case TYPE_INT:
            return ConvertParam.convertInt(((Integer) v).intValue());
        case TYPE_LONG:
            return ConvertParam.convertLong(((Long) v).longValue());
        case TYPE_FLOAT:
            return ConvertParam.convertFloat(((Float) v).floatValue());
        case TYPE_DOUBLE:
            return ConvertParam.convertDouble(((Double) v).doubleValue());
        }
        // The order matters because byte arrays, String and BigDecimal are all Serializable;
        // without these earlier checks they would be Java-serialized instead of stored raw, as
        // UTF-8 text or via convertDecimal.
        if (v instanceof byte[]) {
            return (byte[]) v;
        } else if (v instanceof String) {
            return ((String) v).getBytes("utf8");
        } else if (v instanceof BigDecimal) {
            return ConvertParam.convertDecimal((BigDecimal) v);
        } else if (v instanceof Serializable) {
            // Any other Serializable object is stored as its serialized form, to be read back with
            // TYPE_OBJECT.
            return SerializableUtil.toBinary((Serializable) v);
        }
        // This point is reached only by non-Serializable values whose class is not in either
        // lookup table.
        throw new IOException("指定要素は変換できない型式です:" + v.getClass().getName());
    }

    // binaryをオブジェクトに変換.
    private static final Object dbin(final int type, final byte[] v)
            throws Exception {
        // An empty stored value is rejected as well as null, so a zero-length byte array can be
        // written with put but not read back through get.
        if (v == null || v.length <= 0) {
            throw new IllegalArgumentException("指定引数はnullです");
        }
        // The type code must match how the value was written, for example TYPE_INT for an Integer
        // value or TYPE_OBJECT for a serialized object; numeric cases read from offset 0.
        switch (type) {
        case TYPE_BINARY:
            return v;
        case TYPE_STRING:
            // This decodes with UTF-8, matching the String encoding used in cbin.
            return new String(v, "utf8");
        case TYPE_SHORT:
            return Short.valueOf(ConvertParam.convertShort(0, v));
        case TYPE_INT:
            return Integer.valueOf(ConvertParam.convertInt(0, v));
        case TYPE_LONG:
            return Long.valueOf(ConvertParam.convertLong(0, v));
        case TYPE_FLOAT:
            return ConvertParam.convertFloat(0, v);
        case TYPE_DOUBLE:
            return ConvertParam.convertDouble(0, v);
        case TYPE_DECIMAL:
            return ConvertParam.convertDecimal(0, v);
        case TYPE_OBJECT:
            return SerializableUtil.toObject(v);
        }
        // An unknown type code returns the raw bytes, the same result as TYPE_BINARY.
        return v;
    }
}

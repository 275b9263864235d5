package org.seltanex.util;

import java.math.BigDecimal;

/**
 * 変換関連パラメータ.
 */
public class ConvertParam {
    // 文字列変換用UTF8定義.
    public static final String CHARSET = "UTF8";

    // FLOATからStringへ変換した時の文字終端コード.
    private static final char ENDCHAR = 0;

    // booleanの値を変換(true).
    private static final int BOOLEAN_TRUE_CD = 1;

    // booleanの値を変換(false).
    private static final int BOOLEAN_FALSE_CD = 0;

    // boolean型のバイト数.
    public static final int LENGTH_BOOLEAN = 1;

    // 8bit型のバイト数.
    public static final int LENGTH_BYTE = 1;

    // char型のバイト数.
    public static final int LENGTH_CHAR = 2;

    // short型のバイト数.
    public static final int LENGTH_SHORT = 2;

    // int型のバイト数.
    public static final int LENGTH_INT = 4;

    // long型のバイト数.
    public static final int LENGTH_LONG = 8;

    /**
     * コンストラクタ.
     *
     */
    private ConvertParam() {
    }

    /**
     * バイナリをリトルエンディアン, ビックエンディアンの切り替え(short).
     *
     * @param v
     *            変換対象の値を設定します.
     * @return short エンディアン変換された結果が取得されます.
     */
    public static final short swap(final short v) {
        // The low byte moves up and the high byte moves down; for 0x1234 the result is 0x3412, and
        // sign extension of a negative short is masked off by 0xff00 before the shift.
        return (short) ((v & 0xff) << 8 | (v & 0xff00) >> 8);
    }

    /**
     * バイナリをリトルエンディアン, ビックエンディアンの切り替え(char).
     *
     * @param v
     *            変換対象の値を設定します.
     * @return char エンディアン変換された結果が取得されます.
     */
    public static final char swap(final char v) {
        // Same byte exchange as the short version; char is unsigned, so 0xABCD becomes 0xCDAB with
        // no sign issues.
        return (char) ((v & 0xff) << 8 | (v & 0xff00) >> 8);
    }

    /**
     * バイナリをリトルエンディアン, ビックエンディアンの切り替え(int).
     *
     * @param v
     *            変換対象の値を設定します.
     * @return int エンディアン変換された結果が取得されます.
     */
    public static final int swap(final int v) {
        // The last term uses a logical shift, so when the top bit of v is set the upper 24
        // bits of that term fill with zeros and nothing extra is ORed into the result.
        return (v & 0xff) << 24 | (v & 0xff00) << 8 | (v & 0xff0000) >> 8 | (v & 0xff000000) >>> 24;
    }

    /**
     * バイナリをリトルエンディアン, ビックエンディアンの切り替え(long).
     *
     * @param v
     *            変換対象の値を設定します.
     * @return long エンディアン変換された結果が取得されます.
     */
    public static final long swap(final long v) {
        // The first three masks are int literals widened to long; 0xff000000 without L would
        // sign-extend, which is why that term and the ones after it carry the L suffix.
        return (v & 0xff) << 56 | (v & 0xff00) << 40 | (v & 0xff0000) << 24 | (v & 0xff000000L) << 8
                | (v & 0xff00000000L) >> 8 | (v & 0xff0000000000L) >> 24 | (v & 0xff000000000000L) >> 40
                | (v & 0xff00000000000000L) >>> 56;
    }

    /**
     * バイナリをboolean変換.
     *
     * 変換後のサイズは１です.
     *
     * @param src
     *            boolean型をセットします.
     * @return byte[] 変換結果が格納されています.
     */
    public static final byte[] convertBoolean(final boolean src) {
        byte[] ret = null;
        // bit管理で0バイトは「false」。それ以外は「true」.
        // boolean は int型の変換しかない.
        ret = new byte[1];
        // Encodes true as 1 and false as 0 in a single byte.
        ret[0] = (byte) ((src == false) ? BOOLEAN_FALSE_CD : BOOLEAN_TRUE_CD);
        return ret;
    }

    /**
     * バイナリをboolean変換.
     *
     * 変換後のサイズは１です.
     *
     * @param out
     *            変換した結果が格納します.
     * @param offset
     *            格納先のオフセットを設定します.
     * @param src
     *            boolean型をセットします.
     */
    public static final void convertBoolean(final byte[] out, final int offset, final boolean src) {
        // bit管理で0バイトは「false」。それ以外は「true」.
        // boolean は int型の変換しかない.
        out[offset] = (byte) ((src == false) ? BOOLEAN_FALSE_CD : BOOLEAN_TRUE_CD);
    }

    /**
     * バイナリからboolean変換.
     *
     * 変換するサイズはBoolean型分の１バイトです.
     *
     * @param off
     *            取得するバイナリの開始位置を設定します.
     * @param binary
     *            取得するバイナリを設定します.
     * @return boolean 変換した結果が格納されています.
     * @exception Exception
     *                例外.
     */
    public static final boolean convertBoolean(final int off, final byte[] binary) throws Exception {
        // Only a byte equal to 1 reads back as true; any other non-zero byte reads as false,
        // despite the note that non-zero means true.
        return ((((int) binary[off]) &
                0x000000ff) == BOOLEAN_TRUE_CD);
    }

    /**
     * バイナリをbyte変換.
     *
     * 変換後のサイズは１です.
     *
     * @param src
     *            byte型をセットします.
     * @return byte[] 変換結果が格納されています.
     */
    public static final byte[] convertByte(final byte src) {
        byte[] ret = null;
        ret = new byte[1];
        ret[0] = (byte) src;
        return ret;
    }

    /**
     * バイナリをbyte変換.
     *
     * 変換後のサイズは１です.
     *
     * @param out
     *            変換した結果が格納します.
     * @param offset
     *            格納先のオフセットを設定します.
     * @param src
     *            byte型をセットします.
     */
    public static final void convertByte(final byte[] out, final int offset, final byte src) {
        out[offset] = (byte) src;
    }

    /**
     * バイナリからbyte変換.
     *
     * 変換するサイズは１バイトです.
     *
     * @param off
     *            取得するバイナリの開始位置を設定します.
     * @param binary
     *            取得するバイナリを設定します.
     * @return byte 変換した結果が格納されています.
     * @exception Exception
     *                例外.
     */
    public static final byte convertByte(final int off, final byte[] binary) throws Exception {
        return (byte) (binary[off]);
    }

    /**
     * バイナリをchar変換.
     *
     * 変換後のサイズは２です.
     *
     * @param src
     *            char型をセットします.
     * @return byte[] 変換結果が格納されています.
     */
    public static final byte[] convertChar(final char src) {
        byte[] ret = null;
        ret = new byte[2];
        // All multi-byte integer writers in this class use little-endian order: the low byte goes
        // at the lowest index.
        ret[0] = (byte) (src & 0x000000ff);
        ret[1] = (byte) ((src & 0x0000ff00) >> 8);
        return ret;
    }

    /**
     * バイナリをchar変換.
     *
     * 変換後のサイズは２です.
     *
     * @param out
     *            変換した結果が格納します.
     * @param offset
     *            格納先のオフセットを設定します.
     * @param src
     *            char型をセットします.
     */
    public static final void convertChar(final byte[] out, final int offset, final char src) {
        out[offset] = (byte) (src & 0x000000ff);
        out[offset + 1] = (byte) ((src & 0x0000ff00) >> 8);
    }

    /**
     * バイナリからChar変換.
     *
     * 変換するサイズはChar型分の２バイトです.
     *
     * @param off
     *            取得するバイナリの開始位置を設定します.
     * @param binary
     *            取得するバイナリを設定します.
     * @return char 変換した結果が格納されています.
     * @exception Exception
     *                例外.
     */
    public static final char convertChar(final int off, final byte[] binary) throws Exception {
        // Masking with 0xff stops sign extension of each byte before it is shifted and combined.
        return (char) (((((int) binary[off])) & 0x000000ff) |
                ((((int) binary[off + 1]) & 0x000000ff) << 8));
    }

    /**
     * バイナリをShort変換.
     *
     * 変換後のサイズは２です.
     *
     * @param src
     *            shor型をセットします.
     * @return byte[] 変換結果が格納されています.
     */
    public static final byte[] convertShort(final short src) {
        byte[] ret = null;
        ret = new byte[2];
        ret[0] = (byte) (src & 0x000000ff);
        ret[1] = (byte) ((src & 0x0000ff00) >> 8);
        return ret;
    }

    /**
     * バイナリをshort変換.
     *
     * 変換後のサイズは２です.
     *
     * @param out
     *            変換した結果が格納します.
     * @param offset
     *            格納先のオフセットを設定します.
     * @param src
     *            shor型をセットします.
     */
    public static final void convertShort(final byte[] out, final int offset, final short src) {
        out[offset] = (byte) (src & 0x000000ff);
        out[offset + 1] = (byte) ((src & 0x0000ff00) >> 8);
    }

    /**
     * バイナリからshort変換.
     *
     * 変換するサイズはShort型分の２バイトです.
     *
     * @param off
     *            取得するバイナリの開始位置を設定します.
     * @param binary
     *            取得するバイナリを設定します.
     * @return short 変換した結果が格納されています.
     * @exception Exception
     *                例外.
     */
    public static final short convertShort(final int off, final byte[] binary) throws Exception {
        // The int is built unsigned and then cut to 16 bits, so bytes 0xFF,0xFF give -1.
        return (short) (((((int) binary[off])) & 0x000000ff) |
                ((((int) binary[off + 1]) & 0x000000ff) << 8));
    }

    /**
     * バイナリをint変換.
     *
     * 変換後のサイズは４です.
     *
     * @param src
     *            int型をセットします.
     * @return byte[] 変換結果が格納されています.
     */
    public static final byte[] convertInt(final int src) {
        byte[] ret = null;
        ret = new byte[4];
        ret[0] = (byte) (src & 0x000000ff);
        ret[1] = (byte) ((src & 0x0000ff00) >> 8);
        ret[2] = (byte) ((src & 0x00ff0000) >> 16);
        // The arithmetic shift leaves ones above bit 7, but the byte cast keeps only the low 8
        // bits, so the stored byte is still correct.
        ret[3] = (byte) ((src & 0xff000000) >> 24);
        return ret;
    }

    /**
     * バイナリをint変換.
     *
     * 変換後のサイズは４です.
     *
     * @param out
     *            変換した結果が格納します.
     * @param offset
     *            格納先のオフセットを設定します.
     * @param src
     *            int型をセットします.
     */
    public static final void convertInt(final byte[] out, final int offset, final int src) {
        out[offset] = (byte) (src & 0x000000ff);
        out[offset + 1] = (byte) ((src & 0x0000ff00) >> 8);
        out[offset + 2] = (byte) ((src & 0x00ff0000) >> 16);
        out[offset + 3] = (byte) ((src & 0xff000000) >> 24);
    }

    /**
     * バイナリからint変換.
     *
     * 変換するサイズはint型分の４バイトです.
     *
     * @param off
     *            取得するバイナリの開始位置を設定します.
     * @param binary
     *            取得するバイナリを設定します.
     * @return int 変換した結果が格納されています.
     * @exception Exception
     *                例外.
     */
    public static final int convertInt(final int off, final byte[] binary) throws Exception {
        // Reads four bytes little-endian, the inverse of convertInt; bytes 0x78,0x56,0x34,0x12
        // give 0x12345678.
        return (((int) binary[off]) & 0x000000ff) |
                ((((int) binary[off + 1]) & 0x000000ff) << 8) |
                ((((int) binary[off + 2]) & 0x000000ff) << 16) |
                ((((int) binary[off + 3]) & 0x000000ff) << 24);
    }

    /**
     * バイナリをlong変換.
     *
     * 変換後のサイズは８です.
     *
     * @param src
     *            long型をセットします.
     * @return byte[] 変換結果が格納されています.
     */
    public static final byte[] convertLong(final long src) {
        byte[] ret = null;
        ret = new byte[8];
        ret[0] = (byte) ((src & 0x00000000000000ffL));
        ret[1] = (byte) ((src & 0x000000000000ff00L) >> 8);
        ret[2] = (byte) ((src & 0x0000000000ff0000L) >> 16);
        ret[3] = (byte) ((src & 0x00000000ff000000L) >> 24);
        ret[4] = (byte) ((src & 0x000000ff00000000L) >> 32);
        ret[5] = (byte) ((src & 0x0000ff0000000000L) >> 40);
        ret[6] = (byte) ((src & 0x00ff000000000000L) >> 48);
        // The mask is a long literal, so the shift keeps the top byte exactly after the byte cast.
        ret[7] = (byte) ((src & 0xff00000000000000L) >> 56);
        return ret;
    }

    /**
     * バイナリをlong変換.
     *
     * 変換後のサイズは８です.
     *
     * @param out
     *            変換した結果が格納します.
     * @param offset
     *            格納先のオフセットを設定します.
     * @param src
     *            long型をセットします.
     */
    public static final void convertLong(final byte[] out, final int offset, final long src) {
        out[offset] = (byte) ((src & 0x00000000000000ffL));
        out[offset + 1] = (byte) ((src & 0x000000000000ff00L) >> 8);
        out[offset + 2] = (byte) ((src & 0x0000000000ff0000L) >> 16);
        out[offset + 3] = (byte) ((src & 0x00000000ff000000L) >> 24);
        out[offset + 4] = (byte) ((src & 0x000000ff00000000L) >> 32);
        out[offset + 5] = (byte) ((src & 0x0000ff0000000000L) >> 40);
        out[offset + 6] = (byte) ((src & 0x00ff000000000000L) >> 48);
        out[offset + 7] = (byte) ((src & 0xff00000000000000L) >> 56);
    }

    /**
     * バイナリからlong変換.
     *
     * 変換するサイズは８バイトです.
     *
     * @param off
     *            取得するバイナリの開始位置を設定します.
     * @param binary
     *            取得するバイナリを設定します.
     * @return long 変換した結果が格納されています.
     * @exception Exception
     *                例外.
     */
    public static final long convertLong(final int off, final byte[] binary) throws Exception {
        // Each byte is widened to long before shifting; an int shift by 32 or more would wrap the
        // shift distance and corrupt the value.
        return (((long) binary[off]) & 0x00000000000000ffL) |
                ((((long) binary[off + 1]) & 0x00000000000000ffL) << 8) |
                ((((long) binary[off + 2]) & 0x00000000000000ffL) << 16) |
                ((((long) binary[off + 3]) & 0x00000000000000ffL) << 24) |
                ((((long) binary[off + 4]) & 0x00000000000000ffL) << 32) |
                ((((long) binary[off + 5]) & 0x00000000000000ffL) << 40) |
                ((((long) binary[off + 6]) & 0x00000000000000ffL) << 48) |
                ((((long) binary[off + 7]) & 0x00000000000000ffL) << 56);
    }

    /**
     * バイナリをfloat変換.
     *
     * 変換後のサイズは変動的なものです.
     *
     * @param src
     *            float値を格納します.
     * @return byte[] 変換結果が格納されています.
     */
    public static final byte[] convertFloat(final float src) {
        byte[] ret = null;
        String str = null;
        // Floats are stored as their decimal text packed two characters per byte, not as IEEE
        // bits, so the size depends on the text.
        str = "" + src;
        int len = str.length();
        // 先頭の長さ情報分の「２」が必要.
        len = ((len + 1) / 2) + 2;
        ret = new byte[len];
        convertFloatStringByBinary(ret, 0, str);
        str = null;
        return ret;
    }

    /**
     * バイナリをfloat変換.
     *
     * 前もって十分なサイズ確保されている必要があります.
     *
     * @param out
     *            変換した結果が格納されます.
     * @param offset
     *            格納先の格納位置を設定します.
     * @param src
     *            float値を格納します.
     * @return int 格納されたサイズが取得されます.
     */
    public static final int convertFloat(final byte[] out, final int offset, final float src) {
        // The caller must size out beforehand; the return value is the number of bytes written,
        // header included.
        return convertFloatStringByBinary(out, offset, "" + src);
    }

    /**
     * バイナリからfloat変換.
     *
     * @param off
     *            取得するバイナリの開始位置を設定します.
     * @param binary
     *            取得するバイナリを設定します.
     * @return float 変換した結果が格納されています.
     * @exception Exception
     *                例外.
     */
    public static final float convertFloat(final int off, final byte[] binary) throws Exception {
        // Text such as "NaN" or "Infinity" contains letters that pack
        // to 0x0f and read back as '?', so parsing then fails.
        return Float.parseFloat(convertFloatBinaryByString(null, off, binary));
    }

    /**
     * バイナリからFloat変換.
     *
     * Floatオブジェクトを確保して返します.
     *
     * @param off
     *            取得するバイナリの開始位置を設定します.
     * @param binary
     *            取得するバイナリを設定します.
     * @return Float 変換した結果が格納されています.
     * @exception Exception
     *                例外.
     */
    public static final Float convertFloatObject(final int off, final byte[] binary) throws Exception {
        // Same decoding as convertFloat, but it returns a boxed value.
        return new Float(convertFloatBinaryByString(null, off, binary));
    }

    /**
     * バイナリをdouble変換.
     *
     * 変換後のサイズは変動的なものです.
     *
     * @param src
     *            double値を格納します.
     * @return byte[] 変換結果が格納されています.
     */
    public static final byte[] convertDouble(final double src) {
        byte[] ret = null;
        String str = null;
        str = "" + src;
        int len = str.length();
        // 先頭の長さ情報分の「２」が必要.
        len = ((len + 1) / 2) + 2;
        ret = new byte[len];
        convertFloatStringByBinary(ret, 0, str);
        str = null;
        return ret;
    }

    /**
     * バイナリをdouble変換.
     *
     * 前もって十分なサイズ確保されている必要があります.
     *
     * @param out
     *            変換した結果が格納されます.
     * @param offset
     *            格納先の格納位置を設定します.
     * @param src
     *            double値を格納します.
     * @return int 格納されたサイズが取得されます.
     */
    public static final int convertDouble(final byte[] out, final int offset, final double src) {
        // The double text form from string concatenation is used, so the same letter problem
        // applies to non-finite values.
        return convertFloatStringByBinary(out, offset, "" + src);
    }

    /**
     * バイナリからdouble変換.
     *
     * @param off
     *            取得するバイナリの開始位置を設定します.
     * @param binary
     *            取得するバイナリを設定します.
     * @return double 変換した結果が格納されています.
     * @exception Exception
     *                例外.
     */
    public static final double convertDouble(final int off, final byte[] binary) throws Exception {
        return Double.parseDouble(convertFloatBinaryByString(null, off, binary));
    }

    /**
     * バイナリからDouble変換.
     *
     * Doubleオブジェクトを確保して返します.
     *
     * @param off
     *            取得するバイナリの開始位置を設定します.
     * @param binary
     *            取得するバイナリを設定します.
     * @return Double 変換した結果が格納されています.
     * @exception Exception
     *                例外.
     */
    public static final Double convertDoubleObject(final int off, final byte[] binary) throws Exception {
        return new Double(convertFloatBinaryByString(null, off, binary));
    }

    /**
     * バイナリをBigDecimal変換.
     *
     * 変換後のサイズは変動的なものです.
     *
     * @param src
     *            BigDecimal値を格納します.
     * @return byte[] 変換結果が格納されています.
     */
    public static final byte[] convertDecimal(final BigDecimal src) {
        byte[] ret = null;
        String str = null;
        // toString may use exponent notation; 'E' is packed with its own code.
        str = src.toString();
        int len = str.length();
        // 先頭の長さ情報分の「２」が必要.
        len = ((len + 1) / 2) + 2;
        ret = new byte[len];
        convertFloatStringByBinary(ret, 0, str);
        str = null;
        return ret;
    }

    /**
     * バイナリをBigDecimal変換.
     *
     * 前もって十分なサイズ確保されている必要があります.
     *
     * @param out
     *            変換した結果が格納されます.
     * @param offset
     *            格納先の格納位置を設定します.
     * @param src
     *            BigDecimal値を格納します.
     * @return int 格納されたサイズが取得されます.
     */
    public static final int convertDecimal(final byte[] out, final int offset, final BigDecimal src) {
        return convertFloatStringByBinary(out, offset, src.toString());
    }

    /**
     * バイナリからBigDecimal変換.
     *
     * @param off
     *            取得するバイナリの開始位置を設定します.
     * @param binary
     *            取得するバイナリを設定します.
     * @return BigDecimal 変換した結果が格納されています.
     * @exception Exception
     *                例外.
     */
    public static final BigDecimal convertDecimal(final int off, final byte[] binary) throws Exception {
        return new BigDecimal(convertFloatBinaryByString(null, off, binary));
    }

    /**
     * charエンコードの一括変換.
     *
     * @param src
     *            char[]を格納します.
     * @return byte[] 変換結果が格納されています.
     */
    public static final byte[] convertChars(final char[] src) {
        byte[] ret = null;
        final int len = src.length;
        // Two bytes per char, little-endian, in the same layout as convertChar.
        ret = new byte[len * 2];
        for (int i = 0, j = 0; i < len; i++, j += 2) {
            ret[j] = (byte) (src[i] & 0x000000ff);
            ret[j + 1] = (byte) ((src[i] & 0x0000ff00) >> 8);
        }
        return ret;
    }

    /**
     * char配列をバイナリ変換.
     *
     * 変換後のサイズはchar数の２倍です.
     *
     * @param out
     *            変換した結果が格納します.
     * @param offset
     *            格納先のオフセットを設定します.
     * @param src
     *            char配列をセットします.
     */
    public static final void convertChars(final byte[] out, final int offset, final char[] src) {
        final int len = src.length;
        // out must hold offset plus twice src.length bytes.
        for (int i = 0, j = offset; i < len; i++, j += 2) {
            out[j] = (byte) (src[i] & 0x000000ff);
            out[j + 1] = (byte) ((src[i] & 0x0000ff00) >> 8);
        }
    }

    /**
     * バイナリからchar配列変換.
     *
     * @param off
     *            取得するバイナリの開始位置を設定します.
     * @param length
     *            byteのlengthを設定します.
     * @param binary
     *            取得するバイナリを設定します.
     * @return char[] 変換した結果が格納されています.
     * @exception Exception
     *                例外.
     */
    public static final char[] convertChars(final int off, final int length, final byte[] binary) throws Exception {
        char[] ret = null;
        // length is a byte count and must be positive and even; an odd length, a null array or
        // zero length is rejected below.
        if (binary != null && length > 0 && (length & 0x00000001) != 1) {
            ret = new char[length / 2];
            final int len = length + off;
            for (int i = off, j = 0; i < len; i += 2, j++) {
                ret[j] = (char) (((((int) binary[i]) & 0x000000ff) |
                        ((((int) binary[i + 1]) & 0x000000ff) << 8)));
            }
            return ret;
        }
        // データが不正な場合.
        if ((length & 0x00000001) == 1) {
            // Odd length is reported separately from the other bad-argument cases.
            throw new IllegalArgumentException("length長は不正です");
        }
        throw new IllegalArgumentException("引数は不正です");
    }

    /**
     * 文字列をバイナリ変換.
     *
     * @param src
     *            srcがセットされます.
     * @return byte[] 変換結果が格納されています.
     */
    public static final byte[] convertString(final String src) throws Exception {
        // CHARSET is "UTF8", a name Java accepts as an alias for UTF-8.
        return src.getBytes(CHARSET);
    }

    /**
     * 文字列をバイナリ変換.
     *
     * 但し、文字列の文字エンコードはutf8で設定されます.
     *
     * @param out
     *            変換結果が格納されます.
     * @param offset
     *            格納先のオフセット場所を設定します.
     * @param src
     *            srcが設定されます.
     * @return int 返還後のサイズを取得します.
     */
    public static final int convertString(final byte[] out, final int offset, final String src) throws Exception {
        byte[] tmp = null;
        tmp = src.getBytes(CHARSET);
        final int ret = tmp.length;
        // out must have room for the whole encoded length from offset, or arraycopy throws.
        System.arraycopy(tmp, 0, out, offset, ret);
        return ret;
    }

    /**
     * バイナリから文字列へ変換.
     *
     * バイナリはUTF8の文字エンコード変換バイナリです.
     *
     * @param off
     *            対象バイナリの開始位置を設定します.
     * @param length
     *            lengtを設定します.
     * @param binary
     *            変換対象のバイナリを設定します.
     * @return String 変換結果が格納されています.
     */
    public static final String convertString(final int off, final int length, final byte[] binary) throws Exception {
        byte[] bin = null;
        String ret = null;
        // Zero length throws rather than returning an empty string.
        if (binary != null && length > 0) {
            bin = new byte[length];
            System.arraycopy(binary, off, bin, 0, length);
            ret = new String(bin, CHARSET);
            return ret;
        }
        // データが不正な場合.
        throw new IllegalArgumentException("引数は不正です");
    }

    // 対象の文字列を私属の変換バイナリに変換して登録処理.
    private static final int convertFloatStringByBinary(
            final byte[] out, final int off, final String data) {
        byte dat;
        int len = data.length();
        // １バイトに２文字格納するためのデータ長.
        int ret = ((len + 1) / 2);
        // The two-byte little-endian header holds the count of packed data bytes, not characters.
        out[off] = (byte) (ret & 0x000000ff);
        out[off + 1] = (byte) ((ret & 0x0000ff00) >> 8);
        int j = off + 2;
        for (int i = 0; i < len; i++) {
            dat = cnvCharByNumBin(data.charAt(i));
            // Even indices fill the low nibble and odd indices the high nibble, so "1.5" packs as
            // 0xD2 then 0x06.
            if ((i & 0x00000001) == 0) {
                // 奇数番目の場合はbit0～bit3を設定.
                out[j] = (byte) (dat & 0x0000000f);
            } else {
                // 偶数番目の場合はbit4～bit7を設定.
                out[j] |= (byte) (((dat & 0x0000000f) << 4));
                j++;
            }
        }
        // Bytes written, header included, matching the size convertFloat allocates.
        return ret + 2;
    }

    /**
     * バイナリからFloat[変換]用変換.
     *
     * 変換されたバイナリサイズは戻り値に格納しません.
     *
     * @param out
     *            変換後のbinaryのサイズ値が格納される場所を設定します. nullにするとサイズ値は格納されません.
     * @param off
     *            対象となるバイナリのオフセット位置を設定します.
     * @param binary
     *            変換対象のバイナリを設定します.
     * @return String Float用の文字列が取得されます.
     * @exception Exception
     *                例外.
     */
    public static final String convertFloatBinaryByString(
            final int[] out, final int off, final byte[] binary)
            throws Exception {
        StringBuilder buf = null;
        if (binary != null && binary.length > 0) {
            // 文字列にして復元処理.
            buf = new StringBuilder();
            char dat;
            int one;
            // The header gives the count of data bytes; each byte yields up to two characters, low
            // nibble first.
            int len = (((int) binary[off]) & 0x000000ff) |
                    ((((int) binary[off + 1]) & 0x000000ff) << 8);
            // サイズを取得.
            if (out != null) {
                // out[0] receives the data byte count read from the header, without the two header
                // bytes.
                out[0] = len;
            }
            for (int i = 0, j = off + 2; i < len; i++, j++) {
                one = ((int) binary[j]) & 0x000000ff;
                // 奇数番目の場合はbit0～bit3を取得.
                dat = cnvNumBinByChar((byte) (one & 0x0000000f));
                // Nibble 0 never comes from the encoder, since digits start at 1, so it marks the
                // end of the padding in an odd-length string.
                if (dat == ENDCHAR) {
                    break;
                }
                buf.append(dat);
                // 偶数番目の場合はbit4～bit7を取得.
                dat = cnvNumBinByChar(((byte) ((one & 0x000000f0) >> 4)));
                if (dat == ENDCHAR) {
                    break;
                }
                buf.append(dat);
            }
            return buf.toString();
        }
        // データが不正な場合.
        throw new IllegalArgumentException("引数は不正です");
    }

    // 文字を数値バイナリに変換.
    private static final byte cnvCharByNumBin(final char cd) {
        byte ret;
        switch (cd) {
        case '.':
            // Codes start at 1 so that 0 stays free as the terminator nibble.
            ret = 0x0d;
            break;
        case '0':
            ret = 0x01;
            break;
        case '1':
            ret = 0x02;
            break;
        case '2':
            ret = 0x03;
            break;
        case '3':
            ret = 0x04;
            break;
        case '4':
            ret = 0x05;
            break;
        case '5':
            ret = 0x06;
            break;
        case '6':
            ret = 0x07;
            break;
        case '7':
            ret = 0x08;
            break;
        case '8':
            ret = 0x09;
            break;
        case '9':
            ret = 0x0a;
            break;
        case '+':
            ret = 0x0b;
            break;
        case '-':
            ret = 0x0c;
            break;
        case 'E':
            ret = 0x0e;
            break;
        default:
            // Any character outside digits, sign, point and exponent packs as 0x0f and decodes as '?'.
            ret = 0x0f;
            break;
        }
        return ret;
    }

    // 数値バイナリを文字に変換.
    private static final char cnvNumBinByChar(final byte cd) {
        char ret;
        switch (cd) {
        // 0 is the padding terminator written for odd-length text.
        case 0x0:
            ret = ENDCHAR;
            break;
        case 0x01:
            ret = '0';
            break;
        case 0x02:
            ret = '1';
            break;
        case 0x03:
            ret = '2';
            break;
        case 0x04:
            ret = '3';
            break;
        case 0x05:
            ret = '4';
            break;
        case 0x06:
            ret = '5';
            break;
        case 0x07:
            ret = '6';
            break;
        case 0x08:
            ret = '7';
            break;
        case 0x09:
            ret = '8';
            break;
        case 0x0a:
            ret = '9';
            break;
        case 0x0b:
            ret = '+';
            break;
        case 0x0c:
            ret = '-';
            break;
        case 0x0d:
            ret = '.';
            break;
        case 0x0e:
            ret = 'E';
            break;
        default:
            // Unknown codes, including 0x0f, become '?', so the parsers fail on them.
            ret = '?';
            break;
        }
        return ret;
    }

}

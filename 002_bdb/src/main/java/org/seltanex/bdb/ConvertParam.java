package org.seltanex.bdb;

import java.math.BigDecimal;

/**
 * {@literal Bdbオブジェクト内で利用する変換パラメータ.}
 *
 */
abstract class ConvertParam {

	private ConvertParam() {
	}

	// 固定長サイズ.
	public static final String CHARSET = "UTF8";
	/**
	 * A zero nibble decodes to this end marker. It stops the float string decoding.
	 */
	private static final char ENDCHAR = (char) 0;
	private static final int BOOLEAN_TRUE_CD = 1;
	private static final int BOOLEAN_FALSE_CD = 0;
	public static final int LENGTH_BOOLEAN = 1;
	public static final int LENGTH_BYTE = 1;
	public static final int LENGTH_CHAR = 2;
	public static final int LENGTH_SHORT = 2;
	public static final int LENGTH_INT = 4;
	public static final int LENGTH_LONG = 8;

	/**
	 * booleanを変換.
	 *
	 * @param value
	 *            booleanが設定されます.
	 * @return byte[] 変換されたデータが設定されます.
	 */
	public static final byte[] convertBoolean(boolean value) {
		byte[] ret = (byte[]) null;
		ret = new byte[1];
		// true is stored as 1 and false as 0. When decoding, only the value 1 is read as true.
		ret[0] = (byte) ((value == true) ? BOOLEAN_TRUE_CD : BOOLEAN_FALSE_CD);
		return ret;
	}

	/**
	 * booleanを変換.
	 *
	 * @param out
	 *            出力先が設定されます.
	 * @param value
	 *            booleanが設定されます.
	 */
	public static final void convertBoolean(byte[] out, int offset, boolean value) {
		out[offset] = (byte) ((value == true) ? BOOLEAN_TRUE_CD
				: BOOLEAN_FALSE_CD);
	}

	/**
	 * boolean型で取得.
	 *
	 * @param off
	 *            オフセット値が設定されます.
	 * @param binary
	 *            対象のbyte配列が設定されます.
	 * @return boolean booleanが返されます.
	 */
	public static final boolean convertBoolean(int off, byte[] binary) throws Exception {
		// The byte is masked to 0..255, so any value other than 1 decodes as false.
		return (((int) binary[off]) & 0x000000ff) == BOOLEAN_TRUE_CD;
	}

	/**
	 * byteを変換.
	 *
	 * @param value
	 *            byteが設定されます.
	 * @return byte[] 変換されたデータが設定されます.
	 */
	public static final byte[] convertByte(byte value) {
		byte[] ret = (byte[]) null;
		ret = new byte[1];
		ret[0] = value;
		return ret;
	}

	/**
	 * byteを変換.
	 *
	 * @param out
	 *            出力先が設定されます.
	 * @param value
	 *            byteが設定されます.
	 */
	public static final void convertByte(byte[] out, int offset, byte value) {
		out[offset] = value;
	}

	/**
	 * 8ビット値を取得.
	 *
	 * @param off
	 *            オフセット値が設定されます.
	 * @param binary
	 *            対象のbyte配列が設定されます.
	 * @return byte byteが返されます.
	 */
	public static final byte convertByte(int off, byte[] binary)
			throws Exception {
		return binary[off];
	}

	/* =======================================================. */
	/**
	 * charを変換.
	 *
	 * @param value
	 *            charが設定されます.
	 * @return byte[] 変換されたデータが設定されます.
	 */
	public static final byte[] convertChar(char value) {
		byte[] ret = (byte[]) null;
		ret = new byte[2];
		// Multi-byte values are written little-endian, with the lowest byte first. For example,
		// the char 0x1234 becomes {0x34, 0x12}.
		ret[0] = (byte) (value & 0x000000ff);
		ret[1] = (byte) ((value & 0x0000ff00) >> 8);
		return ret;
	}

	/**
	 * charを変換.
	 *
	 * @param out
	 *            出力先が設定されます.
	 * @param value
	 *            charが設定されます.
	 */
	public static final void convertChar(byte[] out, int offset, char value) {
		out[offset] = (byte) (value & 0x000000ff);
		out[offset + 1] = (byte) ((value & 0x0000ff00) >> 8);
	}

	/**
	 * 16ビット値[char]を取得.
	 *
	 * @param off
	 *            オフセット値が設定されます.
	 * @param binary
	 *            対象のbyte配列が設定されます.
	 * @return char charが返されます.
	 */
	public static final char convertChar(int off, byte[] binary) throws Exception {
		// The bytes are masked before they are combined, so sign extension of a byte cannot set
		// the high bits.
		return (char) ((((int) binary[off]) & 0x000000ff)
				| ((((int) binary[off + 1]) & 0x000000ff) << 8));
	}

	/* =======================================================. */
	/*
	 * value - 格納対象データ(short).
	 *
	 * 返り値 : 16ビット固定値(short).
	 */
	/**
	 * shortを変換.
	 *
	 * @param value
	 *            shortが設定されます.
	 * @return byte[] 変換されたデータが設定されます.
	 */
	public static final byte[] convertShort(short value) {
		byte[] ret = (byte[]) null;
		ret = new byte[2];
		ret[0] = (byte) (value & 0x000000ff);
		ret[1] = (byte) ((value & 0x0000ff00) >> 8);
		return ret;
	}

	/**
	 * shortを変換.
	 *
	 * @param out
	 *            出力先が設定されます.
	 * @param value
	 *            shortが設定されます.
	 */
	public static final void convertShort(byte[] out, int offset, short value) {
		out[offset] = (byte) (value & 0x000000ff);
		out[offset + 1] = (byte) ((value & 0x0000ff00) >> 8);
	}

	/**
	 * 16ビット値[short]を取得.
	 *
	 * @param off
	 *            オフセット値が設定されます.
	 * @param binary
	 *            対象のbyte配列が設定されます.
	 * @return short short値が返されます.
	 */
	public static final short convertShort(int off, byte[] binary)
			throws Exception {
		return (short) ((((int) binary[off]) & 0x000000ff)
				| ((((int) binary[off + 1]) & 0x000000ff) << 8));
	}

	/* =======================================================. */
	/*
	 * value - 格納対象データ(int).
	 *
	 * 返り値 : 32ビット固定値(int).
	 */
	/**
	 * intを変換.
	 *
	 * @param value
	 *            intが設定されます.
	 * @return byte[] 変換されたデータが設定されます.
	 */
	public static final byte[] convertInt(int value) {
		byte[] ret = (byte[]) null;
		ret = new byte[4];
		ret[0] = (byte) (value & 0x000000ff);
		ret[1] = (byte) ((value & 0x0000ff00) >> 8);
		ret[2] = (byte) ((value & 0x00ff0000) >> 16);
		// The top byte comes out right after the cast to byte, even though the int shift keeps the
		// sign.
		ret[3] = (byte) ((value & 0xff000000) >> 24);
		return ret;
	}

	/**
	 * intを変換.
	 *
	 * @param out
	 *            出力先が設定されます.
	 * @param offset
	 *            バッファ位置が設定されます.
	 * @param value
	 *            intが設定されます.
	 */
	public static final void convertInt(byte[] out, int offset, int value) {
		out[offset] = (byte) (value & 0x000000ff);
		out[offset + 1] = (byte) ((value & 0x0000ff00) >> 8);
		out[offset + 2] = (byte) ((value & 0x00ff0000) >> 16);
		out[offset + 3] = (byte) ((value & 0xff000000) >> 24);
	}

	/**
	 * 32ビット値[int]を取得.
	 *
	 * @param off
	 *            オフセット値が設定されます.
	 * @param binary
	 *            対象のbyte配列が設定されます.
	 * @return int int値が返されます.
	 */
	public static final int convertInt(int off, byte[] binary) throws Exception {
		return (((int) binary[off]) & 0x000000ff)
				| ((((int) binary[off + 1]) & 0x000000ff) << 8)
				| ((((int) binary[off + 2]) & 0x000000ff) << 16)
				| ((((int) binary[off + 3]) & 0x000000ff) << 24);
	}

	/* =======================================================. */
	/*
	 * value - 格納対象データ(long).
	 *
	 * 返り値 : 64ビット固定値(long).
	 */
	/**
	 * longを変換.
	 *
	 * @param value
	 *            longが設定されます.
	 * @return byte[] 変換されたデータが設定されます.
	 */
	public static final byte[] convertLong(long value) {
		byte[] ret = (byte[]) null;
		ret = new byte[8];
		// The low-byte mask has no L suffix, but an int 0xff widened to long is still 0xff, so the
		// result is the same.
		ret[0] = (byte) (value & 0x00000000000000ff);
		ret[1] = (byte) ((value & 0x000000000000ff00l) >> 8);
		ret[2] = (byte) ((value & 0x0000000000ff0000l) >> 16);
		ret[3] = (byte) ((value & 0x00000000ff000000l) >> 24);
		ret[4] = (byte) ((value & 0x000000ff00000000l) >> 32);
		ret[5] = (byte) ((value & 0x0000ff0000000000l) >> 40);
		ret[6] = (byte) ((value & 0x00ff000000000000l) >> 48);
		ret[7] = (byte) ((value & 0xff00000000000000l) >> 56);
		return ret;
	}

	/**
	 * longを変換.
	 *
	 * @param out
	 *            出力先が設定されます.
	 * @param offset
	 *            バッファ位置が設定されます.
	 * @param value
	 *            longが設定されます.
	 */
	public static final void convertLong(byte[] out, int offset, long value) {
		out[offset] = (byte) (value & 0x00000000000000ff);
		out[offset + 1] = (byte) ((value & 0x000000000000ff00l) >> 8);
		out[offset + 2] = (byte) ((value & 0x0000000000ff0000l) >> 16);
		out[offset + 3] = (byte) ((value & 0x00000000ff000000l) >> 24);
		out[offset + 4] = (byte) ((value & 0x000000ff00000000l) >> 32);
		out[offset + 5] = (byte) ((value & 0x0000ff0000000000l) >> 40);
		out[offset + 6] = (byte) ((value & 0x00ff000000000000l) >> 48);
		out[offset + 7] = (byte) ((value & 0xff00000000000000l) >> 56);
	}

	/**
	 * 64ビット値[long]を取得.
	 *
	 * @param off
	 *            オフセット値が設定されます.
	 * @param binary
	 *            対象のbyte配列が設定されます.
	 * @return long long値が返されます.
	 */
	public static final long convertLong(int off, byte[] binary) throws Exception {
		// Each byte is widened to long and masked before the shift. Shifting by 32 or more needs
		// the long type.
		return (((long) binary[off]) & 0x00000000000000ffl)
				| ((((long) binary[off + 1]) & 0x00000000000000ffl) << 8)
				| ((((long) binary[off + 2]) & 0x00000000000000ffl) << 16)
				| ((((long) binary[off + 3]) & 0x00000000000000ffl) << 24)
				| ((((long) binary[off + 4]) & 0x00000000000000ffl) << 32)
				| ((((long) binary[off + 5]) & 0x00000000000000ffl) << 40)
				| ((((long) binary[off + 6]) & 0x00000000000000ffl) << 48)
				| ((((long) binary[off + 7]) & 0x00000000000000ffl) << 56);
	}

	/* =======================================================. */
	/*
	 * value - 格納対象データ(float).
	 *
	 * 返り値 : 浮動小数点文字列にしたデータ.
	 */
	/**
	 * floatを変換.
	 *
	 * @param value
	 *            floatが設定されます.
	 * @return byte[] 変換されたデータが設定されます.
	 */
	public static final byte[] convertFloat(float value) {
		byte[] ret = (byte[]) null;
		String text = null;
		// Floats are stored as their decimal text, packed two characters per byte, after a 2-byte
		// count.
		text = String.valueOf(value);
		int len = text.length();
		// The size is 2 header bytes plus one byte per two characters. For example, "1.5" is 3
		// characters, which needs 2 packed bytes plus 2, for 4 bytes in total.
		len = ((len + 1) / 2) + 2;
		ret = new byte[len];
		convertFloatStringByBinary(ret, 0, text);
		text = null;
		return ret;
	}

	/**
	 * floatを変換.
	 *
	 * @param out
	 *            出力先が設定されます.
	 * @param offset
	 *            バッファ位置が設定されます.
	 * @param value
	 *            floatが設定されます.
	 * @return int 出力されたバイナリサイズが返されます.
	 */
	public static final int convertFloat(byte[] out, int offset, float value) {
		// The caller's buffer must have ((length of text + 1) / 2) + 2 bytes free from offset. The
		// return value is that size.
		return convertFloatStringByBinary(out, offset, String.valueOf(value));
	}

	/**
	 * 浮動小数点文字列から[float]に変換.
	 *
	 * @param off
	 *            オフセット値が設定されます.
	 * @param binary
	 *            対象のbyte配列が設定されます.
	 * @return float 浮動小数点が返されます.
	 */
	public static final float convertFloat(int off, byte[] binary)
			throws Exception {
		return Float.parseFloat(
				convertFloatBinaryByString(null, off, binary));
	}

	/**
	 * 浮動小数点文字列から[Float]に変換.
	 *
	 * @param off
	 *            オフセット値が設定されます.
	 * @param binary
	 *            対象のbyte配列が設定されます.
	 * @return Float 浮動小数点が返されます.
	 */
	public static final Float convertFloatObject(int off, byte[] binary)
			throws Exception {
		// This decodes the same packed text as convertFloat but returns a boxed value.
		return new Float(convertFloatBinaryByString(null, off, binary));
	}

	/* =======================================================. */
	/*
	 * value - 格納対象データ(double).
	 *
	 * 返り値 : 浮動小数点文字列にしたデータ.
	 */
	/**
	 * doubleを変換.
	 *
	 * @param value
	 *            doubleが設定されます.
	 * @return byte[] 変換されたデータが設定されます.
	 */
	public static final byte[] convertDouble(double value) {
		byte[] ret = (byte[]) null;
		String text = null;
		text = String.valueOf(value);
		int len = text.length();
		len = ((len + 1) / 2) + 2;
		ret = new byte[len];
		convertFloatStringByBinary(ret, 0, text);
		text = null;
		return ret;
	}

	/**
	 * doubleを変換.
	 *
	 * @param out
	 *            出力先が設定されます.
	 * @param offset
	 *            バッファ位置が設定されます.
	 * @param value
	 *            doubleが設定されます.
	 * @return int 出力されたバイナリサイズが返されます.
	 */
	public static final int convertDouble(byte[] out, int offset, double value) {
		return convertFloatStringByBinary(out, offset, String.valueOf(value));
	}

	/**
	 * 浮動小数点文字列から[double]に変換.
	 *
	 * @param off
	 *            オフセット値が設定されます.
	 * @param binary
	 *            対象のbyte配列が設定されます.
	 * @return double 浮動小数点が返されます.
	 */
	public static final double convertDouble(int off, byte[] binary)
			throws Exception {
		return Double.parseDouble(
				convertFloatBinaryByString(null, off, binary));
	}

	/**
	 * 浮動小数点文字列から[Double]に変換.
	 *
	 * @param off
	 *            オフセット値が設定されます.
	 * @param binary
	 *            対象のbyte配列が設定されます.
	 * @return Double 浮動小数点が返されます.
	 */
	public static final Double convertDoubleObject(int off, byte[] binary)
			throws Exception {
		return new Double(convertFloatBinaryByString(null, off, binary));
	}
	/* =======================================================. */
	/**
	 * BigDecimalの変換.
	 *
	 * @param value
	 *            格納対象データ[BigDecimal]が設定されます.
	 * @return byte[] 浮動小数点文字列にしたデータが返されます.
	 */
	public static final byte[] convertDecimal(BigDecimal value) {
		byte[] ret = (byte[]) null;
		String text = null;
		// toString can give exponent notation. An 'E' is stored with its own code and reads
		// back as 'E', so new BigDecimal can parse such text.
		text = value.toString();
		int len = text.length();
		len = ((len + 1) / 2) + 2;
		ret = new byte[len];
		convertFloatStringByBinary(ret, 0, text);
		text = null;
		return ret;
	}

	/**
	 * BigDecimalの変換.
	 *
	 * @param out
	 *            出力先が設定されます.
	 * @param offset
	 *            バッファ位置が設定されます.
	 * @param value
	 *            BigDecimalが設定されます.
	 * @return int 出力されたバイナリサイズが返されます.
	 */
	public static final int convertDecimal(byte[] out, int offset,
			BigDecimal value) {
		return convertFloatStringByBinary(out, offset, value.toString());
	}

	/**
	 * BigDecimalの変換.
	 *
	 * @param off
	 *            オフセット値が設定されます.
	 * @param binary
	 *            対象のbyte配列が設定されます.
	 * @return BigDecimal 浮動小数点が設定されます.
	 */
	public static final BigDecimal convertDecimal(int off, byte[] binary)
			throws Exception {
		return new BigDecimal(convertFloatBinaryByString(null, off, binary));
	}

	/* =======================================================. */
	/**
	 * char配列[char[]]を変換.
	 *
	 * @param value
	 *            char[]が設定されます.
	 * @return byte[] 変換されたデータが設定されます.
	 */
	public static final byte[] convertChars(char[] value) {
		byte[] ret = (byte[]) null;
		int len = value.length;
		// Each char takes two little-endian bytes, so 3 chars need 6 bytes.
		ret = new byte[len * 2];
		for (int i = 0, j = 0; i < len; i++, j += 2) {
			ret[j] = (byte) (value[i] & 0x000000ff);
			ret[j + 1] = (byte) ((value[i] & 0x0000ff00) >> 8);
		}
		return ret;
	}

	/**
	 * 文字列[char[]]を変換.
	 *
	 * @param out
	 *            出力先が設定されます.
	 * @param offset
	 *            バッファ位置が設定されます.
	 * @param value
	 *            char[]が設定されます.
	 */
	public static final void convertChars(byte[] out, int offset, char[] value) {
		int len = value.length;
		// out must have value.length * 2 bytes free from offset.
		for (int i = 0, j = offset; i < len; i++, j += 2) {
			out[j] = (byte) (value[i] & 0x000000ff);
			out[j + 1] = (byte) ((value[i] & 0x0000ff00) >> 8);
		}
	}

	/**
	 * 文字列[char[]]を取得.
	 *
	 * @param off
	 *            オフセット値が設定されます.
	 * @param length
	 *            利用文字[byte]数が設定されます.
	 * @param binary
	 *            対象のbyte配列が設定されます.
	 * @return char[] char値が返されます.
	 */
	public static final char[] convertChars(int off, int length,
			byte[] binary) throws Exception {
		char[] ret = (char[]) null;
		// length is a byte count. It must be positive and even, so 6 bytes give 3 chars.
		if (binary == null || length <= 0 || (length & 1) == 1) {
			if ((length & 1) == 1) {
				throw new IllegalArgumentException("length長は不正です");
			}
			throw new IllegalArgumentException("引数は不正です");
		}
		ret = new char[length / 2];
		int len = length + off;
		for (int i = off, j = 0; i < len; i += 2, j++) {
			ret[j] = (char) ((((int) binary[i]) & 0x000000ff)
					| ((((int) binary[i + 1]) & 0x000000ff) << 8));
		}
		return ret;
	}

	/* =======================================================. */
	/*
	 * value - 格納対象データ(文字列).
	 *
	 * 返り値 : CHARSET固定のbyte配列.
	 */
	/**
	 * 文字列を変換.
	 *
	 * @param value
	 *            文字列が設定されます.
	 * @return byte[] 変換されたデータが設定されます.
	 */
	public static final byte[] convertString(String value) throws Exception {
		// Strings are stored as UTF-8 with no length prefix. The reader must be given the byte
		// length.
		return value.getBytes(CHARSET);
	}

	/**
	 * 文字列を変換.
	 *
	 * @param out
	 *            出力先が設定されます.
	 * @param offset
	 *            バッファ位置が設定されます.
	 * @param value
	 *            文字列が設定されます.
	 */
	public static final int convertString(byte[] out, int offset, String value)
			throws Exception {
		byte[] tmp = (byte[]) null;
		tmp = value.getBytes(CHARSET);
		int ret = tmp.length;
		// out must have room for the whole encoded string from offset. The return value is the
		// number of bytes written.
		System.arraycopy(tmp, 0, out, offset, ret);
		return ret;
	}

	/**
	 * 文字列を取得.
	 *
	 * @param off
	 *            オフセット値が設定されます.
	 * @param binary
	 *            対象のbyte配列が設定されます.
	 * @return String 文字列が返されます.
	 */
	public static final String convertString(int off, int length,
			byte[] binary) throws Exception {
		byte[] bin = (byte[]) null;
		String ret = null;
		// An empty string cannot be read back here, because a length of 0 is rejected.
		if (binary == null || length <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		bin = new byte[length];
		System.arraycopy(binary, off, bin, 0, length);
		ret = new String(bin, CHARSET);
		return ret;
	}

	/* =======================================================. */
	/*
	 * off - 格納するオフセット位置.
	 * out - 格納するデータ.
	 * data - 格納対象の浮動小数点文字列.
	 *
	 * 返り値 : 格納した byte 数.
	 */
	private static final int convertFloatStringByBinary(
			byte[] out, int off, String data) {
		int len = data.length();
		int j = off;
		byte dat;
		// ret is the count of packed bytes and is stored in a 2-byte little-endian header. The
		// text must be at most 131070 characters to fit.
		int ret = ((len + 1) / 2);
		out[j] = (byte) (ret & 0x000000ff);
		out[j + 1] = (byte) ((ret & 0x0000ff00) >> 8);
		j += 2;
		for (int i = 0; i < len; i++) {
			dat = cnvCharByNumBin(data.charAt(i));
			// Even positions go into the low nibble of a new byte, and odd positions go into the
			// high nibble of the same byte. After that the method moves to the next byte.
			if ((i & 0x00000001) == 0x00000000) {
				// Assigning to the low nibble clears the high nibble. When the length is odd, that
				// zero high nibble is read back as the end marker.
				out[j] = (byte) (dat & 0x0f);
			} else {
				out[j] |= (byte) ((dat & 0x0f) << 4);
				j++;
			}
		}
		// The return value counts the packed bytes plus the 2-byte header.
		return ret + 2;
	}

	/*
	 * binary - 対象のbinary.
	 * out - 格納されたbyte数(サイズは１設定)が返されます.
	 *
	 * 返り値 : 浮動小数点文字列.
	 */
	/**
	 * bin配列から文字列に変換.
	 *
	 * @param out
	 *            対象の out がセットされます(１サイズで良いです).
	 * @param off
	 *            オフセット値が設定されます.
	 * @param binary
	 *            対象のbinary.
	 * @return String 変換されたデータが設定されます.
	 */
	public static final String convertFloatBinaryByString(int[] out, int off,
			byte[] binary) throws Exception {
		StringBuilder buf = null;
		char dat;
		if (binary == null || binary.length <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		buf = new StringBuilder();
		int j = off;
		// This reads the packed-byte count from the 2-byte header. out[0] receives that count and
		// not the header size.
		int len = (((int) binary[j]) & 0x000000ff)
				| ((((int) binary[j + 1]) & 0x000000ff) << 8);
		int one;
		if (out != null) {
			out[0] = len;
		}
		j += 2;
		for (int i = 0; i < len; i++) {
			one = ((int) binary[j]) & 0x000000ff;
			dat = cnvNumBinByChar((byte) (one & 0x0f));
			// A zero nibble ends the text early. This is how an odd-length string shows where it
			// ends.
			if (dat == ENDCHAR) {
				break;
			}
			buf.append(dat);
			dat = cnvNumBinByChar((byte) ((one & 0xf0) >> 4));
			if (dat == ENDCHAR) {
				break;
			}
			buf.append(dat);
			j++;
		}
		return buf.toString();
	}

	/*
	 * cd - 変換対象の文字.
	 *
	 * 返り値 : byte.
	 */
	/**
	 * {@literal 数字と記号の変換（ニブル表現）.}
	 *
	 * @param cd
	 *            cd がセットされます.
	 * @return byte 変換されたコードが返されます.
	 */
	private static final byte cnvCharByNumBin(char cd) {
		byte ret;
		switch (cd) {
		case '0':
			// Each digit is stored as its value plus 1, so 0 never holds a character and can only
			// be the end marker.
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
		case '.':
			ret = 0x0d;
			break;
		case 'E':
			ret = 0x0e;
			break;
		default:
			// Any character not listed here gets the code 0x0f and is read back as '?'.
			ret = 0x0f;
			break;
		}
		return ret;
	}

	/**
	 * 数字と記号の変換（バイナリ値）.
	 *
	 * @param cd
	 *            cd がセットされます.
	 * @return char 変換されたコードが返されます.
	 */
	private static final char cnvNumBinByChar(byte cd) {
		char ret;
		switch (cd) {
		case 0x00:
			ret = (char) '\0';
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
			ret = '?';
			break;
		}
		return ret;
	}
}

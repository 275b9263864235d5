/*
 * Scrambles a byte range in place under a 32-byte private key held by each instance and a 32-byte
 * public key that is passed in or generated for each call. encryption and analysis both build a
 * 32-byte key from MD5 of the public key and SHA1 of the private key. code32To256 expands that key
 * to a 256-byte table, cnv256 rewrites the table, and cnvBinary rotates and XOR-NOTs the caller's
 * bytes against it. The step number from getStepNo picks the rotations; encryption returns it, and
 * analysis must be given it back and checks it against the data. The publicKey array and the step
 * code are instance state that each call overwrites, so calls running at the same time on one
 * instance interfere. Static helpers also turn a user/password pair or any string into a 32-byte
 * key.
 */
package org.seltanex.util;

import java.io.IOException;
import java.security.MessageDigest;

/**
 * 暗号化.
 */
public class Encryption {

	/** CHARSET. */
	private static final String CHARSET = "UTF8";

	/** 暗号キー: ステップ用マスク. **/
	private static final int STEP_MASK = 0x7f;

	/** 暗号キー: ステップ用逆判定マスク. **/
	private static final int STEP_IF_MASK = 0x02;

	/** 暗号キー: 32byte の暗号キーを 256 のキーに変換する時の基本単位. **/
	private static final int CODE32_TO_CODE256CNV = 256;

	/** 暗号化の戻り用プライベートキー(プレースホルダ値). **/
	private static final byte[] BACK_PRIVATE_KEY = new byte[32];

	/** MessageDigest: MD5. **/
	private static final String MD5_DIGEST = "MD5";

	/** MessageDigest: SHA1. **/
	private static final String SHA1_DIGEST = "SHA1";

	/** MD5 のレングス. **/
	private static final int MD5_LENGTH = 0x10;

	/**
	 * ステップ番号をチェックする時のマスク.
	 */
	public static final int CHECK_STEPMASK = 0xff;

	/** 有効ステップなし. **/
	public static final int NOT_STEP = -1;

	/** 暗号キーの固定長さ. **/
	public static final int ENCRYPION_KEY_LENGTH = 0x20;

	/** ステップ文字の長さ. **/
	public static final int STEP_CODE_LENGTH = 1;

	/** 逆マスク用. **/
	private static final int[] MASK_ARRAY = new int[] { 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c,
			0x0d, 0x0e, 0x0f,
			0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x1b, 0x1c,
			0x1d, 0x1e, 0x1f, 0x01 };

	/**
	 * Upper-case hex digits indexed by a nibble value from 0 to 15; convertBinaryTo16String reads
	 * it twice for each byte.
	 */
	protected static final char[] convert10To16 = new char[] {
			'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'
	};

	/** このオブジェクト専用のプライベートキー. **/
	private final byte[] privateKey = new byte[ENCRYPION_KEY_LENGTH];

	/** このオブジェクト専用のパブリックキー. **/
	private final byte[] publicKey = new byte[ENCRYPION_KEY_LENGTH];

	/** エンコード側のステップコード. **/
	private int encryptonStepCode = 0;

	/**
	 * コンストラクタ.
	 */
	public Encryption() {
		// The no-argument form only resets state, so the private key is whatever BACK_PRIVATE_KEY
		// holds until create(byte[]) is called.
		create();
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param privateKey
	 * @exception Exception
	 *                例外.
	 */
	public Encryption(final byte[] privateKey) throws Exception {
		// Keys that are null or not exactly ENCRYPION_KEY_LENGTH bytes are rejected with
		// IllegalArgumentException; the bytes are copied, so later changes to the caller's array
		// do not affect this instance.
		create(privateKey);
	}

	/**
	 * Resets the private key and the step code when the object is collected.
	 */
	@Override
	protected final void finalize() throws Exception {
		clear();
	}

	/**
	 * 生成.
	 */
	public final void create() {
		clear();

	}

	/**
	 * 生成.
	 * 
	 * @param privateKey
	 * @exception Exception
	 *                例外.
	 */
	public final void create(final byte[] privateKey) throws Exception {
		// Validation runs before clear(), so an invalid key leaves the current key and step code
		// untouched.
		if(privateKey == null ||
				privateKey.length != ENCRYPION_KEY_LENGTH) {
			throw new IllegalArgumentException("対象のプライベートキーは不正です");
		}
		clear();
		System.arraycopy(privateKey, 0, this.privateKey, 0, ENCRYPION_KEY_LENGTH);
	}

	/**
	 * 情報クリア.
	 */
	public final void clear() {
		// Overwrites the private key array in place rather than replacing it, so references
		// returned by getSettingPrivateKey see the change.
		System.arraycopy(BACK_PRIVATE_KEY, 0, privateKey, 0, ENCRYPION_KEY_LENGTH);
		// -1 lies outside the 0x80 to 0xff range that getStepNo produces, so it marks that no step
		// code has been set since the reset.
		encryptonStepCode = NOT_STEP;
	}

	/**
	 * 暗号化.
	 * 
	 * @param key
	 *            byte[] を設定した場合は暗号用のキーをここに設定します.
	 * @param binary
	 *            変換対象の情報が格納されます.
	 * @param offset
	 *            変換対象のオフセット値が設定されます.
	 * @param size
	 *            変換対象のサイズが設定されます.
	 * @return int ステップコードが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public final int encryption(final byte[] key, final byte[] binary, final int offset, final int size)
			throws Exception {
		// Scrambles binary[offset, offset+size) in place and returns a step code from 0x80 to
		// 0xff, which analysis needs later together with the public key. With key null a new
		// public key is generated into publicKey; otherwise the first 32 bytes of key are copied
		// there, so key must hold at least 32 bytes. The step is computed from the bytes before
		// they are changed.
		byte[] baseKey = null;
		byte[] code32Key = null;
		byte[] cd32 = null;
		byte[] cd256 = null;
		int step;

		// Ranges past the end of the array are rejected here; size 0 still needs offset to index
		// an existing byte, because getStepNo reads the middle byte.
		if (binary == null || offset < 0 || size < 0 || (binary.length < (offset + size))) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// code32Key is the instance's publicKey array itself, so the key used for this call stays
		// readable through getSettingPublicKey afterwards.
		code32Key = this.publicKey;
		try {

			// パブリックキーを取得.
			if (key == null) {
				// createPublicKey fills publicKey directly; baseKey gets a separate copy for
				// getStepNo.
				createPublicKey(code32Key);
				baseKey = new byte[ENCRYPION_KEY_LENGTH];
				System.arraycopy(code32Key, 0, baseKey, 0, ENCRYPION_KEY_LENGTH);
			} else {
				baseKey = key;
				System.arraycopy(key, 0, code32Key, 0, ENCRYPION_KEY_LENGTH);
			}

			// 32byteのプライベートキーを暗号化します.
			cd32 = encryptionEncryptionKey(code32Key, this.privateKey);

			// 暗号化した32byteのプライベートキーを256byteに拡張変換します.
			cd256 = code32To256(cd32);
			cd32 = null;

			// 暗号化条件用のステップNoを取得します.
			step = getStepNo(baseKey, binary, offset, size);
			// The full step code is recorded and returned, but only its low seven bits seed
			// cnv256; for example 0xC5 is stored as 0xC5 and 0x45 is passed on.
			this.encryptonStepCode = (step & 0xff);
			step &= STEP_MASK;

			// プライベートキーのステップ変換で暗号化.
			step = cnv256(cd256, this.privateKey, step);

			// バイナリ変換を行います.
			cnvBinary(binary, offset, size, cd256, step);
		} catch (RuntimeException re) {
			throw re;
		} finally {
			baseKey = null;
			cd32 = null;
			cd256 = null;
			code32Key = null;
		}
		return this.encryptonStepCode;
	}

	/**
	 * 解析.
	 * 
	 * 暗号情報を解析します.
	 * 
	 * @param key
	 *            byte[] を設定した場合は暗号用のキーをここに設定します.
	 * @param step
	 *            変換時のステップNoが設定されます.
	 * @param binary
	 *            変換対象の情報が格納されます.
	 * @param offset
	 *            変換対象のオフセット値が設定されます.
	 * @param size
	 *            変換対象のサイズが設定されます.
	 * @exception Exception
	 *                例外.
	 */
	public final void analysis(final byte[] key, final int step, final byte[] binary, final int offset, final int size)
			throws Exception {
		// Runs the same key expansion and in-place byte transform as encryption, using the
		// caller's public key and the step code that encryption returned. It then recomputes
		// getStepNo over the transformed bytes and requires a match with the low byte of step. key
		// is mandatory here because a generated key cannot be rebuilt, and it must hold at least
		// 32 bytes.
		int setStep;
		int checkStep;
		byte[] code32Key = null;
		byte[] cd32 = null;
		byte[] cd256 = null;

		if (key == null || binary == null ||
				offset < 0 || size < 0 || binary.length < offset + size) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// Overwrites this instance's publicKey with the caller's key before use.
		code32Key = this.publicKey;
		try {

			// 暗号キーをセット.
			System.arraycopy(key, 0, code32Key, 0, ENCRYPION_KEY_LENGTH);

			// 32byteの変換用暗号キーを生成します.
			cd32 = encryptionEncryptionKey(code32Key, this.privateKey);

			// 暗号化した32byteの変換用暗号キーを256byteに拡張変換します.
			cd256 = code32To256(cd32);
			cd32 = null;

			// 暗号化条件用のステップNoを取得します.
			setStep = (int) (step & 0xff);
			// Only the low seven bits feed cnv256, just as encryption masked its step with
			// STEP_MASK before the same call.
			checkStep = (int) (step & 0x7f);
			checkStep = cnv256(cd256, this.privateKey, checkStep);

			// バイナリ変換を行います.
			cnvBinary(binary, offset, size, cd256, checkStep);

			// ステップ番号を取得します.
			checkStep = getStepNo(key, binary, offset, size);
			cd32 = null;
			cd256 = null;

			// encryption computed its step from the bytes before transforming them, while this
			// check recomputes it from the bytes after, so a match means this output gives the
			// same step as that input. On a mismatch binary has already been changed in place, and
			// the step code keeps its previous value.
			if (setStep != (checkStep & 0xff)) {
				throw new IOException("解析対象条件(setStep:" + setStep + " : checkStep:" + checkStep + ")は一致しません");
			}
		} catch (IOException io) {
			throw io;
		} catch (RuntimeException re) {
			throw re;
		} catch (Exception e) {
			throw e;
		} finally {
			cd32 = null;
			cd256 = null;
		}

		// Step設定.
		this.encryptonStepCode = setStep;

	}

	/**
	 * ユーザ＆パスワードキー作成.
	 * 
	 * @param user
	 *            ユーザを設定します.
	 * @param passwd
	 *            パスワードを設定します.
	 * @return byte[] 作成されたキーが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public static final byte[] getUserPasswdByKey(String user, String passwd) throws Exception {
		// Surrounds the user and the password with fixed markers and turns the result into a
		// 32-byte key with convertStringByCode32Key. For example, user "a" with a null or empty
		// password becomes "-uSer+a+PasSwD-nOpASSwoRd". user may be empty but not null.
		StringBuilder buf;
		byte[] ret = null;
		if (user == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		try {
			// ユーザ＆パスワードキーを作成.
			buf = new StringBuilder();
			buf.append("-uSer+");
			buf.append(user);
			buf.append("+PasSwD-");
			buf.append(passwd == null || passwd.length() <= 0 ? "nOpASSwoRd" : passwd);
			ret = convertStringByCode32Key(buf.toString());
		} catch (Exception e) {
			throw e;
		}
		return ret;
	}

	/**
	 * 文字列からコード32暗号生成.
	 * 
	 * @param string
	 *            暗号化対象の文字列を設定します.
	 * @return byte[] この処理で暗号化されたキーが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public static final byte[] convertStringByCode32Key(final String string) throws Exception {
		// Derives a 32-byte key from a non-empty string. The SHA1 digest of its UTF-8 bytes is
		// rendered as upper-case hex ASCII, which drives a step number and then several rounds of
		// position-dependent mixing into ret. All the work uses local arrays and static tables, so
		// no instance is needed.
		byte[] code = null;
		byte[] ret = null;
		if (string == null || string.length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		int[] mask_ary = MASK_ARRAY;
		try {
			// SHA1でdigest情報を生成します.
			code = Digest.convertBinary(SHA1_DIGEST, string.getBytes(CHARSET));

			// digest情報を16進数文字列のバイナリに変換.
			code = convertBinaryToUnicodeBinary(code, 0, code.length);

			// ステップ番号を作成します.
			int len = code.length;
			// The hex bytes serve as both the data and the key for getStepNo, so there must be at
			// least 32 of them; a 20-byte SHA1 digest gives 40.
			int step = getStepNo(code, code, 0, len);

			// 変換文字Noを取得し、変換文字番号でステップを加算または減算.
			step = (len & STEP_IF_MASK) != 0 ? step - len : step + len;
			// With 40 hex bytes, 40 & STEP_IF_MASK is 0, so len is added; a step of 0x90 (144)
			// becomes 184, and originStep keeps that low byte, 184, for the whole mix.
			int originStep = step & 0x000000ff;

			// 32byteの変換用暗号キーを取得.
			ret = new byte[32];
			// ret starts as a copy of BACK_PRIVATE_KEY, and then each byte has step plus its index
			// added, wrapped to a byte.
			System.arraycopy(BACK_PRIVATE_KEY, 0, ret, 0, ENCRYPION_KEY_LENGTH);

			// ステップによる変換編集を行う
			int i = 0;
			for (; i < ENCRYPION_KEY_LENGTH; i++) {
				ret[i] = (byte) (((ret[i] & 0xff) + step + i) & 0x000000ff);
			}

			// ステップ条件での変換を行う.
			int now;
			int no;
			int k;
			int ba;
			int before;
			int ctype;
			int type = 0;
			// The round count is the low five bits of the step: 184 & 31 gives 24 rounds, and a
			// step whose low five bits are zero skips the mixing entirely.
			int stepLen = step & 31;
			int stepMask = 31;
			before = originStep;
			for (int stepRoop = 0; stepRoop < stepLen; stepRoop++) {
				now = 0;
				no = 0;
				// Each round starts writing at a different position of ret, and ctype restarts
				// from the current step's low three bits; step itself is narrowed inside the loop
				// and carries into the next round.
				k = (stepRoop & stepMask);
				ctype = step & 7;

				// 解析実行.
				for (; now < len; now++, no++) {
					// no cycles from 0 to 7 over the hex bytes and picks which of the eight
					// formulas mixes the current byte into ctype; k then passes through
					// MASK_ARRAY, which keeps the write index inside ret after k++ passes 31.
					no &= 7;

					// マスク配列から書き込み位置を取得.
					k = mask_ary[k];

					// 処理位置ごとのアルゴリズムで値を加算し、演算タイプを取得.
					switch (no) {
					// Each case adds a masked byte to ctype and extracts a type from 0 to 3.
					// Because 1 + ~x equals -x in two's complement, those cases compute ctype
					// minus step or minus originStep. Cases 0, 3 and 7 can only yield 0 or 2.
					case 0:
						type = ((ctype += (~code[now] & 0xfe)) + 1 + ~step) & 0x20;
						type >>= 4;
						break;
					case 1:
						type = ((ctype += (code[now] & 0xdf)) ^ originStep) & 0x60;
						type >>= 5;
						break;
					case 2:
						type = ((ctype += (~code[now] & 0x7f)) + 1 + ~step) & 0x18;
						type >>= 3;
						break;
					case 3:
						type = ((ctype += (~code[now] & 0xfb)) ^ step) & 0x02;
						break;
					case 4:
						type = ((ctype += (code[now] & 0xef)) + 1 + ~originStep) & 0xc0;
						type >>= 6;
						break;
					case 5:
						type = ((ctype += (~code[now] & 0xbf)) + (step)) & 0x06;
						type >>= 1;
						break;
					case 6:
						type = ((ctype += (code[now] & 0xf7)) + 1 + ~step) & 0x0c;
						type >>= 2;
						break;
					default:
						type = ((ctype += (~code[now] & 0xfd)) + (originStep)) & 0x20;
						type >>= 4;
						break;
					}

					// ステップ条件を変換.
					step = (step & ctype) & 7;

					// ctype: 累積値.
					// now: 処理位置.
					// step: 次のステップ値.
					// before: ひとつ前の処理結果.
					ba = (byte) flipCode((byte) (ctype & 0xff), step);

					// ステップの中で演算を行う
					switch (type) {
					// Every type from 0 to 3 has a case, so each position updates ret[k] exactly
					// once. Before this, step was narrowed to (step & ctype) & 7 to choose the
					// flipCode rotation, and ba holds the rotated ctype cast to a byte, so it can
					// be negative.
					case 0:
						ret[k] += ((~ret[k] & 0xff) + (~ba));
						break;
					case 1:
						ret[k] += (((ret[k] & 0xff) ^ ba) + originStep);
						break;
					case 2:
						ret[k] += (ret[k] + (ba & 0xff));
						break;
					case 3:
						ret[k] += (ret[k] + (~ba & 0xff) + originStep);
						break;
					}

					// ひとつ前の処理結果を退避.
					ba = before;

					// 戻り値をbyteに戻す.
					before = (int) (ret[k]&0xff);
					// The stored byte is the average of the fresh mix and the value left by the
					// previous position; halving the sum of two values from 0 to 255 always fits a
					// byte. before keeps the unaveraged mix for the next position.
					ret[k] = (byte) (((ret[k]&0xff) + ba) >> 1);

					// 次の処理.
					k++;
				}
			}
			return ret;
		} catch (Exception e) {
			ret = null;
			throw e;
		} finally {
			code = null;
		}
	}

	/**
	 * 新しくパブリックキーを取得.
	 * 
	 * @return byte[] パブリックキーが返されます.
	 */
	public static final byte[] getPublicKey() {
		// Returns a new 32-byte array filled by createPublicKey, independent of any instance.
		byte[] ret = null;
		ret = new byte[Encryption.ENCRYPION_KEY_LENGTH];
		createPublicKey(ret);
		return ret;
	}

	/**
	 * プライベートキーを返す.
	 */
	public final byte[] getSettingPrivateKey() {
		// Returns the live internal array, not a copy; writing into it changes the key this
		// instance uses.
		return privateKey;
	}

	/**
	 * パブリックキーを返す.
	 */
	public final byte[] getSettingPublicKey() {
		// Also the live array, which encryption and analysis overwrite on each call; read it right
		// after encryption to keep the key that analysis will need.
		return publicKey;
	}

	/**
	 * エンコード時のステップコードが返されます.
	 */
	public final int getStepCode() {
		// Returns 0x80 to 0xff after encryption or a matching analysis, and NOT_STEP after clear.
		return encryptonStepCode;
	}

	/**
	 * ランダムなパブリックキーを生成.
	 * 
	 * @param cd32
	 *            byte[] 格納されます.
	 */
	public static final void createPublicKey(final byte[] cd32) {
		// Fills the caller's array in place from RandSngl; only arrays of exactly 32 bytes are
		// accepted.
		if(cd32 == null || cd32.length != Encryption.ENCRYPION_KEY_LENGTH) {
			throw new IllegalArgumentException("引数は不正です");
		}
		RandSngl.getInstance().next(cd32);
	}

	/**
	 * バイナリ変換.
	 * 
	 * @param key
	 *            キーが設定されます.
	 * @param no
	 *            処理Noが設定されます.
	 * @param pause
	 *            対象のバイト情報が設定されます.
	 * @return byte 変換後の情報が返されます.
	 */
	private static final byte convert(final byte[] key, final int no, final byte pause) {
		byte ret;
		// Both parity branches compute the bitwise NOT of key[no] XOR pause; for example, key byte
		// 0x0F with 0x3C gives ~0x33 = 0xCC.
		switch (no & 1) {
		case 0:
			ret = (byte) ((key[no] ^ pause));
			ret = (byte) ~(ret);
			break;
		case 1:
			ret = (byte) ((key[no] ^ pause));
			ret = (byte) ~(ret);
			break;
		default:
			ret = (byte) 0xff;
		}
		return ret;
	}

	/**
	 * 暗号化キーを作成(32byteのプライベートキーを暗号化).
	 * 
	 * md5&sha1で暗号化します.
	 * 
	 * @param cd32
	 *            暗号伸展対象32byteキーを指定.
	 * @param pri32Key
	 *            32byte の対象のキーブロックが設定されます.
	 * @return byte[] 変換後の暗号キーが返されます(32byte).
	 * @exception Exception
	 *                例外.
	 */
	private static final byte[] encryptionEncryptionKey(final byte[] cd32, final byte[] pri32Key) throws Exception {
		byte[] low = null;
		byte[] hight = null;
		byte[] ret = null;
		int len;
		int k;
		int i;
		int j;

		// md5 処理
		low = Digest.convertBinary(MD5_DIGEST, cd32);

		// sha1 処理
		hight = Digest.convertBinary(SHA1_DIGEST, pri32Key);

		// md5 と sha1 の内容を掛け合わせる
		ret = new byte[32];
		// low gives one byte per pass and ret takes two, so ret is filled exactly when low has the
		// 16 bytes of an MD5 digest. Even positions mix low[i] with cd32[j]; odd positions mix the
		// SHA1 bytes with low read backwards through k, so only the first 16 SHA1 bytes are used.
		len = low.length;
		i = 0;
		j = 0;
		k = (len-1);
		for (; i < len; i++) {
			ret[j] = convert(low, i, cd32[j]);
			ret[j + 1] = convert(hight, i, low[k]);
			j += 2;
			k--;
		}

		return ret;
	}

	/**
	 * 32byte暗号キーを256byteに拡張変換を行う.
	 * 
	 * @param key
	 *            32byte の対象のキーブロックが設定されます.
	 * @return byte[] 変換後の256情報が返されます.
	 */
	private static final byte[] code32To256(final byte[] key) {
		byte[] binary = null;
		byte[] tmp = null;
		MessageDigest md = null;

		try {
			binary = new byte[256];
			int next;
			int i;
			int j;
			int k;
			int io;

			// 32byte暗号キーを256byteに変換.
			next = 0;
			k = 0;
			io = 1;
			j = 31;

			// Pairs key bytes (1,2) through (30,31), giving thirty pairs of eight outputs that
			// fill binary[0..239]; each output is a byte-wide window of the 16-bit pair shifted
			// right by 0 to 7 bits.
			for (; io < j; io++) {
				// 隣り合う2byteを組み合わせて処理.
				next = ((int) key[io] << 8) & 0xff00 | (int) key[io + 1];
				binary[k] = (byte) (next & 0xff);
				binary[k + 1] = (byte) ((next & 0x01fe) >> 1);
				binary[k + 2] = (byte) ((next & 0x03fc) >> 2);
				binary[k + 3] = (byte) ((next & 0x07f8) >> 3);
				binary[k + 4] = (byte) ((next & 0x0ff0) >> 4);
				binary[k + 5] = (byte) ((next & 0x1fe0) >> 5);
				binary[k + 6] = (byte) ((next & 0x3fc0) >> 6);
				binary[k + 7] = (byte) ((next & 0x7f80) >> 7);
				k += 8;
			}

			// 最終番は 31 番目と 0 番目の情報を使う.
			next = ((int) key[j] << 8) & 0xff00 | (int) key[0];
			// The last pair wraps around, combining key[31] with key[0] into binary[240..247];
			// key[0] is used only here.
			binary[k] = (byte) (next & 0xff);
			binary[k + 1] = (byte) ((next & 0x01fe) >> 1);
			binary[k + 2] = (byte) ((next & 0x03fc) >> 2);
			binary[k + 3] = (byte) ((next & 0x07f8) >> 3);
			binary[k + 4] = (byte) ((next & 0x0ff0) >> 4);
			binary[k + 5] = (byte) ((next & 0x1fe0) >> 5);
			binary[k + 6] = (byte) ((next & 0x3fc0) >> 6);
			binary[k + 7] = (byte) ((next & 0x7f80) >> 7);

			// MD5で拡張して、256byteに合わせます.
			md = MessageDigest.getInstance(MD5_DIGEST);
			i = 0;
			j = MD5_LENGTH;
			io = CODE32_TO_CODE256CNV;

			// Starting at offset 16, each of the fifteen passes digests the 16 bytes at j and
			// writes the MD5 result over those same bytes, so positions 16 to 255 are all replaced
			// while the first 16 keep their window values.
			for (; j < io; i++) {

				// digest処理.
				md.update(binary, j, MD5_LENGTH);
				tmp = md.digest();

				// 書き込み用位置を取得.
				k = tmp.length;
				// Trims the last copy so that it cannot write past CODE32_TO_CODE256CNV; with
				// 16-byte steps from 16 the length stays 16.
				k = ((j + k) >= io) ? (io - j) : k;

				// 書き込み.
				System.arraycopy(tmp, 0, binary, j, k);

				// 次の位置へ.
				md.reset();
				j += k;
			}
		} catch (Exception ee) {
			// Any failure prints the stack trace and returns null instead of throwing.
			ee.printStackTrace();
			binary = null;
		} finally {
			tmp = null;
			md = null;
		}
		return binary;
	}

	/**
	 * バイナリ情報を16進数文字列のバイナリに変換.
	 * 
	 * @param binary
	 *            対象のバイナリ情報を設定します.
	 * @param offset
	 *            変換対象のオフセット値が設定されます.
	 * @param size
	 *            変換対象のサイズが設定されます.
	 * @return byte[] 変換後の情報が返されます.
	 */
	private static final byte[] convertBinaryToUnicodeBinary(final byte[] binary, final int offset, final int size)
			throws Exception {
		// Each input byte becomes two ASCII hex characters, which UTF-8 encodes as one byte each,
		// so the result is twice size.
		String tmp = convertBinaryTo16String(binary, offset, size);
		return tmp.getBytes(CHARSET);
	}

	/**
	 * ステップ番号を取得.
	 * 
	 * @param publicKey
	 *            パブリックキーが設定されます.
	 * @param binary
	 *            変換対象の情報が格納されます.
	 * @param offset
	 *            変換対象のオフセット値が設定されます.
	 * @param size
	 *            変換対象のサイズが設定されます.
	 * @return int ステップ番号が返されます.
	 */
	private static final int getStepNo(final byte[] publicKey, final byte[] binary, final int offset, final int size) {
		// Produces a value from 0x80 to 0xff from sampled data bits and the key's bits. The
		// sampling stride, 1 to 4, comes from the low two bits of the key byte chosen by the low
		// five bits of the middle data byte. So publicKey needs at least 32 bytes, and
		// binary[offset + size/2] must exist.
		int i;
		int addCd;
		int bin;
		int ret = 0;
		int len = offset + size;
		int z = 0;

		// 対象バイナリの位置から変換用ステップ情報を取得.
		addCd = publicKey[(int) (binary[offset + (size / 2)] & 0x1f)] & 0x03;
		addCd++;

		i = offset;
		// Each sampled byte adds its count of zero bits plus its distance z from offset, masked to
		// a byte. For example, stride 1 over 0xF0 then 0x00 adds 4 + 0 and then 8 + 1, giving 13.
		for (; i < len; i += addCd, z += addCd) {

			bin = ~(binary[i]) & 0xff;
			ret += (bin & 0x01);
			ret += ((bin & 0x02) >> 1);
			ret += ((bin & 0x04) >> 2);
			ret += ((bin & 0x08) >> 3);
			ret += ((bin & 0x10) >> 4);
			ret += ((bin & 0x20) >> 5);
			ret += ((bin & 0x40) >> 6);
			ret += ((bin & 0x80) >> 7);

			// 処理した分を追加.
			ret += (z & 0xff);
		}

		// パブリックキーのステップ値を合算または減算.
		if ((ret & 0x01) == 0) {

			// 偶数の場合は加算.
			i = 0;
			// An even total adds, and an odd total subtracts, a count for each of the 32 key
			// bytes: its one bits if the byte is odd, or its zero bits if the byte is even.
			for (; i < ENCRYPION_KEY_LENGTH; i++) {

				bin = (publicKey[i] & 0x01) == 0 ? (~publicKey[i]) & 0xff : publicKey[i] & 0xff;
				ret += (bin & 0x01);
				ret += ((bin & 0x02) >> 1);
				ret += ((bin & 0x04) >> 2);
				ret += ((bin & 0x08) >> 3);
				ret += ((bin & 0x10) >> 4);
				ret += ((bin & 0x20) >> 5);
				ret += ((bin & 0x40) >> 6);
				ret += ((bin & 0x80) >> 7);
			}
		} else {

			// 奇数の場合は減算.
			i = 0;
			for (; i < ENCRYPION_KEY_LENGTH; i++) {

				bin = (publicKey[i] & 0x01) == 0 ? (~publicKey[i]) & 0xff : publicKey[i] & 0xff;
				ret -= (bin & 0x01);
				ret -= ((bin & 0x02) >> 1);
				ret -= ((bin & 0x04) >> 2);
				ret -= ((bin & 0x08) >> 3);
				ret -= ((bin & 0x10) >> 4);
				ret -= ((bin & 0x20) >> 5);
				ret -= ((bin & 0x40) >> 6);
				ret -= ((bin & 0x80) >> 7);
			}
		}
		// 反転して0x80のビットを立てる.
		ret = ((~ret) | 0x80) & 0xff;
		// ret has just been inverted, with bit 7 forced on and only the low byte kept: 13 becomes
		// 0xF2, and a negative total such as -3 becomes 2 | 0x80 = 0x82.
		return ret;
	}

	/**
	 * 256byteの変換処理.
	 * 
	 * @param code256
	 *            256byteの変換情報が設定されます.
	 * @param def32
	 *            キーバイト情報が格納されます.
	 * @param step
	 *            ステップNoが格納されます.
	 * @return int 変換後のステップNoが返されます.
	 */
	private static final int cnv256(final byte[] code256, final byte[] def32, final int step) {
		// Rewrites code256 in place, one byte per position, with the key bytes of def32 reused in
		// turn. nowStep is ANDed with each table byte and kept within 0 to 7, so it can only clear
		// bits; its final value seeds cnvBinary.
		int nowStep = (int) (step & Encryption.STEP_MASK);
		int len = 256;
		int i = 0;
		int j = 0;
		for (; i < len; i++) {
			// ステップによる調整.
			nowStep = (int) ((nowStep & (int) (code256[i])) & 7);
			// ビット位置を移動させる.
			code256[i] = (byte) flipCode((int) (code256[i]), nowStep);
			// キーでXor, Notする.
			code256[i] = convert(def32, j, code256[i]);
			// j wraps at 32, so def32 is used eight times over the 256 bytes.
			j = (j + 1) & 31;
		}
		// 返す。
		return nowStep;
	}

	/**
	 * バイナリ変換.
	 * 
	 * @param binary
	 *            変換対象の情報が格納されます.
	 * @param offset
	 *            変換対象のオフセット値が設定されます.
	 * @param size
	 *            変換対象のサイズが設定されます.
	 * @param code256
	 *            256byteの変換情報が設定されます.
	 * @param step
	 *            ステップNoが格納されます.
	 */
	private static final void cnvBinary(final byte[] binary, final int offset, final int size, final byte[] code256,
			final int step) {
		// Uses the same per-byte scheme as cnv256 on the caller's range, with the 256-byte table
		// supplying both the step mask and the XOR key. j restarts at 0 on every call and wraps at
		// 256, so byte offset+256 uses the same table entry as byte offset.
		int nowStep = (int) step;
		int len = offset + size;
		int i = offset;
		int j = 0;
		for (; i < len; i++) {
			// ステップによる調整.
			nowStep = (int) (((nowStep & (int) (code256[j] & 0xff)) & 7));
			// ビット位置を移動させる.
			binary[i] = (byte) flipCode((int) (binary[i]), nowStep);
			// キーでXor, Notする.
			binary[i] = convert(code256, j, binary[i]);
			j = (j + 1) & 0xff;
		}
	}

	/**
	 * byteのビット並び変え(暗号化用).
	 * 
	 * @param pause
	 *            ビット並び変え対象のバイトを設定します.
	 * @param step
	 *            ビット並びのステップを設定します.
	 * @return int 変換されたbyte値が返されます.
	 */
	protected static final int flipCode(final int pause, int step) {
		int ret;
		// Rotates the low eight bits by an amount picked by step's low three bits; the trailing
		// comments give the equivalent left-rotation count. For example, step 1 on 0x81 rotates
		// right by two and gives 0x60. Step 0 returns pause unchanged, including any sign bits
		// above bit 7.
		switch (step & 0x07) {
		case 1: // 6
			ret = (((pause & 0x03) << 6) & 0xc0) | (((pause & 0xfc) >> 2) & 0x3f);
			break;
		case 2: // 2
			ret = (((pause & 0x3f) << 2) & 0xfc) | (((pause & 0xc0) >> 6) & 0x03);
			break;
		case 3: // 7
			ret = (((pause & 0x01) << 7) & 0x80) | (((pause & 0xfe) >> 1) & 0x7f);
			break;
		case 4: // 4
			ret = (((pause & 0x0f) << 4) & 0xf0) | (((pause & 0xf0) >> 4) & 0x0f);
			break;
		case 5: // 1
			ret = (((pause & 0x7f) << 1) & 0xfe) | (((pause & 0x80) >> 7) & 0x01);
			break;
		case 6: // 5
			ret = (((pause & 0x07) << 5) & 0xe0) | (((pause & 0xf8) >> 3) & 0x1f);
			break;
		case 7: // 3
			ret = (((pause & 0x1f) << 3) & 0xf8) | (((pause & 0xe0) >> 5) & 0x07);
			break;
		default:
			// そのまま.
			ret = pause;
			break;
		}
		return ret;
	}

	/**
	 * byteのビット並び変え(複合化用)(0x3f).
	 * 
	 * ビット並び変えを複合化.
	 * 
	 * @param byte4
	 *            変換されるbyte4個を設定します.
	 * @return int 変換されたビット４個が返されます.
	 */
	protected static final int flipBit0x3f(int byte4) {
		// Reverses the order of bits 0 to 5 and keeps bits 6 and 7, so bit 0 moves to bit 5 and
		// bit 5 to bit 0; applying it twice restores the input.
		return (byte4 & 0x40) | (byte4 & 0x80) | ((byte4 & 0x01) << 5) & 0x20 | ((byte4 & 0x02) << 3) & 0x10
				| ((byte4 & 0x04) << 1) & 0x08 | (((byte4 & 0x08) >> 1) & 0x04)
				| (((byte4 & 0x10) >> 3) & 0x02) | (((byte4 & 0x20) >> 5) & 0x01);
	}

	/**
	 * byteのビット並び変え(複合化用)(0x3c).
	 * 
	 * ビット並び変えを複合化.
	 * 
	 * @param byte4
	 *            変換されるbyte4個を設定します.
	 * @return int 変換されたビット４個が返されます.
	 */
	protected static final int flipBit0x3c(int byte4) {
		// Reverses bits 2 to 5 among themselves and keeps bits 0, 1, 6 and 7; it is its own
		// inverse.
		return (byte4 & 0x01) | (byte4 & 0x02) | (byte4 & 0x40) | (byte4 & 0x80) | ((byte4 & 0x04) << 3) & 0x20
				| ((byte4 & 0x08) << 1) & 0x10 | (((byte4 & 0x10) >> 1) & 0x08)
				| (((byte4 & 0x20) >> 3) & 0x04);
	}

	/**
	 * byteのビット並び変え(複合化用)(0xc3).
	 * 
	 * ビット並び変えを複合化.
	 * 
	 * @param byte4
	 *            変換されるbyte4個を設定します.
	 * @return int 変換されたビット４個が返されます.
	 */
	protected static final int flipBit0xc3(int byte4) {
		// Swaps bit 0 with bit 7 and bit 1 with bit 6, keeping bits 2 to 5; it is its own inverse.
		return (byte4 & 0x04) | (byte4 & 0x08) | (byte4 & 0x10) | (byte4 & 0x20) | ((byte4 & 0x01) << 7) & 0x80
				| ((byte4 & 0x02) << 5) & 0x40 | (((byte4 & 0x40) >> 5) & 0x02)
				| (((byte4 & 0x80) >> 7) & 0x01);
	}

	/**
	 * byteのビット並び変え(複号化用)(0xff).
	 * 
	 * ビット並び変えを複合化.
	 * 
	 * @param byte4
	 *            変換されるbyte4個を設定します.
	 * @return int 変換されたビット４個が返されます.
	 */
	protected static final int flipBit0xff(int byte4) {
		// Reverses all eight bits, so 0x01 becomes 0x80 and 0x0F becomes 0xF0; it is its own
		// inverse.
		return ((byte4 & 0x01) << 7) & 0x80 | ((byte4 & 0x02) << 5) & 0x40 | ((byte4 & 0x04) << 3) & 0x20
				| ((byte4 & 0x08) << 1) & 0x10 | (((byte4 & 0x10) >> 1) & 0x08) | (((byte4 & 0x20) >> 3) & 0x04)
				| (((byte4 & 0x40) >> 5) & 0x02) | (((byte4 & 0x80) >> 7) & 0x01);
	}

	/**
	 * バイナリ情報を16進数の文字列に変換.
	 * 
	 * @param binary
	 *            変換対象のバイナリ情報を設定します.
	 * @param offset
	 *            変換対象のオフセット値が設定されます.
	 * @param length
	 *            変換対象のサイズが設定されます.
	 * @return String 16進数の文字列が返されます.
	 */
	private static final String convertBinaryTo16String(final byte[] binary, final int offset, final int length) {
		char[] cnv = null;
		StringBuilder buf = null;
		String ret = null;
		try {
			cnv = convert10To16;
			buf = new StringBuilder();
			int tmp;
			int i = offset;
			int len = offset + length;
			for (; i < len; i++) {
				// The mask makes negative bytes produce two digits; for example, (byte)0xAB gives
				// 'A' then 'B'.
				tmp = binary[i] & 0xff;
				buf.append(cnv[(int) ((tmp&0xf0) >> 4)]);
				buf.append(cnv[(int) (tmp&0xf)]);
			}
			ret = buf.toString();
		} catch (Exception e) {
			// Any failure, such as a range past the end of the array, yields a single space
			// instead of an exception.
			ret = " ";
		} finally {
			buf = null;
		}
		return ret;
	}

}

/*
 * Implements a symmetric byte cipher whose output is the text "@sb32" plus Base64 of one check
 * byte, a 32-byte random public key and the ciphertext. A 32-byte private key is built from MD5 of
 * a domain and a session ID, or is passed in directly. enc mixes that key with a fresh public key
 * through _convertKey, _key256 and _convert256To into a 256-byte key, then runs _ed over the data
 * in place. dec rebuilds the same key from the stored public key, reverses _ed and compares a
 * 7-bit checksum of the plaintext with the stored byte.
 */
package org.seltanex.seabass.httpd.engine;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.seltanex.util.Base64;
import org.seltanex.util.BinaryUtil;

/**
 * Seabass32暗号.
 *
 * フォーマット
 * 1バイト: 暗号キーバランス(元キー番号)
 * 32バイト: 暗号ランダムキー.
 */
public abstract class Seabass32 {

    /**
     * Only constructor is private, so with the class abstract no instance or outside subclass can
     * exist; every member is static.
     */
    private Seabass32() {
    }

    /**
     * 乱数.
     */
    private static final SecureRandom rand = new SecureRandom();

    /**
     * 秘密鍵作成.
     *
     * @param domain 対象のドメイン情報を設定します.
     * @param sessionId セッションIDを設定します.
     * @return byte[] 作成した秘密鍵(32バイト)が設定されています.
     */
    public static final byte[] createPrivateKey(String domain, String sessionId)
            throws IOException {
        // Neither argument may be null; an empty string is accepted and still hashes to 16 bytes.
        if (domain == null || sessionId == null) {
            throw new IllegalArgumentException("引数は不正です");
        }
        // Both halves start as MD5 digests (16 bytes each) of the UTF-8 strings, so the key is 32
        // bytes whatever the input length.
        final byte[] domainBin = _md5(domain);
        final byte[] sessionIdBin = _md5(sessionId);
        final byte[] ret = new byte[32];
        System.arraycopy(domainBin, 0, ret, 0, 16);
        System.arraycopy(sessionIdBin, 0, ret, 16, 16);
        // First half: byte i becomes domain[i] XOR session[i], bitwise inverted when i is even,
        // because _convert reads ret[i], which still holds the domain digest.
        for (int i = 0; i < 16; i++) {
            ret[i] = _convert(ret, i, sessionIdBin[i]);
        }
        // Second half pairs session byte i with domain byte 15-i, e.g. ret[31] mixes session[15]
        // with domain[0]. The parity of i+16 equals that of i, so inversion again falls on even i.
        // This loop reads domainBin, not the first half rewritten above.
        for (int i = 15, j = 0; i >= 0; i--, j++) {
            ret[i + 16] = _convert(ret, i + 16, domainBin[j]);
        }
        return ret;
    }

    /**
     * 文字列をURLEncode変換後暗号し文字列返却.
     *
     * @param s 対象の文字列を設定します.
     * @param domain 対象のドメイン情報を設定します.
     * @param sessionId セッションIDを設定します.
     * @return String 暗号文字列が返されます.
     * @throws IOException
     */
    public static final String encToString(String s, String domain, String sessionId)
            throws IOException {
        // An empty string URL-encodes to zero bytes and is then rejected by enc with
        // IllegalArgumentException.
        return enc(URLEncoder.encode(s, "UTF8").getBytes("UTF8"),
                createPrivateKey(domain, sessionId));
    }

    /**
     * バイナリを暗号し文字列返却.
     *
     * @param binary 対象のバイナリデータを設定します.
     * @param domain 対象のドメイン情報を設定します.
     * @param sessionId セッションIDを設定します.
     * @return 暗号文字列が返されます.
     * @throws IOException
     */
    public static final String enc(byte[] binary, String domain, String sessionId)
            throws IOException {
        // The private key is derived again on each call; dec needs the same domain and session ID
        // to rebuild it.
        return enc(binary, createPrivateKey(domain, sessionId));
    }


    /**
     * 文字列をURLEncode変換後暗号.
     *
     * @param s 対象の文字列を設定します.
     * @param pKey 秘密鍵となるキー情報を設定します.
     * @return String 暗号文字列が返されます.
     * @throws IOException
     */
    public static final String encToString(String s, byte[] pKey)
            throws IOException {
        return enc(URLEncoder.encode(s, "UTF8").getBytes("UTF8"), pKey);
    }

    /**
     * バイナリを暗号.
     *
     * @param binary 対象のバイナリデータを設定します.
     * @return String 暗号文字列が返されます.
     * @throws IOException
     */
    public static final String enc(byte[] binary, byte[] pKey)
            throws IOException {
        // Empty input is rejected because _getStepNo reads binary[len / 2] and the format needs at
        // least one body byte; the private key must be exactly 32 bytes.
        if (binary == null || binary.length <= 0 || pKey == null || pKey.length != 32) {
            throw new IllegalArgumentException("引数は不正です");
        }
        // A fresh random public key per call makes the same plaintext and private key give
        // different output each time.
        final byte[] pubKey = _randKey();
        byte[] key32 = _convertKey(pKey, pubKey);
        final byte[] key256 = _key256(key32);
        int nowStep;
        key32 = null;

        // The checksum is taken from the plaintext before _ed overwrites binary; dec recomputes it
        // after decryption and compares. Only its low 7 bits are kept.
        final int stepNo = _getStepNo(pKey, binary) & 127;

        // key256を作成.
        nowStep = _convert256To(key256, pubKey, stepNo);

        // _ed works in place, so the caller's array holds the ciphertext afterwards. The step
        // returned by _convert256To seeds the per-byte step sequence.
        _ed(true, binary, key256, nowStep);

        // 暗号化情報を作成.
        byte[] eb = new byte[binary.length + 33];
        // The check byte is stored inverted; dec inverts it again and masks to 7 bits, getting
        // back stepNo (0..127).
        eb[0] = (byte) ~stepNo;
        System.arraycopy(pubKey, 0, eb, 1, 32);
        System.arraycopy(binary, 0, eb, 33, binary.length);
        // Output is the 5-character prefix plus Base64 of n + 33 bytes, e.g. 10 data bytes give 43
        // encoded bytes.
        return "@sb32" + Base64.encode(eb);
    }

    /**
     * 文字列を復号し(URLDecode変換済み).
     *
     * @param encString 対象の暗号を設定します.
     * @param domain ドメイン情報を設定します.
     * @param sessionId セッションIDを設定します.
     * @return String 復号された文字列が返されます.
     * @throws IOException
     */
    public static final String decToString(String encString, String domain, String sessionId)
            throws IOException {
        // The decrypted bytes are the URL-encoded text made by encToString, so they are decoded
        // twice: bytes to String, then URL decoding.
        byte[] b = dec(encString, createPrivateKey(domain, sessionId));
        return URLDecoder.decode(new String(b, "UTF8"), "UTF8");
    }

    /**
     * 文字列を復号.
     *
     * @param encString 対象の暗号を設定します.
     * @param domain ドメイン情報を設定します.
     * @param sessionId セッションIDを設定します.
     * @return byte[] 復号されたデータが返されます.
     * @throws IOException
     */
    public static final byte[] dec(String encString, String domain, String sessionId)
            throws IOException {
        return dec(encString, createPrivateKey(domain, sessionId));
    }

    /**
     * 文字列を復号(URLDecode変換済み).
     *
     * @param encString 対象の暗号を設定します.
     * @param pKey 秘密鍵となるキー情報を設定します.
     * @return String 復号された文字列が返されます.
     * @throws IOException
     */
    public static final String decToString(String encString, byte[] pKey)
            throws IOException {
        byte[] b = dec(encString, pKey);
        return URLDecoder.decode(new String(b, "UTF8"), "UTF8");
    }

    /**
     * 文字列を復号.
     *
     * @param encString 対象の暗号を設定します.
     * @param pKey 秘密鍵となるキー情報を設定します.
     * @return byte[] 復号されたデータが返されます.
     * @throws IOException
     */
    public static final byte[] dec(String encString, byte[] pKey)
            throws IOException {
        // The "@sb32" prefix is required and stripped below; a private key of any length other
        // than 32 is rejected.
        if (encString == null || !encString.startsWith("@sb32") ||
                pKey == null || pKey.length != 32) {
            throw new IllegalArgumentException("引数は不正です");
        }
        encString = encString.substring(5);
        byte[] bin = Base64.decode(encString);
        encString = null;
        // 33 header bytes plus at least one data byte are required, matching enc's rule that input
        // is never empty.
        if (bin.length <= 33) {
            throw new IOException("不正なバイナリ長です");
        }
        // Reverses the inversion done by enc; the mask drops the top bit, which held the inverted
        // zero bit of the 7-bit value.
        final int stepNo = (~bin[0]) & 127;
        final byte[] pubKey = new byte[32];
        System.arraycopy(bin, 1, pubKey, 0, 32);
        final byte[] body = new byte[bin.length - 33];
        System.arraycopy(bin, 33, body, 0, body.length);
        bin = null;
        // Same derivation as in enc: the same private key and stored public key give the same
        // 256-byte key and starting step, which is what lets _ed run backwards.
        byte[] key32 = _convertKey(pKey, pubKey);
        final byte[] key256 = _key256(key32);
        int nowStep;
        key32 = null;

        // key256を作成.
        nowStep = _convert256To(key256, pubKey, stepNo);

        _ed(false, body, key256, nowStep);

        // ステップ確認.
        if ((_getStepNo(pKey, body) & 127) != stepNo) {
            // Thrown when the checksum of the decrypted bytes differs from the stored one; only 7
            // bits are compared. The message carries the public key bytes, not the private key.
            throw new IOException("Seabass32復号処理に失敗しました" +
                    "\n    pubKey:\n" + BinaryUtil.toString(pubKey, 0, pubKey.length));
        }
        return body;
    }

    /**
     * キーを暗号.
     *
     * @param key 対象のキーを設定します.
     * @param no 対象の位置を設定します.
     * @param value 変更する値を設定します.
     * @return byte 変換された情報が返されます.
     */
    private static final byte _convert(byte[] key, int no, byte value) {
        // For the same key byte, applying _convert twice returns the input: odd positions are a
        // plain XOR, even positions XOR then invert. Example: v=0x0F, k=0xF0 at an even position
        // gives ~0xFF = 0x00; applied again, ~(0x00 ^ 0xF0) = 0x0F.
        switch (no & 1) {
        case 0:
            return (byte) ((~(value ^ key[no])) & 255);
        case 1:
            return (byte) ((value ^ key[no]) & 255);
        }
        return 0;
    }

    /**
     * ランダムキー作成.
     *
     * @return byte[] ランダムキーが返されます.
     */
    private static final byte[] _randKey() {
        byte[] bin = new byte[32];
        // Each call draws 32 new bytes from the shared SecureRandom.
        rand.nextBytes(bin);
        return bin;
    }

    /**
     * 文字列MD5キー作成.
     *
     * @param s 対象の文字列を設定します.
     * @return byte[] 変換された情報が16バイトで設定されています.
     * @throws IOException
     */
    private static final byte[] _md5(String s)
            throws IOException {
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] b = s.getBytes("UTF8");
            md.update(b, 0, b.length);
            return md.digest();
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * バイナリMD5キー作成.
     *
     * @param b 対象のバイナリを設定します.
     * @return byte[] 変換された情報が16バイトで設定されています.
     * @throws IOException
     */
    private static final byte[] _md5(byte[] b)
            throws IOException {
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(b, 0, b.length);
            return md.digest();
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * ランダムキーを構成するキー変換.
     *
     * @param pKey 暗号キーを設定します.
     * @param key ランダムキーを設定します.
     * @return byte[] 32バイトの構成変換キーが設定されています.
     * @throws IOException
     */
    private static final byte[] _convertKey(byte[] pKey, byte[] key)
            throws IOException {
        // low is MD5 of the private key, high is MD5 of the public key. Output byte 2i is
        // pubKey[2i] mixed with low[i]; output byte 2i+1 is low[15-i] mixed with high[i]; both are
        // inverted for even i. Odd-indexed public key bytes enter only through high.
        final byte[] low = _md5(pKey);
        final byte[] high = _md5(key);
        final byte[] ret = new byte[32];
        for (int i = 0, j = 0, k = 15; i < 16; i++, j += 2, k--) {
            ret[j] = _convert(low, i, key[j]);
            ret[j + 1] = _convert(high, i, low[k]);
        }
        return ret;
    }

    /**
     * 32バイトキーから256バイトキー作成.
     *
     * @param key32 32バイトキーを設定します.
     * @return byte[] 256バイトキーが設定されています.
     * @throws IOException
     */
    private static final byte[] _key256(byte[] key32)
            throws IOException {
        final byte[] ret = new byte[256];
        byte[] b = new byte[4];
        int n = 0;
        byte[] o;
        // Sixteen passes over byte pairs (s, e) each emit one 16-byte MD5 block, filling 256
        // bytes. Since ~x equals -x-1, an odd n drops by (s^e)+1 and an even n rises by (s^e)+1.
        // Example: n=0, s=0x12, e=0x34 gives s^e=38, so n becomes 39.
        for (int i = 0, j = 0; i < 31; i += 2) {
            final int s = ((int) key32[i]) & 0xff;
            final int e = ((int) key32[i + 1]) & 0xff;
            if ((n & 1) != 0) {
                n += (s ^ (~e));
            } else {
                n -= ((~s) ^ e);
            }
            // The four bytes are n in little-endian order, hashed as the seed for this block; the
            // top byte's shift is sign-extending, which the final & 255 discards.
            b[0] = (byte) (n & 255);
            b[1] = (byte) ((((n & 0xff00) >> 8) & 255));
            b[2] = (byte) ((((n & 0xff0000) >> 16) & 255));
            b[3] = (byte) ((((n & 0xff000000) >> 24) & 255));
            o = _md5(b);
            System.arraycopy(o, 0, ret, j, 16);
            j += 16;
        }
        return ret;
    }

    /**
     * 指定バイナリのSumを取る.
     *
     * @param pubKey 対象のキーを設定します.
     * @param binary 対象のバイナリを設定します.
     * @return int 取得された値が返されます.
     */
    private static final int _getStepNo(byte[] pubKey, byte[] binary) {
        // 指定バイナリのSumを取る.
        int ret = 0;
        int len = binary.length;
        int bin;
        int i;
        // The stride addCd is 1 to 4, taken from the key byte indexed by the low 5 bits of the
        // middle data byte; binary must not be empty. Each sampled byte adds its count of zero
        // bits plus its index mod 256, e.g. a single 0x00 byte gives 8 + 0 = 8.
        int addCd = (((int) pubKey[((int) binary[len / 2]) & 31]) & 3) + 1;
        for (i = 0; i < len; i += addCd) {
            bin = (~((int) binary[i])) & 0xff;
            ret += (bin & 1) + ((bin & 2) >> 1) +
                    ((bin & 4) >> 2) + ((bin & 8) >> 3) + ((bin & 16) >> 4) +
                    ((bin & 32) >> 5) + ((bin & 64) >> 6) +
                    ((bin & 128) >> 7) + (i & 255);
        }
        // The parity of the data sum decides whether the key's bit count is added (even) or
        // subtracted (odd); each even key byte is inverted before counting. With the sum 8 above,
        // the count is added.
        if ((ret & 1) == 0) {
            for (i = 0; i < 32; i++) {
                bin = (pubKey[i] & 1) == 0 ?
                        (~((int) pubKey[i])) & 0xff : ((int) pubKey[i]) & 0xff;
                ret += (bin & 1) + ((bin & 2) >> 1) +
                        ((bin & 4) >> 2) + ((bin & 8) >> 3) + ((bin & 16) >> 4) +
                        ((bin & 32) >> 5) + ((bin & 64) >> 6) +
                        ((bin & 128) >> 7);
            }
        } else {
            for (i = 0; i < 32; i++) {
                bin = (pubKey[i] & 1) == 0 ?
                        (~((int) pubKey[i])) & 0xff : ((int) pubKey[i]) & 0xff;
                ret -= (bin & 1) + ((bin & 2) >> 1) +
                        ((bin & 4) >> 2) + ((bin & 8) >> 3) + ((bin & 16) >> 4) +
                        ((bin & 32) >> 5) + ((bin & 64) >> 6) +
                        ((bin & 128) >> 7);
            }
        }
        // Returns the low 8 bits of the inverted sum; both callers keep only the low 7.
        return (~ret) & 255;
    }

    /**
     * 値をビット回転させる.
     *
     * @param value 対象の値を設定します.
     * @param step 対象のステップ値を設定します.
     * @return byte 回転された値が返されます.
     */
    private static final byte _flip(int value, int step) {
        // Each case rotates the 8-bit value: 1 right by 2, 2 left by 2, 3 right by 1, 4 swaps
        // nibbles, 5 left by 1, 6 right by 3, 7 left by 3, 0 leaves it. Masks drop the sign bits a
        // negative byte brings. Example: step 3 turns 0x81 into 0xC0.
        switch (step & 7) {
        case 1:
            return (byte) ((((value & 0x03) << 6 & 0xc0) |
                    ((value & 0xfc) >> 2 & 0x3f)) & 0xff);
        case 2:
            return (byte) ((((value & 0x3f) << 2 & 0xfc) |
                    ((value & 0xc0) >> 6 & 0x03)) & 0xff);
        case 3:
            return (byte) ((((value & 0x01) << 7 & 0x80) |
                    ((value & 0xfe) >> 1 & 0x7f)) & 0xff);
        case 4:
            return (byte) ((((value & 0x0f) << 4 & 0xf0) |
                    ((value & 0xf0) >> 4 & 0x0f)) & 0xff);
        case 5:
            return (byte) ((((value & 0x7f) << 1 & 0xfe) |
                    ((value & 0x80) >> 7 & 0x01)) & 0xff);
        case 6:
            return (byte) ((((value & 0x07) << 5 & 0xe0) |
                    ((value & 0xf8) >> 3 & 0x1f)) & 0xff);
        case 7:
            return (byte) ((((value & 0x1f) << 3 & 0xf8) |
                    ((value & 0xe0) >> 5 & 0x07)) & 0xff);
        }
        return (byte) (value & 255);
    }

    /**
     * _flipのビット回転を元に戻す.
     *
     * @param value 対象の値を設定します.
     * @param step 対象のステップ値を設定します.
     * @return byte 元に戻された値が返されます.
     */
    private static final byte _nflip(int value, int step) {
        // Each case rotates opposite to the same case in _flip, so _nflip(_flip(v, s), s) returns
        // v for every s. Example: _nflip(0xC0, 3) rotates left by 1 and gives back 0x81.
        switch (step & 7) {
        case 1:
            return (byte) ((((value & 0x3f) << 2 & 0xfc) |
                    ((value & 0xc0) >> 6 & 0x03)) & 0xff);
        case 2:
            return (byte) ((((value & 0x03) << 6 & 0xc0) |
                    ((value & 0xfc) >> 2 & 0x3f)) & 0xff);
        case 3:
            return (byte) ((((value & 0x7f) << 1 & 0xfe) |
                    ((value & 0x80) >> 7 & 0x01)) & 0xff);
        case 4:
            return (byte) ((((value & 0x0f) << 4 & 0xf0) |
                    ((value & 0xf0) >> 4 & 0x0f)) & 0xff);
        case 5:
            return (byte) ((((value & 0x01) << 7 & 0x80) |
                    ((value & 0xfe) >> 1 & 0x7f)) & 0xff);
        case 6:
            return (byte) ((((value & 0x1f) << 3 & 0xf8) |
                    ((value & 0xe0) >> 5 & 0x07)) & 0xff);
        case 7:
            return (byte) ((((value & 0x07) << 5 & 0xe0) |
                    ((value & 0xf8) >> 3 & 0x1f)) & 0xff);
        }
        return (byte) (value & 255);
    }

    /**
     * 256バイトキーの変換を行う.
     *
     * @param key256 対象の256バイトキーを設定します.
     * @param pKey 対象のキーを設定します.
     * @param step 対象の開始ステップを設定します.
     * @return int 終了ステップが返ります.
     */
    private static final int _convert256To(byte[] key256, byte[] pKey, int step) {
        int ns = step;
        for (int i = 0, j = 0; i < 256; i++) {
            // The step is updated from the key byte before that byte is rewritten, so dec,
            // starting from the same inputs, follows the same sequence. An even result is
            // inverted, so ns is always odd here and _flip only uses its odd cases.
            ns = ns ^ (~key256[i]);
            if ((ns & 1) == 0) {
                ns = ns ^ 0xffffffff;
            }
            // Each of the 256 bytes is mixed with the public key byte at j, which cycles 0..31,
            // then rotated; the last step is returned to seed _ed.
            key256[i] = _convert(pKey, j, key256[i]);
            key256[i] = _flip(key256[i], ns);
            j = (j + 1) & 31;
        }
        return ns;
    }

    /**
     * 暗号および復号処理.
     *
     * @param mode [true]の場合は暗号.
     * @param binary 対象のバイナリを設定します.
     * @param key256 256バイトのバイナリを設定します.
     * @param step ステップ値を設定します.
     */
    private static final void _ed(boolean mode, byte[] binary, byte[] key256, int step) {
        int len = binary.length;
        // The step sequence depends only on key256 and the starting step, never on the data, so
        // decryption reproduces it. Here an odd value is inverted, so ns stays even and only cases
        // 0, 2, 4 and 6 of _flip and _nflip occur. The key index wraps every 256 bytes.
        int ns = step;
        int i;
        int j;
        if (mode) {
            // 暗号化.
            for (i = 0, j = 0; i < len; i++) {
                ns = ns ^ (~key256[j]);
                if ((ns & 1) != 0) {
                    ns = ns ^ 0xffffffff;
                }
                // Encryption mixes then rotates; decryption below undoes the rotation first, then
                // applies _convert again, which is its own inverse for the same key byte.
                binary[i] = _convert(key256, j, binary[i]);
                binary[i] = _flip(binary[i], ns);
                j = (j + 1) & 255;
            }
        } else {
            // 復号化.
            for (i = 0, j = 0; i < len; i++) {
                ns = ns ^ (~key256[j]);
                if ((ns & 1) != 0) {
                    ns = ns ^ 0xffffffff;
                }
                binary[i] = _nflip(binary[i], ns);
                binary[i] = _convert(key256, j, binary[i]);
                j = (j + 1) & 255;
            }
        }
    }

}

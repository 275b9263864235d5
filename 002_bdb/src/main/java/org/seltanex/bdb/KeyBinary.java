/*
 * Wraps a byte-array key with a precomputed 32-bit hash so it can serve as a hash-map key compared
 * by content.
 */
package org.seltanex.bdb;

class KeyBinary {
	private static final long FNV_64_CODE = 0xcbf29ce484222325L;
	private int length;
	private byte[] key;
	private int hash;

	public KeyBinary() {
	}

	public KeyBinary(final byte[] key) {
		create(key);
	}

	public KeyBinary create(final byte[] key) {
		int len = key.length;
		// FNV系ハッシュの計算.
		long h = FNV_64_CODE;
		for (int i = 0; i < len; i++) {
			h ^= (long) key[i];
			// The shifted sum multiplies h by 2^40 + 435, the 64-bit FNV prime. The result is
			// folded to its low 32 bits below.
			h += (h << 1) + (h << 4) + (h << 5)
					+ (h << 7) + (h << 8) + (h << 40);
		}
		this.hash = (int) (h & 0xFFFFFFFFL);
		this.length = len;
		// The array is kept by reference, so changing it after create leaves the stored hash
		// stale.
		this.key = key;
		return this;
	}

	public byte[] getKey() {
		return key;
	}

	public int hashCode() {
		return hash;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof KeyBinary)) {
			return false;
		}
		KeyBinary c = (KeyBinary) obj;
		if (c.hash != hash || c.length != length) {
			return false;
		}
		byte[] v = c.key;
		for (int i = 0; i < length; i++) {
			if (key[i] != v[i]) {
				return false;
			}
		}
		return true;
	}
}

/*
 * Exercises assorted util helpers with fixed inputs: digests, an encryption round trip with a key
 * made from user and password, a drand48 generator and random ids, width and kana conversions,
 * argument parsing, netmask ranges and a CPU sampler.
 */
package org.seltanex.util;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class CodecTest {

	@Test
	public void digestGivesKnownHex() throws Exception {
		// MD5 of abc has the well-known digest; lowercasing accepts either hex case from convert.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Digest.convert("MD5", "abc".getBytes("UTF-8")).toLowerCase());
	}

	@Test
	public void encryptionRoundTripAndTamper() throws Exception {
		byte[] priv = Encryption.getUserPasswdByKey("user", "passwd");
		byte[] plain = "seltanex round trip data".getBytes("UTF-8");
		byte[] data = plain.clone();
		Encryption enc = new Encryption(priv);
		// Encryption works in place; the returned step and the public key set during encryption
		// are both needed to analyse the data back.
		int step = enc.encryption(null, data, 0, data.length);
		byte[] pub = enc.getSettingPublicKey().clone();
		assertFalse(Arrays.equals(plain, data));

		byte[] copy = data.clone();
		new Encryption(priv).analysis(pub, step, data, 0, data.length);
		assertArrayEquals(plain, data);

		// With a wrong password the data must not come back as the plaintext; an IOException is
		// also accepted as a rejection.
		try {
			new Encryption(Encryption.getUserPasswdByKey("user", "other")).analysis(pub, step, copy, 0, copy.length);
			assertFalse(Arrays.equals(plain, copy));
		} catch (IOException e) {
		}
	}

	@Test
	public void drand48AndIds() {
		Drand48Random r = new Drand48Random();
		Set<Integer> seen = new HashSet<Integer>();
		for (int i = 0; i < 100; i++) {
			seen.add(r.nextInt());
		}
		// Needs more than 95 distinct values in 100 draws, and equal seeds must give equal first
		// values.
		assertTrue(seen.size() > 95);
		assertEquals(new Drand48Random(7L).nextInt(), new Drand48Random(7L).nextInt());
		String id = RandomId.get(63, r);
		assertEquals(63, id.length());
		assertTrue(id.matches("[0-9A-Za-z+\\-]+"));
		assertTrue(RandomUtil.randomString(15, true, false, false).matches("[0-9]{15}"));
	}

	@Test
	public void kanaConversions() {
		assertEquals("ABC123", ZenToHan.convertHankaku(false, "ＡＢＣ１２３"));
		assertEquals("ｶﾞｷﾞ", KanaZenToHan.convert(true, "ガギ"));
		assertEquals("ガギ", KanaZenToHan.convert(false, "ｶﾞｷﾞ"));
		assertEquals("ｴｰ･[ﾋﾞｰ]･ｲﾁ･*", EStoKana.convert("aB1!"));
	}

	@Test
	public void mainUtilArgs() throws Exception {
		String[] args = { " -port=80 ", "-name=abc" };
		assertTrue(MainUtil.isArgs("-name", args));
		assertFalse(MainUtil.isArgs("-x", args));
		assertEquals(80, MainUtil.getArgs("-port=", MainUtil.CONVERT_TYPE_INTEGER, args));
		assertEquals("abc", MainUtil.getArgs("-name=", MainUtil.CONVERT_TYPE_STRING, args));
		assertNull(MainUtil.getArgs("-x=", MainUtil.CONVERT_TYPE_STRING, args));
		assertEquals("dir.v/file.txt", MainUtil.changePlus("dir.v/file", ".txt"));
		assertEquals("a.csv", MainUtil.changePlus("a.txt", "csv"));
	}

	@Test
	public void netMask() throws Exception {
		NetMask m = new NetMask("192.168.1.10/24");
		assertEquals("255.255.255.0", m.getNetMask());
		assertTrue(m.isRange("192.168.1.200"));
		assertFalse(m.isRange("192.168.2.1"));
		// The broadcast address is out of range, leaving 254 usable hosts of a /24 that start at
		// .1.
		assertFalse(m.isRange("192.168.1.255"));
		assertEquals(254, m.getRangeSize());
		assertEquals("192.168.1.1", m.getRangeAddress(0));
		try {
			// An address without a prefix length is rejected with IOException.
			new NetMask("192.168.1.10");
			fail();
		} catch (IOException e) {
		}
	}

	@Test
	public void javaCpuSamples() throws Exception {
		long end = System.currentTimeMillis() + 5000L;
		// Yields for up to five seconds so the sampler can measure a nonzero load.
		while (JavaCpu.getInstance().cpu() <= 0f && System.currentTimeMillis() < end) {
			Thread.yield();
		}
		float f = JavaCpu.getInstance().cpu();
		assertTrue(f > 0f && f <= 99f);
	}
}

package org.seltanex.util.net;

import static org.junit.Assert.*;

import org.junit.Test;
import org.seltanex.seabass.net.NetInfo;

public class NetAdapterTest {

	@Test
	public void adapterTableFromCommandOutput() throws Exception {
		AbstractNetAdapter a = new AbstractNetAdapter() {
			public void load() throws Exception {
				init();
				// The command's output keeps its padding, and the name is given with spaces. Both
				// must be trimmed, since the entry is later found as "lo".
				for (String s : runExec("echo ' 127.0.0.1 '")) {
					setIpAddress(" lo ", s);
				}
				// Per the assertion below, LO_HOST_SUB gives 255.0.0.0.
				setSubnetMask("lo", LO_HOST_SUB);
				setMacAddress("lo", "00:00:00:00:00:00");
			}
		};
		a.load();
		assertEquals(1, a.size());
		assertEquals("127.0.0.1", a.get("lo").getAddr());
		assertEquals("255.0.0.0", a.get("lo").getNetMask());
		assertTrue(a.toString().startsWith("ethName:lo {"));
		// Two hex digits make one byte, and upper case is accepted.
		assertArrayEquals(new byte[] { (byte) 0xc0, 0x7a, 0x1c }, AbstractNetAdapter.convertString16ToBinary("C07A1C"));
		try {
			// A blank address is rejected with IllegalArgumentException.
			a.setIpAddress("lo", " ");
			fail();
		} catch (IllegalArgumentException e) {
		}
		assertTrue(NetInfo.THIS_IP_LIST.contains("127.0.0.1"));
	}
}

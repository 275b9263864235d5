/*
 * Runs a full shutdown exchange over a local port: the sender blocks until the waiting side calls
 * exitShutdown, which runs the registered hook, and then gets true; after that a second send fails
 * or returns false.
 */
package org.seltanex.shutdown;

import static org.junit.Assert.*;

import java.net.ServerSocket;

import org.junit.Test;

public class ShutdownTest {

	/**
	 * Binds port 0 to get a free port from the OS, then closes it so WaitShutdown can bind it.
	 */
	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	@Test
	public void sendWaitsForHooksAndDoneNotice() throws Exception {
		final int port = freePort();
		final boolean[] hook = { false };
		final Object[] result = new Object[1];
		ShutdownHook.registHook(new Thread() {
			public void run() {
				hook[0] = true;
			}
		});
		WaitShutdown wait = new WaitShutdown(port);
		Thread client = new Thread() {
			public void run() {
				try {
					result[0] = new SendShutdown().send(port, 5000);
				} catch (Exception e) {
					result[0] = e;
				}
			}
		};
		client.start();
		long end = System.currentTimeMillis() + 5000L;
		while (!wait.isShutdown() && System.currentTimeMillis() < end) {
			Thread.sleep(20L);
		}
		assertTrue(wait.isShutdown());
		// Still null: the sender has not returned before exitShutdown.
		assertNull(result[0]);
		wait.exitShutdown();
		client.join(5000L);
		assertTrue(hook[0]);
		assertEquals(Boolean.TRUE, result[0]);
		// 終了後は確認されない.
		boolean again;
		try {
			again = new SendShutdown().send(port, 500);
		} catch (java.io.IOException e) {
			again = false;
		}
		assertFalse(again);
	}
}

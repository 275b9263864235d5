/*
 * Runs three LoopThread subclasses that count executions, exceptions and clear calls, and whose
 * first execution always throws. The test checks that the loop keeps going after that exception
 * and after execution returns false, that stopThread ends even a thread sleeping inside execution,
 * that a repeated stopThread still calls clear only once, and that a thread can stop itself from
 * inside execution.
 */
package org.seltanex.util.thread;

import static org.junit.Assert.*;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class LoopThreadTest {

	// 1回目は例外、2回目以降は mode に従う.
	static class Loop extends LoopThread {
		final AtomicInteger runs = new AtomicInteger();
		final AtomicInteger errors = new AtomicInteger();
		final AtomicInteger clears = new AtomicInteger();
		final int mode;

		/**
		 * mode is assigned before startThread, so the new thread reads the mode passed in.
		 */
		Loop(int mode) throws Exception {
			this.mode = mode;
			startThread();
		}

		protected boolean execution() throws Exception {
			if (runs.incrementAndGet() == 1) {
				throw new IllegalStateException("first");
			} else if (mode == 1) {
				Thread.sleep(60000L);
			} else if (mode == 2) {
				stopThread();
			}
			return false;
		}

		protected void toException(Exception e) {
			errors.incrementAndGet();
		}

		protected void clear() {
			clears.incrementAndGet();
		}
	}

	@Test
	public void loopsUntilStoppedWhateverExecutionReturns() throws Exception {
		Loop busy = new Loop(0);
		Loop blocked = new Loop(1);
		Loop self = new Loop(2);
		Thread.sleep(300L);
		assertTrue(busy.runs.get() > 2);
		assertFalse(busy.isStop());
		assertEquals(1, busy.errors.get());
		for (Loop l : new Loop[] { busy, blocked }) {
			l.stopThread();
			l.stopThread();
			l.join(2000L);
			assertFalse(l.isAlive());
			assertTrue(l.isStop());
			assertEquals(1, l.clears.get());
		}
		self.join(2000L);
		// Run 1 throws and run 2 calls stopThread, so no third run happens.
		assertEquals(2, self.runs.get());
		assertTrue(self.isStop());
		assertEquals(1, self.clears.get());
		assertTrue(busy.isDaemon());
	}
}

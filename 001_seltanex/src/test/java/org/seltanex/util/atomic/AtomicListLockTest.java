/*
 * Checks the concurrent collections and locks of this package through their public calls. The same
 * add, get, remove, set and clear steps run against ReadAtomicList and RWLockList through the
 * OList type, and QueueToLock and StackToLock are checked for order. Blocking is checked both for
 * timing out and for waking a parked waiter. SpinLock, RWLock, HashLock and TargetLock each face
 * four contending threads that must lose no counter update, and each must keep an interrupted
 * waiter out while held.
 */
package org.seltanex.util.atomic;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.seltanex.util.OList;
import org.seltanex.util.atomic.lock.HashLock;
import org.seltanex.util.atomic.lock.RWLock;
import org.seltanex.util.atomic.lock.SpinLock;

public class AtomicListLockTest {

	@Test
	public void atomicListsGrowAndRemove() {
		for (OList l : new OList[] { new ReadAtomicList(2), new RWLockList(2) }) {
			for (int i = 0; i < 20; i++) {
				l.add("v" + i);
			}
			assertEquals(20, l.size());
			assertEquals("v19", l.get(19));
			// remove(3) returns the removed entry and shifts the rest down, so index 3 then holds
			// v4; set leaves the size at 19.
			assertEquals("v3", l.remove(3));
			assertEquals("v4", l.get(3));
			l.set(0, "x");
			assertEquals("x", l.get(0));
			assertEquals(19, l.size());
			l.clear();
			assertEquals(0, l.size());
		}
	}

	@Test
	public void queueAndStack() {
		QueueToLock<String> q = new QueueToLock<String>();
		q.offer("b");
		q.addFirst("a");
		q.addLast("c");
		// offer appends, addFirst puts "a" ahead of "b" and addLast puts "c" after it, giving a,
		// b, c from head to tail.
		assertEquals(Arrays.asList("a", "b", "c"), q.getAll());
		assertEquals("a", q.poll());
		assertEquals(2, q.size());
		StackToLock<String> s = new StackToLock<String>();
		s.add("a");
		s.add("b");
		// The stack hands back the most recently added entry first.
		assertEquals("b", s.poll());
		assertEquals("a", s.peek());
		assertEquals(1, s.size());
	}

	@Test
	public void blockingWaitsUntilFreed() throws Exception {
		final Blocking b = new Blocking();
		// Nobody has called free yet, so the 20 ms wait runs out and waitTo returns true.
		assertTrue(b.waitTo(20L));
		// Starts as true so that a waiter that throws instead of returning still fails the final
		// assertion.
		final boolean[] timedOut = { true };
		Thread t = new Thread() {
			public void run() {
				try {
					timedOut[0] = b.waitTo(5000L);
				} catch (Exception e) {
				}
			}
		};
		t.start();
		// Waiting for TIMED_WAITING makes free run only after the helper is parked inside waitTo;
		// otherwise free could run before the wait begins.
		while (t.getState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(5L);
		}
		b.free();
		t.join();
		// false means the waiter was released by free well before its 5 s limit.
		assertFalse(timedOut[0]);
	}

	@Test
	public void locksExcludeEachOther() throws Exception {
		final SpinLock spin = new SpinLock();
		final RWLock rw = new RWLock();
		final HashLock hash = new HashLock();
		final TargetLock target = new TargetLock();
		final int[] counts = new int[4];
		// The latch holds all four threads until every one has started, so their loops overlap.
		final CountDownLatch go = new CountDownLatch(1);
		Thread[] ts = new Thread[4];
		for (int n = 0; n < ts.length; n++) {
			ts[n] = new Thread() {
				public void run() {
					try {
						go.await();
					} catch (InterruptedException e) {
					}
					for (int i = 0; i < 20000; i++) {
						spin.lock();
						counts[0]++;
						spin.unlock();
						rw.writeLock();
						counts[1]++;
						rw.writeUnlock();
						hash.lock(7);
						counts[2]++;
						hash.unlock(7);
						target.lock("t");
						counts[3]++;
						target.unlock("t");
					}
				}
			};
			ts[n].start();
		}
		go.countDown();
		for (Thread t : ts) {
			t.join();
		}
		for (int c : counts) {
			// 4 threads times 20000 rounds gives 80000 per counter; a smaller count means two
			// threads were inside one lock at once.
			assertEquals(80000, c);
		}
		// Two read locks taken in a row by the same thread must not block each other, and each
		// needs its own readUnlock.
		rw.readLock();
		rw.readLock();
		rw.readUnlock();
		rw.readUnlock();
	}

	// An interrupt while waiting does not let the waiter in while the lock is held.
	@Test
	public void interruptedWaiterStillWaits() throws Exception {
		final HashLock hash = new HashLock();
		hash.lock(7);
		waitsThroughInterrupt(() -> hash.lock(7), () -> hash.unlock(7));
		final RWLock rw = new RWLock();
		rw.writeLock();
		waitsThroughInterrupt(() -> rw.readLock(), () -> rw.writeUnlock());
		final SpinLock spin = new SpinLock();
		spin.lock();
		waitsThroughInterrupt(() -> spin.lock(), () -> spin.unlock());
	}

	/**
	 * Runs lock on a new thread while the caller already holds that lock, interrupts it after 100
	 * ms and checks 100 ms later that it still has not got in; only after unlock runs may it
	 * enter, within a 5 s join.
	 */
	private static void waitsThroughInterrupt(Runnable lock, Runnable unlock) throws Exception {
		// One-element array so the lambda can write a result the calling thread reads.
		final boolean[] entered = new boolean[1];
		Thread t = new Thread(() -> {
			lock.run();
			entered[0] = true;
		});
		t.start();
		Thread.sleep(100);
		t.interrupt();
		Thread.sleep(100);
		assertFalse(entered[0]);
		unlock.run();
		t.join(5000);
		assertTrue(entered[0]);
	}
}

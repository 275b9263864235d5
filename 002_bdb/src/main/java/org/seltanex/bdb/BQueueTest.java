/*
 * Benchmarks the queue: it builds LEN zero-padded byte keys, offers them all to queue "test", then
 * polls until the queue is empty. It prints both timings and the remaining length, and always
 * destroys the manager.
 */
package org.seltanex.bdb;

/**
 * BdbQueueテスト.
 * 
 */
public class BQueueTest {
	/** デフォルトの長さ. **/
	private static final int DEFAULT_LENGTH = 100000;

	/**
	 * メイン処理.
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		int LEN;

		if (args != null && args.length > 0) {
			LEN = Integer.parseInt(args[0]);
		} else {
			LEN = DEFAULT_LENGTH;
		}

		final String k = "0000000";

		// テスト内容.
		Object[] key = new Object[LEN];
		for (int i = 0; i < LEN; i++) {
			String s = String.valueOf(i);
			// Pads to seven digits, e.g. i = 42 gives "0000042"; an index with more than seven
			// digits makes substring throw.
			key[i] = (k.substring(s.length()) + s).getBytes("UTF8");
		}

		BdbKeyValue kv = new BdbKeyValue();

		BdbManager man = null;
		try {
			man = new BdbManager();

			BQueue queue = man.getQueue("test");

			// データ登録.
			System.out.println("start :" + LEN);
			long t = System.currentTimeMillis();

			for (int i = 0; i < LEN; i++) {
				queue.offer(kv, (byte[]) key[i]);
			}

			t = System.currentTimeMillis() - t;
			System.out.println("push(" + LEN + "):" + t + "msec");

			// データ取得.
			t = System.currentTimeMillis();

			// poll returns null once its scan finds no stored key, which ends the drain loop.
			while (queue.poll(kv) != null) {
			}

			t = System.currentTimeMillis() - t;
			System.out.println("get(" + LEN + "):" + t + "msec");
			System.out.println();

			System.out.println("queue.length:" + queue.length());

		} finally {
			if (man != null) {
				try {
					man.destroy();
				} catch (Exception e) {
				}
			}
		}
	}

}

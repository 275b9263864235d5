/*
 * Thread priorities for the NIO server: worker-pool threads run at normal priority, TCP and SSL
 * server threads at maximum, and their accept threads two steps below maximum.
 */
package org.seltanex.seabass.net.nio;

/**
 * 優先プライオリティ.
 */
abstract class PriorityDef {
	private PriorityDef() {
	}

	/** プール用Threadからの処理実行スレッド数. **/
	protected static final int POOL_THREAD = Thread.NORM_PRIORITY;

	/** Tcp及びWsServerスレッド. **/
	protected static final int TCP_THREAD = Thread.MAX_PRIORITY;

	/** TcpとWsServerAcceptスレッド. **/
	protected static final int TCP_ACCEPT_THREAD = (Thread.MAX_PRIORITY - 2);

	/** SSL及びWssServerスレッド. **/
	protected static final int SSL_THREAD = Thread.MAX_PRIORITY;

	/** SSLとWssServerAcceptスレッド. **/
	protected static final int SSL_ACCEPT_THREAD = (Thread.MAX_PRIORITY - 2);

}

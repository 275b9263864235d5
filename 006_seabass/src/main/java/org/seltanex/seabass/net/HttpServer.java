package org.seltanex.seabass.net;

import java.nio.channels.ServerSocketChannel;

/**
 * HTTPサーバー.
 * 
 */
public interface HttpServer {

	/**
	 * 停止します.
	 * 
	 */
	public void destroy();

	/**
	 * サーバーチャンネルを取得.
	 * 
	 * @return
	 */
	public ServerSocketChannel channel();

	/**
	 * 設定情報を取得.
	 * 
	 * @return
	 */
	public Object option();

	/**
	 * 停止状態かチェック.
	 * 
	 * @return
	 */
	public boolean isClosed();
}

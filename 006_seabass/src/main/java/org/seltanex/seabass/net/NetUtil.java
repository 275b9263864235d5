package org.seltanex.seabass.net;

import java.nio.ByteBuffer;

/**
 * Nioネットユーティリティ.
 *
 */
public abstract class NetUtil {
	private NetUtil() {
	}
	/**
	 * Shared by every caller of byteBuffer; changing it affects only buffers allocated afterwards.
	 */
	private static boolean byteBufferByDirectFlag = true;
	
	/**
	 * バイトバッファが、DirectByteBufferかをセット.
	 * 
	 * @param mode trueの場合、DirectByteBufferの形で出力されます.
	 *         falseの場合、ByteBufferの形で出力されます.
	 */
	public static final void setDirectBufferMode(boolean mode) {
		byteBufferByDirectFlag = mode;
	}
	
	/**
	 * バイトバッファが、DirectByteBufferかを取得.
	 * 
	 * @return trueの場合、DirectByteBufferの形で出力されます.
	 *         falseの場合、ByteBufferの形で出力されます.
	 */
	public static final boolean isDirectBufferMode() {
		return byteBufferByDirectFlag;
	}
		
	/**
	 * バイトバッファを取得.
	 * 
	 * @param size バッファサイズ.
	 * @return ByteBuffer バイトバッファ.
	 */
	public static final ByteBuffer byteBuffer(int size) {
		// Direct buffers are allocated outside the Java heap, while allocate gives a heap buffer
		// backed by an array.
		if(byteBufferByDirectFlag) {
			return ByteBuffer.allocateDirect(size);
		}
		return ByteBuffer.allocate(size);
	}

}

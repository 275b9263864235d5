/*
 * Holds the state of one connection: its NioElement, the keep-alive bean stored on that element,
 * the peer address and port, and flags for closing, comet mode, local and intranet peers. create
 * fills it from an element after clearing it, and clear and destroy reset it for reuse. Each
 * accessor guarded by isUseElement throws NioNotConnectException once the element has been
 * dropped. The input and output stream wrappers are made once per object and handed the current
 * element on each get call.
 */
package org.seltanex.seabass.net.nio;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

import org.seltanex.seabass.net.NetInfo;
import org.seltanex.seabass.net.NioNotConnectException;

/**
 * コネクション情報.
 */
class ConnectionInfoImpl implements ConnectionInfo {
	private KeepAliveBean keepAlive = null;
	private NioElement element = null;
	private InetAddress address = null;
	private int port = -1;
	private boolean cloesFlag = false;
	private boolean cometFlag = false;
	private boolean localFlag = false;
	private boolean isIntranetFlag = false;
	private final NioInputStream inputStream = new NioInputStream();
	private final NioOutputStream outputStream = new NioOutputStream();
	
	/** コンストラクタ. **/
	public ConnectionInfoImpl() {
	}
	
	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	@Override
	public void destroy() {
		// Unlike clear, destroy also destroys the element itself, and it resets the output wrapper
		// with clear even in comet mode.
		if(element != null) {
			element.destroy();
		}
		inputStream.close();
		outputStream.clear();
		keepAlive = null;
		element = null;
		address = null;
		port = -1;
		cloesFlag = false;
		cometFlag = false;
		localFlag = false;
		isIntranetFlag = false;
	}

	public ConnectionInfo create(NioElement element) throws Exception {
		// クリア.
		clear();
		
		// nullの場合.
		if(element == null) {
			throw new IllegalArgumentException("通信要素がnullで渡されました");
		}
		
		// すでに破棄された場合はnull.
		if(!element.isUse()) {
			// An element no longer in use yields null instead of an exception, leaving this object
			// cleared.
			return null;
		}
		
		// キープアライブ情報を取得.
		KeepAliveBean keepAlive = (KeepAliveBean)element.getObject();
		// The keep-alive bean is kept on the element, so a later create for the same element picks
		// up the same bean and its remaining count instead of a fresh one.
		if(keepAlive == null) {
			keepAlive = KeepAliveFactory.getInstance().getBean();
			element.setObject(keepAlive);
		}
		
		// 拡張情報をセット.
		final InetAddress address = element.getChannel().socket().getInetAddress();
		final String netAddr = address.getHostAddress();
		this.element = element;
		this.keepAlive = keepAlive;
		this.address = address;
		this.port = element.getChannel().socket().getPort();
		this.localFlag = NetInfo.THIS_IP_LIST.contains(netAddr);
		// A prefix match on the dotted address: the 172 range counts from 172.16.x.x to 172.31.x.x,
		// and loopback as any 127.x.x.x.
		this.isIntranetFlag =
			netAddr.startsWith("10.") || 
			netAddr.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*") ||
			netAddr.startsWith("192.168.") ||
			netAddr.startsWith("127.");
		return this;
	}
	
	@Override
	public void clear() {
		inputStream.close();
		// cometFlag has to be read before it is reset below; a comet connection gets cometClear on
		// its output wrapper instead of clear.
		if(cometFlag) {
			outputStream.cometClear();
		} else {
			outputStream.clear();
		}
		keepAlive = null;
		element = null;
		address = null;
		port = -1;
		cloesFlag = false;
		cometFlag = false;
		localFlag = false;
		isIntranetFlag = false;
	}
	
	@Override
	public ConnectionInfo copy() throws Exception {
		if(!isUse()) {
			throw new NioNotConnectException("オブジェクトは既に破棄されています");
		}
		final ConnectionInfoImpl ret = new ConnectionInfoImpl();
		// Closes this object's input wrapper, then hands the same element and keep-alive bean to a
		// new object that shares them but has its own stream wrappers.
		inputStream.close();
		ret.keepAlive = keepAlive;
		ret.element = element;
		ret.address = address;
		ret.port = port;
		ret.cloesFlag = cloesFlag;
		ret.cometFlag = cometFlag;
		ret.localFlag = localFlag;
		ret.isIntranetFlag = isIntranetFlag;
		return ret;
	}
	
	@Override
	public NioElement getElement() {
		if(!this.isUseElement()) {
			throw new NioNotConnectException("オブジェクトは既に破棄されています");
		}
		return element;
	}
	
	@Override
	public void setTimeout(int time) {
		if(!this.isUseElement()) {
			throw new NioNotConnectException("オブジェクトは既に破棄されています");
		}
		keepAlive.setTime(time);
	}
	
	@Override
	public long getTimeout() {
		if(!this.isUseElement()) {
			throw new NioNotConnectException("オブジェクトは既に破棄されています");
		}
		return keepAlive.getTime();
	}
	
	@Override
	public int getCount() {
		if(!this.isUseElement()) {
			throw new NioNotConnectException("オブジェクトは既に破棄されています");
		}
		return keepAlive.getCount();
	}
	
	@Override
	public OutputStream getOutputStream() throws Exception {
		if(!this.isUseElement()) {
			throw new NioNotConnectException("オブジェクトは既に破棄されています");
		}
		return outputStream.create(element);
	}

	@Override
	public InputStream getInputStream() throws Exception {
		if(!this.isUseElement()) {
			throw new NioNotConnectException("オブジェクトは既に破棄されています");
		}
		return inputStream.create(element);
	}
	
	@Override
	public InputStream getInputStream(long timeout) throws Exception {
		if(!this.isUseElement()) {
			throw new NioNotConnectException("オブジェクトは既に破棄されています");
		}
		return inputStream.create(element, timeout);
	}
	
	@Override
	public InetAddress getInetAddress() {
		if(!this.isUseElement()) {
			throw new NioNotConnectException("オブジェクトは既に破棄されています");
		}
		return address;
	}
	
	@Override
	public int getPort() {
		if(!this.isUseElement()) {
			throw new NioNotConnectException("オブジェクトは既に破棄されています");
		}
		return port;
	}

	@Override
	public void setCloseFlag(boolean mode) {
		if(!this.isUseElement()) {
			throw new NioNotConnectException("オブジェクトは既に破棄されています");
		}
		cloesFlag = mode;
		element.setCloseFlag(mode);
	}
	
	@Override
	public boolean recyclingConnection() {
		if(!this.isUseElement()) {
			throw new NioNotConnectException("オブジェクトは既に破棄されています");
		}
		// 再利用不可能の場合.
		int cnt = keepAlive.getCount() - 1;
		if(cnt <= 0) {
			element.setCloseFlag(true);
			return false;
		}
		
		// エレメント情報を変更.
		keepAlive.setCount(cnt);
		element.setExecutionFlag(false);
		element.setKeepAliveTime(keepAlive.getTime());
		return true;
	}
	
	@Override
	public boolean isLocalAddress() {
		return localFlag;
	}

	@Override
	public boolean isIntranetAddress() {
		return isIntranetFlag;
	}
	
	@Override
	public boolean isCloseFlag() {
		return cloesFlag;
	}
	
	@Override
	public boolean isUse() {
		boolean ret = element != null && element.getChannel() != null;
		// A held element whose channel is gone triggers destroy, so this check can release the
		// element and reset every field as a side effect.
		if(!ret && element != null) {
			destroy();
		}
		return ret;
	}
	
	@Override
	public boolean isUseElement() {
		// Only checks that an element is held, not that its channel is still there; isUse makes
		// that stronger check.
		if(element != null) {
			return true;
		}
		return false;
	}

	@Override
	public void cometOn() {
		cometFlag = true;
	}
	
	@Override
	public boolean isComet() {
		return cometFlag;
	}
}

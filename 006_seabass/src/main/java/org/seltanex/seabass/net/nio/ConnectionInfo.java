package org.seltanex.seabass.net.nio;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * コネクションに対する情報.
 */
public interface ConnectionInfo {
	
	/**
	 * オブジェクト破棄.
	 *
	 */
	public void destroy();
	
	/**
	 * [キープアライブ終了時呼び出し]クリア.
	 *
	 */
	public void clear();
	
	/**
	 * コピー.
	 * 
	 * @return ConnectionInfo コピーされたコネクション情報.
	 * @throws Exception
	 */
	public ConnectionInfo copy() throws Exception;
	
	/**
	 * コネクションエレメントを取得.
	 * 
	 * @return NioElement エレメントが取得されます.
	 */
	public NioElement getElement();
	
	/**
	 * キープアライブタイムアウト時間をセット.
	 * 
	 * @param time
	 */
	public void setTimeout(int time);
	
	/**
	 * キープアライブタイムアウト時間を取得.
	 * 
	 * @return long キープアライブのタイムアウト時間が取得されます.
	 */
	public long getTimeout();
	
	/**
	 * キープアライブの接続可能回数を取得.
	 * 
	 * @return int キープアライブの接続可能回数が取得されます.
	 */
	public int getCount();
	
	/**
	 * 送信用アウトプットストリームを取得.
	 * 
	 * @return OutputStream
	 * @throws Exception
	 */
	public OutputStream getOutputStream() throws Exception;
	
	/**
	 * 入力用インプットストリームを取得.
	 * 
	 * @return InputStream
	 * @throws Exception
	 */
	public InputStream getInputStream() throws Exception;
	
	/**
	 * 入力用インプットストリームを取得.
	 * 
	 * @param timeout タイムアウト時間(ms).
	 * @return InputStream
	 * @throws Exception
	 */
	public InputStream getInputStream(long timeout) throws Exception;
	
	
	/**
	 * INetAddressを取得.
	 * 
	 * @return InetAddress
	 */
	public InetAddress getInetAddress();
	
	/**
	 * ポート番号を取得.
	 * 
	 * @return int ポート番号.
	 */
	public int getPort();
	
	/**
	 * クローズフラグをセット.
	 * 
	 * @param flag
	 *            [true]の場合は、クローズ対象となります.
	 */
	public void setCloseFlag(boolean flag);

	/**
	 * 再利用を行う.
	 * 
	 * @return boolean [true]の場合、再利用が可能です.
	 */
	public boolean recyclingConnection();

	/**
	 * 自サーバのIPかチェック.
	 * 
	 * @return boolean [true]の場合、自サーバのIPです.
	 */
	public boolean isLocalAddress();

	/**
	 * イントラネットIPかチェック.
	 * 
	 * @return boolean [true]の場合、イントラネットIPです.
	 */
	public boolean isIntranetAddress();
	
	/**
	 * クローズフラグを取得.
	 * 
	 * @return boolean [true]の場合、クローズ対象です.
	 */
	public boolean isCloseFlag();
	
	/**
	 * コネクション使用チェック.
	 * 
	 * @return boolean [true]の場合、使用中です.
	 */
	public boolean isUse();
	
	/**
	 * コネクションのエレメント使用チェック.
	 * 
	 * @return boolean [true]の場合使用可能です.
	 */
	public boolean isUseElement();
	
	/**
	 * cometをON.
	 *
	 */
	public void cometOn();
	
	/**
	 * comet利用チェック.
	 * @return boolean [true]の場合、cometONです.
	 */
	public boolean isComet();

}

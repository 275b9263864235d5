package org.seltanex.seabass.httpd.engine.script;

import org.seltanex.seabass.SeaBassContext;

/**
 * スクリプトを実行する.
 */
public interface ExecutionScript {
	
	/**
	 * 接続を閉じる場合は、trueで設置.
	 * 
	 * @param f
	 *            trueの場合、接続を閉じる。
	 */
	public void setCloseConnect(boolean f);

	/**
	 * 接続を閉じる場合はtrue.
	 * 
	 * @return boolean trueの場合、接続を閉じる.
	 */
	public boolean isCloseConnect();

	/**
	 * スクリプトを評価.
	 * 
	 */
	public Object eval() throws Exception;

	/**
	 * スクリプトを評価.
	 * 
	 * @param obj
	 *            変数群を設定.
	 */
	public Object eval(SeaBassContext obj) throws Exception;

	/**
	 * スクリプトを実行.
	 * 
	 * @param obj
	 *            スクリプト内で使用するオブジェクトを設定.
	 */
	public Object execution(Object obj) throws Exception;

	/**
	 * スクリプトを実行.
	 * 
	 * @param ctx
	 *            変数群を設定.
	 * @param obj
	 *            スクリプト内で使用するオブジェクトを設定.
	 */
	public Object execution(SeaBassContext ctx, Object obj) throws Exception;

	/**
	 * スクリプトタイプを取得.
	 * 
	 * @return int スクリプトタイプ.
	 */
	public int getScriptDataType();

	/**
	 * スクリプト名を取得.
	 * 
	 * @return String スクリプト名.
	 */
	public String getScriptName();

	/**
	 * 変数に対するデフォルト値を設定.
	 * 
	 * @param key
	 *            キーを設定.
	 * @param value
	 *            対象の値を設定.
	 */
	public void putDefault(String key, Object value);

	
}

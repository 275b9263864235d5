package org.seltanex.seabass.httpd.engine.script;

/**
 * スクリプトを処理する.
 */
public interface Script {
	
	/**
	 * 文字コード.
	 */
	public static final String CHARSET  = "UTF8";
		
	/**
	 * スクリプトを評価して返す.
	 * 
	 * @return {@link ExecutionScript} ExecutionScript処理群が返されます.
	 */
	public ExecutionScript getScript() throws Exception;
	
	/**
	 * このスクリプトのアドレスを取得.
	 * 
	 * @return {String} アドレスが取得されします.
	 */
	public String getPath();
	
	/**
	 * このスクリプト名を取得.
	 * 
	 * @return String スクリプト名が返されます.
	 */
	public String getScriptName();
	
	/**
	 * このスクリプトタイプを取得.
	 *
	 * @return
	 */
	public int getScriptType();
	
	/**
	 * スクリプトオブジェクト取得(Executable以外).
	 * 
	 * @return
	 */
	public SrcScript getSrcScript();
	
	/**
	 * スクリプトかチェック.
	 * 
	 * @return boolean trueの場合、スクリプトです.
	 */
	public boolean isScript();
}
